/*
 * Shows the scene's action list through ActionSelectAdapter, starting from the actions passed
 * under "action_content", and returns the chosen actions under the same key when the user goes
 * back. Edit results from ActionEditActivity come back through onActivityResult, and a full device
 * refresh rebuilds the rows.
 */
package com.brametra.mobile.ui.newscene.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.sdk.helper.TitleBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**场景编辑界面中的动作列表
 */
public class ActionSelectListActivity extends BaseActivity {
	private List<SceneAction> selectedActions = new ArrayList<SceneAction>();//传进来的已经和设备发生联系的动作
	private ActionSelectAdapter adapter;
	private Context context2;
	private ListView actionList;
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context2 = this;
		setContentView(R.layout.action_select_activity);
		TitleBar.prepareWindow(this);
		titleView = ((TextView)this.findViewById(R.id.sub_title_bar_title));
		titleView.setText("动作选择");
		RelativeLayout goBackLayout = (RelativeLayout)findViewById(R.id.sub_title_bar_logo);
		goBackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});

		actionList = (ListView) findViewById(R.id.list_scene_action_select);
		// A missing extra yields null, which the adapter replaces with its own empty list.
		selectedActions = (List<SceneAction>) getIntent().getSerializableExtra("action_content");
		adapter = new ActionSelectAdapter(this, selectedActions);
		actionList.setAdapter(adapter);
	}

	@Override
	protected void onDataRefresh(String types, Object params) {
		super.onDataRefresh(types, params);
		if (types.equals("data_refresh_device_all")) {
			// Rebuilds the rows from the current device list, with selection recomputed from the
			// actions the adapter holds.
			adapter.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; a cancelled editor leaves the row unchanged.
		if (resultCode == RESULT_OK) {
			SceneAction action = (SceneAction) data.getSerializableExtra("action_content");
			adapter.changeAction(action);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			List<SceneAction> actionList = adapter.getSelectedActions();
			// More than 15 actions shows a toast and consumes the key, keeping the screen open
			// without a result.
			if (actionList.size() > 15) {
				ToastUtil2.show("最多支持15个动作");
				return true;
			}
			Intent intent = new Intent();
			// getSelectedActions builds an ArrayList, so the cast to Serializable holds.
			intent.putExtra("action_content", (Serializable) actionList);
			setResult(RESULT_OK, intent);
			finish();
			handled = true;
		}
		return handled;
	}

}
