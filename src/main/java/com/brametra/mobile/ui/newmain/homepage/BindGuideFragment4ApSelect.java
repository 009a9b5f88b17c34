/*
 * Lists nearby device access points for the bind flow and passes the one the user taps back to the
 * caller. newInstance stores the callback, onAttach keeps the context, and onCreateView attaches
 * the adapter before calling checkPermissionAndScan. That method needs coarse location permission,
 * and startApScan then needs location services turned on before discovery runs. If location is
 * off, the system location settings open, and onActivityResult restarts the scan on return. Access
 * points whose SSID contains a fixed substring are appended to the adapter, and tapping a row
 * hands that device to the callback's onSuccess.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.duer.libcore.module.permission.PermissionHelper;
import com.baidu.duer.smartmate.duerlink.bean.DuerApDevice;
import com.baidu.duer.smartmate.duerlink.discovery.DuerlinkApDiscoveryError;
import com.baidu.duer.smartmate.duerlink.discovery.DuerlinkDiscoveryManager;
import com.baidu.duer.smartmate.duerlink.discovery.IDuerlinkApDiscoveryListener;
import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.sdk.callback.ResultCallback;

import java.util.List;

public class BindGuideFragment4ApSelect extends Fragment {

    private Context context;
    /**
     * Receives the tapped access point. It is set only through newInstance and is null-checked
     * before use in the row click handler.
     */
    private ResultCallback<DuerApDevice> listener;
    private WifiApAdapter adapter;
    /**
     * Created lazily on the first scan and reused by later scans, such as the one restarted from
     * onActivityResult.
     */
    private DuerlinkDiscoveryManager discoveryManager;

    public static BindGuideFragment4ApSelect newInstance(@NonNull ResultCallback<DuerApDevice> listener) {
        BindGuideFragment4ApSelect fragment = new BindGuideFragment4ApSelect();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_hub_bind_select_ap, container, false);

        ListView listView = (ListView) view.findViewById(R.id.lv_wifi_ap);
        // The adapter must exist before the scan starts, because the discovery callbacks write
        // rows into it.
        listView.setAdapter(adapter = new WifiApAdapter(context));

        checkPermissionAndScan();
        return view;
    }

    /**
     * Entry point for scanning. If the permission is already granted, it scans at once; otherwise
     * it asks for it under request code 2 and scans only from onSucceed. A denied request does
     * nothing, so the list stays empty.
     */
    public void checkPermissionAndScan() {
        if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.d("hubbind", "没有权限去获取权限");
            PermissionHelper.requestPermission(context, 2, new
                            String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    com.baidu.duer.sdk.R.string.request_location_permission, new PermissionHelper.Listener() {
                        @Override
                        public void onSucceed() {
                            startApScan();
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
        } else {
            startApScan();
        }
    }

    /**
     * Location services must be on for discovery to run. When they are off, the settings screen
     * opens with request code 1, which onActivityResult matches in order to retry.
     */
    private void startApScan() {
        if (DuerDeviceManager.isLocationEnabled(context)) {
            if (discoveryManager == null) {
                discoveryManager = new DuerlinkDiscoveryManager(context);
            }
            Log.d("hubbind", "开始扫描附近的DuerOS");
            discoveryManager.startApDiscovery(new IDuerlinkApDiscoveryListener() {
                @Override
                public void onDiscovery(DuerApDevice result) {
                    // Only SSIDs that are non-empty and contain the fixed substring are shown; all
                    // others are dropped. Each matching callback appends a row, and nothing here
                    // checks whether that SSID is already listed.
                    String ssid = result.getSsid();
                    if (!TextUtils.isEmpty(ssid) && ssid.contains("DuerOS")) {
                        adapter.addItem(result);
                        Log.d("hubbind", "通知ListView 更新视图，ssid：" + result.getSsid());
                    }
                }

                @Override
                public void onDiscoveryComplete(List<DuerApDevice> results) {
                    // The complete list is only logged here, since rows were already added one at
                    // a time in onDiscovery.
                    Log.d("hubbind", "扫描完成，发现设备数量：" + results.size());
                }

                @Override
                public void onDiscoveryFail(DuerlinkApDiscoveryError error) {
                    // Failure is only logged, and the list keeps whatever rows were added before
                    // it.
                    Log.d("hubbind", "扫描失败");
                }
            });
        } else {
            Log.d("hubbind", "打开设置界面");
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
        }
    }

    /**
     * Back from the location settings opened by startApScan: scans once location is on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && DuerDeviceManager.isLocationEnabled(context)) {
            startApScan();
        }
    }

    /**
     * Renders each discovered device as one row showing its SSID, using the layout returned by
     * getLayoutId.
     */
    private class WifiApAdapter extends BaseItemAdapter<DuerApDevice> {

        private WifiApAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.get_wifi_list_item;
        }

        @Override
        public void bindItem(int position, final DuerApDevice device, ViewHolder holder) {
            holder.setText(R.id.wifi_name, device.getSsid());
            // The click listener is set again on every bind, so a row always reports the device it
            // was most recently bound to.
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSuccess(device);
                    }
                }
            });
        }
    }
}
