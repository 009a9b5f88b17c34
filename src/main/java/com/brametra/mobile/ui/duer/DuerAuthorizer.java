/*
 * Drives authorization and then connection of a DuerOS device. startOauth checks its inputs and
 * the login state, builds OAuth parameters and hands them to the device's oauthDevice call. When
 * the authorization page closes, the result JSON in the close URL is decoded and checked; a zero
 * code, or an empty decoded result, leads to device.connect with this object as connection
 * listener. The connection callbacks report to the stored IResponseCallback, and each report is
 * followed by reset, which unregisters the listener. The activity, device and callback fields
 * carry state from startOauth into these later asynchronous callbacks.
 */
package com.brametra.mobile.ui.duer;

import android.app.Activity;
import android.text.TextUtils;

import com.baidu.duer.libcore.util.ConsoleLogger;
import com.baidu.duer.libcore.util.ToastUtil;
import com.baidu.duer.smartmate.duerlink.bean.DuerlinkError;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.OauthParam;
import com.baidu.duer.smartmate.out.oauth.IOauthCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.proxy.IConnectionListener;
import com.leon.parser.JsonHelper;

import java.net.URLDecoder;

public class DuerAuthorizer implements IConnectionListener,DuerConnectStrategy {

    private Activity activity = null;
    private DuerDevice device = null;
    private IResponseCallback responseCallback = null;

    @Override
    public void startOauth(Activity activity, DuerDevice device, IResponseCallback callback) {
        // Missing input returns silently, so the caller's callback is never invoked.
        if (activity == null || device == null || callback == null) {
            return;
        }
        // Without a logged-in account only a warning toast appears; the callback is not called.
        if (!DuerSDK.isLogin()) {
            ToastUtil.toastWarnning(activity, "请先登录");
            return;
        }
        // Stored so the anonymous OAuth callback and the IConnectionListener methods, which run
        // later, can reach them; a second startOauth call overwrites them.
        this.activity = activity;
        this.device = device;
        this.responseCallback = callback;
        final OauthParam param = buildOauthParam(device);
        this.device.oauthDevice(this.activity, param, new IOauthCallback() {
            @Override
            public void onFinished(String url) {
                ConsoleLogger.printInfo(DuerAuthorizer.class, url);

                // 授权页面结束后返回的地址，result参数为json报文
                String resultPrefix = "dueros://close?result=";
                // URLs that are empty or lack the close prefix are ignored: no callback fires and
                // no connection starts.
                if (TextUtils.isEmpty(url) || !url.startsWith(resultPrefix)) {
                    return;
                }
                String resultStr = url.substring(resultPrefix.length());
                try {
                    resultStr = URLDecoder.decode(resultStr, "utf-8");
                    // An empty decoded result skips the code check and falls through to connect.
                    if (!TextUtils.isEmpty(resultStr)) {
                        OauthResult oauthResult = new JsonHelper().fromJson(resultStr, OauthResult.class);
                        // Any non-zero code counts as an authorization failure, and the decoded
                        // JSON is passed on as the error description.
                        if (oauthResult.getCode() != 0) {
                            responseCallback.onError(DuerlinkError.OAUTH_FAIL.ordinal(), resultStr);
                            reset();
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Decoding and JSON errors are reported like a non-zero code; if decode threw,
                    // resultStr still holds the undecoded text.
                    responseCallback.onError(DuerlinkError.OAUTH_FAIL.ordinal(), resultStr);
                    reset();
                    return;
                }

                // 连接设备，超时时间60000毫秒，结果通过IConnectionListener回调
                DuerAuthorizer.this.device.connect(DuerAuthorizer.this.activity, DuerAuthorizer.this, 60*1000);
            }

            @Override
            public void onError(int errorCode, String description) {
                // Errors from the authorization page are reported with the connect-failure code,
                // and the SDK's own code and description are dropped.
                responseCallback.onError(DuerlinkError.DLP_CONNECT_FAIL.ordinal(), DuerlinkError.DLP_CONNECT_FAIL.toString());
                reset();
            }
        });
    }

    @Override
    public void reset() {
        // device is null only until startOauth has passed its checks.
        if (device != null) {
            device.unregisterConnectionListener(this);
        }
    }

    @Override
    public void onConnected() {
        // responseCallback is set only after startOauth has passed its checks, and this listener
        // is registered only through the connect call that follows that.
        responseCallback.onSuccess();
        reset();
    }

    @Override
    public void onLocalConnected() {

    }

    @Override
    public void onConnectionFailed() {
        responseCallback.onError(DuerlinkError.DLP_CONNECT_FAIL.ordinal(), DuerlinkError.DLP_CONNECT_FAIL.toString());
        reset();
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * The redirect URI carries the device's client id as a query parameter, and the scope is left
     * empty.
     */
    private OauthParam buildOauthParam(DuerDevice device) {
        final OauthParam param = new OauthParam();
        param.setClientId(device.getClientId());
        param.setRedirectUri("https://xiaodu.baidu.com/saiya/device/oauthCallback?client_id="+ device.getClientId());
        param.setScope("");

        // For device id "abc" the state becomes {"device_id":"abc","redirect_to_dueros_close":1}.
        String stateStr = "{\"device_id\":\"" + device.getDeviceId() + "\",\"redirect_to_dueros_close\":1}";
        param.setState(stateStr);
        return param;
    }

    /**
     * Target type for parsing the close URL's result JSON; only code is read from it.
     */
    public class OauthResult {
        private int code;

        public int getCode() {
            return code;
        }
    }
}
