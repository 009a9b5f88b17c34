/*
 * Runs a popup where the user first picks a device brand and then a model, and reports the pair to
 * the caller's handler. Device type 2 (TV) and 6 (air conditioner) load their brands
 * asynchronously and show model, remote-model and test tabs. Types 1, 4 and 5 read brands and
 * models from static catalog arrays. Brand rows are built by buildPriorityItems and shown through
 * PriorityAdapter; a brand click goes to showModels, and for TV and air conditioner fillModelLists
 * opens the test tab, which fetches IR files into testFiles. State is shared across these steps in
 * state.page, tabMode, currentBrand, testFiles and fileIndex, and in the static brand arrays. A
 * finished choice is posted as message 1003 carrying the brand name and model.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.BrandInfoBiz;
import com.brametra.mobile.device.BrandInfoMgr;
import com.brametra.mobile.model.BrandInfo;
import com.brametra.mobile.model.IrFileInfo;
import com.brametra.mobile.model.ModelInfo;
import com.brametra.sdk.helper.ImageLoader;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class BrandModelDialog {
	private final String logTag = "MyDialog";

	private LinearLayout tabLayout = null, brandLayout = null;
	private FrameLayout contentLayout = null;
	private LinearLayout listContent = null;
	private LinearLayout testLayout = null, testContent = null;
	private RelativeLayout brandProgress = null;
	private RelativeLayout progressLayout = null, reloadLayout = null;
	private LinearLayout noDataLayout = null;

	private TextView titleText = null;
	private ListView brandList = null;
	private ListView modelList = null;
	private ListView rcModelList = null;

	private PopupWindow popupWindow;
	private Button backButton = null, okButton = null;

	private TextView modelTab = null, rcModelTab = null, testTab = null;

	/**
	 * Static, so brand names built by one dialog stay visible to later dialogs; they start empty
	 * and are replaced only when the brand manager's map is non-empty.
	 */
	public static String[] tvBrands = new String[0];
	public static String[] acBrands = new String[0];

	private LinearLayout preFileLayout, nextFileLayout;

	private Context context;
	private AppRuntime runtime;

	private View rootView;

	private Handler resultHandler;

	private String devKey;
	private int devId;


	/**
	 * Which model tab is active: 1 model list, 2 remote-model list, 4 test files, 3 all shown;
	 * confirmSelection reads it to decide where the model comes from.
	 */
	private int tabMode = -1;

	/**
	 * Row index of the brand clicked on the brand page, used by confirmSelection to look up the
	 * brand name in tvBrands or acBrands.
	 */
	private int brandIndex = 0;

	private TextView modelText;

	/**
	 * Filled from fileListHandler after fetchModels; fileIndex is clamped by the prev and next
	 * buttons to the range 0 to size-1.
	 */
	private List<IrFileInfo> testFiles;
	private int fileIndex = 0;

	/**
	 * Two-page state machine: page 1 lists brands, page 2 lists models, and both item clicks and
	 * the back button branch on it.
	 */
	public class DialogState {

		final int modelPage = 2, brandPage = 1;
		public int page = brandPage, deviceType = 1;
	}

	private DialogState state = new DialogState();

	/**
	 * Builds and shows the popup immediately; selection, state and all listener fields are
	 * initialised before this body runs, so show() can use them.
	 */
	public BrandModelDialog(Context context, int deviceType, Handler h, int devId, String devKey) {

		this.context = context;
		this.runtime = AppRuntime.getInstance();
		this.resultHandler = h;

		state.deviceType = deviceType;
		state.page = state.brandPage;

		// The model index starts at 1 because item clicks also store row index plus one.
		selection.brandIndex = 0;
		selection.modelIndex = 1;

		this.devId = devId;
		this.devKey = devKey;

		show();
	}

	/**
	 * Inflates the layout, wires every list and button to the shared listeners, starts brand
	 * loading and then displays the popup centred.
	 */
	public void show() {

		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_brand_list, null);

		int popupWidth = AppRuntime.dpToPx(context, 300.0F);
		int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		popupWindow = new PopupWindow(rootView, popupWidth, popupHeight, false);
		// Setting a background drawable is what lets outside touches dismiss a PopupWindow on
		// older Android releases.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		brandLayout = (LinearLayout) rootView.findViewById(R.id.brand_layout);
		titleText = (TextView) rootView.findViewById(R.id.dlg_title);
		titleText.setText("请选择厂商");
		brandList = (ListView) rootView.findViewById(R.id.lv_brand);
		brandList.setOnItemClickListener(onItemClick);

		listContent = (LinearLayout) rootView.findViewById(R.id.layout_lv_content);

		brandProgress = (RelativeLayout) rootView.findViewById(R.id.layout_brand_progress);

		tabLayout = (LinearLayout) rootView.findViewById(R.id.tab_layout);

		contentLayout = (FrameLayout) rootView.findViewById(R.id.content_layout);
		modelList = (ListView) rootView.findViewById(R.id.model_lv);
		modelList.setOnItemClickListener(onItemClick);
		rcModelList = (ListView) rootView.findViewById(R.id.rc_model_lv);
		rcModelList.setOnItemClickListener(onItemClick);

		modelTab = (TextView) rootView.findViewById(R.id.model_txt);
		modelTab.setOnClickListener(onTabClick);
		// Only TV and air conditioner get their own model-tab caption; other types keep the
		// layout's text.
		if (state.deviceType == 2) {
			modelTab.setText("选电视型号");
		} else if (state.deviceType == 6) {
			modelTab.setText("选空调型号");
		}

		rcModelTab = (TextView) rootView.findViewById(R.id.rc_model_txt);
		rcModelTab.setOnClickListener(onTabClick);

		testLayout = (LinearLayout) rootView.findViewById(R.id.layout_test);
		testContent = (LinearLayout) rootView.findViewById(R.id.layout_test_content);

		testTab = (TextView) rootView.findViewById(R.id.txt_test);
		testTab.setOnClickListener(onTabClick);

		progressLayout = (RelativeLayout) rootView.findViewById(com.baidu.duer.sdk.R.id.progress);
		progressLayout.setVisibility(View.GONE);

		reloadLayout = (RelativeLayout) rootView.findViewById(R.id.reload_layout);
		reloadLayout.setVisibility(View.GONE);

		noDataLayout = (LinearLayout) rootView.findViewById(R.id.layout_not_data_brand);
		noDataLayout.setVisibility(View.GONE);

		// Starts on the brand page: brand list visible, tab area hidden, test tab shown only for
		// types 2 and 6.
		updateTestVisibility();
		setBrandVisible(true);
		setTabsVisible(false);
		loadBrands();

		backButton = (Button) rootView.findViewById(R.id.SelectRemoteBack);
		backButton.setOnClickListener(onBackClick);

		okButton = (Button) rootView.findViewById(R.id.SelectRemoteOk);
		okButton.setOnClickListener(onOkClick);

		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(rootView);
	}

	/**
	 * Hides the list behind a progress view while TV or air conditioner brands load; onLoaded
	 * reveals the list and rebuilds it via refreshPriorityList.
	 */
	private void loadBrands() {
		brandProgress.setVisibility(View.VISIBLE);
		listContent.setVisibility(View.GONE);

		BrandInfoBiz.OnLoadListener listener = new BrandInfoBiz.OnLoadListener() {

			@Override
			public void onLoaded() {
				brandProgress.setVisibility(View.GONE);
				listContent.setVisibility(View.VISIBLE);
				refreshPriorityList();
			}
		};

		if (state.deviceType == 2) {
			BrandInfoBiz.loadTvBrandInfo(listener);
		} else if (state.deviceType == 6) {
			BrandInfoBiz.loadAcBrandInfo(listener);
		} else {
			brandProgress.setVisibility(View.GONE);
			listContent.setVisibility(View.VISIBLE);
		}
	}

	private void updateTestVisibility() {

		// the test tab is only offered for TV and air conditioner
		boolean showTest = (state.deviceType == 2 || state.deviceType == 6);
		int showValue = showTest ? View.VISIBLE : View.GONE;
		if (null != testTab) testTab.setVisibility(showValue);
		if (null != testLayout) testLayout.setVisibility(showValue);
	}

	private void setTabsVisible(boolean visible) {

		if (null != tabLayout && null != contentLayout) {

			if (visible) {
				tabLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.VISIBLE);
			} else {
				tabLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);
			}
		}

	}

	private void setBrandVisible(boolean visible) {

		if (null != brandLayout) {

			if (visible) {
				brandLayout.setVisibility(View.VISIBLE);
			} else {
				brandLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows one of the three model panes and highlights its tab in the resource colour while the
	 * others turn grey; 1 model list, 2 remote-model list, 4 test pane, other values change only
	 * tabMode.
	 */
	private void switchModelTab(int val) {


		int unselectedColor = Color.parseColor("#C1C1C1");
		int selectedColor = runtime.context.getResources().getColor(R.color.model_tab_bg);

		if (val == 1) {
			modelList.setVisibility(View.VISIBLE);
			rcModelList.setVisibility(View.GONE);
			testLayout.setVisibility(View.GONE);

			modelTab.setBackgroundColor(selectedColor);
			rcModelTab.setBackgroundColor(unselectedColor);
			testTab.setBackgroundColor(unselectedColor);
		} else if (val == 2) {
			modelList.setVisibility(View.GONE);
			rcModelList.setVisibility(View.VISIBLE);
			testLayout.setVisibility(View.GONE);

			modelTab.setBackgroundColor(unselectedColor);
			rcModelTab.setBackgroundColor(selectedColor);
			testTab.setBackgroundColor(unselectedColor);
		} else if (val == 4) {
			modelList.setVisibility(View.GONE);
			rcModelList.setVisibility(View.GONE);
			testLayout.setVisibility(View.VISIBLE);

			modelTab.setBackgroundColor(unselectedColor);
			rcModelTab.setBackgroundColor(unselectedColor);
			testTab.setBackgroundColor(selectedColor);

			// Opening the test pane always starts a fresh IR file fetch for currentBrand.
			fetchModels();
		}

		tabMode = val;
	}

	/**
	 * Chooses which tabs exist, as opposed to switchModelTab, which picks the active one: 1 model
	 * only, 2 remote-model only, 3 all three, 4 test only.
	 */
	private void setModelTabs(int val) {


		int unselectedColor = Color.parseColor("#C1C1C1");
		int selectedColor = AppRuntime.getInstance().context.getResources().getColor(R.color.model_tab_bg);

		if (1 == val) {
			modelTab.setVisibility(View.VISIBLE);
			modelTab.setBackgroundColor(selectedColor);
			modelList.setVisibility(View.VISIBLE);
			rcModelTab.setVisibility(View.GONE);
			rcModelTab.setBackgroundColor(unselectedColor);
			rcModelList.setVisibility(View.GONE);
		} else if (2 == val) {
			modelTab.setVisibility(View.GONE);
			modelTab.setBackgroundColor(unselectedColor);
			modelList.setVisibility(View.GONE);

			rcModelTab.setVisibility(View.VISIBLE);
			rcModelTab.setBackgroundColor(selectedColor);
			rcModelList.setVisibility(View.VISIBLE);
		} else if (3 == val) {

			modelTab.setVisibility(View.VISIBLE);
			modelTab.setBackgroundColor(selectedColor);
			modelList.setVisibility(View.VISIBLE);

			rcModelTab.setVisibility(View.VISIBLE);
			rcModelTab.setBackgroundColor(unselectedColor);
			rcModelList.setVisibility(View.VISIBLE);

			testTab.setVisibility(View.VISIBLE);
			testTab.setBackgroundColor(unselectedColor);
			testLayout.setVisibility(View.VISIBLE);
			// Re-applies the device-type rule so the test tab enabled just above is hidden again
			// for types other than 2 and 6.
			updateTestVisibility();
		} else if (4 == val) {

			modelTab.setVisibility(View.GONE);
			modelTab.setBackgroundColor(selectedColor);
			modelList.setVisibility(View.GONE);

			rcModelTab.setVisibility(View.GONE);
			rcModelTab.setBackgroundColor(unselectedColor);
			rcModelList.setVisibility(View.GONE);

			testTab.setVisibility(View.VISIBLE);
			testTab.setBackgroundColor(unselectedColor);
			testLayout.setVisibility(View.VISIBLE);
			updateTestVisibility();
		}
		tabMode = val;


	}

	/**
	 * Hides the test content and shows progress until fileListHandler receives message 3001 (list)
	 * or 3002 (failure).
	 */
	private void fetchModels() {

		testContent.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);

		LogManager.info(logTag, "--->currBrand=" + currentBrand);
		BrandInfoBiz.qryIrFileListAsync(fileListHandler, currentBrand, state.deviceType);


	}

	/**
	 * Called after every successful file fetch; resets to the first file and, for a non-empty
	 * list, binds the action buttons and the prev and next controls.
	 */
	private void setupTestFiles() {

		fileIndex = 0;

		modelText = (TextView) rootView.findViewById(R.id.txt_curr_model);
		// The label is set before the empty check, so an empty list still reads as 0 of 0.
		modelText.setText(fileLabel(fileIndex));


		if (testFiles.size() == 0) return;

		// Air conditioner tests use two action slots (open, close) and hide the third; TV uses all
		// three (power, menu, mute).
		if (state.deviceType == 6) {
			rootView.findViewById(R.id.iv_test_action1).setOnClickListener(new TestActionListener("open"));
			rootView.findViewById(R.id.iv_test_action2).setOnClickListener(new TestActionListener("close"));
			rootView.findViewById(R.id.ll_test_action3).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.tv_tip)).setText(R.string.tip_model_test_ac);
		}

		else if (state.deviceType == 2) {
			ImageView iv1 = (ImageView) rootView.findViewById(R.id.iv_test_action1);
			iv1.setOnClickListener(new TestActionListener("power"));
			iv1.setImageResource(R.drawable.ir_file_test_power);
			((TextView) rootView.findViewById(R.id.tv_test_action1)).setText("电源键");

			ImageView iv2 = (ImageView) rootView.findViewById(R.id.iv_test_action2);
			iv2.setOnClickListener(new TestActionListener("menu"));
			iv2.setImageResource(R.drawable.dev_volume_menu_selector);
			((TextView) rootView.findViewById(R.id.tv_test_action2)).setText("菜单键");

			rootView.findViewById(R.id.ll_test_action3).setVisibility(View.VISIBLE);

			ImageView iv3 = (ImageView) rootView.findViewById(R.id.iv_test_action3);
			iv3.setOnClickListener(new TestActionListener("mute"));
			iv3.setImageResource(R.drawable.dev_volume_mute_selector);
			((TextView) rootView.findViewById(R.id.tv_test_action3)).setText("静音键");

			((TextView) rootView.findViewById(R.id.tv_tip)).setText(R.string.tip_model_test_tv);
		}

		preFileLayout = (LinearLayout) rootView.findViewById(R.id.layout_pre_file);

		preFileLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stops at the first file; for example at index 0 a press keeps index 0 and the
				// label stays at 1 of 3.
				if (fileIndex > 0) fileIndex--;
				modelText.setText(fileLabel(fileIndex));
			}
		});

		nextFileLayout = (LinearLayout) rootView.findViewById(R.id.layout_next_file);
		nextFileLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stops at the last file; with 3 files index 2 stays 2.
				if (fileIndex < testFiles.size() - 1) fileIndex++;
				modelText.setText(fileLabel(fileIndex));
			}
		});

	}

	/**
	 * Converts the zero-based index to a one-based label, e.g. index 0 of 3 files gives "型号 1 /
	 * 3".
	 */
	private String fileLabel(int i) {

		return testFiles.size() == 0 ? "型号 0 / 0" : "型号 " + (i + 1) + " / " + testFiles.size();
	}

	/**
	 * Works only on the model page and picks the model from the active tab, then posts message
	 * 1003 to the caller's handler; on the brand page it does nothing.
	 */
	private void confirmSelection() {

		if (state.page == state.modelPage) {

			String factory = "";
			String model = "";


			// The bounds check leaves factory empty when the stored index is outside the current
			// brand array, which then suppresses the result message.
			if (state.deviceType == 2 && brandIndex < tvBrands.length) {

				factory = tvBrands[brandIndex];

			} else if (state.deviceType == 6 && brandIndex < acBrands.length) {

				factory = acBrands[brandIndex];

			} else {
				factory = "";
			}

			// In the list tabs the model is the first row of that list, not a row the user
			// clicked.
			if (tabMode == 1) {

				if (modelList != null && modelList.getAdapter() != null && modelList.getAdapter().getCount() > 0) {
					model = (String) ((HashMap<String, Object>) modelList.getAdapter().getItem(0))
							.get("list_priority_value");

				}

			} else if (tabMode == 2) {

				if (rcModelList != null && rcModelList.getAdapter() != null && rcModelList.getAdapter().getCount() > 0) {
					model = (String) ((HashMap<String, Object>) rcModelList.getAdapter().getItem(0))
							.get("list_priority_value");
				}

			} else if (tabMode == 4) {

				// In the test tab the model comes from the file currently shown, so an empty or
				// unfetched list aborts with a toast.
				if (testFiles == null || fileIndex >= testFiles.size()) {
					ToastUtil2.showToast("当前测试型号没有记录");
					return;
				}
				IrFileInfo mcf = testFiles.get(fileIndex);
				if (mcf == null) {
					LogManager.error(logTag, "defaultSelectModel() 确定选择品牌型号，当前品牌文件对象为空");
					Toast.makeText(runtime.context, "获取当前测试的文件型号异常！", Toast.LENGTH_SHORT).show();
					return;
				}
				model = mcf.getModel();
				// Falls back to the remote model name when the file has no model name.
				if (model == null || model.equals("")) {
					model = mcf.getRc_model();
				}
				// When the chosen brand is the catch-all entry "全部", the real brand is taken from
				// the file itself.
				if ("全部".equals(factory)) {
					factory = mcf.getCn_brand();
				}

			}
			LogManager.debug(logTag, "defaultSelectModel() 默认获取型号，品牌=" + factory + ", 型号=" + model);

			// An empty model or the placeholder text shows a toast instead of sending a result.
			if (TextUtils.isEmpty(model) || "选择型号".equals(model)) {

				Toast.makeText(context, "请选择型号！", Toast.LENGTH_SHORT).show();

			} else {
				if (!TextUtils.isEmpty(factory) && !TextUtils.isEmpty(model)) {

					Message msg = new Message();
					msg.what = 1003;
					Bundle b = new Bundle();
					b.putString("dev_brand_cn_name", factory);
					b.putString("dev_model", model);
					msg.setData(b);

					resultHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Brand and model positions used to index the static catalog arrays; modelIndex holds row
	 * index plus one.
	 */
	public class ItemIndex {

		public int brandIndex;
		public int modelIndex;
	}

	private ItemIndex selection = new ItemIndex();

	/**
	 * Shared by the brand list and both model lists; state.page, not the clicked view, decides
	 * whether a click picks a brand or a model.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int index, long id) {

			LogManager.debug(logTag, "onItemClick() mStateMechine.Page = " + state.page + " , index = " + index);

			// A brand click stores the row, fills the model views and moves to page 2.
			if (state.page == state.brandPage) {

				brandIndex = index;

				showModels(index);

				selection.brandIndex = index;

				state.page = 2;

				titleText.setText("请选择型号");

			} else {

				String factory = "";
				String model = "";

				// The catalog model arrays are read at row index plus one, so tapping row 0 reads
				// column 1.
				selection.modelIndex = 1 + index;

				int wxiDevType = state.deviceType;
				// For TV and air conditioner the model string comes from the clicked row's map;
				// for types 4, 5 and 1 it comes from the two-dimensional catalog arrays.
				if (wxiDevType == 2) {

					factory = tvBrands[selection.brandIndex];
					HashMap<String, Object> item = (HashMap<String, Object>) ((ListView) adapterView).getAdapter()
							.getItem(index);
					model = (String) item.get("list_priority_value");

				} else if (wxiDevType == 6) {

					factory = acBrands[selection.brandIndex];
					HashMap<String, Object> item = (HashMap<String, Object>) ((ListView) adapterView).getAdapter()
							.getItem(index);
					model = (String) item.get("list_priority_value");

				} else if (wxiDevType == 4) {

					LogManager.error(logTag, "Light!");
					factory = app.catalog.BrandNameData.brandNames[selection.brandIndex];
					model = app.catalog.LightModelData.lightModels[selection.brandIndex][selection.modelIndex];
				} else if (wxiDevType == 5) {

					LogManager.error(logTag, "Sensor!");
					factory = app.catalog.SensorBrands.brands[selection.brandIndex];
					model = app.catalog.TemperatureModelData.temperatureModels[selection.brandIndex][selection.modelIndex];
				} else if (wxiDevType == 1) {

					LogManager.error(logTag, "STB!");
					factory = app.catalog.StbBrands.brands[selection.brandIndex];
					model = app.catalog.ProvinceCodeData.provinceCodes[selection.brandIndex][selection.modelIndex];
				} else {

					LogManager.error(logTag, "onItemClick() unknown device type , return !!!");
				}

				// The result is sent for every type on page 2, even the unknown-type branch, which
				// leaves both strings empty.
				Message msg = new Message();
				msg.what = 1003;
				Bundle b = new Bundle();
				b.putString("dev_brand_cn_name", factory);
				b.putString("dev_model", model);
				msg.setData(b);

				resultHandler.sendMessage(msg);

				// The window reference is cleared after dismissing, so no later handler in this
				// dialog may touch popupWindow.
				popupWindow.dismiss();
				popupWindow = null;
				LogManager.debug(logTag, "onItemClick() 选择的厂商factory=" + factory + ", 型号=" + model);

			}
		}
	};

	/**
	 * Brand code of the brand being viewed, set by showModels from the brand's Chinese name; used
	 * for IR file fetches and stamped on TV test files.
	 */
	private String currentBrand = "";

	/**
	 * Receives results of test commands; messages 3003 and 3004 both show the string carried in
	 * obj, and any non-string obj shows an empty toast.
	 */
	private Handler testHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String info = "";
			if (msg.obj instanceof String) info = (String) msg.obj;

			switch (msg.what) {
			case 3003:

				Toast.makeText(runtime.context, info, Toast.LENGTH_SHORT).show();
				break;
			case 3004:

				Toast.makeText(runtime.context, info, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * On the brand page back closes the dialog; on the model page it returns to the brand list.
	 */
	private View.OnClickListener onBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (state.page == state.brandPage) {

				popupWindow.dismiss();
				popupWindow = null;
			} else {
				// back from the model page to the brand list
				fileIndex = 0;
				// Resets tab and test state so the next brand starts fresh; refreshPriorityList
				// must run because types 1, 4 and 5 reuse brandList for models.
				tabMode = 0;
				currentBrand = "";

				setTabsVisible(false);
				setBrandVisible(true);

				refreshPriorityList();


				state.page = 1;

				titleText.setText("请选择厂商");

			}

		}
	};

	/**
	 * Confirms and then always dismisses, even when confirmSelection sent nothing.
	 */
	private View.OnClickListener onOkClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			confirmSelection();

			popupWindow.dismiss();
			popupWindow = null;
		}
	};

	/**
	 * Maps each tab view id to its mode: model 1, remote-model 2, test 4.
	 */
	private View.OnClickListener onTabClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.model_txt) {
				switchModelTab(1);
			} else if (v.getId() == R.id.rc_model_txt) {
				switchModelTab(2);
			} else if (v.getId() == R.id.txt_test) {
				switchModelTab(4);
			}
		}
	};


	/**
	 * Receives the async IR file list: 3001 carries a List of IrFileInfo in obj and builds the
	 * test controls, 3002 shows the reload view.
	 */
	private Handler fileListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {


			switch (msg.what) {
			case 3001:

				progressLayout.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.GONE);

				testContent.setVisibility(View.VISIBLE);

				testFiles = (List<IrFileInfo>) msg.obj;
				setupTestFiles();

				break;
			case 3002:

				progressLayout.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);

				testContent.setVisibility(View.GONE);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * For TV and air conditioner resolves the brand code and fills the tabbed model views; for
	 * other types it builds catalog model rows and puts them into brandList itself.
	 */
	private void showModels(int index) {

		LogManager.debug(logTag, "displayModelList() 显示型号列表（根据品牌） mRemotes.Manufacture = "
				+ selection.brandIndex);

		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		int wxiDevType = state.deviceType;

		if (wxiDevType == 2) {


			BrandInfo brandInfo = BrandInfoBiz.getTvBrandByCnName(tvBrands[index]);
			if (null != brandInfo) {
				currentBrand = brandInfo.brand;
			}

			// The TV and air conditioner paths use different brand maps of the same manager.
			fillModelLists(currentBrand, BrandInfoMgr.getInstance().getBrandMap(), index);



		} else if (wxiDevType == 6) {


			BrandInfo brandInfo = BrandInfoBiz.getAcBrandByCnName(acBrands[index]);
			if (null != brandInfo) {
				currentBrand = brandInfo.brand;
			}

			fillModelLists(currentBrand, BrandInfoMgr.getInstance().getBrandMapSecond(), index);



		} else if (wxiDevType == 1) {
			items = app.catalog.ProvinceCodeData.buildModelList(index);
		} else if (wxiDevType == 4) {
			items = app.catalog.LightModelData.buildLightList(index);
		} else if (wxiDevType == 5) {
			items = app.catalog.TemperatureModelData.buildTemperatureList(index);
		} else {

			LogManager.error(logTag, "DisplayCodeList() unknown device type !!!");
		}


		// Only non-tabbed types reuse the brand list for models; TV and air conditioner rows were
		// already installed by fillModelLists.
		if (wxiDevType != 2 && wxiDevType != 6) {


			PriorityAdapter adp = new PriorityAdapter(context, items);
			brandList.setAdapter(adp);


		}
	}

	/**
	 * Splits a brand's models into the model tab (sortRank 1) and the remote-model tab (sortRank
	 * 2), hides empty tabs, picks the tab layout from which lists have rows and always ends on the
	 * test tab.
	 */
	private void fillModelLists(String currBrand, Map<String, BrandInfo> brands, int index) {
		List<HashMap<String, Object>> models = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> rcModels = new ArrayList<HashMap<String, Object>>();
		setBrandVisible(false);
		setTabsVisible(true);

		models = buildModelItems(currBrand, brands, 1);
		if (models.size() > 0) {
			PriorityAdapter modelAdapter = new PriorityAdapter(context, models);
			modelList.setAdapter(modelAdapter);
			setModelVisible(true);
		} else {
			setModelVisible(false);
		}

		rcModels = buildModelItems(currBrand, brands, 2);
		if (rcModels.size() > 0) {
			PriorityAdapter rcModelAdapter = new PriorityAdapter(context, rcModels);
			rcModelList.setAdapter(rcModelAdapter);
			setRcModelVisible(true);
		} else {
			setRcModelVisible(false);
		}

		if (null != testLayout) {
			testLayout.setVisibility(View.GONE);
		}
		// For example 5 models and 0 remote models give layout 1; none in either gives layout 4,
		// test only.
		if (models.size() > 0 && rcModels.size() == 0) {
			setModelTabs(1);
		} else if (models.size() == 0 && rcModels.size() > 0) {
			setModelTabs(2);
		} else if (models.size() == 0 && rcModels.size() == 0) {
			setModelTabs(4);
		} else {
			setModelTabs(3);
		}

		// Makes the test tab active in every case, which sets tabMode to 4 and starts fetchModels.
		switchModelTab(4);
	}

	private void setModelVisible(boolean visible) {

		int val = visible ? View.VISIBLE : View.GONE;

		modelTab.setVisibility(val);
		modelList.setVisibility(val);
	}

	private void setRcModelVisible(boolean visible) {

		int val = visible ? View.VISIBLE : View.GONE;

		rcModelTab.setVisibility(val);
		rcModelList.setVisibility(val);
	}

	/**
	 * Returns display rows for one brand's models of one rank; a null map, an unknown brand or no
	 * matching rank all give an empty list.
	 */
	public List<HashMap<String, Object>> buildModelItems(String currBrand, Map<String, BrandInfo> brands, int val) {

		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();



		if (null != brands) {

			BrandInfo info = brands.get(currBrand);
			if (info != null) {

				// Sorts the brand's model list in place before filtering, so row order follows
				// that sort.
				BrandInfoMgr.getInstance().sortModels(info.modelList, 2);
				List<ModelInfo> vs = BrandInfoMgr.filterKnownModels(info.modelList);

				for (ModelInfo mv : vs) {

					if (mv != null && mv.sortRank == val) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("list_priority_img", R.drawable.priority_important);
						item.put("list_priority_value", mv.model);

						// Stored as the strings "1" or "0"; PriorityAdapter shows the auto-open
						// icon only for "1".
						item.put("img_auto_open", mv.canSupportOpenTvService ? "1" : "0");

						items.add(item);
					}

				}
			}
		}

		return items;
	}

	/**
	 * Shows the brand rows, or the no-data view when there are none, and scrolls back to the last
	 * chosen brand.
	 */
	private void refreshPriorityList() {

		List<HashMap<String, Object>> items = buildPriorityItems();

		if (null == items || items.size() == 0) {

			listContent.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);

		} else {

			listContent.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);

			PriorityAdapter adp = new PriorityAdapter(context, items);
			brandList.setAdapter(adp);
			brandList.setSelection(selection.brandIndex);

		}

	}

	/**
	 * Builds one row per brand name for the current device type; TV and air conditioner names are
	 * refreshed into the static arrays first when the manager's map has data.
	 */
	private List<HashMap<String, Object>> buildPriorityItems() {

		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		int wxiDevType = state.deviceType;


		if (wxiDevType == 2) {

			if (!BrandInfoMgr.getInstance().isBrandMapEmpty()) {

				tvBrands = BrandInfoMgr.getInstance().getBrandNames(BrandInfoMgr.getInstance().getBrandMap().values(),
						1);
			}

			for (int i = 0; i < tvBrands.length; i++) {

				HashMap<String, Object> wxiMap = new HashMap<String, Object>();
				wxiMap.put("list_priority_img", R.drawable.priority_very_important);
				wxiMap.put("list_priority_value", tvBrands[i]);

				items.add(wxiMap);
			}

		} else if (wxiDevType == 1) {


			for (int i = 0; i < app.catalog.StbBrands.brands.length; i++) {

				HashMap<String, Object> wxiMap = new HashMap<String, Object>();
				wxiMap.put("list_priority_img", R.drawable.priority_very_important);
				wxiMap.put("list_priority_value", app.catalog.StbBrands.brands[i]);

				items.add(wxiMap);
			}

		} else if (wxiDevType == 4) {


			for (int i = 0; i < app.catalog.BrandNameData.brandNames.length; i++) {

				HashMap<String, Object> wxiMap = new HashMap<String, Object>();
				wxiMap.put("list_priority_img", R.drawable.priority_very_important);
				wxiMap.put("list_priority_value", app.catalog.BrandNameData.brandNames[i]);

				items.add(wxiMap);
			}

		} else if (wxiDevType == 5) {


			for (int i = 0; i < app.catalog.SensorBrands.brands.length; i++) {

				HashMap<String, Object> wxiMap = new HashMap<String, Object>();
				wxiMap.put("list_priority_img", R.drawable.priority_very_important);
				wxiMap.put("list_priority_value", app.catalog.SensorBrands.brands[i]);

				items.add(wxiMap);
			}

		} else if (wxiDevType == 6) {

			if (!BrandInfoMgr.getInstance().isBrandMapSecondEmpty()) {

				acBrands = BrandInfoMgr.getInstance()
						.getBrandNames(BrandInfoMgr.getInstance().getBrandMapSecond().values(), 2);
			}


			for (int i = 0; i < acBrands.length; i++) {

				HashMap<String, Object> wxiMap = new HashMap<String, Object>();
				wxiMap.put("list_priority_img", R.drawable.priority_very_important);
				wxiMap.put("list_priority_value", acBrands[i]);

				items.add(wxiMap);
			}

		} else {

			LogManager.error(logTag, "getPriorityList() unknown device type !!! ");
		}

		return items;
	}


	/**
	 * List adapter over maps with keys list_priority_img (drawable id), list_priority_value (text)
	 * and optional img_auto_open.
	 */
	class PriorityAdapter extends BaseAdapter {

		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		private Context context;
		private LayoutInflater mInflater;


		public PriorityAdapter(Context context, List<HashMap<String, Object>> data) {

			this.context = context;
			mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A null list leaves the empty default, so the adapter reports zero rows.
			if (data != null) this.items = data;
		}

		@Override
		public int getCount() {


			return items.size();
		}

		@Override
		public Object getItem(int index) {

			// Indexes past the end yield null instead of throwing; callers that cast this result
			// need a valid index.
			if (index < items.size()) {

				return items.get(index);
			}
			return null;
		}

		@Override
		public long getItemId(int index) {

			// Every row reports id 0, so callers must use the position, not the id.
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			ViewHolder holder;

			View vi = convertView;

			// Recycled rows reuse the ViewHolder stored in their tag, avoiding repeated view
			// lookups.
			if (convertView == null) {

				vi = mInflater.inflate(R.layout.lvw_priority, null);

				holder = new ViewHolder();
				holder.priorityImage = (ImageView) vi.findViewById(R.id.list_priority_img);
				holder.valueText = (TextView) vi.findViewById(R.id.list_priority_value);
				holder.autoOpenImage = (ImageView) vi.findViewById(R.id.img_auto_open);

				vi.setTag(holder);

			} else {
				holder = (ViewHolder) vi.getTag();
			}

			Map<String, Object> map = items.get(index);
			if (null != map) {

				int drawable = (Integer) map.get("list_priority_img");
				ImageLoader.loadImageResource(holder.priorityImage, drawable);

				String value = (String) map.get("list_priority_value");
				holder.valueText.setText(value);

				// Rows without the key, such as brand rows, default to "0" and hide the icon.
				Object autoOpen = map.get("img_auto_open");
				if (null == autoOpen) autoOpen = "0";
				String imgV = String.valueOf(autoOpen);

				if (imgV.equals("1")) {
					holder.autoOpenImage.setVisibility(View.VISIBLE);
				} else {
					holder.autoOpenImage.setVisibility(View.GONE);
				}
			}

			return vi;
		}

		private class ViewHolder {

			public ImageView priorityImage;
			public TextView valueText;
			public ImageView autoOpenImage;
		}
	}

	/**
	 * Sends one test command name for the file currently shown; results arrive on testHandler.
	 */
	private class TestActionListener implements View.OnClickListener {

		private String command;

		public TestActionListener(String command) {
			this.command = command;
		}

		@Override
		public void onClick(View view) {

			// Guards against pressing an action before a file list arrived or when it is empty.
			if (testFiles == null || testFiles.isEmpty()) {
				ToastUtil2.showToast("当前品牌没有测试列表");
				return;
			}
			IrFileInfo mCurrFile = testFiles.get(fileIndex);
			if (mCurrFile == null) {
				ToastUtil2.showToast("要测试的空调指令文件为空");
				return;
			}

			// Air conditioner commands are sent by file name; TV commands send the whole file
			// object after setting its brand to currentBrand.
			if (state.deviceType == 6) {
				BrandInfoBiz.verifyIrCmdAsync(testHandler, devId, devKey, mCurrFile.getFileName(), command);

			} else if (state.deviceType == 2) {

				mCurrFile.setBrand(currentBrand);
				BrandInfoBiz.verifyTvCmdAsync(testHandler, devId, devKey, mCurrFile, command);
			}
		}
	}

}
