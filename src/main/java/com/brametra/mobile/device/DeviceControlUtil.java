/*
 * Sends one device command through the center device. It uses UDP when WiseDeviceManager reports
 * the center on the same LAN and LogSettings.forcePhp is off, and otherwise uses HTTP on a new
 * background thread. Each instance holds one CommandCallback: the UDP listener turns replies and
 * errors into an ApiResult for it, and the HTTP threads pass the server result straight through.
 * sendGeneralCommand is a static, HTTP-only path that blocks and returns its result instead.
 */
package com.brametra.mobile.device;

import android.text.TextUtils;

import com.brametra.logging.LogSettings;
import com.brametra.mobile.service.UdpClient;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.DeviceCommandBiz;
import com.brametra.sdk.device.DeviceControl;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.base.log.LogManager;

import org.json.JSONObject;

/**
 * 发送设备命令的控制帮助类
 * <p/>
 * 根据网络情况自动选择"HTTP" or "UDP"
 */
public class DeviceControlUtil {
    /**
     * Must be non-null on the HTTP paths, which call it without a check; the UDP listener checks
     * for null before each call.
     */
    private CommandCallback callback;
    /**
     * Replaced by each UDP send, so the field refers only to the latest UdpClient.
     */
    private UdpClient udpSender;

    private UdpClient.ResultCallback udpListener = new UdpClient.ResultCallback() {

        @Override
        public void onError(int err, String desc) {
            if (callback != null) {
                ApiResult result = new ApiResult();
                result.code = err;
                result.message = desc;
                callback.onResult(result);
            }
        }

        @Override
        public void onResult(String json) {
            try {
                JSONObject jsonData = new JSONObject(json);
                // The ret field is required; a reply without it, or one that is not JSON, lands in
                // the catch and is reported as code 600.
                int httpRet = jsonData.getInt("ret");
                String ret_msg = "";
                if (jsonData.has("ret_msg")) {
                    ret_msg = jsonData.getString("ret_msg");
                }
                LogManager.debug("DeviceControlUtil", "onResult() ret : " + httpRet + ", ret_msg : " + ret_msg);

                if (callback != null) {
                    ApiResult result = new ApiResult();
                    result.code = httpRet;
                    // A non-empty ret_msg takes priority; otherwise a failing code gets the
                    // message ErrorCodes maps for it, and a success keeps the default message.
                    if (!TextUtils.isEmpty(ret_msg)) {
                        result.message = ret_msg;
                    } else if (!result.isSuccess()) {
                        result.message = ErrorCodes.getCodeMessage(httpRet);
                    }
                    // The full parsed reply is passed on as data, so callers can read fields
                    // beyond ret.
                    result.data = jsonData;
                    LogManager.debug("DeviceControlUtil", "onResult() 返回结果 = " + json);
                    callback.onResult(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    ApiResult result = new ApiResult();
                    result.code = 600;
                    result.message = ErrorCodes.describeCode(result.code, result.message);
                    callback.onResult(result);
                }
            }
        }

        @Override
        public void onHeartbeat(int req_seq) {
            LogManager.debug("DeviceControlUtil", "onHeartBeat() , seq = " + req_seq);
        }
    };

    public DeviceControlUtil(CommandCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing, and never calls the callback, when there is no user info or no center device.
     */
    public void sendCommand(String cmd_type, String cmd_name, String cmd_content, String dev_addr, String devId, int product_code) {
        LogManager.debug("DeviceControlUtil", "cmd_type=" + cmd_type + ", cmd_name=" + cmd_name + ", cmd_content=" + cmd_content
                + ", dev_addr=" + dev_addr + ", dev_id=" + devId + ", product_code=" + product_code);
        AccountInfo u = UserManager.getUserInfo();
        DeviceInfo pivot = WiseDeviceManager.getCenterDev();
        if (u != null && pivot != null) {

            if (WiseDeviceManager.isCenterSameLan() && !LogSettings.forcePhp) {
                udpSender = new UdpClient(u, pivot, udpListener);
                LogManager.debug("DeviceControlUtil", "使用UDP发送指令>>>");
                udpSender.startSessionCheck(cmd_type, cmd_name, cmd_content, dev_addr, devId, product_code);
            } else {
                LogManager.debug("DeviceControlUtil", "使用HTTP发送指令>>>");
                new Thread() {
                    public void run() {
                        ThreadUtil.setBackgroundThreadPriority();
                        // HTTP - 立即响应的结果
                        if ("general".equals(cmd_type)) {
                            ApiResult result = DeviceControl.sendDeviceCommand(u, pivot.dev_id, cmd_type, cmd_name, cmd_content, dev_addr, devId, product_code);
                            callback.onResult(result);
                        } else if ("scene_normal".equals(cmd_type) && "execute".equals(cmd_name)) {
                            ApiResult result = DeviceControl.sendSceneCommand(u, pivot.dev_id, cmd_content);
                            callback.onResult(result);
                        } else {
                            ApiResult result = DeviceCommandBiz.commitBase64(u, pivot.dev_id, cmd_type, cmd_name, cmd_content, dev_addr, devId, product_code);
                            callback.onResult(result);
                        }
                    }
                }.start();
            }
        }
    }


    /**
     * Makes the same transport choice as sendCommand, but ir_code reaches only the HTTP call; the
     * UDP session is started with the same arguments as in sendCommand, without it.
     */
    public void sendCommandFull(String cmd_type, String cmd_name, String cmd_content, int ir_code, String dev_addr, String dev_id, int product_code) {
        LogManager.debug("DeviceControlUtil", "cmd_type=" + cmd_type + ", cmd_name=" + cmd_name + ", cmd_content=" + cmd_content
                + ", dev_addr=" + dev_addr + ", dev_id=" + dev_id + ", product_code=" + product_code);

        AccountInfo u = UserManager.getUserInfo();
        DeviceInfo pivot = WiseDeviceManager.getCenterDev();
        if (u != null && pivot != null) {

            if (WiseDeviceManager.isCenterSameLan() && !LogSettings.forcePhp) {
                udpSender = new UdpClient(u, pivot, udpListener);
                LogManager.debug("DeviceControlUtil", "使用UDP发送指令>>>");
                udpSender.startSessionCheck(cmd_type, cmd_name, cmd_content, dev_addr, dev_id, product_code);
            } else {
                LogManager.debug("DeviceControlUtil", "使用HTTP发送指令>>>");
                new Thread() {
                    public void run() {

                        ThreadUtil.setBackgroundThreadPriority();
                        // HTTP - 立即响应的结果
                        ApiResult result = DeviceControl.sendIrcCommand(u, pivot.dev_id, cmd_type, cmd_name, cmd_content, ir_code, dev_addr, dev_id, product_code);
                        callback.onResult(result);
                    }
                }.start();
            }
        }
    }

    /**
     * Runs on the calling thread and blocks on HTTP. If user info or the center device is missing,
     * it returns code 116 with both values in the message. Unlike sendCommand, it does not
     * special-case scene_normal.
     */
    public static ApiResult sendGeneralCommand(String cmd_type, String cmd_name, String cmd_content, String devAddr, String devId, int product_code) {
        ApiResult apiResult = null;
        AccountInfo u = UserManager.getUserInfo();
        DeviceInfo centerDev = WiseDeviceManager.getCenterDev();
        if (u != null && centerDev != null) {

            if ("general".equals(cmd_type)) {
                apiResult = DeviceControl.sendDeviceCommand(u, centerDev.dev_id, cmd_type, cmd_name, cmd_content, devAddr, devId, product_code);
            } else {
                apiResult = DeviceCommandBiz.commitBase64(u, centerDev.dev_id, cmd_type, cmd_name, cmd_content, devAddr, devId, product_code);
            }
        } else {
            apiResult = new ApiResult();
            apiResult.code = 116;
            apiResult.message = "参数 UserInfo" + "：" + u + ",centerDevice: " + centerDev;
        }
        return apiResult;
    }


    public interface CommandCallback {
        void onResult(ApiResult result);
    }
}
