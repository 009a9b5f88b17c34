/*
 * Shows one family member's health record: a summary of stored weight, blood pressure and blood
 * sugar, plus charts of recent weight, blood pressure, blood sugar and ear temperature. Arguments
 * are read first, then views are bound, and the four series are requested through HealthBiz when
 * auto-loading or when the host calls loadHealthData. Each series has a loaded flag that is false
 * while its request is in flight and true again when its Handler callback runs. The shared loading
 * layout is shown and hidden from those flags. Tapping a section opens the history screen, and a
 * changed result triggers a reload.
 */
package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.ui.BaseFragment;
import com.brametra.sdk.device2.BloodPressureRecord;
import com.brametra.sdk.device2.BodyFatInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.PlaceholderRecord;
import com.brametra.sdk.device2.SimpleRecord;
import com.brametra.sdk.helper.ImageLoader;
import org.app.base.log.LogManager;
import org.app.date.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康档案视图
 */
public class HealthFragment extends BaseFragment {

	/**
	 * 根视图
	 */
	private View rootView;

	/**
	 * 家庭成员的头像
	 */
	private ImageView iconView;

	/**
	 * 家庭成员的名称
	 */
	private TextView nameView;

	/**
	 * 家庭成员的体重
	 */
	private TextView weightView;

	/**
	 * 家庭成员的血压
	 */
	private TextView bpView;

	/**
	 * 家庭成员的血糖
	 */
	private TextView bloodSugarView;

	/**
	 * 体重统计折线图视图
	 */
	private HealthCurveView weightCurveView;

	/**
	 * 血压单双柱状图
	 */
	private HealthGraphView pressureGraphView;

	/**
	 * 血糖折线图视图
	 */
	private HealthCurveView bloodSugarCurveView;

	/**
	 * 耳温折线图
	 */
	private HealthCurveView tempCurveView;

	/**
	 * 体重显示年
	 */
	private TextView weightYearView;

	/**
	 * 血糖显示年
	 */
	private TextView bloodSugarYearView;

	/**
	 * 血压显示年
	 */
	private TextView pressureYearView;

	/**
	 * 耳温显示年
	 */
	private TextView tempYearView;

	/**
	 * 切换成员提示Tab控件
	 */
	private CircleTabView tipTabView;

	/**
	 * 上下文对象
	 */
	private Context context;

	/**
	 * 当前家庭成员
	 */
	private FamilyMemberInfo currentMember;

	/**
	 * 成员的体重的集合
	 */
	private List<BodyFatInfo> weightList;

	/**
	 * 成员的血压的集合
	 */
	private List<BloodPressureRecord> pressureList;

	/**
	 * 成员的耳温的集合
	 */
	private List<PlaceholderRecord> tempList;

	/**
	 * 成员的血糖的集合
	 */
	private List<SimpleRecord> bloodSugarList;

	/**
	 * 体重是否已加载完成
	 */
	private boolean weightLoaded = true;

	/**
	 * 血压是否已加载完成
	 */
	private boolean pressureLoaded = true;

	/**
	 * 耳温是否已加载完成
	 */
	private boolean tempLoaded = true;

	/**
	 * 血糖是否已加载完成
	 */
	private boolean bloodSugarLoaded = true;

	/**
	 * 是否自动加载
	 */
	private boolean autoLoad = false;

	/**
	 * 传递过来的成员的size
	 */
	private int memberSize;

	/**
	 * 当前点击的成员下标index
	 */
	private int position;

	/**
	 * Set only through setLoadingLayout; while it is null, showLoading does nothing.
	 */
	private RelativeLayout loadingLayout;

	/**
	 * 需要滚动定位的标签
	 */
	private String moveTag;

	/**
	 * 主线程消息处理，显示加载失败提示
	 */
	public Handler messageHandler = new Handler(Looper.getMainLooper()) {
		// Bound to the main looper, so toasts and visibility changes run on the UI thread whatever
		// thread posts the message.
		@Override
		public void handleMessage(Message msg) {
			// Only what 3 is handled, and obj is cast to String. Null or empty text skips the
			// toast but still hides the loading layout.
			switch (msg.what) {
			case 3:
				// 显示失败提示
				String message = (String) msg.obj;
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
				showLoading(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 创建视图的操作
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Order matters: readIntentParams must run before initViews, which reads moveTag,
		// memberSize and position. bindMemberInfo then needs both the views and currentMember.
		context = AppRuntime.getInstance().context;
		// 获取传入的参数
		readIntentParams();
		// 填充页面中央区域视图
		rootView = inflater.inflate(R.layout.view_health_info, null);
		// 初始化视图元素
		initViews(rootView);
		// 绑定成员信息
		bindMemberInfo();
		// 是否自动加载数据
		autoLoadIfNeeded();
		return rootView;
	}

	/**
	 * Maps the four section layouts to data_type "1" to "4" (weight, pressure, blood sugar, ear
	 * temperature). Any other view id throws, so a new entry view needs its own case here. The
	 * request code 1001 is what onActivityResult checks for.
	 */
	private View.OnClickListener entryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String type = "";
			switch (v.getId()) {
				case R.id.llayout_enter_weight: {
					type = "1";
					break;
				}
				case R.id.llayout_enter_press: {
					type = "2";
					break;
				}
				case R.id.layout_enter_bloodsugar: {
					type = "3";
					break;
				}
				case R.id.llayout_enter_ear_temp: {
					type = "4";
					break;
				}
				default:
					throw new RuntimeException("无动作异常");
			}
			// 启动界面进入到数据历史列表界面
			Intent intent = new Intent(context, HealthHistoryDataActivity.class);
			intent.putExtra("data_type", type);
			intent.putExtra("member", currentMember);
			startActivityForResult(intent, 1001);
		}
	};

	/**
	 * 绑定家庭成员的信息
	 */
	private void bindMemberInfo() {
		// Requires a non-null currentMember, and unlike loadHealthData nothing here checks for
		// null. A zero value counts as no reading and shows "- -". Weight 62.5 shows "62.5kg".
		// Pressure lists dbp before sbp, so dbp 80 and sbp 120 give "80-120mmHg", and only both
		// being zero gives "- -".
		ImageLoader.loadImageResource(iconView, HealthBiz.getAvatarResId(currentMember));
		nameView.setText(currentMember.sign_name);
		if (currentMember.weight == 0.0F) {
			weightView.setText("- -");
		} else {
			weightView.setText(currentMember.weight + "kg");
		}
		String bpString = currentMember.dbp + "-" + currentMember.sbp + "mmHg";
		if (currentMember.dbp == 0 && currentMember.sbp == 0) {
			bpString = "- -";
		}
		bpView.setText(bpString);
		if (currentMember.bs == 0.0F) {
			bloodSugarView.setText("- -");
		} else {
			bloodSugarView.setText(currentMember.bs + "mmol/L");
		}
	}

	/**
	 * 获取传入的参数
	 */
	private void readIntentParams() {
		// getArguments must not be null. Missing keys fall back to false, 0 or null.
		Bundle bundle = getArguments();
		currentMember = (FamilyMemberInfo) bundle.getSerializable("member");
		// 是否需要自行加载数据
		autoLoad = bundle.getBoolean("auto_load");
		// 传入的成员集合的数量
		memberSize = bundle.getInt("member_size");
		position = bundle.getInt("pos");
		moveTag = bundle.getString("move_tag");
		// Logs whether the member is null, because every later step depends on it.
		LogManager.debug(HealthFragment.class.getSimpleName(), "getIntentParams() 获取传递信息" + "currMember==null?" + (currentMember == null) + ", autoLoadDate=" + autoLoad + ", memberSize=" + memberSize + ", position=" + position);
	}

	/**
	 * 初始化视图和元素
	 *
	 * @param view 当前布局中的视图
	 */
	private void initViews(View view) {
		iconView = (ImageView) view.findViewById(R.id.img_health_icon);
		nameView = (TextView) view.findViewById(R.id.txt_name);
		weightView = (TextView) view.findViewById(R.id.txt_weight);
		bpView = (TextView) view.findViewById(R.id.txt_bp);
		bloodSugarView = (TextView) view.findViewById(R.id.txt_blood_sugar);

		// 体重，折线图
		weightCurveView = (HealthCurveView) view.findViewById(R.id.curve_view_weight);
		pressureGraphView = (HealthGraphView) view.findViewById(R.id.curve_view_pressure);
		bloodSugarCurveView = (HealthCurveView) view.findViewById(R.id.curve_view_bloodsugar);
		tempCurveView = (HealthCurveView) view.findViewById(R.id.curve_view_ear_temp);
		// Only "temp.notify" triggers a scroll. "weight.notify" is matched but does nothing, and
		// any other tag is ignored.
		if (!TextUtils.isEmpty(moveTag)) {
			if (moveTag.equals("weight.notify")) {

			} else if (moveTag.equals("temp.notify")) {
				// 滚动到耳温视图
				scrollToView(tempCurveView);
			}
		}

		view.findViewById(R.id.llayout_enter_weight).setOnClickListener(entryClickListener);
		view.findViewById(R.id.llayout_enter_press).setOnClickListener(entryClickListener);
		view.findViewById(R.id.layout_enter_bloodsugar).setOnClickListener(entryClickListener);
		view.findViewById(R.id.llayout_enter_ear_temp).setOnClickListener(entryClickListener);

		// 折线图年度显示视图
		weightYearView = (TextView) view.findViewById(R.id.txt_weight_year);
		bloodSugarYearView = (TextView) view.findViewById(R.id.txt_bloodsugar_year);
		pressureYearView = (TextView) view.findViewById(R.id.txt_press_year);
		tempYearView = (TextView) view.findViewById(R.id.txt_temp_year);

		tipTabView = (CircleTabView) view.findViewById(R.id.v_health_tip);
		// The member count and index come straight from the arguments read earlier.
		tipTabView.setSum(memberSize);
		tipTabView.setCurrIndex(position);
	}

	/**
	 * Waits for a global layout pass so that getLocationInWindow returns laid-out coordinates. The
	 * host activity must be a HealthRecordActivity exposing scrollView, or the cast in the
	 * runnable fails.
	 */
	private void scrollToView(final View view) {
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener is never removed. Clearing moveTag inside the runnable is what
				// stops later layout passes from scrolling again.
				if (!TextUtils.isEmpty(moveTag)) {
					final int[] position = new int[2];
					view.getLocationInWindow(position);
					// A Handler with no looper argument binds to the calling thread, which here is
					// the UI thread running onGlobalLayout. The scroll happens 200 ms later.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							moveTag = "";
							((HealthRecordActivity) getActivity()).scrollView.scrollTo(position[0], position[1]);
						}
					}, 200);
				}
			}
		});

	}

	/**
	 * 按需自动加载成员的健康档案信息
	 */
	private void autoLoadIfNeeded() {
		// Without "auto_load", data appears only when the host calls the public loadHealthData.
		if (!autoLoad) return;
		// 加载健康数据
		loadHealthData();
	}

	/**
	 * 加载成员的全部健康档案数据
	 */
	public void loadHealthData() {
		// A series is requested only when its flag is true, so a repeated call does not start a
		// second request for a series still in flight.
		if (currentMember != null) {
			// The loading layout is shown only if no weight, pressure or temperature request is
			// already running.
			if (isAllLoaded()) showLoading(true);
			// 加载体重数据
			if (weightLoaded) loadWeightData(currentMember.user_id);
			// 加载血压数据
			if (pressureLoaded) loadPressureData(currentMember.user_id);
			// 加载血糖数据
			if (bloodSugarLoaded) loadBloodSugarData(currentMember.user_id);
			// 加载耳温数据
			if (tempLoaded) loadTempData(currentMember.user_id);
		} else {
			LogManager.error(HealthFragment.class.getSimpleName(), "loadHealthData() 当前视图的家庭成员对象为空。");
		}
	}

	/**
	 * 加载成员的耳温信息
	 *
	 * @param userId 数字用户id
	 */
	private void loadTempData(String userId) {
		// Cleared before the request. The callback sets it back for every message, failure
		// included, so a later loadHealthData can retry this series.
		tempLoaded = false;
		HealthBiz.loadArchiveList(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 标记加载完成数据
				tempLoaded = true;
				// Hides loading once the weight, pressure and temperature flags are all true
				// again, whichever callback arrives last.
				if (isAllLoaded()) {
					showLoading(false);
				}
				// Only what 0 is handled. Other messages only reset the flag, leaving the chart as
				// it was.
				switch (msg.what) {
					// 获取数据成功的操作
				case 0:
					showTempData(msg);
					break;
				}
			}
		}, userId);
	}

	/**
	 * 显示成员的耳温
	 *
	 * @param msg 消息对象
	 */
	private void showTempData(Message msg) {
		// 非空判断
		if (msg.obj != null && msg.obj instanceof List<?>) {
			// The list is replaced only when obj is a List. Otherwise the previous tempList is
			// drawn again.
			tempList = (List<PlaceholderRecord>) msg.obj;
		}
		List<HealthCurveView.DataPoint> points = new ArrayList<>();
		if (tempList != null) {
			// 倒序取出最近七条耳温数据
			int size = Math.min(7, tempList.size());
			for (int i = size - 1; i >= 0; i--) {
				PlaceholderRecord tempRecord = tempList.get(i);
				LogManager.error(HealthFragment.class.getSimpleName(), "显示健康档案耳温数据，耳温数据对象:" + tempRecord);
				if (tempRecord != null) {
					HealthCurveView.DataPoint point = new HealthCurveView.DataPoint();
					point.value = tempRecord.vol;
					// The note field holds the measurement date string, which is turned into a day
					// label.
					point.label = DateUtils.formatDayLabel(DateUtils.parseDate(tempRecord.note, 1));
					points.add(point);
				}
			}
			// 显示年份和折线图
			String years = formatTempYears(tempList);
			tempYearView.setText(years);
			tempCurveView.setData(points, false);
		}
	}

	/**
	 * 加载成员的体重信息
	 *
	 * @param userId 数字用户id
	 */
	private void loadWeightData(String userId) {
		// Same flag protocol as loadTempData, for the weight series.
		weightLoaded = false;
		HealthBiz.queryArchiveByUser(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 标记加载完成数据
				weightLoaded = true;
				if (isAllLoaded()) {
					showLoading(false);
				}
				switch (msg.what) {
					// 获取数据成功的操作
				case 0:
					showWeightData(msg);
					break;
				}
			}
		}, userId);
	}

	/**
	 * 显示人员的体重数据
	 *
	 * @param msg 消息对象
	 */
	private void showWeightData(Message msg) {
		// 非空判断
		if (msg.obj != null && msg.obj instanceof List<?>) {
			// As with temperature, a non-List obj keeps the earlier weight list.
			weightList = (List<BodyFatInfo>) msg.obj;
		}
		List<HealthCurveView.DataPoint> points = new ArrayList<>();
		if (weightList != null) {
			// list反向取出，只取最近的七条
			int size = Math.min(7, weightList.size());
			for (int i = size - 1; i >= 0; i--) {
				BodyFatInfo fatInfo = weightList.get(i);
				// Null entries are skipped, so fewer than seven points can be drawn.
				if (fatInfo == null) {
					LogManager.error(HealthFragment.class.getSimpleName(), "getWeightDataSucc() 显示健康档案体重数据，体重数据对象为空");
					continue;
				}
				HealthCurveView.DataPoint point = new HealthCurveView.DataPoint();
				point.value = fatInfo.weight;
				point.label = DateUtils.formatDayLabel(DateUtils.parseDate(fatInfo.time, 1));
				points.add(point);
			}
			// 显示年份和折线图
			String years = formatWeightYears(weightList);
			weightYearView.setText(years);
			weightCurveView.setData(points, false);
		}
	}

	/**
	 * 加载成员的健康档案中的血压数据
	 *
	 * @param userId 数字用户id
	 */
	private void loadPressureData(String userId) {
		// Same flag protocol as the other loaders, for the pressure series.
		pressureLoaded = false;
		HealthBiz.loadArchive(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 标记加载完成数据
				pressureLoaded = true;
				if (isAllLoaded()) {
					showLoading(false);
				}
				switch (msg.what) {
					// 获取数据成功的操作
				case 0:
					// showPressureData runs even when obj is not a List, redrawing the earlier
					// list or null.
					if (msg.obj != null && msg.obj instanceof List<?>) {
						pressureList = (List<BloodPressureRecord>) msg.obj;
					}
					showPressureData();
					break;
				}
			}
		}, userId);
	}

	/**
	 * 获取成员的健康档案中的血压数据成功
	 */
	private void showPressureData() {
		// A null list yields an empty year label. setPressureData then falls back to its fixed 60
		// to 150 scale and draws only the empty grid.
		String years = formatPressureYears(pressureList);
		pressureYearView.setText(years);
		pressureGraphView.setPressureData(pressureList);
	}

	/**
	 * 加载成员的血糖的档案数据
	 *
	 * @param userId 健康数字id
	 */
	private void loadBloodSugarData(String userId) {
		// This flag is not part of isAllLoaded, so whether the loading layout shows or hides
		// depends only on the other three series.
		bloodSugarLoaded = false;
		HealthBiz.loadArchiveDetail(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// 标记加载完成数据
				bloodSugarLoaded = true;
				if (isAllLoaded()) {
					showLoading(false);
				}
				switch (msg.what) {
					// 获取数据成功的操作
				case 0:
					if (msg.obj != null && msg.obj instanceof List<?>) {
						bloodSugarList = (List<SimpleRecord>) msg.obj;
					}
					showBloodSugarData();
					break;
				}
			}
		}, userId);
	}

	/**
	 * 显示成员的血糖数据
	 */
	private void showBloodSugarData() {
		List<HealthCurveView.DataPoint> points = new ArrayList<>();
		// The comment sits between the if and its braces, but the whole block still belongs to the
		// if.
		if (bloodSugarList != null)
		// list反向取出，只取最近的七条
		{
			int size = Math.min(7, bloodSugarList.size());
			for (int i = size - 1; i >= 0; i--) {
				SimpleRecord record = bloodSugarList.get(i);
				if (record == null) {
					LogManager.error(HealthFragment.class.getSimpleName(), "getBsDataSucc() 显示健康档案血压数据，血压数据对象为空");
					continue;
				}

				HealthCurveView.DataPoint point = new HealthCurveView.DataPoint();
				point.value = record.vol;

				point.label = DateUtils.formatDayLabel(DateUtils.parseDate(record.note, 1));

				points.add(point);
			}
			// 显示年份和折线图
			String years = formatBloodSugarYears(bloodSugarList);
			bloodSugarYearView.setText(years);
			bloodSugarCurveView.setData(points, false);
		}
	}

	/**
	 * 格式化血糖的年，间隔着显示
	 *
	 * @param datas 血糖数据集合
	 * @return 年的总的string
	 */
	private String formatBloodSugarYears(List<SimpleRecord> datas) {
		// Collects unique four-character prefixes from the first five notes in first-seen order,
		// then joins them in reverse with "-" and appends "年". If the prefixes read Y1, Y1, Y2,
		// the result is "Y2-Y1年". An empty or null list returns "" without "年", while a list with
		// no usable dates returns just "年".
		String result = "";
		List<String> year = new ArrayList<>();
		if (datas == null || datas.size() == 0) return result;
		int size = datas.size() > 5 ? 5 : datas.size();
		// 只检查前5条记录，找出其中包含的年份
		for (int i = 0; i < size; i++) {
			String date = datas.get(i).note;
			if (date == null || date.equals("") || date.length() < 4) continue;
			date = date.substring(0, 4);
			if (!year.contains(date)) year.add(date);
		}
		// 循环year集合，用“-”分割各个年
		for (int i = year.size() - 1; i >= 0; i--) {
			result += year.get(i);
			// 分割符“-”
			result += "-";

		}
		// 如果存在至少一个年，则去掉末尾的 “-”
		if (result.length() > 0) result = result.substring(0, result.length() - 1);
		result += "年";
		return result;
	}

	/**
	 * 成员的血压的年显示格式化
	 *
	 * @param datas 血压数据集合
	 * @return 年的总的string
	 */
	private String formatPressureYears(List<BloodPressureRecord> datas) {
		// Same rule as formatBloodSugarYears, reading the time field of each pressure record.
		String result = "";
		List<String> year = new ArrayList<>();
		if (datas == null || datas.size() == 0) return result;
		int size = datas.size() > 5 ? 5 : datas.size();
		// 只检查前5条记录，找出其中包含的年份
		for (int i = 0; i < size; i++) {
			String date = datas.get(i).time;
			if (date == null || date.equals("") || date.length() < 4) continue;
			date = date.substring(0, 4);
			if (!year.contains(date)) year.add(date);
		}
		// 循环year集合，用“-”分割各个年
		for (int i = year.size() - 1; i >= 0; i--) {
			result += year.get(i);
			// 分割符“-”
			result += "-";

		}
		// 如果存在至少一个年，则去掉末尾的 “-”
		if (result.length() > 0) result = result.substring(0, result.length() - 1);
		result += "年";
		return result;

	}

	/**
	 * 成员的体重的健康档案的格式化显示的年数据
	 *
	 * @param datas 体重数据集合
	 * @return 年的总的string
	 */
	private String formatWeightYears(List<BodyFatInfo> datas) {
		// Same rule as formatBloodSugarYears, reading the time field of each weight record.
		String result = "";
		List<String> year = new ArrayList<>();
		if (datas == null || datas.size() == 0) return result;
		int size = datas.size() > 5 ? 5 : datas.size();
		// 只检查前5条记录，找出其中包含的年份
		for (int i = 0; i < size; i++) {
			String date = datas.get(i).time;
			if (date == null || date.equals("") || date.length() < 4) continue;
			date = date.substring(0, 4);
			if (!year.contains(date)) year.add(date);
		}
		// 循环year集合，用“-”分割各个年
		for (int i = year.size() - 1; i >= 0; i--) {
			result += year.get(i);
			// 分割符“-”
			result += "-";

		}
		// 如果存在至少一个年，则去掉末尾的 “-”
		if (result.length() > 0) result = result.substring(0, result.length() - 1);
		result += "年";
		return result;
	}

	/**
	 * 成员的耳温的健康档案的格式化显示的年数据
	 *
	 * @param datas 耳温数据集合
	 * @return 年的总的string
	 */
	private String formatTempYears(List<PlaceholderRecord> datas) {
		// Same rule as formatBloodSugarYears, reading the note field of each temperature record.
		String result = "";
		List<String> year = new ArrayList<>();
		if (datas == null || datas.size() == 0) return result;
		int size = datas.size() > 5 ? 5 : datas.size();
		// 只检查前5条记录，找出其中包含的年份
		for (int i = 0; i < size; i++) {
			String date = datas.get(i).note;
			if (date == null || date.equals("") || date.length() < 4) continue;
			date = date.substring(0, 4);
			if (!year.contains(date)) year.add(date);
		}
		// 循环year集合，用“-”分割各个年
		for (int i = year.size() - 1; i >= 0; i--) {
			result += year.get(i);
			// 分割符“-”
			result += "-";

		}
		// 如果存在至少一个年，则去掉末尾的 “-”
		if (result.length() > 0) result = result.substring(0, result.length() - 1);
		result += "年";
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code used by entryClickListener. Only an "isChange" flag of true
		// reloads. Loading is shown first, so it appears even if some series are still in flight.
		if (requestCode == 1001) {
			if (data == null) {
				LogManager.error(HealthFragment.class.getSimpleName(), "onActivityResult() 从健康档案数据列表返回传递的Intent为空");
				return;
			}
			// 是否刷新数据的标识
			boolean isChange = data.getBooleanExtra("isChange", false);
			if (isChange) {
				// 数据发生变化重新加载数据
				showLoading(true);
				loadHealthData();
			}
		}
	}

	/**
	 * 加载动画布局
	 *
	 * @param loadingLayout 加载动画所在的布局
	 */
	public void setLoadingLayout(RelativeLayout loadingLayout) {
		this.loadingLayout = loadingLayout;
	}

	/**
	 * 显示加载动画
	 *
	 * @param isLoading 是否加载
	 */
	private void showLoading(boolean isLoading) {
		// Does nothing until the host calls setLoadingLayout.
		if (loadingLayout != null) {
			loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 体重、血压、耳温数据是否都已经加载完成。
	 *
	 * @return true 三者均已加载，其它情况为false。
	 */
	private boolean isAllLoaded() {
		// The blood sugar flag is not checked, so loading can be hidden while that request is
		// still running.
		return weightLoaded && pressureLoaded && tempLoaded;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the weight and pressure lists are cleared. The temperature and blood sugar lists
		// keep their references.
		weightList = null;
		pressureList = null;
	}
}
