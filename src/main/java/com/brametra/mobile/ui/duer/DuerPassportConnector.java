/*
 * Authorizes a device in two stages and reports the outcome through an IResponseCallback.
 * startOauth registers this object as authentication observer and connects. onConnected then runs
 * the account authorization, parses the result URL, and on success asks the device for passport
 * pairing with a 30-second timeout. The pairing reply arrives through onDataChanaged. Every
 * reported outcome, whether success, failure, connection failure or timeout, is followed by reset,
 * which cancels the timeout and unregisters from the device.
 */
package com.brametra.mobile.ui.duer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.libcore.util.ConsoleLogger;
import com.baidu.duer.smartmate.duerlink.bean.DuerlinkError;
import com.baidu.duer.smartmate.out.DuerDevice;
import com.baidu.duer.smartmate.out.OauthParam;
import com.baidu.duer.smartmate.out.oauth.IOauthCallback;
import com.baidu.duer.smartmate.out.oauth.IResponseCallback;
import com.baidu.duer.smartmate.protocol.dlp.bean.autentication.DeviceCodePairReturnPayload;
import com.baidu.duer.smartmate.proxy.IConnectionListener;
import com.baidu.duer.smartmate.proxy.bean.AuthenticationMessage;
import com.baidu.duer.smartmate.proxy.controller.AuthenticationObserver;
import com.leon.parser.JsonHelper;

import java.net.URLDecoder;

public class DuerPassportConnector implements IConnectionListener, AuthenticationObserver, DuerConnectStrategy {
    /**
     * Set by startOauth and used by the connection and authorization callbacks.
     */
    private Activity activity = null;
    private DuerDevice device = null;
    private IResponseCallback callback = null;
    /**
     * Main-looper handler that runs the pairing timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires 30 seconds after the pairing request unless a pairing reply cancels it first, then
     * reports a timeout error and resets.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            callback.onError(DuerlinkError.DLP_PASSPORT_PAIR_TIMEOUT.ordinal(),
                    DuerlinkError.DLP_PASSPORT_PAIR_TIMEOUT.toString());
            reset();
        }
    };

    @Override
    public void onDataChanaged(String key, Object value) {
        // Casts every delivered value to AuthenticationMessage; onPassportPairReturn ignores every
        // key except the pairing reply.
        AuthenticationMessage msg = (AuthenticationMessage) value;
        onPassportPairReturn(key, msg);
    }

    @Override
    public void startOauth(Activity activity, DuerDevice device, IResponseCallback callback) {
        // A null argument leaves the connector idle, and the callback is never called.
        if (activity == null || device == null || callback == null) {
            return;
        }
        this.activity = activity;
        this.device = device;
        this.callback = callback;

        // The observer is registered before connecting so that it is already in place when a
        // pairing reply arrives.
        this.device.getControllerManager().registerAuthenticationObserver(this);
        this.device.connect(this.activity, this);
    }

    @Override
    public void reset() {
        // Removing the timeout first stops a late timeout from reporting after the flow has ended.
        handler.removeCallbacks(timeoutTask);
        if (device != null) {
            device.getControllerManager().unregisterAuthenticationObserver(this);
            device.unregisterConnectionListener(this);
            // Clearing device makes a second reset do nothing beyond removing the timeout.
            device = null;
        }
    }

    @Override
    public void onConnected() {
        // Runs once the connection succeeds and starts the account authorization inside the stored
        // activity.
        OauthParam param = buildOauthParam(device);
        //授权
        device.oauthDevice(activity, param, new IOauthCallback() {
            //授权结束回调，回调参数为授权结果的URL
            @Override
            public void onFinished(String authResult) {
                ConsoleLogger.printInfo(DuerPassportConnector.class, authResult);
                // Results without the close prefix are ignored, so neither the callback nor reset
                // runs for them.
                if (!TextUtils.isEmpty(authResult) && authResult.startsWith("dueros://close?result=")) {
                    authResult = authResult.substring("dueros://close?result=".length());

                    //对字符进行解码（UTF-8 URL Decode）,获取授权结果信息，格式是json，当中的errorCode==0是成功信息
                    try {
                        authResult = URLDecoder.decode(authResult, "utf-8");
                        // An empty decoded result skips the error check and goes straight to
                        // pairing.
                        if (!TextUtils.isEmpty(authResult)) {
                            OauthResult authResultJson = new JsonHelper().fromJson(authResult, OauthResult.class);
                            // Example: errorCode 0 falls through to pairing, while any other code,
                            // or a parse failure caught below, reports OAUTH_FAIL with the result
                            // text.
                            if (authResultJson.getErrorCode() == 0) {
                                //authorize success
                            } else {
                                callback.onError(DuerlinkError.OAUTH_FAIL.ordinal(), authResult);
                                reset();
                                return;
                            }
                        }

                    } catch (Exception e) {
                        callback.onError(DuerlinkError.OAUTH_FAIL.ordinal(), authResult);
                        reset();
                        return;
                    }

                    //授权成功后，给设备端passport device 授权
                    device.getControllerManager().passportPair();
                    // The 30000 ms timeout starts only after the pairing request has been sent.
                    handler.postDelayed(timeoutTask, 30000);
                }
            }

            @Override
            public void onError(int i, String errorMsg) {
                callback.onError(i, errorMsg);
                reset();
            }
        });
    }

    @Override
    public void onLocalConnected() {

    }

    @Override
    public void onConnectionFailed() {
        callback.onError(DuerlinkError.DLP_CONNECT_FAIL.ordinal(), DuerlinkError.DLP_CONNECT_FAIL.toString());
        reset();
    }

    @Override
    public void onDisconnected() {

    }

    //给设备端passport device 授权，通知的回调，接收给设备端passport device 授权结果，通过AuthenticationMessage
    //的getStatus方法获取授权结果 0表示成功，其他为失败
    public void onPassportPairReturn(String action, AuthenticationMessage message) {
        // Only the PassportPairReturn key is handled, and a null message counts as a failure.
        if ("PassportPairReturn".equals(action)) {
            handler.removeCallbacks(timeoutTask);
            if (message == null || message.getStatus() != 0) {
                callback.onError(DuerlinkError.DLP_PASSPORT_PAIR_FAIL.ordinal(),
                        DuerlinkError.DLP_PASSPORT_PAIR_FAIL.toString());
            } else {
                callback.onSuccess();
            }
            reset();
        }
    }

    @Override
    public void onDeviceCodePairReturn(DeviceCodePairReturnPayload deviceCodePairReturnPayload) {

    }

    /**
     * Holds only errorCode, which is filled from the decoded JSON.
     */
    public class OauthResult {

        /**
         * errorCode : 0 （0表示成功，其他为失败）
         */

        private int errorCode;

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Builds the authorization request from the device's client id with an empty scope; the state
     * is a JSON object carrying device_id and redirect_to_dueros_close set to 1.
     */
    private OauthParam buildOauthParam(DuerDevice device) {
        OauthParam param = new OauthParam();
        param.setClientId(device.getClientId());
        param.setRedirectUri("https://xiaodu.baidu.com/saiya/device/oauthCallback?client_id="
                + device.getClientId());
        param.setScope("");
        String stateValue = "{\"device_id\":\"" + device.getDeviceId() + "\""
                + ",\"redirect_to_dueros_close\":1}";
        param.setState(stateValue);
        return param;
    }
}
