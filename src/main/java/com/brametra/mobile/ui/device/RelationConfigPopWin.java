/*
 * Dialog that lets the user pick one of two actions and reports the chosen action string to the
 * subclass. The mode given to the constructor, 1 or 2, selects both the button labels and the pair
 * of action strings, and initialAction decides which radio button starts checked. The radio group
 * listener stores the choice as 1 or 2 in selectedWay. The OK button maps that number to an action
 * string for the current mode, then calls onActionChosen and closes the dialog.
 */
package com.brametra.mobile.ui.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.sdk.ui.StyledDialog;

public abstract class RelationConfigPopWin {
	private View popView = null;
	private StyledDialog dialog = null;
	private Button okButton;
	private Button cancelButton;
	private RadioGroup wayGroup;
	private RadioButton firstWayButton, secondWayButton;
	private TextView firstTipView,secondTipView;
	private int selectedWay;//1-first way;2-second way
	private Context context;
	private AppRuntime runtime;
	/**
	 * Only 1 and 2 have labels and action strings; any other value leaves the layout's labels, and
	 * OK then returns initialAction unchanged.
	 */
	private int mode;
	private String initialAction;
	/**
	 * Starts equal to initialAction and is replaced only when OK matches a known mode and way.
	 */
	private String selectedAction;

	public RelationConfigPopWin(Context context,String initialAction,int mode) {

		this.context = context;
		runtime = AppRuntime.getInstance();
		this.mode = mode;
		this.initialAction = initialAction;
		
		// Seeding the field with initialAction means OK reports the original action whenever no
		// way is mapped.
		this.selectedAction = this.initialAction;

		// Builds the views and the dialog right away, so show can be called straight after
		// construction.
		initView();
	}

	private void initView() {
		popView = LayoutInflater.from(context).inflate(
				R.layout.relation_config_popwin, null);
		wayGroup = (RadioGroup) popView.findViewById(R.id.rg_action_name);
		
		firstWayButton = (RadioButton) popView.findViewById(R.id.rb_play_first_way);
		secondWayButton = (RadioButton) popView.findViewById(R.id.rb_play_second_way);
		firstTipView = (TextView) popView.findViewById(R.id.txt_play_first_tip);
		secondTipView = (TextView) popView.findViewById(R.id.txt_play_second_tip);
		// Sets the labels and the starting selection for the current mode.
		applyModeSettings();
		
		
		wayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the two way buttons change selectedWay, and any other id keeps the previous
				// value.
				switch (checkedId) {
				case R.id.rb_play_first_way:
					selectedWay = 1;
					break;
				case R.id.rb_play_second_way:
					selectedWay = 2;
					break;
				default:
					break;
				}
			}
		});

		okButton = (Button) popView.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(okListener);
		cancelButton = (Button) popView.findViewById(R.id.calcel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Back or a touch outside the dialog closes it without calling onActionChosen.
		dialog = new StyledDialog.Builder(context).setContentView(popView)
				.setDimBackground(true).setCancelable(true)
				.setCanceledOnTouchOutside(true).create();

	}
	
	private void applyModeSettings() {
		
		// Both modes use the same tip text under each option; they differ only in button labels
		// and in the action strings they recognize.
		if(mode == 1){
			firstWayButton.setText("\u64ad\u653e\u6700\u65b0\u6d88\u606f");
			firstTipView.setText("\u6bcf\u6b21\u63a7\u5236\u5747\u6267\u884c\u53cd\u5411\u52a8\u4f5c");
			secondWayButton.setText("\u64ad\u653e\u6211\u7684\u9891\u9053");
			secondTipView.setText("\u6bcf\u6b21\u63a7\u5236\u5747\u6267\u884c\u53cd\u5411\u52a8\u4f5c");
			
			// A null, empty or literal "null" action defaults to the first way, and an
			// unrecognized action checks neither button.
			if(initialAction == null || "".equals(initialAction) || "null".equals(initialAction)){
				wayGroup.check(R.id.rb_play_first_way);
			}else{
				if("play.newmsg".equals(initialAction)){
					wayGroup.check(R.id.rb_play_first_way);
				}else if("play.favorite".equals(initialAction)){
					wayGroup.check(R.id.rb_play_second_way);
				}
			}
		}else if(mode == 2){
			firstWayButton.setText("\u64ad\u653e\u6bcf\u65e5\u7cbe\u9009");
			firstTipView.setText("\u6bcf\u6b21\u63a7\u5236\u5747\u6267\u884c\u53cd\u5411\u52a8\u4f5c");
			secondWayButton.setText("\u64ad\u653e\u9ed8\u8ba4\u6536\u85cf");
			secondTipView.setText("\u6bcf\u6b21\u63a7\u5236\u5747\u6267\u884c\u53cd\u5411\u52a8\u4f5c");
			
			if(initialAction == null || "".equals(initialAction) || "null".equals(initialAction)){
				wayGroup.check(R.id.rb_play_first_way);
			}else{
				if("daily.recommend".equals(initialAction)){
					wayGroup.check(R.id.rb_play_first_way);
				}else if("favorite".equals(initialAction)){
					wayGroup.check(R.id.rb_play_second_way);
				}
			}
		}
	}
	
	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Example: mode 2 with selectedWay 2 yields "favorite"; with selectedWay 0 no branch matches,
	 * so the previous selectedAction is sent.
	 */
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (mode) {
			case 1:
				if(selectedWay == 1){
					selectedAction = "play.newmsg";
				}else if(selectedWay == 2){
					selectedAction = "play.favorite";
				}
				break;
			case 2:
				if(selectedWay == 1){
					selectedAction = "daily.recommend";
				}else if(selectedWay == 2){
					selectedAction = "favorite";
				}
				break;
			default:
				break;
			}
			onActionChosen(selectedAction);
			dismiss();
		}
	};

	/**
	 * Receives the chosen action string, which can be null when initialAction was null and no way
	 * was mapped.
	 */
	public abstract void onActionChosen(String action);



}
