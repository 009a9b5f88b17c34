/*
 * Hosts one editor fragment for a SceneAction passed in under "action_content", picking the
 * fragment class from the action's dev_type and placing it in fl_trigger_actions. On back, from
 * the key or the title-bar logo, it takes the action the fragment holds, checks type-specific
 * rules and returns it with RESULT_OK under the same key.
 */
package com.brametra.mobile.ui.newscene.action;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

/**
 * 编辑动作的界面
 */
public class ActionEditActivity extends BaseActivity{
	private BaseActionFragment contentFragment;
	private RelativeLayout progressLayout;
	private SceneAction action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_action_activity);
		TitleBar.prepareWindow(this);
		((TextView)this.findViewById(R.id.sub_title_bar_title)).setText("动作编辑");
		RelativeLayout goBackLayout = (RelativeLayout)findViewById(R.id.sub_title_bar_logo);
		goBackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onKeyDown never reads the event, so passing null lets the logo act as the back
				// key.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
		ViewUtil.disableTouch(progressLayout);
		
		action = (SceneAction) getIntent().getSerializableExtra("action_content");
		// Without an action no fragment is created, and back then returns false without setting a
		// result.
		if (action != null) {
			showActionFragment(action);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (null == contentFragment) {
	    		return false;
	    	}
	    	
	    	// This is the object the fragment received as its argument, including any edits made
	    	// in it.
	    	SceneAction action = contentFragment.getAction();

	    	Intent intent = new Intent();
			intent.putExtra("action_content", action);
			// A failed check shows a toast and returns true, so the screen stays open and no
			// result is set.
			if (contentFragment instanceof MobileActionFragment) {
				if (DeviceActionUtil.getSosMobiles(action).isEmpty()) {
					Toast.makeText(this, "必须选择至少一个紧急联系人", Toast.LENGTH_SHORT).show();
					return true;
				}
			} else if (contentFragment instanceof TouchSwitchActionFragment) {
				TouchSwitchActionFragment fragment = (TouchSwitchActionFragment) contentFragment;
				if (TextUtils.isEmpty(action.cmd_content)) {
					Toast.makeText(this, "必选选择至少一路开关", Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			
			setResult(RESULT_OK, intent);
	    	finish();
	    	
	    	handled = true;
	    }
	    return handled;
	}

	private void showActionFragment(SceneAction action) {
		// load the fragment based on the device type
		switch (action.dev_type) {
		// Each case maps a device type to its editor; for example types 24, 26, 38 and 39 all
		// share the LED editor.
		case 9:
			contentFragment = new CurtainActionFragment();
			break;
		case 24:
		case 26:
		case 38:
		case 39:
			contentFragment = new LedActionFragment();
			break;
		case 43:
			contentFragment = new TouchSwitchActionFragment();
			break;
		case 50:
			contentFragment = new WisePanelActionFragment();
			break;
		case 103:
		case 10003:
			contentFragment = new AirConditionerActionFragment();
			break;
		case 20002:
			contentFragment = new MobileActionFragment();
			break;
		default:
			// No editor for this type, so the screen closes.
			finish();
			return;
		}

		Bundle bundle = new Bundle();
		// BaseActionFragment.onCreate reads the action back from this key.
		bundle.putSerializable("result_action", action);
		contentFragment.setArguments(bundle);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Swaps out whatever occupies the container, so only one editor is shown at a time.
		transaction.replace(R.id.fl_trigger_actions, contentFragment);
		transaction.commit();
	}
}
