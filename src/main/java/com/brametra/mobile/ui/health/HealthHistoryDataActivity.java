/*
 * Shows one family member's history of a single kind of health reading, as a list whose rows can
 * be swiped to reveal a delete button. The kind is weight, blood pressure, blood sugar or
 * temperature, chosen by the data_type extra. onCreate reads the extras, builds a table header
 * whose columns depend on the type, then asks HealthBiz for the records. HealthBiz replies through
 * the main-thread handler, which routes a successful query by dataType to one of four result
 * methods; each of these builds a new adapter. A delete sends the row's record id to HealthBiz,
 * and on success the list is reloaded, the changed flag is set and a refresh broadcast is sent.
 * Leaving by the title bar logo or the back key hands that flag back to the caller.
 */
package com.brametra.mobile.ui.health;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.ui.slidelistview.MenuCreator;
import com.brametra.mobile.ui.slidelistview.SlideMenu;
import com.brametra.mobile.ui.slidelistview.SlideMenuListView;
import com.brametra.mobile.ui.slidelistview.SwipeMenuItem;
import com.brametra.sdk.device2.BodyFatInfo;
import com.brametra.sdk.device2.BloodPressureRecord;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.PlaceholderRecord;
import com.brametra.sdk.device2.SimpleRecord;
import com.brametra.sdk.helper.TitleBar;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every branch in the class switches on the dataType string, and only "1" to "4" have branches.
 */
public class HealthHistoryDataActivity extends BaseActivity {

    private static final String TAG = "HealthHistoryDataActivity";

    // 当前成员的健康档案数据 ==================================================================
    private List<BodyFatInfo> weightList;                // 单个成员-体重数据

    /**
     * Each of these lists is replaced only when a success message carries a List; otherwise the
     * previous list stays and is shown again.
     */
    private List<BloodPressureRecord> bloodPressureList; // 单个成员-血压数据

    private List<SimpleRecord> glucoseList;              // 单个成员-血糖数据

    private List<PlaceholderRecord> temperatureList;        // 单个成员-体温数据

    /**
     * Starts empty, but readIntent never leaves it null or empty, because it falls back to "1".
     */
    private String dataType = ""; // 数据类型
    /**
     * Null when the intent has no member extra; loadHealthData then logs and returns without
     * querying.
     */
    private FamilyMemberInfo member; // 当前成员对象

    // 子控件 ===============================================================================
    private RelativeLayout progressLayout;
    /**
     * Holds the text view tv_not_find_new, whose text showEmptyView replaces with the empty or
     * error message.
     */
    private View emptyView;
    private LinearLayout titleColumn; // 表头

    /**
     * Its swipe menu comes from initMenu, and its adapter is swapped on every successful query.
     */
    private SlideMenuListView listView; // 列表
    /**
     * Recreated by each non-empty query result and read back by getRecordId and the weight row
     * click, so list positions refer to the list shown last.
     */
    private BaseAdapter adapter;

    /**
     * Becomes true after a successful delete and is returned to the caller by putChangedResult.
     */
    private boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_record_detail);
        // readIntent must run before initViews, because the title and table header both read
        // dataType; loadHealthData in turn needs member.
        TitleBar.prepareWindow(this);
        // 读取参数
        readIntent();
        // 初始化
        initViews();

        // 首次读取健康档案历史数据
        loadHealthData(dataType);
    }

    // 初始化控件
    private void initViews() {
        ((TextView) findViewById(R.id.sub_title_bar_title)).setText(buildTitle(dataType));
        ((RelativeLayout) findViewById(R.id.sub_title_bar_button_layout8)).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.sub_title_bar_logo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives the changed flag.
                putChangedResult();
                finish();
            }
        });
        ( (ImageView) findViewById( R.id.btn_main_title_bar_add_service)).setVisibility( View.GONE);
        progressLayout = (RelativeLayout)findViewById( R.id.progress);
        // The empty listener makes the progress overlay take taps, so the list under it gets no
        // clicks while a request is running.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        emptyView = findViewById( R.id.ll_empty_view_layout);
        titleColumn = (LinearLayout)findViewById(R.id.layout_column);
        addTableHeader( titleColumn);
        listView = (SlideMenuListView)findViewById(R.id.list_health_data);
        initMenu();
    }

    // 读取参数
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            dataType = intent.getStringExtra("data_type"); // 健康档案数据类型　1=体重, 2=血压, 3=血糖, 4=体温
            member = (FamilyMemberInfo) intent.getSerializableExtra("member");
        }
        // A missing or empty type falls back to weight.
        if (TextUtils.isEmpty(dataType))
            dataType = "1";
    }

    // 添加表头
    private void addTableHeader(LinearLayout parent) {
        String txt1 = "";
        String txt2 = "";
        String txt3 = "";
        int count = 0;

        // Weight, blood sugar and temperature get two value columns (count 3 with the time
        // column); blood pressure gets three (count 4).
        if (dataType.equals("1")) {
            txt1 = "体重(KG)";
            txt2 = "脂肪率(%)";
            count = 3;
        } else if(dataType.equals("2")) {
            txt1 = "舒张压\n(mmHg)";
            txt2 = "收缩压\n(mmHg)";
            txt3 = "心率\n(次/分)";
            count = 4;
        } else if(dataType.equals("3")) {
            txt1 = "血糖值(mmol/L)";
            txt2 = "结果";
            count = 3;
        } else if(dataType.equals("4")){
            txt1 = "体温(℃)";
            txt2 = "结果";
            count = 3;
        }

        // 文本框宽度
        int width = getResources().getDisplayMetrics().widthPixels/(2*count + 1);

        // The screen width is split into 2*count+1 equal units: the time column takes 3 and each
        // value column takes 2. For example, on a 1080 px screen with blood pressure (count 4), a
        // unit is 1080/9 = 120 px, so time is 360 px and each of the three value columns is 240
        // px. For the other types a unit is 1080/7 = 154 px, so time is 462 px and each of the two
        // value columns is 308 px.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.width = 3 * width;
        params1.gravity = Gravity.CENTER;

        TextView time = new TextView(context);
        time.setEms(6);
        time.setText("时间");
        time.setTextColor(Color.parseColor("#FF000000"));
        time.setTextSize(16);
        time.setGravity(Gravity.CENTER);
        parent.addView(time, params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.width = 2 * width;
        params2.gravity = Gravity.CENTER;

        TextView text1 = new TextView(context);
        text1.setEms(6);
        text1.setText(txt1);
        text1.setTextColor(Color.parseColor("#FF000000"));
        text1.setTextSize(14);
        text1.setGravity(Gravity.CENTER);
        parent.addView(text1, params2);

        TextView text2 = new TextView(context);
        text2.setEms(6);
        text2.setText(txt2);
        text2.setTextColor(Color.parseColor("#FF000000"));
        text2.setTextSize(14);
        text2.setGravity(Gravity.CENTER);
        parent.addView(text2, params2);

        // Only blood pressure adds the third column, the heart rate; txt3 stays unused for the
        // other types.
        if(dataType.equals("2")) {
            TextView text3 = new TextView(context);
            text3.setEms(6);
            text3.setText(txt3);
            text3.setTextColor(Color.parseColor("#FF000000"));
            text3.setTextSize(14);
            text3.setGravity(Gravity.CENTER);
            parent.addView(text3, params2);
        }

    }

    // 读取健康档案历史数据
    private void loadHealthData(String type) {
        // Without a member there is no user_id to query with, so the progress overlay is not shown
        // either.
        if (member == null) {
            LogManager.error(TAG, "getHealthData() 当前显示家庭成员对象为空！");
            return;
        }

        // The overlay stays up until handler receives the query's success or error message.
        showProgress(true);

        // Each type uses its own HealthBiz query, and all of them reply on handler, where
        // handleResult dispatches the reply by the same dataType.
        if (type.equals("1")) {
            HealthBiz.queryArchiveByUser(handler, member.user_id);

        } else if(type.equals("2")) {
            HealthBiz.loadArchive(handler, member.user_id);

        } else if(type.equals("3")) {
            HealthBiz.loadArchiveDetail(handler, member.user_id);

        } else if(type.equals("4")){
            HealthBiz.loadArchiveList(handler, member.user_id);
        }
    }

    // 初始化菜单
    private void initMenu() {
        // step 1. create a MenuCreator
        MenuCreator creator = new MenuCreator() {
            // Only one item, the delete item, is added, so it sits at menu index 0.
            @Override
            public void create(SlideMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(AppRuntime.dpToPx(90));
                // set a icon
                deleteItem.setIcon(R.drawable.slide_del);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // 设置滑动菜单生成器
        listView.setMenuCreator(creator);

        // step 2. listener item click event
        // 设置删除菜单点击事件
        listView.setOnMenuItemClickListener(new SlideMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SlideMenu menu, int index) {

                // index is the position of the tapped item in the menu built by the creator above.
                switch (index) {
                    case 0:
                        // 0=删除
                        deleteRecord(position);
                        break;

                    default:

                        break;
                }
            }
        });
    }

    // 获取档案ID
    private String getRecordId(int position) {
        // The cast must match the adapter that the handleResult branch for this dataType
        // installed. Weight and blood pressure rows are identified by rec_id, blood sugar and
        // temperature rows by their name field. A null row or an unknown type returns "", and
        // deleteRecord then refuses to delete.
        String recId = "";

        if (dataType.equals("1")) {
            BodyFatInfo item = (BodyFatInfo)adapter.getItem(position);
            recId = item != null ? item.rec_id : "";

        } else if(dataType.equals("2")) {
            BloodPressureRecord item = (BloodPressureRecord)adapter.getItem(position);
            if(item != null) recId = item.rec_id;

        } else if(dataType.equals("3")) {
            SimpleRecord item = (SimpleRecord)adapter.getItem(position);
            if(item != null) recId = item.name;

        } else if(dataType.equals("4")){
            PlaceholderRecord item = (PlaceholderRecord)adapter.getItem(position);
            if(item != null) recId = item.name;
        }

        return recId;
    }

    // 删除档案数据项
    private void deleteRecord(int position) {
        // position is the row index in the current adapter, so it only makes sense while that
        // adapter is the one shown.
        String rec_Id = getRecordId(position);
        if(TextUtils.isEmpty(rec_Id)){
            LogManager.error(TAG, "delHealthData() 删除健康数据项异常，rec_id为空");
            return;
        }

        showProgress(true);

        // The reply comes back on handler as 1001 (success) or 1002 (failure).
        HealthBiz.deleteArchiveData(handler, dataType, rec_Id, member.user_id);
    }

    // 按数据类型处理查询结果
    private void handleResult(Message msg) {
        // This dispatch mirrors loadHealthData, so each reply is read as the list type that its
        // query returns.
        if (dataType.equals("1")) {
            handleWeightResult(msg);

        } else if(dataType.equals("2")) {
            handleBloodPressureResult(msg);

        } else if(dataType.equals("3")) {
            handleGlucoseResult(msg);

        } else if(dataType.equals("4")){
            handleTemperatureResult(msg);
        }
    }

    // 处理查询成功数据（成员体重）
    private void handleWeightResult(Message msg) {
        // The element type is not checked; the list is assumed to hold BodyFatInfo because
        // dataType is "1".
        if (msg.obj != null && msg.obj instanceof List<?>) {
            weightList = (List<BodyFatInfo>) msg.obj;
        }

        showProgress(false);

        // When nothing is found, the empty message is shown and the list is detached, so deleting
        // the last row leaves no stale rows behind.
        if (weightList == null || weightList.size() == 0) {
            showEmptyView(true, buildEmptyMessage(dataType));
            listView.setAdapter(null); // 删除了最后一条：清掉列表里留下的旧行

            LogManager.error(TAG, "getWeightSucc() 查询的体重健康数据为空");

            return;
        }
        showEmptyView(false, "");

        // A new adapter is built for each result instead of updating the old one.
        adapter = new HealthWeightAdapter(context, new ArrayList<BodyFatInfo>());
        ((HealthWeightAdapter)adapter).setItems(weightList);
        listView.setAdapter(adapter);

        // Only weight rows open a detail screen; the other types set no row click listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BodyFatInfo item = (BodyFatInfo)adapter.getItem(position);
                openWeightDetail(item);
            }
        });

    }

    // 打开体重详细数据界面
    private void openWeightDetail(BodyFatInfo info){
        // A zero fat rate is treated as a reading without body-composition detail, so a toast is
        // shown instead of opening the detail screen.
        if(info.fat == 0.0f){
            Toast.makeText(AppRuntime.getInstance().context, "没有体重详细数据。", Toast.LENGTH_SHORT).show();
            return;
        }

        // HealthDetailsActivity receives the whole record under the "weight_data" extra.
        Intent intentDetail = new Intent(AppRuntime.getInstance().context, HealthDetailsActivity.class);
        intentDetail.putExtra("weight_data", info);
        startActivity(intentDetail);
    }

    // 处理查询成功数据（成员血压）
    private void handleBloodPressureResult(Message msg) {
        if(msg.obj != null && msg.obj instanceof List<?>){
            bloodPressureList = (List<BloodPressureRecord>) msg.obj;
        }

        showProgress(false);

        if (bloodPressureList == null || bloodPressureList.size() == 0){
            showEmptyView(true, buildEmptyMessage( dataType ));
            listView.setAdapter(null);
            return;
        }

        showEmptyView(false, "");

        // Blood pressure rows have no click action, only the swipe-to-delete menu.
        adapter = new BloodPressureAdapter(context);
        ((BloodPressureAdapter)adapter).setData(bloodPressureList);


        listView.setAdapter(adapter);

    }

    // 处理查询成功数据（成员血糖）
    private void handleGlucoseResult(Message msg) {
        if(msg.obj != null && msg.obj instanceof List<?>){
            glucoseList = (List<SimpleRecord>) msg.obj;
        }

        showProgress(false);

        if (glucoseList == null || glucoseList.size() == 0){
            showEmptyView(true, buildEmptyMessage(dataType));
            listView.setAdapter(null);
            return;
        }

        showEmptyView(false, "");

        // An extra row carrying a note about non-fasting versus fasting ranges is appended after
        // the real records. It is added to the list held in glucoseList itself, not to a copy.
        SimpleRecord note = new SimpleRecord("info_item_tag", 0, "", "结果根据非空腹标准给出，空腹标准的理想范围应为4.4-6.1mmol/L");
        glucoseList.add(note);

        adapter = new BloodSugarAdapter(context);
        ((BloodSugarAdapter)adapter).setData(glucoseList);
        listView.setAdapter(adapter);

    }

    // 处理查询成功数据（成员耳温）
    private void handleTemperatureResult(Message msg) {
        if(msg.obj != null && msg.obj instanceof List<?>){
            temperatureList = (List<PlaceholderRecord>) msg.obj;
        }

        showProgress(false);

        if (temperatureList == null || temperatureList.size() == 0){
            showEmptyView(true, buildEmptyMessage(dataType));
            listView.setAdapter(null);
            return;
        }

        showEmptyView(false, "");

        // This handler is named for ear temperature; its rows are PlaceholderRecord items shown by
        // EarTempAdapter.
        adapter = new EarTempAdapter(context);
        ((EarTempAdapter)adapter).setData(temperatureList);
        listView.setAdapter(adapter);

    }


    // 处理删除档案结果
    private void handleDeleteResult(String message) {
        // The overlay is hidden here, but loadHealthData below shows it again until the reload
        // answers.
        showProgress(false);

        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        // 刷新健康档案历史数据列表
        loadHealthData(dataType);
        // Set only after a successful delete; the caller reads it through the isChange extra.
        changed = true;

        HealthBiz.sendRefreshBroadcast( context, null);
    }

    /**
     * Runs on the main looper, so the result methods can touch views directly whichever thread
     * HealthBiz replies from. msg.what picks the outcome: 0 query success, 3 query error, 1001
     * delete success, 1002 delete failure.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            String message = "";
            // message is filled only when obj is a String; a successful query carries a List, so
            // message stays "" in that case.
            if(msg.obj != null && msg.obj instanceof String){
                message = (String)msg.obj;
            }

            switch (msg.what){
                case 0: // 查询成功
                    handleResult(msg);
                    break;

                case 3: // 查询异常
                    showProgress(false);
                    // The error text replaces the empty-view text, but the list keeps whatever
                    // adapter it already had.
                    showEmptyView( true, buildQueryErrorMessage( dataType ));
                    break;

                case 1001: // 删除成功
                    handleDeleteResult(message);
                    break;

                case 1002: // 删除失败
                    showProgress(false);

                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    break;

                default:

                    break;
            }
        }
    };

    // 生成标题
    private String buildTitle( String kind) {
        return getDataTypeName( kind) + "数据";
    }

    // 生成查询异常提示
    private String buildQueryErrorMessage( String kind) {
        return "查询" + getDataTypeName( kind) + "数据异常！";
    }

    // 生成空数据提示
    private String buildEmptyMessage( String kind) {
        return "当前成员没有" + getDataTypeName( kind) + "数据，赶紧去测量一下吧！";
    }

    // 取得数据类型名称
    private String getDataTypeName( String type) {
        // An unknown type yields "", so the title and the messages then lack the type name.
        String str = "";
        if( type.equals( "1")) str = "体重";
        else if(type.equals("2")) str = "血压";
        else if(type.equals("3")) str = "血糖";
        else if(type.equals("4")) str = "体温";

        return str;
    }

    // 生成返回的结果
    private void putChangedResult() {
        // Result code 1001 with the isChange boolean; this must be set before finish for the
        // caller to receive it.
        Intent data = new Intent();
        data.putExtra("isChange", changed);
        setResult(1001, data);
    }


    private void showProgress( boolean visible) {
        if(progressLayout != null)
            progressLayout.setVisibility( visible ? View.VISIBLE : View.GONE);
    }

    private void showEmptyView( boolean visible, String message) {
        if( emptyView != null) {
            // An empty message keeps the previous text, so hiding the view with "" does not blank
            // it.
            if(!TextUtils.isEmpty(message)) {
                ((TextView)emptyView.findViewById( R.id.tv_not_find_new)).setText(message);
            }
            emptyView.setVisibility( visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the logo button, so the changed flag is returned
        // either way.
        if( keyCode == KeyEvent.KEYCODE_BACK) {
            putChangedResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With member cleared, a reload that arrives late stops at the null check in
        // loadHealthData.
        member = null;

        weightList = null;
        bloodPressureList = null;
    }
}
