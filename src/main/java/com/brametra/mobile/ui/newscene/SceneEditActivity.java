/*
 * Drives one screen that either builds a new scene locally or edits an existing one and pushes
 * each change to the server. Intent extras supply a scene, which is held in two copies: `scene` is
 * the working copy the UI edits, and `savedScene` is a deep-cloned baseline used to detect changes
 * and to roll back failed saves. In add mode, edits to timers, super keys, actions and contacts
 * stay local until the save button sends the whole scene. In edit mode, each change is saved on
 * its own background thread, retried while the result is retryable, and then either copied into
 * the baseline or reverted from it. Progress and toasts are posted back to the main thread through
 * a shared handler. A broadcast receiver reloads the scene from the cache and rebinds the views
 * when scene data is refreshed elsewhere.
 */
package com.brametra.mobile.ui.newscene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.biz.BaseServiceBiz;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.ui.newscene.action.ActionEditActivity;
import com.brametra.mobile.ui.newscene.action.ActionSelectListActivity;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.ActionSheet;
import com.brametra.sdk.ui.InputDialog;
import com.brametra.sdk.ui.StyledButton;
import com.brametra.sdk.ui.StyledDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import com.brametra.mobile.service.ServiceActions;

/**
 * The scene editor activity; it also handles its own clicks, dispatching them by view id in
 * onClick.
 */
public class SceneEditActivity extends Activity implements View.OnClickListener{
	/**
	 * Request code used by start() and by the action picker; onActivityResult reads an action list
	 * back under this code.
	 */
	private static final int REQUEST_CODE_RESULT = 100;
	/**
	 * Request code for the SOS contact editor, whose result replaces scene.sos_action.
	 */
	private static final int REQUEST_CODE_RESULT_CONTACT = 101;
	private TextView titleText;
	private RelativeLayout saveLayout;
	private RelativeLayout tipLayout;
	private ImageView tipIcon;
	private RelativeLayout moreLayout;
	private RelativeLayout progressLayout;
	private RelativeLayout contactLayout;
	private TextView contactText;
	private View contactArrow;
	private ImageView sceneIcon;
	private StyledButton updateButton;
	private TextView sceneNameText;
	private RelativeLayout sceneNameLayout;
	private EditText sceneNameEdit;
	private RelativeLayout timeControlLayout;
	private TextView autoRunTimeText;
	private View timeControlArrow;
	private ImageView superKeyInvalidIcon;
	private TextView superKeyText;
	private View superKeyArrow;
	private ListView actionList;
	private RelativeLayout actionEmptyLayout;
	private SceneActionAdapter actionAdapter;
	/**
	 * 是否新增场景
	 */
	private boolean isAddScene = false;
	/**
	 * Working copy of the scene; the UI and dialogs write into it directly, including from the
	 * name text watcher.
	 */
	private com.brametra.mobile.d.model.SceneInfo scene;
	/**
	 * Baseline the working copy is compared against and restored from when a server save fails; it
	 * is replaced by a new deep clone whenever a refresh broadcast arrives.
	 */
	private com.brametra.mobile.d.model.SceneInfo savedScene;
	/**
	 * Timer currently shown in the time row; taken from the scene's first timer entry, or a fresh
	 * unsaved one when the list is empty.
	 */
	private com.brametra.mobile.d.model.CronTask timeRelation;
	private com.brametra.mobile.ui.ChoiceDialog timeDialog;
	/**
	 * Set to false after the first window focus so the logo picker or initial refresh runs only
	 * once.
	 */
	private boolean firstFocus = true;
	/**
	 * Display item built from the scene in refreshViews; its values pick the icon resource.
	 */
	private com.brametra.mobile.ui.newmain.model.RoomItem sceneInfo;
	private SceneRefreshReceiver refreshReceiver;
	private Context appContext;
	/**
	 * Bound to the main looper so background save threads can post UI work and toasts.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Launches the editor for a result. The scene is passed as a serializable extra, and isAdd
	 * chooses add mode or edit mode.
	 */
	public static void start(Activity activity, com.brametra.mobile.d.model.SceneInfo sceneContent, boolean isAdd) {
		Intent intent = new Intent(activity, SceneEditActivity.class);
		intent.putExtra("scene_content", sceneContent);
		intent.putExtra("is_add_scene", isAdd);
		activity.startActivityForResult(intent, REQUEST_CODE_RESULT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		setContentView(R.layout.add_edit_scene_activity);
		TitleBar.prepareWindow(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Order matters: initViews reads the intent and assigns scene, which bindData and the
		// receiver both depend on.
		initViews();
		bindData();
		registerRefreshReceiver();
	}
	
	/**
	 * Looks up every view, wires the click handlers, and reads the extras. The scene is
	 * deep-cloned into savedScene here, so the baseline starts equal to the incoming scene.
	 */
	private void initViews() {
		//标题栏
		findViewById(R.id.rl_back).setOnClickListener(this);
		titleText = (TextView)findViewById(R.id.tv_title);
		//新建场景：保存
		saveLayout = (RelativeLayout)findViewById(R.id.rl_save);
		saveLayout.setOnClickListener(this);
		//详情页面：提示
		tipLayout = (RelativeLayout)findViewById(R.id.rl_tip);
		tipIcon = (ImageView)findViewById(R.id.iv_tip);
		ViewUtil.bindPressState(tipLayout, tipIcon, R.drawable.tip_normal, R.drawable.tip_pressed, this);
		//详情页面：更多
		moreLayout = (RelativeLayout)findViewById(R.id.rl_more);
		moreLayout.setOnClickListener(this);
		
		//进度条
		progressLayout = (RelativeLayout)findViewById(com.baidu.duer.sdk.R.id.progress);
		ViewUtil.disableTouch(progressLayout);
		
		//内容页面：紧急联系人
		contactLayout = (RelativeLayout)findViewById(R.id.rl_contact);
		contactText = (TextView)findViewById(R.id.tv_contact);
		contactArrow = findViewById(R.id.view_contact_arrow);
		
		//内容页面：顶部
		sceneIcon = (ImageView)findViewById(R.id.img_scene_icon);
		updateButton = (StyledButton)findViewById(R.id.btn_scene_update);
		updateButton.setOnClickListener(this);
		sceneNameText = (TextView)findViewById(R.id.tv_scene_name);
		sceneNameLayout = (RelativeLayout)findViewById(R.id.rl_new_scene_name);
		sceneNameEdit = (EditText)findViewById(R.id.edit_new_scene_name);
		sceneNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// Every keystroke writes straight into the working scene. scene must already be
				// set when this fires, and the setText calls in bindData also trigger it.
				scene.scene_name = editable.toString();
			}
		});
		
		//内容页面：定时控制
		timeControlLayout = (RelativeLayout)findViewById(R.id.rl_time_control);
		timeControlLayout.setOnClickListener(this);
		autoRunTimeText = (TextView)findViewById(R.id.txt_auto_run_time);
		timeControlArrow = findViewById(R.id.view_time_control_arrow);
		
		//内容页面：超键
		findViewById(R.id.rl_super_key_control).setOnClickListener(this);
		superKeyInvalidIcon = (ImageView)findViewById(R.id.img_superkey_invalid_icon);
		superKeyText = (TextView)findViewById(R.id.txt_relative_super_key);
		superKeyArrow = findViewById(R.id.view_superkey_arrow);
		
		//内容页面：执行动作
		findViewById(R.id.tv_edit_actions).setOnClickListener(this);
		actionList = (ListView)findViewById(R.id.list_scene_actions);
		actionEmptyLayout = (RelativeLayout)findViewById(R.id.rl_action_empty);
		findViewById(R.id.add_scene_action).setOnClickListener(this);
		
		isAddScene = getIntent().getBooleanExtra("is_add_scene", false);
		titleText.setText( isAddScene ? "新建场景" : "场景详情" );
		scene = (com.brametra.mobile.d.model.SceneInfo)getIntent().getSerializableExtra("scene_content");
		// The baseline is taken before any edit, so the first change compares against the scene
		// exactly as it was passed in.
		savedScene = scene.deepClone();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		//首次获得焦点时初始化
		if (firstFocus && hasFocus) {
			// On the first focus, add mode opens the logo picker, whose selection later calls
			// refreshViews; edit mode refreshes the views at once. The content scroll view becomes
			// visible only inside refreshViews.
			firstFocus = false;
			if (isAddScene) {
				saveWithLogo(scene);
			} else {
				refreshViews();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerRefreshReceiver in onCreate.
		unregisterReceiver(refreshReceiver);
	}
	
	//Activity初始化或图标选择后进行界面刷新
	private void refreshViews() {
		// Rebuilds the visibility of each section from the scene's logo and from the add or edit
		// mode. It is called on first focus, after a logo is picked, after actions change and
		// after a refresh broadcast; scene_logo must be non-null here.
		ViewUtil.setVisibilityIfChanged(findViewById(R.id.sv_edit_content), View.VISIBLE);
		// With the SOS logo the timer row is hidden, the contact row is shown with its summary and
		// becomes clickable, and the change-logo button is hidden. Other logos show the timer row
		// and hide the contact row.
		if (scene.scene_logo.equals("3")) {
			//一键SOS
			ViewUtil.setVisibilityIfChanged(timeControlLayout, View.GONE);
			
			ViewUtil.setVisibilityIfChanged(contactLayout, View.VISIBLE);
			contactText.setText(describeSosAction(scene.sos_action));
			contactLayout.setOnClickListener(this);
			
			ViewUtil.setVisibilityIfChanged(findViewById(R.id.btn_scene_update), View.GONE);
		} else {
			ViewUtil.setVisibilityIfChanged(timeControlLayout, View.VISIBLE);
			
			ViewUtil.setVisibilityIfChanged(contactLayout, View.GONE);
		}
		
		// Add mode shows the save button and the editable name field and hides the detail arrows.
		// Edit mode shows the more menu and the arrows, and hides the inline name field because
		// renaming goes through the more menu.
		if (isAddScene) {
			ViewUtil.setVisibilityIfChanged(saveLayout, View.VISIBLE);
			ViewUtil.setVisibilityIfChanged(moreLayout, View.GONE);
			ViewUtil.setVisibilityIfChanged(sceneNameLayout, View.VISIBLE);
			
			ViewUtil.setVisibilityIfChanged(contactArrow, View.GONE);
			ViewUtil.setVisibilityIfChanged(timeControlArrow, View.GONE);
			ViewUtil.setVisibilityIfChanged(superKeyArrow, View.GONE);
		} else {
			ViewUtil.setVisibilityIfChanged(saveLayout, View.GONE);
			ViewUtil.setVisibilityIfChanged(moreLayout, View.VISIBLE);
			ViewUtil.setVisibilityIfChanged(sceneNameLayout, View.GONE);
			
			ViewUtil.setVisibilityIfChanged(contactArrow, View.VISIBLE);
			ViewUtil.setVisibilityIfChanged(timeControlArrow, View.VISIBLE);
			ViewUtil.setVisibilityIfChanged(superKeyArrow, View.VISIBLE);
		}
		
		// The display item is rebuilt from the current scene, so a newly chosen logo changes the
		// icon shown below.
		sceneInfo = SceneModuleBiz.buildSceneItem(appContext, scene, !isAddScene);
		sceneNameText.setText(scene.scene_name);
		
		ImageLoader.loadImageResource(sceneIcon, sceneInfo.getWidth());
		switch (sceneInfo.getLeft()) {
		default:
			return;
		}
	}
	
	/**
	 * 绑定场景数据到界面
	 */
	private void bindData() {
		// Pushes the scene's name, timer label, super key label and action list into the views. It
		// runs once at creation and again after each refresh broadcast, creating a fresh adapter
		// each time.
		sceneNameText.setText(scene.scene_name);
		sceneNameEdit.setText(scene.scene_name);
		updateTimeText();
		updateSuperKeyText();
		//动作列表
		actionAdapter = new SceneActionAdapter(appContext, scene.action_list);
		actionList.setAdapter(actionAdapter);
		updateActionEmpty();
	}
	
	/**
	 * Fixes the list height to item count times a per-item height given in dp, so the list can sit
	 * inside the scroll view. Example: 3 actions at 63 dp give 3 × dpToPx(63). If the adapter is
	 * null, the height is left unchanged.
	 */
	public void setListViewHeight(ListView listView,int i) {  

		//获取listview的adapter  
		ListAdapter listAdapter = listView.getAdapter();
		if(listAdapter == null) {
			return;
		}
		//固定列表高度
		int totalHeight = 0;  
		int eachItem = AppRuntime.dpToPx(appContext, (float) i);
		for(int idx = 0; idx < listAdapter.getCount(); idx++) { 
			totalHeight += eachItem; 
		}  
		//listview的总高度
		ViewGroup.LayoutParams params = listView.getLayoutParams();  
		params.height = totalHeight;  
		listView.setLayoutParams(params);
	}  
	
	/**
	 * Shows either the action list, resized to 63 dp per row, or the empty placeholder, depending
	 * on whether the adapter has any items.
	 */
	private void updateActionEmpty() {
		if (!actionAdapter.isEmpty()) {
			ViewUtil.setVisibilityIfChanged(actionList, View.VISIBLE);
			ViewUtil.setVisibilityIfChanged(actionEmptyLayout, View.GONE);
			setListViewHeight(actionList,63);
		} else {
			ViewUtil.setVisibilityIfChanged(actionList, View.GONE);
			ViewUtil.setVisibilityIfChanged(actionEmptyLayout, View.VISIBLE);
		}
	}
	
	private void updateTimeText() {
		// Only the first timer entry is shown. Its cron string is parsed into a repeat label and a
		// time text, which are joined with a space.
		if (!scene.scene_relationTime_list.isEmpty()) {
			timeRelation = scene.scene_relationTime_list.get(0);
			Crontab crontab = new Crontab(timeRelation.cron_tab);
			autoRunTimeText.setText(crontab.getRepeatTypeLabel() + " " + crontab.getTimeText());
		} else {
			//默认定时器
			timeRelation = new CronTask();
			// The placeholder timer carries the scene id and type so that a later pick in the
			// timer dialog already belongs to this scene; it is not added to the list until the
			// user confirms a time.
			timeRelation.uc_scene_id = scene.scene_id;
			timeRelation.uc_scene_type = scene.scene_type;
			autoRunTimeText.setText("未配置");
		}
	}
	
	/**
	 * Builds the super key label from the first relation: the device name, its channel and a key
	 * suffix, with an ellipsis added when there is more than one relation. The invalid icon starts
	 * hidden on every call.
	 */
	private void updateSuperKeyText() {
		superKeyInvalidIcon.setVisibility(View.GONE);
		// A null or empty relation list shows the not-configured text.
		if (scene.scene_relationDev_list == null || scene.scene_relationDev_list.isEmpty()) {
			superKeyText.setText("未配置");
		} else {
			com.brametra.sdk.device2.DumbDevice device = DeviceManager.getDeviceByAddr
					(scene.scene_relationDev_list.get(0).dev_addr);
			if (device != null) {
				// If the first relation's device is not found, the label keeps whatever text it
				// had before.
				if (scene.scene_relationDev_list.size() == 1) {
					superKeyText.setText(device.dev_name + " " 
							+ scene.scene_relationDev_list.get(0).dev_channel + "号键");
				} else {
					superKeyText.setText(device.dev_name + " " 
							+ scene.scene_relationDev_list.get(0).dev_channel + "号键" + "...");
				}
			}
			
			// The invalid icon is shown as soon as any related device that is known is marked
			// unavailable; relations whose device is not found are ignored.
			for (RelationDevice dev : scene.scene_relationDev_list ) {
				device = DeviceManager.getDeviceByAddr(dev.dev_addr);
				if (device != null && !device.b_available) {
					superKeyInvalidIcon.setVisibility(View.VISIBLE);
					return;
				}
			}
		}
	}

	/**
	 * Routes each clickable view to its handler. The update button reopens the logo picker, and
	 * the edit and add action entries both open the action picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			confirmExit();
			break;
		case R.id.rl_tip:
			showTip();
			break;
		case R.id.rl_save:
			save();
			break;
		case R.id.rl_more:
			showMoreMenu();
			break;
		case R.id.btn_scene_update:
			saveWithLogo(scene);
			break;
		case R.id.rl_contact:
			openContact();
			break;
		case R.id.rl_time_control:
			onTimeControlClick();
			break;
		case R.id.rl_super_key_control:
			onSuperKeyClick();
			break;
		case R.id.tv_edit_actions:
			openActionSelect(scene.action_list);
			break;
		case R.id.add_scene_action:
			// The picker starts from an empty list here, and its result replaces the whole action
			// list in onActivityResult.
			openActionSelect(new ArrayList<com.brametra.mobile.d.model.SceneAction>());
			break;
		}
	}

	//显示提示
	private void showTip() {
		if (isAddScene || "3".equals(scene.scene_logo)) {
			new com.brametra.mobile.ui.newmain.customview.TipPopup(this, tipIcon, getString(R.string.tip_sos_scene)).show();
		} else {
			new com.brametra.mobile.ui.newmain.customview.TipPopup(this, tipIcon, getString(R.string.tip_normal_scene)).show();
		}
	}

	//保存
	private void save() {
		// Sends the whole new scene. A scene without the SOS logo needs at least one action;
		// otherwise only a toast is shown and nothing is sent.
		if(!"3".equals(scene.scene_logo) && 
				(scene.action_list == null || scene.action_list.isEmpty())) {
			Toast.makeText(appContext, "动作列表不能为空", Toast.LENGTH_SHORT).show();
		}else{
			new Thread(){
				@Override
				public void run() {
					ThreadUtil.setBackgroundThreadPriority();
					// An empty name falls back to the default title for the chosen logo before the
					// scene is sent.
					if (TextUtils.isEmpty(scene.scene_name)) {
						scene.scene_name = SceneModuleBiz.getSceneTitle(scene.scene_logo);
					}
					showProgress();
					ApiResult result;
					// Repeats the call while the result is retryable and the user is online; the
					// same pattern is used for every save below.
					do {
						result = SceneModuleBiz.saveSceneAll(scene);
					} while (result.isRetryable() && UserManager.isOnline());
					// On failure the screen stays open with the code in a toast, so the user can
					// retry.
					if (!result.isSuccess()) {
						hideProgress();
						final int code = result.code;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(appContext, "添加场景失败(" + code + ")", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						//一键SOS场景：提交紧急联系人
						if (scene.template_type == SceneInfo.SCENE_TEMPLATE_TYPE_SOS) {
							// For an SOS scene, the contacts from the SOS action are submitted
							// after the scene is saved; a failure here still closes the screen
							// after its toast.
							List<String> setDeviceList = DeviceActionUtil.getSosMobiles(scene.sos_action);
							if (!setDeviceList.isEmpty()) {
								ApiResult sosResult = addSosUsers(setDeviceList);
								if (!sosResult.isSuccess()) {
									hideProgress();
									final int sosCode = sosResult.code;
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(appContext, "提交紧急联系人失败(" + sosCode + ")", Toast.LENGTH_SHORT).show();
											finish();
										}
									});
									return;
								}
							}
						}
						// Reached on success without contacts to send or with contacts accepted;
						// the screen closes after the toast.
						hideProgress();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(appContext, "添加场景成功", Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}
				}
			}.start();
		}
	}
	
	/**
	 * 返回按钮
	 */
	private void confirmExit() {
		//新增场景且未选择图标：直接退出
		if (isAddScene && TextUtils.isEmpty(scene.scene_logo)) {
			// A new scene with no logo chosen has nothing worth keeping, so it exits without
			// asking.
			finish();
		} else if(isAddMode()){//添加场景没保存，弹出确认窗口
			// A new scene with a logo asks for confirmation before leaving; in edit mode every
			// change is already saved, so it just finishes.
			new StyledDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否放弃新增场景并退出？")
				.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
		} else {
			finish();
		}
	}

	/**
	 * Opens the action sheet for an existing scene: item 0 renames the scene and item 1 deletes
	 * it.
	 */
	private void showMoreMenu() {
		//弹出更多操作菜单
		new ActionSheet(SceneEditActivity.this, 
				new String[]{"编辑场景名", "删除场景"}, 
				new int[]{getResources().getColor(com.brametra.sdk.R.color.theme_main_blue), Color.parseColor("#88ff0000")},
				getResources().getColor(com.brametra.sdk.R.color.theme_main_blue),
				new ActionSheet.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				if (position == 0) {
					com.brametra.sdk.ui.InputDialog nameDialog = new com.brametra.sdk.ui.InputDialog(SceneEditActivity.this, "修改场景名", sceneNameText.getText(), 
							new InputDialog.InputValidator() {
						@Override
						public boolean validate(String _name) {
							boolean ok = true;
							// The name is trimmed first, so a name made only of spaces counts as
							// empty and is rejected with a toast.
							_name = _name.trim();
							if (TextUtils.isEmpty(_name)) {
								ToastUtil2.show("场景名不能为空");
								ok = false;
							} else if (!_name.equals(scene.scene_name)) {
								// Only a changed name is saved. It is written into the scene
								// first, and the validator returns without waiting for the server.
								scene.scene_name = _name;
								//保存
								new Thread() {
									@Override
									public void run() {
										ThreadUtil.setBackgroundThreadPriority();
										showProgress();
										ApiResult result;
										do {
											result = SceneModuleBiz.saveScene(scene);
										} while (result.isRetryable() && UserManager.isOnline());
										hideProgress();
										if (!result.isSuccess()) {
											// On failure the working name is restored from the
											// baseline, and the label is left showing the old
											// name.
											scene.scene_name = savedScene.scene_name;
											final int code = result.code;
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													ToastUtil2.show("修改场景名失败(" + code + ")");
												}
											});
										} else {
											// On success the baseline takes the new name, and the
											// label is updated on the main thread.
											savedScene.scene_name = scene.scene_name;
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													sceneNameText.setText(scene.scene_name);
												}
											});
										}
									}
								}.start();
							}
							// True for any non-empty name, whether unchanged or sent for saving.
							return ok;
						}
					});
					nameDialog.setMaxLength(10);
					nameDialog.show();
				} else if (position == 1) {
					// Deletion asks for confirmation first; see deleteScene.
					deleteScene(scene.scene_id);
				}
			}
		}).show();
	}
	
	/**
	 * Opens the contact editor with the current SOS action; onActivityResult handles its result
	 * under the contact request code.
	 */
	private void openContact() {
		Intent intent = new Intent(SceneEditActivity.this, ActionEditActivity.class);
		intent.putExtra("action_content", scene.sos_action);
		startActivityForResult(intent, REQUEST_CODE_RESULT_CONTACT);
	}

	/**
	 * Asks for confirmation, then deletes the scene on a background thread for the current user.
	 * The call repeats while its result is retryable. On success the screen closes; on failure a
	 * toast shows the code.
	 */
	private void deleteScene(final String sceneId) {
		new StyledDialog.Builder(this)
			.setTitle("场景删除")
			.setMessage("是否确认删除当前场景？")
			.setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
				@Override
				public void onClick(StyledDialog dialog) {
					dialog.dismiss();
				}
			})
			.setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
				@Override
				public void onClick(StyledDialog dialog) {
					new Thread() {
						@Override
						public void run() {
							ThreadUtil.setBackgroundThreadPriority();
							showProgress();
							ApiResult result;
							do {
								result = BaseServiceBiz.delScene(UserManager.getUserInfo(), sceneId);
							} while (result.isRetryable());
							hideProgress();
							if (!result.isSuccess()) {
								final int code = result.code;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(appContext, "删除场景失败(" + code + ")", Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										finish();
										Toast.makeText(appContext, "删除场景成功", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}.start();
				}
			}).create().show();
	}
	
	/**
	 * Opens the logo picker; the `scene` parameter is shadowed, and all the work below goes
	 * through this.scene.
	 */
	private void saveWithLogo(final com.brametra.mobile.d.model.SceneInfo scene) {
		// The popup animates only when no logo has been chosen yet, which is the first pick for a
		// new scene.
		boolean animate = TextUtils.isEmpty(this.scene.scene_logo);
		new ScenePopup(this, animate, new ScenePopup.OnSceneSelectedListener() {
			@Override
			public void onSceneSelected(String scene_logo, ScenePopup popup) {
				// The logo is written into the working scene before the save; in edit mode it is
				// restored from the baseline if the save fails.
				SceneEditActivity.this.scene.scene_logo = scene_logo;
				//场景名称
				if (TextUtils.isEmpty(SceneEditActivity.this.scene.scene_name)) {
					SceneEditActivity.this.scene.scene_name = SceneModuleBiz.getSceneTitle(scene_logo);
				}
				// Only an empty name is replaced by the logo's default title, so a name the user
				// typed survives a logo change.
				sceneNameEdit.setText(SceneEditActivity.this.scene.scene_name);
				//是否保存
				if (isAddScene) {
					// In add mode the logo sets the scene type and a template type of 2 or 1
					// depending on the SOS logo, and SOS scenes get a fresh SOS action. Nothing is
					// sent until save().
					SceneEditActivity.this.scene.scene_type = 1;
					if (scene_logo.equals("3")) {
						//紧急联系人
						SceneEditActivity.this.scene.template_type = 2;
						SceneEditActivity.this.scene.sos_action = DeviceActionUtil.createSosAction();
					} else {
						SceneEditActivity.this.scene.template_type = 1;
					}
					refreshViews();
				} else {
					// 保存到服务器
					new Thread() {
						@Override
						public void run() {
							ThreadUtil.setBackgroundThreadPriority();
							showProgress();
							ApiResult result;
							do {
								result = SceneModuleBiz.saveSceneAll(SceneEditActivity.this.scene);
							} while (result.isRetryable() && UserManager.isOnline());
							if (!result.isSuccess()) {
								hideProgress();
								// Rolling back the logo keeps the working copy equal to what the
								// server holds.
								SceneEditActivity.this.scene.scene_logo = savedScene.scene_logo;
								final int code = result.code;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(appContext, "修改场景失败(" + code + ")", Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								// 一键SOS场景：提交紧急联系人
								if (SceneEditActivity.this.scene.template_type == SceneInfo.SCENE_TEMPLATE_TYPE_SOS) {
									List<String> setDeviceList = DeviceActionUtil.getSosMobiles(SceneEditActivity.this.scene.sos_action);
									if (!setDeviceList.isEmpty()) {
										ApiResult sosResult = addSosUsers(setDeviceList);
										if (!sosResult.isSuccess()) {
											// A contact failure here only shows a toast; the logo
											// change is still treated as saved.
											ToastUtil2.show("提交紧急联系人失败(" + sosResult.code + ")");
										}
									}
								}
								hideProgress();
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										// The baseline logo is updated on the main thread just
										// before the views are rebuilt with the new icon.
										savedScene.scene_logo = SceneEditActivity.this.scene.scene_logo;
										Toast.makeText(appContext, "修改场景成功", Toast.LENGTH_SHORT).show();
										refreshViews();
									}
								});
							}
						}
					}.start();
				}
				// The popup closes right away; in edit mode the save continues on its own thread.
				popup.dismiss();
			}
		}).show();
	}
	
	/**
	 * Opens the action picker with the given list; the result comes back under
	 * REQUEST_CODE_RESULT.
	 */
	private void openActionSelect(List<com.brametra.mobile.d.model.SceneAction> list) {
		Intent intent = new Intent(SceneEditActivity.this, ActionSelectListActivity.class);
		intent.putExtra("action_content", (Serializable)list);
		startActivityForResult(intent, REQUEST_CODE_RESULT);
	}
	
	/**
	 * With no cron set, the timer picker opens directly. Otherwise a choice dialog offers edit
	 * (index 0) or delete. The dialog is built once and reused, and its listener reads the
	 * timeRelation field each time it runs.
	 */
	private void onTimeControlClick() {
		if (TextUtils.isEmpty(timeRelation.cron_tab)) {
			showTimerDialog();
		} else {
			if (timeDialog == null) {
				timeDialog = new ChoiceDialog(appContext, new ChoiceDialog.ChoiceListener() {
					@Override
					public void onOptionSelected(int index) {
						if (index == 0) {
							showTimerDialog();
						} else {
							// Deleting keeps one timer entry with an empty cron string, not an
							// empty list. In edit mode that entry is sent through saveTimers.
							timeRelation.cron_tab = "";
							scene.scene_relationTime_list.clear();
							scene.scene_relationTime_list.add(timeRelation);
							//新增场景：直接显示
							if(isAddMode()) autoRunTimeText.setText("未配置");
							else updateTimeRelation("未配置");
						}
					}
				},"编辑","删除");
				timeDialog.setCancelable(false);
			}
			timeDialog.show();
		}
	}
	
	private void showTimerDialog() {
		// The dialog is shown before its window's layout is set, so AlertDialog's own content does
		// not replace the custom layout.
		final AlertDialog dialog = new AlertDialog.Builder(appContext).create();
		dialog.setCancelable(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.timer_trigger_dialog);
		// The picker controller starts from the current timer, so editing pre-fills the existing
		// time.
		final TimePickerController picker = new TimePickerController(appContext, window, timeRelation);
		//确定按钮
		((Button)(window.findViewById(R.id.positive_button))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String label = picker.applyPickers().getRepeatTypeLabel();
				String newText = picker.applyPickers().getTimeText();
            	// The confirmed timer becomes the only entry in the scene's timer list; add mode
            	// just updates the label, and edit mode saves it first.
            	timeRelation = picker.buildTimer();
            	dialog.dismiss();
            	//设置
            	scene.scene_relationTime_list.clear();
            	scene.scene_relationTime_list.add(timeRelation);
            	//新增场景：直接显示
            	if(isAddMode()) autoRunTimeText.setText(label + " " + newText);
            	else updateTimeRelation(label + " " + newText);
            }
        });
		  //取消按钮
		((Button)(window.findViewById(R.id.negative_button))).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	  dialog.dismiss();
              }
        });

	}
	
	/**
	 * 修改场景执行时间
	 * @param newText
	 */
	private void updateTimeRelation(final String newText) {
		// Saves only the timer list, on a background thread; the label changes only after the
		// server accepts the change.
		new Thread() {
			@Override
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();
				//保存
				showProgress();
				ApiResult result;
				// On failure the list is restored from savedScene, and on success the list becomes
				// the new baseline and the label shows newText.
				do {
					result = SceneModuleBiz.saveTimers(scene);
				} while (result.isRetryable() && UserManager.isOnline());
				hideProgress();
				if (!result.isSuccess()) {
					scene.scene_relationTime_list = savedScene.deepClone().scene_relationTime_list;
					final int code = result.code;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(appContext, "修改失败(" + code + ")", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					savedScene.scene_relationTime_list = scene.deepClone().scene_relationTime_list;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							autoRunTimeText.setText(newText);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Without any sensor devices there is nothing to bind, so only a toast is shown. Otherwise the
	 * super key dialog returns the chosen relations, which replace the scene's list.
	 */
	private void onSuperKeyClick() {
		if (DeviceManager.getSensorDevices().isEmpty()) {
			Toast.makeText(this, "由于没有超键，设置不了！", Toast.LENGTH_SHORT).show();
		} else {
			new SuperKeyDialog(SceneEditActivity.this, 
					scene.scene_id, scene.scene_relationDev_list, new SuperKeyDialog.OnKeysSelectedListener() {
						@Override
						public void onKeysSelected(List<RelationDevice> relations) {
							// The new list is written into the scene before saving; edit mode puts
							// the baseline list back if the server rejects it.
							SceneEditActivity.this.scene.scene_relationDev_list = relations;
							if (isAddMode()) {
								// In add mode the baseline tracks the local choice at once,
								// because nothing is sent until save().
								savedScene.scene_relationDev_list = scene.scene_relationDev_list;
								updateSuperKeyText();
							} else {
								new Thread() {
									@Override
									public void run() {
										ThreadUtil.setBackgroundThreadPriority();
										showProgress();
										ApiResult result;
										do {
											// Only the device relations are sent; the label is
											// refreshed after success.
											result = com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz.saveDevices(scene);
										} while (result.isRetryable() && UserManager.isOnline());
										hideProgress();
										if (!result.isSuccess()) {
											scene.scene_relationDev_list = savedScene.scene_relationDev_list;
											final int code = result.code;
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(appContext, "修改超键关联失败(" + code + ")", Toast.LENGTH_SHORT).show();
												}
											});
										} else {
											savedScene.scene_relationDev_list = scene.scene_relationDev_list;
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													updateSuperKeyText();
												}
											});
										}
									}
								}.start();
							}
						}
			});
		}
	}
	
	/**
	 * Posts to the main handler so background threads can call it; because show and hide are
	 * posted in order, a hide called later always runs after its show.
	 */
	private void showProgress() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressLayout, View.VISIBLE);
			}
		});
	}
	
	/**
	 * Like showProgress, it is safe to call from any thread because the work is posted.
	 */
	private void hideProgress() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
			}
		});
	}

	/**
	 * Applies results from the action picker and the contact editor. Results that are not OK are
	 * passed to the superclass and ignored here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
    		super.onActivityResult(requestCode, resultCode, data);
    		return;
    	}
		
		if (requestCode == REQUEST_CODE_RESULT) {
			// The returned list replaces the whole action list, and the dependency list is rebuilt
			// from it below.
			scene.action_list = (List<com.brametra.mobile.d.model.SceneAction>)data.getSerializableExtra("action_content");
			scene.depend_dev_list = new ArrayList<com.brametra.mobile.d.model.DependDevice>();
			for (com.brametra.mobile.d.model.SceneAction action : scene.action_list) {
				// Every action except mobile ones becomes a dependency entry; its numeric dev_id
				// is turned into a string by concatenation.
				if (!"mobile".equals(action.cmd_type)) {
					com.brametra.mobile.d.model.DependDevice device = new com.brametra.mobile.d.model.DependDevice();
					device.dev_id = "" + action.dev_id;
					// The main flag depends on the scene's logo and the action's cmd_type; see
					// mainFlagOf.
					device.main_flag = mainFlagOf(scene, action);
					scene.depend_dev_list.add(device);
				}
			}
			// Nothing is saved or redrawn when the new list matches the baseline under
			// actionsChanged.
			if (actionsChanged(savedScene.action_list, scene.action_list)) {
				if (isAddMode()) {
					savedScene.action_list = scene.action_list;
					savedScene.depend_dev_list = scene.depend_dev_list;
					actionAdapter.updateActions(scene.action_list);
					refreshViews();
					updateActionEmpty();
				} else {
					// Edit mode saves the whole scene on the shared thread pool. The adapter and
					// the list height are refreshed only after success.
					ThreadUtil.execute(new Runnable() {
						@Override
						public void run() {
							//保存
							showProgress();
							ApiResult result;
							do {
								result = com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz.saveScene(scene);
							} while (result.isRetryable() && UserManager.isOnline());
							hideProgress();
							if (!result.isSuccess()) {
								// On failure both the action and dependency lists are restored
								// from the baseline, so they stay consistent with each other.
								scene.action_list = savedScene.action_list;
								scene.depend_dev_list = savedScene.depend_dev_list;
								final int code = result.code;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										ToastUtil2.show("修改动作列表失败(" + code + ")" );
									}
								});
							} else {
								savedScene.action_list = scene.action_list;
								savedScene.depend_dev_list = scene.depend_dev_list;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										actionAdapter.updateActions(scene.action_list);
										updateActionEmpty();
										refreshViews();
									}
								});
							}
						}
					});
				}
			}
		} else if (requestCode == REQUEST_CODE_RESULT_CONTACT) {
			// The edited SOS action replaces the working one; whether to save is decided by
			// comparing contact numbers only.
			scene.sos_action = (SceneAction)data.getSerializableExtra("action_content");
			if (sosActionChanged(savedScene.sos_action, scene.sos_action)) {
				if (isAddMode()) {
					savedScene.sos_action = scene.sos_action;
					contactText.setText(describeSosAction(scene.sos_action));
				} else {
					ThreadUtil.execute(new Runnable() {
						@Override
						public void run() {
							showProgress();
							ApiResult result;
							do {
								result = com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz.saveScene(scene);
							} while (result.isRetryable() && UserManager.isOnline());
							if (!result.isSuccess()) {
								hideProgress();
								scene.sos_action = savedScene.sos_action;
								final int code = result.code;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										ToastUtil2.show("修改紧急联系人失败(" + code + ")");
									}
								});
							} else {
								// The diff is taken before the baseline is overwritten below, so
								// only numbers added since the last saved state are submitted.
								List<String> setDeviceList = DeviceActionUtil.
										diffSosMobiles(savedScene.sos_action, scene.sos_action);
								ApiResult sosResult = addSosUsers(setDeviceList);
								if (!sosResult.isSuccess()) {
									ToastUtil2.show("提交紧急联系人失败(" + sosResult.code + ")");
								}
								// The baseline is updated even if submitting the contacts failed,
								// because the scene save itself succeeded.
								savedScene.sos_action = scene.sos_action;
								hideProgress();
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										contactText.setText(describeSosAction(scene.sos_action));
									}
								});
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Submits the SOS contacts, repeating while the result is retryable and the user is online.
	 */
	private static ApiResult addSosUsers(List<String> mobiles) {
		ApiResult result;
		do {
			result = DeviceActionUtil.addSosUsers(UserManager.getUserInfo(), mobiles);
		} while (result.isRetryable() && UserManager.isOnline());
		return result;
	}

	/**
	 * Compares two action lists by dev_id, cmd, cmd_type and cmd_content. A null list and an empty
	 * list count as equal, and lists of different sizes differ.
	 */
	private boolean actionsChanged(List<com.brametra.mobile.d.model.SceneAction> action1, List<com.brametra.mobile.d.model.SceneAction> action2) {
		boolean changed = false;
		if (action1 == null || action1.isEmpty()) {
			if (action2 != null && !action2.isEmpty()) {
				changed = true;
			}
		} else if (action2 == null || action2.isEmpty()) {
			if (action1 != null && !action1.isEmpty()) {
				changed = true;
			}
		} else {
			if (action1.size() != action2.size()) {
				changed = true;
			} else {
				// Counts how many actions in the first list have an equal action anywhere in the
				// second. Matches are not used up, so [A, A] against [A, B] counts 2 of 2 and is
				// treated as unchanged.
				int same = 0;
				for (com.brametra.mobile.d.model.SceneAction first : action1) {
					for (com.brametra.mobile.d.model.SceneAction second : action2) {
						if (first.dev_id == second.dev_id
								&& first.cmd.equals(second.cmd)
								&& first.cmd_type.equals(second.cmd_type)
								&& first.cmd_content.equals(second.cmd_content)) {
							//相同
							same++;
							break;
						}
					}
				}
				if (same != action1.size()) {
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * Applies the same counting rule to the SOS phone numbers: equal sizes and every old number
	 * present in the new list mean unchanged. For example, [x, y] against [y, x] is unchanged.
	 */
	private boolean sosActionChanged(SceneAction oldAction, SceneAction newAction) {
		boolean changed = false;
		List<String> devices1 = DeviceActionUtil.getSosMobiles(oldAction);
		List<String> devices2 = DeviceActionUtil.getSosMobiles(newAction);
		if (devices1.size() != devices2.size()) {
			changed = true;
		} else {
			int same = 0;
			for (String d1 : devices1) {
				for (String d2 : devices2) {
					if (d1.equals(d2)) {
						same++;
						break;
					}
				}
			}
			if (same != devices1.size()) {
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Joins the contact names looked up for each SOS number with commas. Example: two numbers
	 * named A and B give "A,B". No numbers give the not-configured text.
	 */
	private String describeSosAction(SceneAction action) {
		String result = null;
		for (String deviceId : DeviceActionUtil.getSosMobiles(action)) {
			String name = HomeDataMgr.getNameByMobile(deviceId);
			// An empty running result is replaced rather than extended, so a leading empty name
			// adds no stray comma.
			if (!TextUtils.isEmpty(result)){
				result = result + "," + name;
			} else {
				result = name;
			}
		}
		return TextUtils.isEmpty(result) ? "未配置" : result;
	}
	
	/**
	 * Returns "1" only for these pairs: logo "5" with video actions, logo "7" with music_box
	 * actions, and logo "3" with mobile actions. Every other combination returns "0".
	 */
	private String mainFlagOf(com.brametra.mobile.d.model.SceneInfo scene, com.brametra.mobile.d.model.SceneAction action) {
		String flag = "0";
		if("5".equals(scene.scene_logo)){//如果是最喜爱的影像
			if(action.cmd_type.equals("video")){//只固定主设备
				 flag="1";
			}
		}else if("7".equals(scene.scene_logo)){//最喜爱的音乐
			if(action.cmd_type.equals("music_box")){
				 flag="1";
			}
		}else if("3".equals(scene.scene_logo)){//一键SOS
			if(action.cmd_type.equals("mobile")){
				 flag="1";
			}
		}
		return flag;
	}
	
	/**
	 * Add mode is fixed from the intent extra in initViews and never changes afterwards.
	 */
	private boolean isAddMode() {
		return isAddScene;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same exit check as the title bar back button, and
		// the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reloads the scene when either refresh action is broadcast. Because the receiver is
	 * registered with a null handler, it runs on the main thread and can touch the views.
	 */
	private class SceneRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A scene missing from the cache is ignored, and the current edits stay in place.
			SceneInfo copy = SceneCache.getScene(scene.scene_id);
			if (copy != null) {
				// Fills in super key and timer relations on the cached scene from the current
				// relation and device lists before it becomes the working copy.
				copy.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);
				scene = copy;
				// If the clone throws, the stack trace is printed and the previous baseline is
				// kept.
				try {
					savedScene = scene.deepClone();
				} catch (Exception e) {
					e.printStackTrace();
				}
				bindData();
				refreshViews();
			}
		}
	}

	private void registerRefreshReceiver() {
		refreshReceiver = new SceneRefreshReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("data_refresh_scene_module");
		intentFilter.addAction("com.brametra.data.refresh");
		// Registers for both refresh actions and delivers only broadcasts from senders that hold
		// the app's broadcast permission; onDestroy unregisters it.
		registerReceiver(refreshReceiver, intentFilter, ServiceActions.BROADCAST_PERMISSION, null);
	}
}
