/*
 * Shows the lock-open records of one device as rows under a fixed header. The device id comes from
 * the fragment arguments that newInstance sets. onCreateView builds the header and then starts
 * loadRecords. loadRecords turns on the host activity's progress, queries the records on a worker
 * thread and turns the progress off again. On success it posts to the main looper, which appends
 * one row per record. The host activity must be a DumbDevInfoActivity, because the progress calls
 * cast it to that type.
 */
package com.brametra.mobile.ui.device;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.ui.security.DatedItem;
import com.brametra.mobile.ui.security.SecurityBiz;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;
import org.app.date.DateUtils;

import java.util.List;

/**
 * 门锁告警记录
 */
public final class DoorLockRecordFragment extends Fragment {

    private static String TAG = "ConfigureDoorLockFragment";
    /**
     * newInstance stores the device id in the fragment arguments, so each instance queries its own
     * device, also after the system recreates it. Call newInstance before the view is created.
     */
    private static final String ARG_DEV_ID = "dev_id";

    /**
     * The numeric dev_id is stored as text through String.valueOf, so a device with dev_id 12 is
     * kept as "12" and passed to the query in that form.
     */
    public static Fragment newInstance(DumbDevice d) {
        DoorLockRecordFragment f = new DoorLockRecordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEV_ID, String.valueOf(d.dev_id));
        f.setArguments(args);
        return f;
    }

    /**
     * Cached in onCreateView and used both as the context for the views built here and as the
     * activity that owns the progress indicator.
     */
    private Activity activity;
    private LinearLayout recordContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle tb) {
        View v = inflater.inflate(R.layout.v_linearlayout, container, false);
        this.activity = getActivity();
        recordContainer = (LinearLayout) v
                .findViewById(R.id.v_linearLayout);
        // Clears whatever the inflated layout already holds, so the header is the first child and
        // record rows are only ever appended after it.
        recordContainer.removeAllViews();
        TextView textView = new TextView(activity);
        // The header is full width and 50 dp tall, converted to pixels with the application
        // context.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.dpToPx(AppRuntime.getInstance().context, 50));
        textView.setBackgroundResource(R.color.white);
        textView.setText("开锁记录");
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(ViewUtil.dpToPx(AppRuntime.getInstance().context, 5), 0, 0, 0);
        recordContainer.addView(textView, layoutParams);

        // A new query starts every time the view is created, and its rows are appended to the
        // container that was just rebuilt.
        loadRecords();
        return v;
    }

    private void loadRecords() {
        showLoading();
        final String devId = getArguments().getString(ARG_DEV_ID);
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // This call blocks, which is why it runs inside the ThreadUtil task and not on the
                // calling thread.
                final ApiResult res = SecurityBiz.queryLockOpenRecords(devId);
                // Progress is turned off as soon as the query returns, on both the failure and the
                // success path.
                hideLoading();
                if (!res.isSuccess()) {
                    // The failure toast includes the result code, so different errors can be told
                    // apart.
                    ToastUtil2.showToast("查询门锁告警记录失败（" + res.code + "）");
                } else {
                    //android 重执行方法中用handler更新ui
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // A null list shows the "no records" toast, while an empty list adds
                            // no rows and shows no toast.
                            List<DatedItem> items = (List<DatedItem>) res.data;
                            if (items == null) {
                                ToastUtil2.showToast("没有门锁告警记录");
                            } else {
                                // Rows are added in list order, below the header.
                                for (DatedItem item : items) {
                                    recordContainer.addView(createRecordItem(item));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Casts the cached activity, so hosting this fragment in any other activity throws
     * ClassCastException here.
     */
    private void showLoading() {
    ((DumbDevInfoActivity) activity).showProgress();
    }

    private void hideLoading() {
    ((DumbDevInfoActivity) activity).hideProgress();
    }

    /**
     * Inflates a row with no parent, then fills in the item name and the item date formatted by
     * DateUtils as a relative time with seconds.
     */
    private View createRecordItem(DatedItem item) {
        View vv = View.inflate(activity, R.layout.security_list_item, null);
        ((TextView) vv.findViewById(R.id.tv_dev_name)).setText(item.getName());
        String time = DateUtils.formatRelativeWithSeconds(item.getDate());
        ((TextView) vv.findViewById(R.id.tv_trigger_time)).setText(time);
        return vv;
    }

}
