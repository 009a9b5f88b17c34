/*
 * Static helpers for a user's gateway (hub): checking whether it is online, finding its chip id
 * and product code, registering and logging in a user, and binding or unbinding the hub to the
 * account. The blocking queries are marked @WorkerThread and return results directly. The
 * register, bind and unbind calls post work through ThreadUtil and report back through callbacks:
 * onStart first, then onFailure or onFinish/onSuccess. Registration hands an AccountInfo to an
 * optional user-info lookup through DuerSDK and a profile update, and ends by sending a login
 * broadcast. Session id, mobile and app id are read from UserManager when each request runs.
 */
package com.brametra.mobile.ui.user;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.baidu.duer.smartmate.out.BaiduUserInfo;
import com.baidu.duer.smartmate.out.DuerSDK;
import com.baidu.duer.smartmate.out.oauth.IResponseWithParamCallback;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.callback.ResultCallback;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.devicetype.ServerConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device.UserMgrBiz;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.packet.WirelessSendJsonPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.app.security.crypto.digest.HashUtil;
import org.miririo.log.LogConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHubBiz {

    /**
     * 查询网关是否在线
     */
    @WorkerThread
    public static boolean isDeviceOnline(String chipId) {
        // The SID comes from UserManager at call time, so the check only carries a session once
        // one exists; the HTTP request waits up to 5000 ms.
        String url = AppConfig.HUB_CONNECT_ANONYMOUS + "?eventID=qry.online";
        String chipParmKeyInfo = "&CHIP_ID=" + chipId;
        String deviceParmKeyInfo = "&SID=" + UserManager.getSessionId();
        ApiResult result = HttpUtils.getBizRet(url + chipParmKeyInfo + deviceParmKeyInfo,
                5000);
        // On success the data is cast to JSONObject; optInt gives 0 when "online" is missing, so a
        // reply without that key counts as offline.
        if (result.isSuccess()) {
            JSONObject content = (JSONObject) result.data;
            int online = content.optInt("online"); // 0,离线；1，在线
            return online == 1;
        }
        return false;
    }

    /**
     * 搜索局域网下设备: 问题json数据是直接写入socket的
     * @param ip 网关地址
     * @return {chip_id, product_code}，失败时为null
     */
    @Nullable
    @WorkerThread
    public static String[] queryChipIdFromHub(String ip) {
        String[] devicePair = null;
        Socket socket = null;
        try {
            LogManager.debug("RegisterBiz", "Socket start connect to " + ip);
            // The constructor connects on the fixed port 22333 with no connect timeout; the 5000
            // ms from setSoTimeout limits only each read below.
            socket = new Socket(ip, 22333);
            socket.setSoTimeout(5000);
            if (!socket.isConnected()) {
                LogManager.debug("RegisterBiz", "Socket connect failed.");
            } else {
                LogManager.debug("RegisterBiz", "Socket connect success.");
                int serialNo = 1; // serialNo 入参为1
                String content = "{\"cmd_type\":\"hub\",\"cmd\":\"get_all\"}";
                WirelessSendJsonPacket packet = new WirelessSendJsonPacket();
                // The get_all command is framed by WirelessSendJsonPacket with serial number 1;
                // the reply is parsed with the same packet class.
                byte[] requestData = packet.buildWirelessSend(serialNo, content);
                LogManager.debug("RegisterBiz", "requestData：" + Arrays.toString(requestData));

                OutputStream os = socket.getOutputStream();
                os.write(requestData);
                os.flush();

                // parse
                InputStream is = socket.getInputStream();
                // Reads arrive in chunks of up to 4 KB and build up in received until one whole
                // packet parses, because a reply may span several reads.
                byte[] buf = new byte[1024 * 4];
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                while (true) {
                    int len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    if (len > 0) {
                        received.write(buf, 0, len);
                    }
                    WirelessSendJsonPacket reply = new WirelessSendJsonPacket();
                    // The whole buffer is parsed again after every read; a null content, or
                    // content that is not yet valid JSON, means the frame is still incomplete, so
                    // reading goes on.
                    reply.parse(received.toByteArray());
                    if (reply.content == null) {
                        continue; // 数据尚未接收完整
                    }
                    JSONObject json;
                    try {
                        json = new JSONObject(reply.content);
                    } catch (JSONException e) {
                        continue; // 数据尚未接收完整
                    }
                    // The buffer is cleared after each complete reply so the next reply parses
                    // from its own start. A reply whose "ret" is missing (-1) or non-zero is
                    // dropped, and reading continues until ret is 0, the stream ends, or a read
                    // times out.
                    received.reset();
                    LogManager.debug("RegisterBiz", "查询到的设备信息：\n" + json.toString());
                    int retCode = json.has("ret") ? json.optInt("ret") : -1;
                    if (retCode == 0) {
                        devicePair = new String[2];
                        devicePair[0] = json.optString("chip_id");
                        devicePair[1] = json.optString("product_code");
                        // If the hub leaves product_code empty, a fixed default code is used, so a
                        // successful result always has both entries set.
                        if (TextUtils.isEmpty(devicePair[1])) {
                            devicePair[1] = "63059";
                        }
                    }
                    if (retCode == 0) {
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            // A read that waits longer than 5000 ms throws SocketTimeoutException, which is an
            // IOException, so a silent hub also yields null.
            ex.printStackTrace();
            devicePair = null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Null also comes back when the stream ends before any reply with ret 0.
        return devicePair;
    }

    /**
     * 远程查询芯片id，使用百度设备id
     * @param baiduDeviceId 百度设备id
     */
    @Nullable
    @WorkerThread
    public static String[] queryChipIdFromCloud(String baiduDeviceId) {
        // Looks the hub up by its DuerSDK device id instead of over the local network.
        String url = ServerConfig.SERVER_URL + "du_v1/reg/baidu_dev_qry.php?eventID=qry";
        url += "&BAIDU_DEVICE_ID=" + baiduDeviceId;
        LogConfig.info("queryChipID4Cloud - request - url - " + url);
        ApiResult apiResult = HttpUtils.getBizRet(url, 5000);
        LogConfig.info("queryChipID4Cloud - result[" + apiResult.code + "] - " + apiResult.data);
        if (apiResult.isSuccess()) {
            JSONObject content = (JSONObject) apiResult.data;
            String chipId = content.optString("chip_id");
            String productCode = content.optString("product_code");
            // Both fields must be non-empty; for example, a reply with chip_id set but
            // product_code empty returns null, just like a failed request.
            if (!TextUtils.isEmpty(chipId) && !TextUtils.isEmpty(productCode)) {
                return new String[] {chipId, productCode};
            }
        }
        return null;
    }

    /**
     * 注册并登陆
     */
    public static void registerAndLogin(final String mobile,final StatusCallback callback){
            // This runnable only calls registerBaiduUser, which posts its own ThreadUtil task, so
            // every callback below runs on that inner worker thread. The caller's callback
            // receives only onStart and onFailure; success is reported by the login broadcast,
            // never by onFinish.
            ThreadUtil.execute(new Runnable() {
                @Override public void run() {
                    registerBaiduUser(mobile,new ResultCallback<AccountInfo>() {
                        @Override public void onStart() {
                            if (callback != null) {
                                callback.onStart();
                            }
                        }

                        @Override public void onFailure(int code, String msg) {
                            if (callback != null) {
                                callback.onFailure(code, msg);
                            }
                        }

                        @Override public void onSuccess(final AccountInfo data) {
                            // Both flags are set to 1 on the account before it is broadcast, on
                            // both the immediate and the delayed path.
                            data.auto_login = 1;
                            data.rempsw = 1;
                            // 名字为空时延时2秒后再获取百度用户信息
                            if (TextUtils.isEmpty(data.name)) {
                                try {
                                    // The sleep blocks the worker thread for 2 s before the
                                    // user-info lookup; if it is interrupted, the trace is printed
                                    // and the lookup goes ahead anyway.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                loginWithBaiduUser(data);
                            }else{
                                BroadcastHelper.sendLoginBroadcast(data);
                            }

                        }
                    });
                }
            });
    }

    /**
     * Each path below ends in one login broadcast: a lookup error, a failed profile update and a
     * finished profile update all send it. The account info is therefore broadcast even when the
     * name could not be filled in.
     */
    private static void loginWithBaiduUser(final AccountInfo accountInfo) {
        DuerSDK.asyncGetCurrentBaiduUserInfo(AppRuntime.getInstance().context,
                new IResponseWithParamCallback() {
                    @Override public void onSuccess(Object o) {
                        handleUserInfo((BaiduUserInfo) o);
                    }

                    @Override public void onError(long l, String s) {
                        // 只发送登陆广播
                        BroadcastHelper.sendLoginBroadcast(accountInfo);
                    }

                    // The fetched name and portrait replace the account's name and icon_path
                    // before they are sent to the server, so a successful update broadcasts the
                    // new values.
                    public void handleUserInfo(BaiduUserInfo baiduUserInfo) {
                        accountInfo.name = baiduUserInfo.getUserName();
                        accountInfo.icon_path = baiduUserInfo.getPortrait();
                        // 用户信息修改
                        UserMgrBiz.modifyUserInfoAsync(accountInfo,
                                new StatusCallback() {
                                    @Override public void onStart() { }

                                    @Override
                                    public void onFailure(int code, String msg) {
                                        // 修改失败 还是要登陆
                                        BroadcastHelper.sendLoginBroadcast(accountInfo);
                                    }

                                    @Override public void onFinish() {
                                        //  修改成功  发送登陆广播
                                        BroadcastHelper.sendLoginBroadcast(accountInfo);
                                    }
                                });
                    }
                });
    }

    /**
     * The callback gets onStart, then onFailure or onSuccess. Any exception, including a failed
     * cast of result.data, is reported as code -1. An exception thrown by onSuccess itself is also
     * caught there.
     */
    private static void registerBaiduUser(final String mobile, final ResultCallback<AccountInfo> callback){
        ThreadUtil.execute(new Runnable() {
            @Override public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                String url = AppConfig.USER_REG_NEW_URL + "?eventID=user.reg";

                try {
                    JSONObject params = new JSONObject();
                    params.put("mobile", mobile);
                    // The password is a hash of the mobile number; the same hash is stored on the
                    // AccountInfo below so that it matches what was registered.
                    params.put("password", HashUtil.hash(mobile));
                    params.put("user_name", "baidu_"+mobile);

                    // 日志中不输出密码
                    JSONObject logParams = new JSONObject(params.toString());
                    logParams.put("password", "***");
                    LogConfig.info("register() " + "url=" + url + ", 参数=" + logParams.toString());
                    ApiResult result = HttpUtils.postBizRet(url, params);

                    // Any non-zero code is passed on as it is, with the server's code and message.
                    if (result.code != 0) {
                        if (callback != null) {
                            callback.onFailure(result.code, result.message);
                        }
                    } else {
                        AccountInfo data = new AccountInfo();
                        data.mobile = mobile;
                        data.password = HashUtil.hash(mobile);
                        JSONObject json = (JSONObject) result.data;
                        // Name and icon are copied only when the reply has user_name; otherwise
                        // name is not set here, which sends registerAndLogin down the delayed
                        // lookup path.
                        if (json.has("user_name")) {
                            data.name = json.optString("user_name");
                            data.icon_path = json.optString("icon_path");
                        }
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }
                } catch (Exception ex) {
                    LogConfig.error(ex.toString());
                    if (callback != null) {
                        callback.onFailure(-1, "参数拼接错误");
                    }
                }
            }
        });
    }

    /**
     * 绑定网关
     */
    public static void bindHub(String chipID,String deviceId,String productCode, String transactionId,
            final StatusCallback callback) {
        ThreadUtil.execute(new Runnable() {
            @Override public void run() {
                if (callback != null) {
                    callback.onStart();
                }

                // 绑定网关
                String url = AppConfig.USER_BIND_URL + "?eventID=hub.rebind";
                // The session id and mobile are read from UserManager when the task runs, not when
                // bindHub is called.
                final String sid = "&SID=" + UserManager.getUserInfo().session_id;
                final String completeUrl = url + sid;
                try {
                    JSONObject params = new JSONObject();
                    params.put("mobile", UserManager.getUserInfo().mobile);
                    params.put("chip_id", chipID);
                    params.put("product_code", productCode);
                    params.put("duer_device_id", deviceId);
                    params.put("transaction_id", transactionId);

                    // 日志中不输出SID
                    LogConfig.info("bindHub() " + "url=" + url + ", 参数=" + params.toString());
                    ApiResult result = HttpUtils.postBizRet(completeUrl, params);
                    LogConfig.info("bindHub() result[" + result.code + "]，msg： " + result.message);
                    // A code of 0 maps to onFinish; any other code passes on the server's code and
                    // message.
                    if (result.code != 0) {
                        if (callback != null) {
                            callback.onFailure(result.code, result.message);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                } catch (Exception ex) {
                    LogConfig.error(ex.toString());
                    if (callback != null) {
                        callback.onFailure(-1, "参数拼接错误");
                    }
                }
            }
        });
    }

    /**
     * 解绑网关
     */
    public static void unbindHub(String chipID, String productCode,
            final StatusCallback callback) {
        ThreadUtil.execute(new Runnable() {
            @Override public void run() {
                if (callback != null) {
                    callback.onStart();
                }

                String url = AppConfig.USER_UNBIND_URL + "?eventID=hub.unbind";
                // 日志中不输出SID
                String logUrl = url;
                url += "&SID=" + UserManager.getUserInfo().session_id;
                url += "&APP_ID=" + UserManager.getUserInfo().app_id;

                try {
                    JSONObject params = new JSONObject();
                    params.put("mobile", UserManager.getUserInfo().mobile);
                    params.put("chip_id", chipID);
                    params.put("product_code", productCode);

                    LogConfig.info("unBindHub() " + "url=" + logUrl + ", 参数=" + params.toString());
                    ApiResult result = HttpUtils.postBizRet(url, params);
                    // The retryable check comes before the code check, so network-type failures
                    // report a generic network message instead of result.message.
                    if (result.isRetryable()) {
                        if (callback != null) {
                            callback.onFailure(result.code, "网络异常");
                        }
                    } else if (result.code != 0) {
                        if (callback != null) {
                            callback.onFailure(result.code, result.message);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                } catch (Exception ex) {
                    LogConfig.error(ex.toString());
                    if (callback != null) {
                        callback.onFailure(-1, "参数拼接错误");
                    }
                }
            }
        });
    }
}
