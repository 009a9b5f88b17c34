/*
 * A dialog offering three infrared appliance rows; each tap dismisses the dialog and passes a
 * fixed command code to the listener. The dialog is built once in the constructor, so show can be
 * called again to reopen the same dialog.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.ui.StyledDialog;
import org.app.base.log.LogManager;

public class InfraredChooserPopup implements View.OnClickListener
{
	private Context context;
	private StyledDialog popup;
	private InfraredChooseListener listener;

	public interface InfraredChooseListener
	{
		public void onCommandSelected(int commandCode);
	}

	public InfraredChooserPopup(Context context, InfraredChooseListener listener)
	{
		this.context = context;
		this.listener = listener;
		initPopup();
	}

	public void show()
	{
		if (popup != null)
		{
			popup.show();
		}
	}

	/**
	 * Inflates with a null parent, which the lint suppression covers, and wires all three rows to
	 * onClick before wrapping them in a dimmed, cancelable StyledDialog.
	 */
	@SuppressLint("InflateParams")
	private void initPopup()
	{
		LogManager.debug("InfraredDumbChooseWindow", "initPopupWindow() begin ");
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.popup_infrared_dumb_choose, null);

		contentView.findViewById(R.id.rl_infrared_tv).setOnClickListener(this);
		contentView.findViewById(R.id.rl_infrared_ac).setOnClickListener(this);
        contentView.findViewById(R.id.rl_infrared_fan).setOnClickListener(this);
        
        popup = new StyledDialog.Builder(context).setContentView(contentView).setDimBackground(true)
                .setCancelable(true).setCanceledOnTouchOutside(true).create();
	}

	@Override
	public void onClick(View v)
	{
		// Dismisses on every tap before dispatching. The listener is called without a null check,
		// so it must be non-null for the three rows.
		popup.dismiss();
		switch (v.getId())
		{
			// rl_infrared_tv sends 10001, rl_infrared_ac sends 10003 and rl_infrared_fan sends
			// 10004; any other id only closes the dialog.
			case R.id.rl_infrared_tv:
				listener.onCommandSelected(10001);
				break;
			case R.id.rl_infrared_ac:
				listener.onCommandSelected(10003);
				break;
			case R.id.rl_infrared_fan:
                listener.onCommandSelected(10004);
			    break;
			default:
				break;
		}
	}
}
