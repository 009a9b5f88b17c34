/*
 * Bridges the health screens to the SDK's record calls and to health push messages. Each query or
 * delete method runs the SDK call on a ThreadUtil worker and reports back to the caller's Handler
 * by Message.what: 0 or 3 for queries, 1001 or 1002 for deletes. Push messages registered under
 * "health.msg" flow through handleHealthMsg. That method turns each one into a ShareMsg with
 * parseMessage, may store it through MsgBiz, then sends local broadcasts and may show notification
 * 127. sendRefreshBroadcast is the common "notice_health_data_refresh" broadcast used by the push
 * path and by sendModifyBroadcast.
 */
package com.brametra.mobile.ui.health;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.service.PushMsgHandler;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.app.base.log.LogManager;
import org.app.date.DateUtils;
import org.json.JSONObject;

/**
 * 健康档案业务操作类
 */
public class HealthBiz {

    /**
     * Loads the family member health records with the logged-in account on a worker thread. On
     * success it posts what=0 with result.data. On failure it posts what=3 with the ErrorCodes
     * text for result.code, or the given default text.
     */
    public static void queryArchive(final Handler handler) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ApiResult result = com.brametra.sdk.device.HealthBiz.queryHealthRecords(UserManager.getUserInfo());
                if (result.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = result.data;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = ErrorCodes.getErrorMsg(result.code, "查询健康档案数据异常，请稍后再试！");
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Fetches weight data for one member. On success it posts what=0 with result.data. On failure
     * it posts what=3 with no obj, so handlers must not expect an error text here.
     */
    public static void queryArchiveByUser(final Handler handler, final String member_id) {
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                ApiResult result = com.brametra.sdk.device.HealthBiz.queryWeightData(UserManager.getUserInfo(), member_id);
                if (result.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = result.data;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Same pattern as queryArchiveByUser, but fetches blood pressure data: what=0 with data, or
     * what=3 with no obj.
     */
    public static void loadArchive(final Handler handler, final String member_id) {
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                ApiResult result = com.brametra.sdk.device.HealthBiz.queryBpData(UserManager.getUserInfo(), member_id);
                if (result.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = result.data;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Same pattern, but fetches blood sugar data for the member: what=0 with data, or what=3 with
     * no obj.
     */
    public static void loadArchiveDetail(final Handler handler, final String member_id) {
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                ApiResult result = com.brametra.sdk.device.HealthBiz.queryBloodSugarData(UserManager.getUserInfo(), member_id);
                if (result.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = result.data;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Same pattern, but fetches ear temperature data for the member: what=0 with data, or what=3
     * with no obj.
     */
    public static void loadArchiveList(final Handler handler, final String member_id) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {


                ApiResult result = com.brametra.sdk.device.HealthBiz.queryEarTempData(UserManager.getUserInfo(), member_id);
                if (result.isSuccess()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = result.data;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * type selects the record kind: "1" weight, "2" bp, "3" blood, "4" temp. The result is posted
     * as what=1001 with a success text or what=1002 with an error text. type must be non-null
     * because equals is called on it inside the worker thread.
     */
    public static void deleteArchiveData(final Handler handler, final String type, final String id, final String member_id) {
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                ApiResult result;
                AccountInfo user = UserManager.getUserInfo();

                if (type.equals("1")) {
                    result = com.brametra.sdk.device.HealthBiz.deleteWeightData(user, id);
                } else if (type.equals("2")) {
                    result = com.brametra.sdk.device.HealthBiz.deleteBpData(user, id);
                } else if (type.equals("3")) {
                    // Only the blood sugar and temperature deletes need member_id; weight and bp
                    // delete by record id alone.
                    result = com.brametra.sdk.device.HealthBiz.deleteBloodSugarData(user, member_id, id);
                } else if (type.equals("4")) {
                    result = com.brametra.sdk.device.HealthBiz.deleteEarTempData(user, member_id, id);
                } else {
                    // An unknown type makes no SDK call. It builds a result with code 653, which
                    // then goes through the same isSuccess check and ErrorCodes lookup as a real
                    // response.
                    result = new ApiResult();
                    result.code = 653;
                }

                Message msg = handler.obtainMessage();
                if (!result.isSuccess()) {
                    msg.what = 1002;
                    msg.obj = ErrorCodes.getErrorMsg(result.code, "删除健康档案数据异常");
                } else {
                    msg.what = 1001;
                    msg.obj = "删除健康档案数据成功";
                }

                handler.sendMessage(msg);

            }
        });
    }

    /**
     * Chooses the avatar by gender and age band. Gender 1 uses the male set; any other value uses
     * the female set. Bands are 0–15, 16–30, 31–49 and 50+, so age 16 gives the boy image and age
     * 50 gives the grandpa image. A negative age fails the first test and falls into the 16–30
     * image.
     */
    public static int getAvatarResId(FamilyMemberInfo a) {
        int res_id;
        if (a.gender == 1) {
            if (a.age >= 0 && a.age < 16) {
                res_id = R.drawable.img_health_user_little_boy_white_bg;
            } else if (a.age < 31) {
                res_id = R.drawable.img_health_user_boy_white_bg;
            } else if (a.age < 50) {
                res_id = R.drawable.img_health_user_father_white_bg;
            } else {
                res_id = R.drawable.img_health_user_grandpa_white_bg;
            }
        } else {
            if (a.age >= 0 && a.age < 16) {
                res_id = R.drawable.img_health_user_little_girl_white_bg;
            } else if (a.age < 31) {
                res_id = R.drawable.img_health_user_girl_white_bg;
            } else if (a.age < 50) {
                res_id = R.drawable.img_health_user_mother_white_bg;
            } else {
                res_id = R.drawable.img_health_user_grandma_white_bg;
            }
        }
        return res_id;
    }

    /**
     * 注册健康消息监听器
     */
    public static void registerHealthMsgListener() {
        // Every push with the "health.msg" key is handed straight to handleHealthMsg on whatever
        // thread PushDispatcher calls listeners from.
        PushDispatcher.register("health.msg", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) {
                handleHealthMsg(json);
            }
        });
    }

    /**
     * 处理健康消息
     *
     * @param json_msg
     */
    public static void handleHealthMsg(JSONObject json_msg) {
        AppRuntime apl = AppRuntime.getInstance();
        String trans_id = json_msg.optString("trans_id");
        String cmd = json_msg.optString("cmd");
        JSONObject json_data = json_msg.optJSONObject("json_data");
        // The ShareMsg is built before the cmd is checked, so every branch below can use its title
        // and comment. parseMessage needs a non-null logged-in user.
        ShareMsg m = parseMessage(json_msg, UserManager.getUserInfo());
        boolean isNotify = false;
        String user_comment = "";
        if (cmd.equals("weight.confirm")) {
            user_comment = m.user_comment;
            // json_data is read only in this branch; the weight string must parse as a float for
            // the closeness check to succeed.
            String weightForMember = json_data.optString("weight");
            // Here isCloseToMemberWeight fetches the family records synchronously, so this branch
            // blocks the calling thread for one SDK request.
            isNotify = isCloseToMemberWeight(weightForMember); // 测量体重是否与当前登录者的体重最接近
            MsgBiz.saveShareMsg(m, UserManager.getUserInfo());
        } else if ("bp.confirm".equals(cmd) || "temp.confirm".equals(cmd) || "blood.confirm".equals(cmd)) {
            user_comment = m.user_comment;
            MsgBiz.saveShareMsg(m, UserManager.getUserInfo());
            isNotify = true;
        } else if (cmd.equals("weight.confirmed") || cmd.equals("bp.confirmed") || cmd.equals("temp.confirmed") ||
                cmd.equals("blood.confirmed")) { // 设备端确认消息
            // A device-side confirmation removes the pending stored message with the same
            // trans_id. It also cancels notification 127, the id that showNotification uses.
            DBManager.delShareMsgByTransId(trans_id);
            PushMsgHandler.sendAction("brametra.refresh.msg");
            sendRefreshBroadcast(apl.context, null);
            AppNotification.cancelNotification(apl.context, 127);
        } else if (cmd.equals("mod.weight") || cmd.equals("mod.bp") || cmd.equals("del.weight") || cmd.equals("del.bp")) {
            // 如果是删除/修改健康数据消息，则直接发送广播,无需写库和通知
            sendModifyBroadcast(json_msg, cmd);
            // Returning here skips the brametra.refresh.msg broadcast and any notification below.
            return;
        } else if (cmd.equals("weight.notify") || cmd.equals("temp.notify") || cmd.equals("bp.notify") || cmd.equals("blood.notify")) {
            // 测量实时值
            m.type = cmd;
            // For live measurement pushes the stored type is overwritten with the cmd itself, for
            // example "bp.notify", instead of msg_type.
            MsgBiz.saveShareMsg(m, UserManager.getUserInfo());
            user_comment = m.user_comment;
            isNotify = true;
        } else if (cmd.equals("update.profile")) {
            // update.profile时只需发送健康数据刷新广播，让各个健康档案界面刷新资料
            sendRefreshBroadcast(apl.context, null);
        }

        // Every cmd that does not return early reaches this point, including an empty or unknown
        // cmd, since optString gives "" when "cmd" is absent. So the message list refresh is
        // always broadcast on those paths.
        Intent intent = new Intent("brametra.refresh.msg");
        AppRuntime.getInstance().context.sendBroadcast(intent);
        if (isNotify) {
            showNotification(AppRuntime.getInstance().context, user_comment, m);
        }
    }

    /**
     * 发送删除/修改健康数据消息
     *
     * @param json_msg
     * @param msg_type 消息类型 mod.weight | del.weight | mod.bp | del.bp
     */
    private static void sendModifyBroadcast(JSONObject json_msg, String msg_type) {
        // Builds the refresh extras from cmd_content. A missing cmd_content only logs, and no
        // broadcast is sent at all.
        JSONObject cmd_content = json_msg.optJSONObject("cmd_content");
        if (cmd_content == null) {
            LogManager.error(HealthBiz.class.getName(), "health_msg() 收到健康档案同步消息cmd_content为空");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("org_user_id", cmd_content.optString("org_user_id"));
            params.put("user_id", cmd_content.optString("user_id"));
            // Any msg_type outside the four listed leaves mod_data_type as an empty string in the
            // extras.
            String mod_data_type = "";
            if (msg_type.equals("mod.weight") || msg_type.equals("del.weight")) {
                mod_data_type = "weight";
            } else if (msg_type.equals("mod.bp") || msg_type.equals("del.bp")) {
                mod_data_type = "bp";
            }
            params.put("mod_data_type", mod_data_type);
            sendRefreshBroadcast(AppRuntime.getInstance().context, params);
        }
    }

    /**
     * 将健康推送消息组装成一条消息
     *
     * @param msg_data
     * @param user
     * @return
     */
    public static ShareMsg parseMessage(JSONObject msg_data, AccountInfo user) {
        // Copies push fields into a ShareMsg addressed to the given user's mobile and home. The
        // sender fields are fixed or blank because the message comes from the system and not from
        // another user.
        ShareMsg m = new ShareMsg();
        m.trans_id = msg_data.optString("trans_id");
        m.msg_id = msg_data.optString("msg_id");
        m.src_mobile = "10000";
        m.src_home_id = msg_data.optString("src_home_id");
        m.src_home_name = "";
        m.src_user_name = "";
        m.src_user_icon = "";
        m.dest_mobile = user.mobile;
        m.dest_home_id = user.home_id;
        JSONObject json_data = msg_data.optJSONObject("json_data");
        m.title = msg_data.optString("ios_msg_title", "");
        m.user_comment = msg_data.optString("ios_msg_content", "");
        m.type = msg_data.optString("msg_type");
        m.json_data = json_data != null ? json_data.toString() : "";
        m.send_time = msg_data.optString("send_time");
        // has plus isNull skips both an absent key and an explicit JSON null.
        if (msg_data.has("cmd_content") && !msg_data.isNull("cmd_content")) {
            JSONObject cmd_content = msg_data.optJSONObject("cmd_content");
            // The family member id from cmd_content is stored in src_user_icon, so readers of
            // stored health messages find the member there.
            String member_id = cmd_content.optString("user_id"); // 家庭成员ID
            // The cmd is used as type only when msg_type was empty, and only when cmd_content is
            // present.
            if (TextUtils.isEmpty(m.type)) {
                m.type = msg_data.optString("cmd");
            }
            m.src_user_icon = member_id;
        }
        if (json_data != null) {
            m.dev_addr = json_data.optString("dev_addr", "");
        }
        return m;
    }

    /**
     * 弹出健康消息通知
     *
     * @param context
     * @param user_comment
     * @param m
     */
    private static void showNotification(Context context, String user_comment, ShareMsg m) {
        // Stamps AppRuntime.lastSyncTime before posting. The notification reuses id 127 for both
        // the launch PendingIntent and notifyId, so a newer health message replaces the previous
        // one and a confirmed cmd can cancel it.
        AppRuntime.lastSyncTime = DateUtils.currentTimeTruncatedMillis();
        PendingIntent pi = AppNotification.buildLaunchIntent(context, "127", 127);
        AppNotification notify = new AppNotification(context);
        notify.notifyId = 127;
        notify.title = m.title;
        notify.content = user_comment;
        notify.smallIconId = R.drawable.notify_icon;
        notify.ticker = user_comment;
        notify.soundUri = Uri.parse("android.resource://" + AppRuntime.getInstance().context.getPackageName() + "/2131230721");
        notify.vibrate = true;
        notify.contentIntent = pi;
        notify.show();
    }

    /**
     * true表示当前登录者的体重与测量体重最接近，需要提示；默认false表示不需要提示
     *
     * @param weight 消息中的测量体重
     * @return
     */
    private static boolean isCloseToMemberWeight(String weight) {
        boolean isClose = false;
        if (TextUtils.isEmpty(weight)) {
            LogManager.error(HealthBiz.class.getName(), "isCloseToMemberWeight() 消息中的体重数据为空!");
        } else {
            // Blocking SDK call made on the current thread; a null or empty member list leaves
            // isClose false.
            List<FamilyMemberInfo> listMembers = (List<FamilyMemberInfo>) com.brametra.sdk.device.HealthBiz.queryHealthRecords(UserManager.getUserInfo()).data;
            LogManager.debug(HealthBiz.class.getName(), "isCloseToMemberWeight() 获取家庭成员=" + (listMembers == null ? 0 : listMembers.size()));
            if (listMembers != null && listMembers.size() != 0) {
                // dulta ends up as the smallest absolute difference, set from the first member and
                // lowered whenever a smaller one appears.
                float dulta = 0; // 体重差
                // Members are grouped by the string form of their difference so ties can be found.
                // Example: a measurement of 60.5 against members at 60.0 and 61.0 gives 0.5 for
                // both, so key "0.5" lists both mobiles.
                Map<String, List<String>> mapDulta = new HashMap<String, List<String>>(); // key:dulta value:mobile[可能多个成员的dulta一样]
                try {
                    // 计算测量体重与当前家庭成员的体重差。该值最小的则提示消息，值相等的也同时提示。
                    for (int i = 0; i < listMembers.size(); i++) {
                        FamilyMemberInfo mFamilyMemberInfo = listMembers.get(i);
                        // Float.valueOf throws on a non-numeric weight. The catch below then
                        // leaves dulta and the map as filled so far; with no entries, the
                        // containsKey check fails and isClose stays false.
                        float dulta2 = Math.abs(mFamilyMemberInfo.weight - Float.valueOf(weight.trim()));
                        String key = String.valueOf(dulta2);
                        List<String> listDupleList = mapDulta.get(key);
                        if (listDupleList == null) {
                            listDupleList = new ArrayList<String>();
                            mapDulta.put(key, listDupleList);
                        }
                        listDupleList.add(mFamilyMemberInfo.mobile); // 重复体重的成员集合
                        LogManager.debug(HealthBiz.class.getName(), "isCloseToMemberWeight() 测量的体重与当前各个成员的体重查mobile=" + mFamilyMemberInfo.mobile + ", dulta=" + dulta2);
                        if (i == 0 || dulta > dulta2) {
                            dulta = dulta2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.errorWithException(HealthBiz.class.getName(), e);
                }

                LogManager.debug(HealthBiz.class.getName(), "isCloseToMemberWeight() 体重差最小的值 dulta=" + dulta);
                // The lookup uses the same String.valueOf conversion as the keys, so the minimum's
                // key always matches when the loop finished. The current user is notified when
                // their mobile is in that tie group.
                if (mapDulta.containsKey(String.valueOf(dulta))) {
                    List<String> listDupleList = mapDulta.get(String.valueOf(dulta));
                    isClose = listDupleList.contains(UserManager.getUserInfo().mobile);
                    LogManager.error(HealthBiz.class.getName(), "isCloseToMemberWeight() 体重差值[" + dulta + "]一样的成员列表" + listDupleList.toString());
                }
                LogManager.debug(HealthBiz.class.getName(), "isCloseToMemberWeight() 是否提示消息isClose=" + isClose);
            }
        }
        return isClose;
    }

    /**
     * 发送健康档案刷新广播
     *
     * @param context
     * @param params  广播附带的数据,可能为空
     */
    public static void sendRefreshBroadcast(Context context, Map<String, String> params) {
        if (context == null) {
            LogManager.error(HealthBiz.class.getName(), "sendRefreshBroadcast() 发送健康数据刷新广播context为空");
        } else {
            // Extras are copied as string values into a Bundle; null or empty params send the
            // broadcast with no extras. A null context only logs.
            Intent intent = new Intent("notice_health_data_refresh");
            if (params != null && params.size() > 0) {
                Bundle bundle = new Bundle();
                Set<String> sets = params.keySet();
                for (String key : sets) {
                    bundle.putString(key, params.get(key));
                }
                intent.putExtras(bundle);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * Moves the first member whose user_id equals sortMobile to index 0 and keeps the others in
     * order. The list must support remove and add. Null or empty inputs, or no match, leave it
     * unchanged.
     */
    public static void sortHealthMembers(List<FamilyMemberInfo> mMembers, String sortMobile) {
        if (mMembers == null || mMembers.size() == 0 || sortMobile == null || sortMobile.equals("")) {
            LogManager.error(HealthBiz.class.getName(), "sortHealthMembers() 对健康档案家庭成员列表进行排序，输入的参数异常！");
        } else {
            FamilyMemberInfo loginMember = null;
            for (int i = 0; i < mMembers.size(); i++) {
                FamilyMemberInfo membersHealthInfo = mMembers.get(i);
                if (sortMobile.equals(membersHealthInfo.user_id)) {
                    loginMember = mMembers.remove(i);
                    break;
                }
            }
            if (loginMember != null) {
                mMembers.add(0, loginMember);
            }
        }
    }

}
