/*
 * Moves share messages and system messages between the server's replies, the local database and
 * the screens that show them. The confirm methods do their work off the calling thread and report
 * back by sending Message objects to the given Handler, whose what codes and arg1 values the
 * receiving screen must match. The missing-message path runs queryMissingMsg, then
 * parseMissingMsg, which passes one string-keyed map through parseShareMsgList, parseSysMsgList
 * and updateMissingLastTime in that order. The save methods store entries after a duplicate check
 * on msg_id and destination mobile, and saveShareMsg and saveSysMsg also advance the stored latest
 * message time. Health readings travel either as a JSON string or as the comma-separated
 * user_comment that fillHealthComment writes and the confirm methods split by position.
 */
package com.brametra.mobile.ui.msg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brametra.database.DBManager;
import com.brametra.mobile.AppSettings;
import com.brametra.mobile.model.SysMessage;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.TipCenter;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.HealthBiz;
import com.brametra.sdk.device.UserMgrBiz;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.date.DateUtils;
import org.app.util.codec.base64.Base64Util;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class keeps no per-instance state; its only shared mutable data
 * are the three public type lists below.
 */
public class MsgBiz
{
    /**
     * Outer msg_type values that parseSysMsgList turns into SysMessage records instead of ShareMsg
     * entries. The list is public and mutable, so a caller that adds to it changes how later
     * parses route messages.
     */
    static public List<String> sysMsgTypes = new ArrayList<String>();
    /**
     * Outer msg_type values routed to the confirm branch of parseSysMsgList, which also applies
     * the expiry check. "10" and "wise.req" are dropped before that branch is reached, so only the
     * two confirm types actually get there.
     */
    static public List<String> confirmMsgTypes;
    static public List<String> devSyncTypes;

    /**
     * Runs once at class load, so the lists are filled before any static method reads them.
     */
    static
    {
        sysMsgTypes.add("1");
        sysMsgTypes.add("2");
        sysMsgTypes.add("3");

        confirmMsgTypes = new ArrayList<String>();
        confirmMsgTypes.add("10");
        confirmMsgTypes.add("wise.req");
        confirmMsgTypes.add("bp.confirm");
        confirmMsgTypes.add("weight.confirm");

        devSyncTypes = new ArrayList<String>();
        devSyncTypes.add("dump.del");
        devSyncTypes.add("dump.reset");
        devSyncTypes.add("wise.del");
        devSyncTypes.add("wise.reset");
        devSyncTypes.add("dump.add");
        devSyncTypes.add("wise.add");
        devSyncTypes.add("dump.modify");
        devSyncTypes.add("wise.modify");
    }

    /**
     * Builds a new map on every call. Each key is a cmd_type read from the decoded json_data, and
     * its value lists the outer msg_type values that may be shown under it. isShowableMsg accepts
     * a message only when its pair appears here. For example, cmd_type "health.msg" with msg_type
     * "bp.confirm" passes, while "dev.sync" with "dump.modify" does not, because that list leaves
     * out the modify types.
     */
    public static Map<String, List<String>> getShowMsgTypes()
    {
        Map<String, List<String>> showTypes = new HashMap<String, List<String>>();
        List<String> list = new ArrayList<String>();
        list.add("share_msg");
        showTypes.put("share_msg", list);

        list = new ArrayList<String>();
        list.add("sos");
        showTypes.put("sos", list);

        list = new ArrayList<String>();
        list.add("notice");
        showTypes.put("notice", list);

        list = new ArrayList<String>();
        list.add("weight.confirm");
        list.add("bp.confirm");
        showTypes.put("health.msg", list);


        list = new ArrayList<String>();
        list.add("clear.all");
        list.add("clear");
        showTypes.put("alarm", list);


        list = new ArrayList<String>();
        list.add("dump.add");
        list.add("dump.del");
        list.add("dump.reset");
        list.add("wise.add");
        list.add("wise.del");
        list.add("wise.reset");
        list.add("low_v");
        showTypes.put("dev.sync", list);

        list = new ArrayList<String>();
        list.add("10");
        showTypes.put("new_dev", list);

        list = new ArrayList<String>();
        list.add("10");
        showTypes.put("new_wise", list);

        list = new ArrayList<String>();
        list.add("add");
        list.add("mod");
        list.add("del");
        showTypes.put("user.sync", list);

        return showTypes;
    }

    /**
     * Loads one page from the database on a new background thread and hands it to handler.
     * pageIndex is 1-based: the offset is (pageIndex - 1) * maxPageCount, so page 3 with 20 per
     * page asks for 20 rows starting at offset 40.
     */
    public static void queryMsgPage(final Handler handler, final int pageIndex, final int maxPageCount, final boolean isCleanListView)
    {
        new Thread()
        {
            public void run()
            {
                ThreadUtil.setBackgroundThreadPriority();
                AccountInfo currentUser = UserManager.getUserInfo();
                if (currentUser == null)
                {
                    LogManager.error("MsgBiz", "getMsgData() 获取消息数据，当前用户为空");
                    // With no current user, the handler receives what 3 and no list.
                    handler.sendEmptyMessage(3);
                }
                else
                {
                    List<ShareMsg> msgList = DBManager.getAllMsg((pageIndex - 1) * maxPageCount, maxPageCount, currentUser.home_id, currentUser.mobile);
                    Message msg = new Message();
                    msg.what = 0;
                    // arg1 is 1 when the caller asked for the list to be cleared first and 0 when
                    // the page should be appended; obj carries the list.
                    msg.arg1 = (isCleanListView)?1:0;
                    msg.obj = msgList;
                    handler.sendMessage(msg);
                    LogManager.debug("MsgBiz", "getMsgData(), 分页查询消息，isCleanListView=" + isCleanListView + ", 查询到的消息数：msgList.size=" + msgList.size());
                }
            }
        }.start();
    }

    /**
     * Caps value at the smaller of max and 10 and never raises it. For example, clampToMax(15, 20)
     * gives 10, clampToMax(15, 8) gives 8 and clampToMax(5, 8) gives 5. Negative values pass
     * through unchanged.
     */
    public static int clampToMax(int value, int max)
    {
        int maxValue = Math.min(max, 10);
        return (value > maxValue)?maxValue:value;
    }

    /**
     * Confirms an SOS message on a new background thread and reports through handler: what 1051 on
     * success, or what 1050 with a text on failure.
     */
    public static void confirmSos(final Handler handler, final int position, final ShareMsg msg)
    {
        new Thread()
        {
            public void run()
            {
                ThreadUtil.setBackgroundThreadPriority();
                ApiResult ret = MsgApi.confirmSosMsg(position, msg);
                if (ret.isSuccess())
                {
                    LogManager.debug("MsgBiz", "onHttpCompleted() 确认SOS成功msg._id=" + msg._id);
                    // position goes in arg1 and the message object in obj, so the receiver can
                    // find the row it confirmed without searching.
                    Message message = handler.obtainMessage(1051, position, 0, msg);
                    handler.sendMessage(message);
                }
                else
                {
                    LogManager.debug("MsgBiz", "接收确认失败："+ret.code);
                    // The server code is appended in parentheses so the failure reason reaches the
                    // displayed text.
                    sendMessageWithText(handler, 1050, "确认SOS失败("+ret.code+")");
                }
            }
        }.start();
    }

    /**
     * Sends one blood-pressure reading to HealthBiz for member on a new background thread. The
     * reading comes from msg.json_data when present, otherwise from the comma string in
     * user_comment. The result goes to handler as what 1061 with a success text or what 1062 with
     * an ErrorCodes error, with arg1 set to the message's numeric _id.
     */
    public static void confirmBpData(final Handler handler, final FamilyMemberInfo member, final ShareMsg msg)
    {
        new Thread()
        {
            public void run()
            {
                try
                {

                    ThreadUtil.setBackgroundThreadPriority();
                    // The account is the signed-in user's, while userId and mobile identify the
                    // family member the reading is filed under.
                    AccountInfo user = UserManager.getUserInfo();
                    String userId = member.user_id;
                    String mobile = member.mobile;
                    String devAddr = msg.dev_addr;
                    ApiResult ret = null;

                    if(!TextUtils.isEmpty(msg.json_data)){
                        // getString throws JSONException when any of the four keys is missing. The
                        // catch below only logs it, so the handler then receives no message at
                        // all.
                        JSONObject json_data = new JSONObject(msg.json_data);
                        String pressure = json_data.getString("bpm");
                        String sbp = json_data.getString("sbp");
                        String dbp = json_data.getString("dbp");
                        String measureTime = json_data.getString("measure_time");
                        ret = HealthBiz.confirmBpData(user, userId, mobile, msg.trans_id, devAddr, pressure, sbp, dbp, measureTime);
                    }
                    else{
                        //把msg保存的user_comment 数据拿出来
                        LogManager.debug("MsgBiz", "msg.user_comment=" + msg.user_comment);
                        // Expects the layout written by fillHealthComment:
                        // trans_id,bpm,sbp,dbp,measureTime. Field 0 is skipped because
                        // msg.trans_id is passed separately. For "t1,72,120,80,T" this gives
                        // pressure 72, sbp 120, dbp 80 and measureTime T. Fewer than five fields
                        // throws ArrayIndexOutOfBoundsException, which is only logged.
                        String comment[] = msg.user_comment.split(",");
                        String pressure = comment[1];
                        String sbp = comment[2];
                        String dbp = comment[3];
                        String measureTime = comment[4];
                        ret = HealthBiz.confirmBpData(user, userId, mobile, msg.trans_id, devAddr, pressure, sbp, dbp, measureTime);
                    }
                    LogManager.debug("MsgBiz", "HealthBiz.confirmBpData(), code=" + ret.code + ", msg=" + ret.message + ", obj=" + ret.data);
                    if(!ret.isSuccess())
                    {
                         Message message = handler.obtainMessage();
                         message.what = 1062;
                         message.obj = ErrorCodes.build(ret.code, "确认健康消息异常");
                         // _id must be a decimal integer string; otherwise parseInt throws, the
                         // catch logs it, and no result is sent.
                         message.arg1 = Integer.parseInt(msg._id);
                         handler.sendMessage(message);
                    }
                    else
                    {
                        Message message = handler.obtainMessage();
                        message.what = 1061;
                        message.obj = "血压数据已成功加入到 " + member.sign_name + " 的档案";
                        message.arg1 = Integer.parseInt(msg._id);
                        handler.sendMessage(message);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LogManager.errorWithException("MsgBiz", e);
                }
            }
        }.start();
    }

    /**
     * Runs on a new background thread. When isUpdateMember is set, it first writes the member's
     * profile, then confirms the weight reading through confirmWeightRecord, which reports to
     * handler. The profile update's result is not checked, so the confirm step runs either way.
     * Any exception in either step is only logged.
     */
    public static void confirmWeight(final Handler handler, final FamilyMemberInfo member, final ShareMsg msg, final boolean isUpdateMember)
    {
        new Thread()
        {
            public void run()
            {
                try
                {

                    ThreadUtil.setBackgroundThreadPriority();
                    AccountInfo currentUser = UserManager.getUserInfo();
                    if (isUpdateMember)
                    {
                        //在该家庭中, 更新指定成员的信息
                        UserMgrBiz.modifyUserInfo(currentUser, member.user_id, member.mobile, member.sign_name, member.sign, member.gender, member.height, member.age);
                    }
                    confirmWeightRecord(handler, member, msg,currentUser);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    LogManager.errorWithException("MsgBiz", e);
                }
            }
        }.start();
    }

    /**
     * Uses the same two-source scheme as confirmBpData, for weight readings. It runs on the
     * caller's thread and throws JSONException instead of catching it.
     */
    private static void confirmWeightRecord(final Handler handler, final FamilyMemberInfo member, final ShareMsg msg,AccountInfo currentUser) throws JSONException
    {
        String userId = member.user_id;
        String mobile = member.mobile;
        String devAddr = msg.dev_addr;
        ApiResult ret = null;
        if(!TextUtils.isEmpty(msg.json_data)){
            JSONObject json_data = new JSONObject(msg.json_data);
            // optString gives an empty string for a missing key instead of throwing, so a partial
            // JSON reading is still sent, with blanks.
            String weight = json_data.optString("weight");
            String water = json_data.optString("water");
            String fat = json_data.optString("fat");
            String bone = json_data.optString("bone");
            String musule = json_data.optString("musule");
            String obesity = json_data.optString("obesity");
            String bmr = json_data.optString("bmr");
            String amr = json_data.optString("amr");
            String measureTime = json_data.optString("measure_time");
            ret = HealthBiz.confirmWeightData(currentUser, userId, mobile, msg.trans_id, devAddr, weight, measureTime, water, fat, bone, musule, obesity, bmr, amr);
        }
        else{
            //把msg保存的user_comment 数据拿出来
            String comment[] = msg.user_comment.split(",");
            // The layout from fillHealthComment is trans_id followed by weight, water, fat, bone,
            // musule, obesity, bmr, amr and measureTime. Indexes 1 through 9 are read, so at least
            // ten fields are required. HealthBiz takes measureTime right after weight, which
            // differs from the order in the string.
            String weight = comment[1];
            String water = comment[2];
            String fat = comment[3];
            String bone = comment[4];
            String musule = comment[5];
            String obesity = comment[6];
            String bmr = comment[7];
            String amr = comment[8];
            String measureTime = comment[9];
            ret = HealthBiz.confirmWeightData(currentUser, userId, mobile, msg.trans_id, devAddr, weight, measureTime, water, fat, bone, musule, obesity, bmr, amr);
        }
        // Same reply contract as confirmBpData: 1062 with an ErrorCodes error or 1061 with a text,
        // with arg1 holding the numeric _id.
        if (!ret.isSuccess())
        {
             Message message = handler.obtainMessage();
             message.what = 1062;
             message.obj = ErrorCodes.build(ret.code, "确认体重健康数据异常");
             message.arg1 = Integer.parseInt(msg._id);
             handler.sendMessage(message);

        }
        else
        {
            Message message = handler.obtainMessage();
            message.what = 1061;
            message.obj = "体重数据已成功加入到 " + member.sign_name + " 的档案";
            message.arg1 = Integer.parseInt(msg._id);
            handler.sendMessage(message);
        }
    }

    /**
     * Runs through ThreadUtil.execute instead of a new Thread and does not lower the thread's
     * priority. HealthBiz receives only msg.msg_id, not the reading itself. The body has no
     * try/catch, so any exception, such as one from a non-numeric _id, is not caught here.
     */
    public static void confirmEarTempData(final Handler handler, final FamilyMemberInfo member, final ShareMsg msg, final boolean isUpdateMember)
    {
        ThreadUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AccountInfo currentUser = UserManager.getUserInfo();
                // The profile update comes first and its result is unchecked, the same order as in
                // confirmWeight.
                if (isUpdateMember)
                {
                    //在该家庭中, 更新指定成员的信息
                    UserMgrBiz.modifyUserInfo(currentUser, member.user_id, member.mobile, member.sign_name, member.sign, member.gender, member.height, member.age);
                }
                ApiResult ret = HealthBiz.confirmEarTempData(currentUser, member.user_id, msg.msg_id);
                if (!ret.isSuccess())
                {
                     Message message = handler.obtainMessage();
                     message.what = 1062;
                     message.obj = ErrorCodes.build(ret.code, "确认耳温健康数据异常");
                     message.arg1 = Integer.parseInt(msg._id);
                     handler.sendMessage(message);

                }
                else
                {
                    Message message = handler.obtainMessage();
                    message.what = 1061;
                    message.obj = "体温数据已成功加入到" + member.sign_name + " 的档案";
                    message.arg1 = Integer.parseInt(msg._id);
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Same flow as confirmEarTempData, for a blood-glucose reading; HealthBiz again identifies it
     * only by msg.msg_id.
     */
    public static void confirmGlucoseData(final Handler handler, final FamilyMemberInfo member, final ShareMsg msg, final boolean isUpdateMember)
    {
        ThreadUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AccountInfo currentUser = UserManager.getUserInfo();
                if (isUpdateMember)
                {
                    //在该家庭中, 更新指定成员的信息
                    UserMgrBiz.modifyUserInfo(currentUser, member.user_id, member.mobile, member.sign_name, member.sign, member.gender, member.height, member.age);
                }
                ApiResult ret = HealthBiz.confirmBloodSugarData(currentUser, member.user_id, msg.msg_id);
                if (!ret.isSuccess())
                {
                     Message message = handler.obtainMessage();
                     message.what = 1062;
                     message.obj = ErrorCodes.build(ret.code, "确认血糖健康数据异常");
                     message.arg1 = Integer.parseInt(msg._id);
                     handler.sendMessage(message);

                }
                else
                {
                    Message message = handler.obtainMessage();
                    message.what = 1061;
                    message.obj = "血糖数据已成功加入到" + member.sign_name + " 的档案";
                    message.arg1 = Integer.parseInt(msg._id);
                    handler.sendMessage(message);
                }
            }
        });
    }



    /**
     * Obtains a pooled Message with the given what. obj stays null when msgText is null or empty,
     * so the receiver can tell "no text" apart from a text.
     */
    public static void sendMessageWithText(Handler handler, int what, String msgText)
    {
        Message message = handler.obtainMessage(what);
        if (msgText != null && !msgText.equals(""))
        {
            message.obj = msgText;
        }
        handler.sendMessage(message);
    }

    /**
     * Synchronized on the class, so concurrent calls cannot both pass the duplicate check and
     * insert the same msg_id twice; saveMissingShareMsg does not share this lock. The steps run in
     * this order: advance the stored latest time (even for duplicates), skip if msg_id is already
     * stored for dest_mobile, remove any older row for the same product_code and chip_id, insert,
     * then show the tip.
     */
    public synchronized static void saveShareMsg(ShareMsg shareMsg, AccountInfo currentUser)
    {
        if (shareMsg == null)
        {
            return;
        }
        // saveLatestMsgTime reads UserManager.getUserInfo() itself, so a signed-in user is needed
        // here even though currentUser is passed in.
        saveLatestMsgTime(shareMsg.send_time);
        if (!DBManager.hasShareMsgByMsgId(shareMsg.msg_id, shareMsg.dest_mobile))
        {
            if (DBManager.hasShareMsgByProductAndChip(shareMsg.product_code, shareMsg.chip_id))
            {
                LogManager.debug("MsgBiz", "addShareMsg() 同一个设备的发现新设备消息删除旧的数据，保留最新的数据");
                // Deletion uses chip_id alone, after the check matched on product_code plus
                // chip_id.
                DBManager.delShareMsgByChipId(shareMsg.chip_id);
            }
            DBManager.insertShareMsg(shareMsg, currentUser);
            showNewMsgTip(shareMsg);
        }
    }

    /**
     * 在主线程中显示新消息提示
     */
    public static void showNewMsgTip(ShareMsg shareMsg)
    {
        // Types "10", "wise.req" and "trigger" show no tip. For all other types, the call is
        // posted to the main looper so TipCenter runs on the main thread, whichever thread saved
        // the message.
        if (!shareMsg.type.equals("10") && !shareMsg.type.equals("wise.req") && !shareMsg.type.equals("trigger"))
        {
            LogManager.debug("MsgBiz", "showNewMsgTip() share_msg.type=" + shareMsg.type);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    TipCenter.getInstance().showTip(2);
                }
            });
        }
    }

    /**
     * Used for messages recovered by the missing-message query, and only the msg_id duplicate
     * check applies. It does not advance the stored latest time, remove same-chip rows or show a
     * tip, and it is not synchronized.
     */
    public static void saveMissingShareMsg(ShareMsg shareMsg, AccountInfo currentUser)
    {
        if (shareMsg != null && currentUser != null)
        {
            if (!DBManager.hasShareMsgByMsgId(shareMsg.msg_id, shareMsg.dest_mobile))
            {
                DBManager.insertShareMsg(shareMsg, currentUser);
                LogManager.debug("MsgBiz", "addMissingShareMsg() 保存遗漏分享消息msg_id=" + shareMsg.msg_id + ", title=" + shareMsg.title);
            }
        }
        else
        {
            LogManager.error("MsgBiz", "addMissingShareMsg() 保存遗漏的分享消息，消息为空或者当前用户为空！");
        }
    }

    /**
     * Advances the stored latest time for every non-null message, then inserts only when msg_id is
     * new for dest_mobile.
     */
    public static void saveSysMsg(SysMessage sysMsg)
    {
        if (sysMsg != null)
        {
            saveLatestMsgTime(sysMsg.send_time);
            if (!DBManager.hasSysMsg(sysMsg.msg_id, sysMsg.dest_mobile))
            {
                DBManager.insertSysMsg(sysMsg);
            }
        }
    }

    /**
     * Recovery variant of saveSysMsg: it skips the latest-time update and keeps only the duplicate
     * check.
     */
    public static void saveMissingSysMsg(SysMessage sysMsg)
    {
        if (sysMsg != null && !DBManager.hasSysMsg(sysMsg.msg_id, sysMsg.dest_mobile))
        {
            DBManager.insertSysMsg(sysMsg);
            LogManager.debug("MsgBiz", "addMissingSysMsg() 保存遗漏系统消息msg_id=" + sysMsg.msg_id);
        }
    }

    /**
     * Runs synchronously on the caller's thread and wraps MsgApi's reply in a new ApiResult. The
     * code is always copied; data is set only on success, to the map built by parseMissingMsg.
     * ret.data is cast to String, so it must hold the raw JSON text.
     */
    public static ApiResult queryMissingMsg(String lastSendTime)
    {
        ApiResult result = new ApiResult();
        ApiResult ret = MsgApi.queryMissingMsg(lastSendTime);
        if (!ret.isSuccess())
        {
            LogManager.error("MsgBiz", "getMissingMsg() 查询遗漏消息结果=" + ret.code);
            result.code = ret.code;
        }
        else
        {
            Map<String, Object> msg_data = parseMissingMsg((String) ret.data);
            result.code = ret.code;
            result.data = msg_data;
        }
        return result;
    }

    /**
     * Builds one map that every parse step writes into, with keys share_msg, sys_msg, msg_count,
     * sys_count, last_share_msg_id, sys_msg_last_time and last_time. The two lists go in first, so
     * callers always find them even when parsing fails. The steps must run in this order because
     * updateMissingLastTime reads the counts that the two list parsers store. A JSONException
     * stops the remaining steps and leaves whatever was already added.
     */
    private static Map<String, Object> parseMissingMsg(String content)
    {
        LogManager.debug("MsgBiz", "handleMissingMsg() content=" + content);
        HashMap<String, Object> msg_data = new HashMap<String, Object>();
        msg_data.put("share_msg", new ArrayList<ShareMsg>());
        msg_data.put("sys_msg", new ArrayList<SysMessage>());
        //解析遗漏的通知消息
        try
        {
            JSONObject json = new JSONObject(content);
            parseShareMsgList(msg_data, json);
            parseSysMsgList(msg_data, json);
            updateMissingLastTime(msg_data, json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            LogManager.errorWithException("MsgBiz", e);
        }
        return msg_data;
    }

    /**
     * Both counts are unboxed from the map, so this depends on both parsers having stored them.
     * When neither kind of message came back, last_time is an empty string; otherwise it is the
     * greatest normalized send_time across both arrays.
     */
    private static void updateMissingLastTime(HashMap<String, Object> msg_data, JSONObject json)
    {
        int share_count = (Integer) msg_data.get("msg_count");
        int sys_count = (Integer) msg_data.get("sys_count");
        if (share_count == 0 && sys_count == 0)
        {
            msg_data.put("last_time", "");
        }
        else
        {
            String last_time = getMissingMsgLastTime(msg_data, json);
            msg_data.put("last_time", last_time);
            LogManager.info("MsgBiz", "getMsgListLastTime() 查询遗漏消息，share_count=" + share_count + ", sys_count=" + sys_count + ", last_time=" + last_time);
        }
    }

    /**
     * Walks sys_msgs and sends each entry down one of four paths by msg_type. Plain system notices
     * become SysMessage records. Confirm types pass the show filter, the item parser and the
     * expiry check. Join-home requests are parsed with no filter. Everything else passes the show
     * filter and the item parser. ShareMsg results are appended to the share_msg list that
     * parseShareMsgList already filled.
     */
    private static void parseSysMsgList(HashMap<String, Object> msg_data, JSONObject json) throws JSONException
    {
        LogManager.debug("MsgBiz", "parseSysMsg() json=" + json.toString());
        List<ShareMsg> share_msgs = (List<ShareMsg>) msg_data.get("share_msg");
        List<SysMessage> sys_msgs = (List<SysMessage>) msg_data.get("sys_msg");
        int num = json.getInt("sys_count");
        msg_data.put("sys_count", num);
        // Returning early here skips the final sort, so the share list keeps the order
        // parseShareMsgList left it in.
        if (num == 0)
        {
            LogManager.error("MsgBiz", "parse_sys_msg() 解析返回的系统该消息sys_count=" + num);
            return;
        }
        if (json.isNull("sys_msgs"))
        {
            LogManager.error("MsgBiz", "parse_sys_msg() 查询遗漏消息，系统消息列表为空");
            return ;
        }
        JSONArray json_list = json.getJSONArray("sys_msgs");
        int over_time_count = 0;

        for (int i = 0; i < json_list.length(); i++)
        {
            JSONObject json_msg = json_list.getJSONObject(i);
            String send_time = json_msg.optString("send_time");
            // Overwritten for every entry that has a send_time, so it ends as the last such value
            // in array order, which is not necessarily the latest.
            if(!TextUtils.isEmpty(send_time)){
                msg_data.put("sys_msg_last_time", json_msg.optString("send_time"));
            }
            String msg_type = json_msg.optString("msg_type");
            // Entries without a type, and the three types that never show a tip, are dropped
            // before any parsing.
            if (TextUtils.isEmpty(msg_type) ||
                    msg_type.equals("10") ||
                    msg_type.equals("wise.req") ||
                    msg_type.equals("trigger"))
            {
                continue;
            }

            //过滤掉不需要显示的消息
            Map<String, List<String>> showTypes = getShowMsgTypes();

            if (sysMsgTypes.contains(msg_type))
            {
                //系统通知消息的处理
                SysMessage sysMsg = parseSysMsgModel(json_msg);
                sys_msgs.add(sysMsg);
            }
            else if (confirmMsgTypes.contains(msg_type))
            {
                //需要确认的通知消息的处理
                if (isShowableMsg(json_msg, showTypes))
                {
                    ShareMsg shareMsg = parseSysMsgItem(json_msg);
                    //过滤掉已过期的消息
                    if (shareMsg != null)
                    {
                        // Only this branch applies the expiry check. isOvertime gives a one-hour
                        // window to bp.confirm and weight.confirm, the only confirm types that
                        // reach here.
                        if (!isOvertime(shareMsg))
                        {
                            share_msgs.add(shareMsg);
                        }
                        else
                        {
                            // Counted only for the log line after the loop.
                            over_time_count++;
                        }
                    }
                }
            }
            else if (msg_type.equals("user.join_home"))
            {
                //接收申请加入家庭的消息
                ShareMsg shareMsg = parseUserInviteMsg(json_msg);
                // parseUserInviteMsg uses getString, so one join request with a missing field
                // throws and ends the whole loop.
                share_msgs.add(shareMsg);
            }
            else
            {
                //过滤掉不需要显示的消息
                if (isShowableMsg(json_msg, showTypes))
                {
                    ShareMsg shareMsg = parseSysMsgItem(json_msg);
                    if (shareMsg != null)
                    {
                        share_msgs.add(shareMsg);
                    }
                }
            }
        }
        // Sorts the combined share list, including the entries from the msgs array, with
        // MsgComparator.
        Collections.sort((ArrayList) msg_data.get("share_msg"), new MsgComparator());
        LogManager.debug("MsgBiz", "parse_sys_msg() sys_list_size=" + json_list.length() + ", 过期消息数=" + over_time_count);
    }

    /**
     * 接收申请加入家庭的消息
     *
     * @throws JSONException
     */
    private static ShareMsg parseUserInviteMsg(JSONObject json) throws JSONException
    {
        // Every field is read with getString, so any missing key throws JSONException. msg_content
        // is stored in user_comment.
        ShareMsg shareMsg = new ShareMsg();
        shareMsg.type = json.getString("msg_type");
        shareMsg.msg_id = json.getString("msg_id");
        shareMsg.title = json.getString("msg_title");
        shareMsg.send_time = json.getString("send_time");
        shareMsg.user_comment = json.getString("msg_content");
        shareMsg.src_home_id = json.getString("src_home_id");
        shareMsg.src_mobile = json.getString("src_mobile");
        shareMsg.src_user_name = json.getString("src_user_name");
        shareMsg.src_user_icon = json.getString("src_user_icon");
        shareMsg.dest_home_id = json.getString("dest_home_id");
        shareMsg.dest_mobile = json.getString("dest_mobile");
        LogManager.debug("MsgBiz", "parseUserInviteMsg json_msg=" + json.toString());
        return shareMsg;
    }

    /**
     * Decodes the message's json_data to find cmd_type, then accepts the message only when
     * getShowMsgTypes lists the outer msg_type under that cmd_type. A missing or undecodable
     * json_data gives false.
     */
    public static boolean isShowableMsg(JSONObject json_msg, Map<String, List<String>> showTypes)
    {
        JSONObject json = parseJsonData(json_msg);
        if (json == null)
        {
            return false;
        }
        String cmd_type = json.optString("cmd_type");
        String msg_type = json_msg.optString("msg_type");
        List<String> type_list = showTypes.get(cmd_type);
        if (type_list != null && type_list.contains(msg_type))
        {
            //目前要显示的消息
            return true;
        }
        LogManager.error("MsgBiz", "parseShareMsg() 该消息类型为不显示类型cmd_type=" + cmd_type + ", msg_type=" + msg_type);
        return false;
    }

    /**
     * The outer json_data field holds Base64 text that decodes to a JSON object string. Returns
     * null when the input is null, the field is empty, or the decoded text is not valid JSON; the
     * parse error is only logged.
     */
    private static JSONObject parseJsonData(JSONObject json_msg)
    {
        JSONObject json = null;
        if (json_msg == null)
        {
            LogManager.error("MsgBiz", "getJsonData() 输入内容为空");
            return null;
        }
        String json_data = json_msg.optString("json_data");
        if (TextUtils.isEmpty(json_data))
        {
            LogManager.error("MsgBiz", "getJsonData() json_data字段内容为空");
            return null;
        }
        json_data = Base64Util.decodeBase64(json_data);
        try
        {
            json = new JSONObject(json_data);
        }
        catch (JSONException e)
        {
            LogManager.errorWithException("MsgBiz", e);
        }
        return json;
    }


    /**
     * Decodes json_data again and, for three cmd_type values, replaces the outer msg_type with a
     * local one: user.sync becomes user_msg, alarm becomes security_state_msg, and dev.sync
     * becomes dev_msg. Other cmd types keep msg_type, so bp.confirm and weight.confirm still reach
     * fillHealthComment under their own names. Returns null when json_data cannot be decoded or
     * the health payload is missing.
     */
    private static ShareMsg parseSysMsgItem(JSONObject json_msg) throws JSONException
    {
        JSONObject json = parseJsonData(json_msg);
        if (json == null)
        {
            return null;
        }
        String cmd_type = json.optString("cmd_type", "");
        String msg_type = json_msg.optString("msg_type", "");
        if (cmd_type.equals("user.sync"))
        {
            msg_type = "user_msg";
        }
        if (cmd_type.equals("alarm"))
        {
            msg_type = "security_state_msg";
        }
        if (cmd_type.equals("dev.sync"))
        {
            msg_type = "dev_msg";
        }
        return buildMsg(json_msg, json, msg_type);
    }

    /**
     * Fills a ShareMsg from the outer message first, then falls back to the decoded payload for
     * product, title and content fields whose outer value is empty.
     */
    private static ShareMsg buildMsg(JSONObject json_msg, JSONObject json, String msg_type) throws JSONException
    {
        ShareMsg shareMsg = new ShareMsg();

        shareMsg.msg_id = json_msg.optString("msg_id");
        shareMsg.src_home_id = json_msg.optString("src_home_id");
        // An empty or absent src_home_id or src_mobile is replaced with "10000".
        if(TextUtils.isEmpty(shareMsg.src_home_id)){
            shareMsg.src_home_id = "10000";
        }
        // Unlike the optString calls around them, these four getString reads throw JSONException
        // when the key is absent, which ends the caller's loop.
        shareMsg.src_mobile = json_msg.getString("src_mobile");
        if(TextUtils.isEmpty(shareMsg.src_mobile)){
            shareMsg.src_mobile = "10000";
        }
        shareMsg.src_home_name = json_msg.getString("src_home_name");
        shareMsg.src_user_name = json_msg.getString("src_user_name");
        shareMsg.src_user_icon = json_msg.getString("src_user_icon");
        shareMsg.dest_mobile = json_msg.optString("dest_mobile");
        shareMsg.dest_home_id = json_msg.optString("dest_home_id");
        // The title is taken from the outer ios_msg_title, then the outer msg_title, then the
        // payload's ios_msg_title. desc and user_comment receive the same content.
        shareMsg.title = json_msg.optString("ios_msg_title", json_msg.optString("msg_title"));
        shareMsg.desc = shareMsg.user_comment = json_msg.optString("ios_msg_content", json_msg.optString("msg_content"));
        shareMsg.type = msg_type;
        shareMsg.url = json_msg.optString("msg_url");
        shareMsg.pic_url = json_msg.optString("pic_url");
        shareMsg.product_code = json_msg.optString("product_code");
        shareMsg.product_name = json_msg.optString("product_name");
        shareMsg.send_time = json_msg.optString("send_time");

        if(TextUtils.isEmpty(shareMsg.product_code)){
            shareMsg.product_code = json.optString("product_code");
        }
        if(TextUtils.isEmpty(shareMsg.product_name)){
            shareMsg.product_name = json.optString("product_name");
        }
        if(TextUtils.isEmpty(shareMsg.title)){
            shareMsg.title = json.optString("ios_msg_title");
        }
        if(TextUtils.isEmpty(shareMsg.desc)){
            shareMsg.desc = shareMsg.user_comment = json.optString("ios_msg_content");
        }

        if(TextUtils.isEmpty(shareMsg.dev_name)){
            shareMsg.dev_name = json.optString("dev_name");
        }
        // An empty dev_type becomes 0. A non-numeric one makes Integer.valueOf throw
        // NumberFormatException, which is not a JSONException.
        String dev_type = json.optString("dev_type");
        if(TextUtils.isEmpty(dev_type))
            dev_type="0";
        shareMsg.dev_type = Integer.valueOf(dev_type);
        shareMsg.dev_addr = json.optString("dev_addr");
        shareMsg.old_addr = json.optString("old_addr");
        shareMsg.trans_id = json.optString("trans_id");
        shareMsg.trigger_type = json.optString("trigger_type");
        shareMsg.trigger_src = json.optString("trigger_src");
        shareMsg.net_mode = json.optString("net_mode");
        shareMsg.is_wifi = json.optInt("is_wifi");
        // A null return tells parseSysMsgList to drop the item.
        if (!fillHealthComment(json, msg_type, shareMsg))
        {
            return null;
        }
        return shareMsg;
    }

    /**
     * Handles only cmd_type "health.msg"; every other type returns true and leaves shareMsg
     * unchanged. A health message's payload must hold a nested json_data object; if that is absent
     * or not an object, false is returned and the message is dropped. dev_addr is then read from
     * the nested object, replacing the value set by buildMsg.
     */
    private static boolean fillHealthComment(JSONObject json, String msg_type, ShareMsg shareMsg)
    {
        String cmd_type = json.optString("cmd_type");
        if (!TextUtils.isEmpty(cmd_type) && cmd_type.equals("health.msg"))
        {
            JSONObject json_data = null;
            try
            {
                if(json.has("json_data")){
                    json_data = json.getJSONObject("json_data");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            if (json_data == null)
            {
                return false;
            }
            shareMsg.dev_addr = json_data.optString("dev_addr");
            if (msg_type.equals("weight.confirm"))
            {
                //把体重数据拼接成字符串显示
                String weight = json_data.optString("weight", "0");
                String water = json_data.optString("water", "0");
                String fat = json_data.optString("fat", "0");
                String bone = json_data.optString("bone", "0");
                String musule = json_data.optString("musule", "0");
                String obesity = json_data.optString("obesity", "0");
                String bmr = json_data.optString("bmr", "0");
                String amr = json_data.optString("amr", "0");
                String measureTime = json_data.optString("measure_time", "0");
                // Packs the reading into user_comment as trans_id followed by nine values, the
                // layout confirmWeightRecord splits. Missing values become "0". The layout assumes
                // no value contains a comma, since one would shift every later field.
                shareMsg.user_comment = shareMsg.trans_id + "," + weight + "," + water + "," + fat + "," + bone + "," + musule + "," + obesity + "," + bmr + "," + amr + "," + measureTime;
            }
            else if (msg_type.equals("bp.confirm"))
            {
                String bpm = json_data.optString("bpm", "0");
                String sbp = json_data.optString("sbp", "0");
                String dbp = json_data.optString("dbp", "0");
                String measureTime = json_data.optString("measure_time", "0");

                // For example, trans_id t1, bpm 72, sbp 120, dbp 80 and time T give
                // "t1,72,120,80,T", which confirmBpData reads back from indexes 1 to 4. desc keeps
                // the original content text.
                shareMsg.user_comment = shareMsg.trans_id + "," + bpm + "," + sbp + "," + dbp + "," + measureTime;
            }
        }
        return true;
    }

    /**
     * Collects the send_time of every entry in both msgs and sys_msgs, including entries the list
     * parsers filtered out, normalizes each one and returns the largest. Returns an empty string
     * when no entry has a send_time.
     */
    private static String getMissingMsgLastTime(HashMap<String, Object> msg_data, JSONObject json)
    {
        List<String> send_time_list = new ArrayList<String>();

        try
        {
            //服务器有包括遗漏的通知消息和系统消息
            JSONArray json_list = json.optJSONArray("msgs");
            if (json_list != null)
            {
                //拿到遗漏的通知消息的时间
                for (int i = 0; i < json_list.length(); i++)
                {
                    JSONObject json_msg = (JSONObject) json_list.get(i);
                    String send_time = json_msg.optString("send_time", "");
                    if (!TextUtils.isEmpty(send_time))
                    {
                        String outer_time = normalizeSendTime(send_time);
                        send_time_list.add(outer_time);
                    }
                }
            }

            //拿到遗漏的系统消息的时间
            json_list = json.optJSONArray("sys_msgs");
            if (json_list != null)
            {
                for (int i = 0; i < json_list.length(); i++)
                {
                    JSONObject json_msg = (JSONObject) json_list.get(i);
                    String send_time = json_msg.optString("send_time", "");
                    if (!TextUtils.isEmpty(send_time))
                    {
                        String outer_time = normalizeSendTime(send_time);
                        send_time_list.add(outer_time);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            LogManager.errorWithException("MsgBiz", e);
        }

        String last_time = "";
        if (send_time_list.size() == 0)
        {
            LogManager.error("MsgBiz", "getMissingMsgLastTime() 消息时间列表为空");
            return last_time;
        }

        // Compares as longs, not strings, so the order follows numeric value. Every normalized
        // time must therefore parse as a long; otherwise Long.parseLong throws
        // NumberFormatException, which nothing in this class catches.
        Collections.sort(send_time_list, new Comparator<String>()
        {
            @Override
            public int compare(String time1, String time2)
            {
                long tmp1 = Long.parseLong(time1.trim());
                long tmp2 = Long.parseLong(time2.trim());
                return (tmp1 > tmp2) ? 1 : ((tmp1 < tmp2) ? -1 : 0);
            }
        });
        // After the ascending sort, the last element is the maximum.
        last_time = send_time_list.get(send_time_list.size() - 1);
        return last_time;
    }

    /**
     * Turns a send time into a plain digit string padded to 17 characters. Separators are stripped
     * only when the text contains '-'. A "yyyy-MM-dd HH:mm:ss" value becomes 14 digits and gains
     * "000", giving 17. A 16-character result gains one "0", and other lengths are returned
     * unchanged. Empty input gives an empty string.
     */
    public static String normalizeSendTime(String send_time)
    {
        String outer_time = "";
        if (TextUtils.isEmpty(send_time))
        {
            return outer_time;
        }
        outer_time = send_time;
        if (send_time.indexOf("-") >= 0)
        {
            outer_time = send_time.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
        }
        if (outer_time.length() == 14)
        {
            outer_time += "000";
        }
        else if (outer_time.length() == 16)
        {
            outer_time += "0";
        }
        return outer_time;
    }


    /**
     * Every field except msg_id and the comment is read with getString, so a missing key throws
     * and ends parseSysMsgList's loop. When ios_msg_content is absent, user_comment falls back to
     * a greeting built from src_user_name.
     */
    private static SysMessage parseSysMsgModel(JSONObject json_msg) throws JSONException
    {
        SysMessage sysMsg = new SysMessage();
        sysMsg.src_home_id = json_msg.getString("src_home_id");
        sysMsg.src_home_name = json_msg.getString("src_home_name");
        sysMsg.src_home_icon = json_msg.getString("src_home_icon");
        sysMsg.src_mobile = json_msg.getString("src_mobile");
        sysMsg.src_user_name = json_msg.getString("src_user_name");
        sysMsg.src_user_icon = json_msg.getString("src_user_icon");
        sysMsg.dest_home_id = json_msg.getString("dest_home_id");
        sysMsg.dest_home_name = json_msg.getString("dest_home_name");
        sysMsg.dest_home_icon = json_msg.getString("dest_home_icon");
        sysMsg.dest_mobile = json_msg.getString("dest_mobile");
        sysMsg.dest_user_name = json_msg.getString("dest_user_name");
        sysMsg.dest_user_icon = json_msg.getString("dest_user_icon");
        sysMsg.msg_id = json_msg.optString("msg_id");
        sysMsg.type = json_msg.getString("msg_type");
        sysMsg.send_time = json_msg.getString("send_time");
        sysMsg.user_comment = json_msg.optString("ios_msg_content", "您好，我是" + sysMsg.src_user_name);
        return sysMsg;
    }

    /**
     * 从返回的消息中解析分享消息
     *
     * @throws JSONException
     */
    private static void parseShareMsgList(HashMap<String, Object> msg_data, JSONObject json) throws JSONException
    {
        // Reads msg_count with getInt, which throws when the key is missing; that stops
        // parseMissingMsg before the system list is parsed.
        List<ShareMsg> share_msgs = (List<ShareMsg>) msg_data.get("share_msg");
        int num = json.getInt("msg_count");
        msg_data.put("msg_count", num);
        String last_id = "";
        // With a count of zero, msgs is never read and last_share_msg_id is never stored.
        if (num == 0)
        {
            LogManager.error("MsgBiz", "parseShareMsg() 分享消息数量msg_count=0");
            return;
        }
        JSONArray json_list = json.getJSONArray("msgs");
        // Entries are added here with no filtering and no sorting; filtering applies only to
        // sys_msgs, and sorting happens at the end of parseSysMsgList. The loop follows the array
        // length, not msg_count.
        for (int i = 0; i < json_list.length(); i++)
        {
            JSONObject json_msg = json_list.getJSONObject(i);
            ShareMsg shareData = parseShareMsg(json_msg);

            // Records the msg_id of the last array element, which is stored as last_share_msg_id.
            if (i == json_list.length() - 1)
            {
                last_id = shareData.msg_id;
            }
            share_msgs.add(shareData);
        }
        msg_data.put("last_share_msg_id", last_id);
        LogManager.debug("MsgBiz", "parseShareMsg() 查询返回遗漏的内容分享消息size=" + share_msgs.size());
    }

    /**
     * Parses one share entry using only optString, so missing keys give empty strings and nothing
     * throws. The content comes from ios_msg_content, then user_comment, then msg_desc. json_data
     * is kept as the raw string, which the confirm methods later parse as JSON.
     */
    public static ShareMsg parseShareMsg(JSONObject json_msg)
    {
        LogManager.debug("MsgBiz", "parseShareMsg() json_msg=" + json_msg.toString());
        ShareMsg shareData = new ShareMsg();
        shareData.msg_id = json_msg.optString("msg_id");
        shareData.src_mobile = json_msg.optString("src_mobile");
        shareData.src_home_id = json_msg.optString("src_home_id");
        shareData.src_home_name = json_msg.optString("src_home_name");
        shareData.src_user_name = json_msg.optString("src_user_name");
        shareData.src_user_icon = json_msg.optString("src_user_icon");
        shareData.title = json_msg.optString("ios_msg_title", json_msg.optString("msg_title", ""));
        shareData.desc = shareData.user_comment = json_msg.optString("ios_msg_content", json_msg.optString("user_comment", ""));
        if (TextUtils.isEmpty(shareData.desc))
        {
            shareData.desc = shareData.user_comment = json_msg.optString("msg_desc", "");
        }
        shareData.type = json_msg.optString("msg_type");
        shareData.url = json_msg.optString("msg_url");
        shareData.pic_url = json_msg.optString("pic_url");
        shareData.json_data = json_msg.optString("json_data");
        shareData.send_time = json_msg.optString("send_time");
        return shareData;
    }

    /**
     * Keeps, for each signed-in mobile, the latest send time seen, as chosen by DateUtils.latestOf
     * from the new and stored values. The setting is written only when that result differs from
     * what is stored. Empty input is ignored, and a null current user makes getUserInfo().mobile
     * throw.
     */
    public static void saveLatestMsgTime(String send_time)
    {
        //保存消息列表的最后发送时间
        if (TextUtils.isEmpty(send_time))
        {
            LogManager.error("MsgBiz", "saveLatesMsgTime() 保存最后消息发送时间，传入的消息时间为空");
            return;
        }
        String local_send_time = AppSettings.getMsgLastTimestamp(UserManager.getUserInfo().mobile);
        String new_time = DateUtils.latestOf(new String[]{send_time, local_send_time});
        if (!new_time.equals(local_send_time))
        {
            AppSettings.setMsgLastTimestamp(UserManager.getUserInfo().mobile, new_time);
            LogManager.debug("MsgBiz", "saveLatesMsgTime() send_time=" + send_time + ", local_send_time=" + local_send_time + ", 保存消息时间=" + new_time);
        }
    }

    /**
     * Decides whether a message has expired, preferring create_time over send_time. Returns false
     * when the message is null, its time converts to 0, or its type has no window. Types "10" and
     * "wise.req" get 180000 ms (3 minutes); bp.confirm and weight.confirm get 3600000 ms (1 hour).
     * For example, a bp.confirm message 4000000 ms old gives 4000000 > 3600000, so it has expired.
     */
    public static boolean isOvertime(ShareMsg shareMsg)
    {
        if (shareMsg == null)
        {
            LogManager.error("MsgBiz", "isOvertime() 检查消息是否超时，输入的消息对象为空");
            return false;
        }
        long cur_time = DateUtils.currentTimeTruncatedMillis();
        String msg_time = (!TextUtils.isEmpty(shareMsg.create_time)) ? shareMsg.create_time : shareMsg.send_time;
        long msg_time_long = DateUtils.toMillis(msg_time);
        if (msg_time_long == 0)
        {
            LogManager.error("MsgBiz", "isOvertime() 消息的时间为空create_time=" + msg_time);
            return false;
        }
        long intval = cur_time - msg_time_long;
        long overtime = 0;
        if (shareMsg.type.equals("10") || shareMsg.type.equals("wise.req"))
        {
            overtime = 3 * 60 * 1000;
        }
        else if (shareMsg.type.equals("bp.confirm") || shareMsg.type.equals("weight.confirm"))
        {
            overtime = 60 * 60 * 1000;
        }
        if (overtime == 0)
        {
            LogManager.error("MsgBiz", "isOvertime() 消息的过期时长为overtime=" + overtime);
            return false;
        }
        // The comparison is strictly greater, so a message exactly at the limit still counts as
        // current.
        return intval > overtime;
    }
}
