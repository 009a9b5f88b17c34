/*
 * Collects the Wi-Fi name and password the bind flow needs, which the host reads through
 * getSsidAndPassword. onAttach keeps the context, onCreateView inflates the layout, and bindViews
 * wires up the clicks. Each onResume fills the name from the currently connected network. Tapping
 * the name opens a popup of scan results that replaces the name, and tapping the show/hide label
 * switches the password input between hidden and visible.
 */
package com.brametra.mobile.ui.newmain.homepage;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.view.WifiListPopup;

import java.util.ArrayList;
import java.util.List;

public class BindGuideFragment4WiFiInfo extends Fragment implements View.OnClickListener {

    private Context context;
    private TextView hidePasswordView;
    private EditText passwordInput;
    private TextView ssidView;

    public static BindGuideFragment4WiFiInfo newInstance() {
        return new BindGuideFragment4WiFiInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_hub_bind_gudie_wifi, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {

        ssidView = (TextView) view.findViewById(R.id.tv_wifi_name);
        hidePasswordView = (TextView) view.findViewById(R.id.tv_hide_password);
        passwordInput = (EditText) view.findViewById(R.id.et_wifi_psw);
        // Starting unselected means the first tap applies the hidden-password input type and then
        // marks the label as selected.
        hidePasswordView.setSelected(false);
        hidePasswordView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        AppRuntime.toggleSoftInputDelayed(context, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // A non-empty BSSID and an SSID without the text "unknown" are taken to mean a network is
        // connected. Android wraps a readable SSID in double quotes, which are stripped here, so
        // "\"Home\"" becomes Home.
        String bssid = wifiInfo.getBSSID();
        String ssid = wifiInfo.getSSID();
        if (!TextUtils.isEmpty(bssid) && !ssid.contains("unknown")) {
            ssid = ssid.replace("\"", "");
            // The password is cleared only when the connected network differs from the one shown,
            // so returning to this screen on the same network keeps what was typed.
            if (!ssid.equals(ssidView.getText())) {
                passwordInput.setText("");
            }
            ssidView.setText(ssid);
            passwordInput.setFocusable(true);
        } else {
            // With no connected network the name is blanked, including a name picked earlier from
            // the list.
            ssidView.setText("");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_wifi_name:
                showWifiList();
                break;
            case R.id.tv_hide_password:
                // Selected means the password is hidden. Here 0x81 is text class with the password
                // variation, and 0x91 is text class with the visible-password variation.
                if (hidePasswordView.isSelected()) {
                    passwordInput.setInputType(0x00000091);
                    hidePasswordView.setText("隐藏密码");
                } else {
                    passwordInput.setInputType(0x00000081);
                    hidePasswordView.setText("显示密码");
                }
                // After the input type changes, the cursor is put back at the end of the typed
                // text.
                passwordInput.setSelection(passwordInput.getText().length());
                // The flag is flipped last, so the branch above was chosen from the state before
                // the tap.
                hidePasswordView.setSelected(!hidePasswordView.isSelected());
                break;
        }
    }

    /**
     * Returns a two-element array: index 0 holds the shown SSID and index 1 the typed password.
     * Either one may be empty.
     */
    public String[] getSsidAndPassword() {
        String[] result = new String[2];
        result[0] = ssidView.getText().toString();
        result[1] = passwordInput.getText().toString();
        return result;
    }

    /**
     * Uses the scan results the system already holds instead of starting a new scan. Results with
     * an empty SSID, such as hidden networks, are dropped. A toast is shown when nothing is left
     * after filtering or when no results exist at all.
     */
    private void showWifiList() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null && !results.isEmpty()) {
            List<ScanResult> filteredResults = new ArrayList<>();
            for (ScanResult result : results) {
                if (!TextUtils.isEmpty(result.SSID)) {
                    filteredResults.add(result);
                }
            }
            if (filteredResults.isEmpty()) {
                ToastUtil2.show("附近没有可用Wi-Fi");
            } else {
                WifiListPopup popup = new WifiListPopup(getActivity(), new WifiListPopup.WifiSelectListener() {
                    @Override
                    public void onWifiSelected(ScanResult result) {
                        // The picked SSID replaces the shown name as-is, with no quote stripping,
                        // and the password is not cleared here.
                        ssidView.setText(result.SSID);
                        passwordInput.setFocusable(true);
                        AppRuntime.toggleSoftInputDelayed(context, 10);
                    }
                });
                popup.show();
            }
        } else {
            ToastUtil2.show("没有搜索到 Wi-Fi ");
        }
    }
}
