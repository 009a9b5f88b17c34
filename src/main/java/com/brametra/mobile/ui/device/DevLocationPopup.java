/*
 * A room picker dialog for a device's location. The constructor wires seven room rows, shows the
 * check mark on the row whose label equals the given location, and builds a dimmed, cancelable
 * StyledDialog. A row tap dismisses the dialog and reports that row's room label to the listener.
 * Call show to display it and dismiss to close it from outside.
 */
package com.brametra.mobile.ui.device;

import android.content.Context;
import android.view.View;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.StyledDialog;

public class DevLocationPopup implements View.OnClickListener
{
	private StyledDialog popup;
	private LocationSelectListener listener;

	public interface LocationSelectListener
	{
		void onLocationSelected(String loction);
	}

	/**
	 * loction must be non-null, because equals is called on it. A value matching none of the seven
	 * labels leaves every check mark hidden.
	 */
	public DevLocationPopup(Context context, String loction, LocationSelectListener listener)
	{
		this.listener = listener;

		View contentView = View.inflate(context, R.layout.dialog_dev_location_select, null);
		contentView.findViewById(R.id.rl_living_room).setOnClickListener(this);
		contentView.findViewById(R.id.rl_master_bedroom).setOnClickListener(this);
		contentView.findViewById(R.id.rl_second_bedroom).setOnClickListener(this);
		contentView.findViewById(R.id.rl_dining_room).setOnClickListener(this);
		contentView.findViewById(R.id.rl_kitchen).setOnClickListener(this);
		contentView.findViewById(R.id.rl_bathroom).setOnClickListener(this);
		contentView.findViewById(R.id.rl_study).setOnClickListener(this);

		// These labels must equal the ones onClick returns, so that reopening the picker with a
		// saved location marks the same row.
		if (loction.equals("客厅"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_living_room_checked), View.VISIBLE);
		}
		else if (loction.equals("主卧"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_master_bedroom_checked), View.VISIBLE);
		}
		else if (loction.equals("次卧"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_second_bedroom_checked), View.VISIBLE);
		}
		else if (loction.equals("餐厅"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_dining_room_checked), View.VISIBLE);
		}
		else if (loction.equals("厨房"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_kitchen_checked), View.VISIBLE);
		}
		else if (loction.equals("卫浴间"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_bathroom_checked), View.VISIBLE);
		}
		else if (loction.equals("书房"))
		{
			ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_study_checked), View.VISIBLE);
		}
		// Back or an outside touch closes the dialog without calling the listener; only onClick
		// notifies it.
		popup = new StyledDialog.Builder(context).setContentView(contentView)
			.setDimBackground(true).setCancelable(true).setCanceledOnTouchOutside(true).create();
	}

	@Override
	public void onClick(View v)
	{
		// An id outside the seven rows leaves location at this initial value, and that value is
		// still passed to the listener.
		String location = "";
		switch (v.getId())
		{
			case R.id.rl_living_room:
				location = "客厅";
				break;
			case R.id.rl_master_bedroom:
				location = "主卧";
				break;
			case R.id.rl_second_bedroom:
				location = "次卧";
				break;
			case R.id.rl_dining_room:
				location = "餐厅";
				break;
			case R.id.rl_kitchen:
				location = "厨房";
				break;
			case R.id.rl_bathroom:
				location = "卫浴间";
				break;
			case R.id.rl_study:
				location = "书房";
				break;
			default:
				break;
		}
		// Dismisses first and then notifies. A null listener just closes the dialog.
		dismiss();
		if (listener != null)
		{
			listener.onLocationSelected(location);
		}
	}

	public void show()
	{
		popup.show();
	}

	public void dismiss()
	{
		popup.dismiss();
	}
}
