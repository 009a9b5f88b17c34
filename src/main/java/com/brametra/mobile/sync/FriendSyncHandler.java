/*
 * Turns "sys.msg" pushes about friend-home invitations into SysMessage records and tells the UI
 * about them. handleSysMsg reads the common fields, then branches on msg_type: "2" marks an invite
 * rejected, "3" marks it accepted, and any other value is stored as a new invite. The accept and
 * reject paths update a stored invite's status by msg_id through DBManager, while a new invite is
 * saved as a fresh record through MsgBiz. After the branch it sets AppRuntime.active and
 * broadcasts "com.brametra.friend.msg" carrying the type.
 */
package com.brametra.mobile.sync;

import android.content.Intent;
import android.text.TextUtils;

import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.model.SysMessage;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.ui.msg.MsgBiz;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友家庭相关消息业务处理类， 收到好友家庭相关的消息调用该类的相关方法
 */
public class FriendSyncHandler {

    /**
     * Pushes on the "sys.msg" channel only reach handleSysMsg after this has been called.
     */
    public static void register() {
        PushDispatcher.addListener("sys.msg", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject data) throws JSONException {
                handleSysMsg(data);
            }
        });
    }

    /**
     * Required keys are read with getString, so a missing key throws JSONException to the caller
     * and the active flag and broadcast below are skipped.
     */
    public static void handleSysMsg(JSONObject data) throws JSONException {
        AppRuntime runtime = AppRuntime.getInstance();
        SysMessage msg = new SysMessage();
        // 消息类型
        msg.type = data.getString("msg_type");
        // Each branch overwrites this: the invite and accept paths re-read it with optString and
        // the reject path puts in fixed text.
        msg.user_comment = data.getString("ios_msg_content");
        // 消息发送时间
        msg.send_time = data.getString("send_time");
        // msg.type comes from getString and is never null here; anything besides "2" and "3", such
        // as "1" or an empty string, takes the invite path.
        if (msg.type.equals("2")) {
            // 拒绝好友邀请
            handleRejectInvite(data, runtime, msg);
        } else if (msg.type.equals("3")) {
            handleAcceptInvite(data, runtime, msg);
        } else {
            handleFriendInvite(data, runtime, msg);
        }
        // 有新消息
        AppRuntime.active = true;
        LogManager.info("FriendSyncMsgHandler", "friend_msg() SYS_MSG好友家庭是否有新消息=" + AppRuntime.active);

        // The extra lets receivers tell which of the three kinds arrived; it is sent after the
        // database work in each branch has finished.
        Intent intent = new Intent("com.brametra.friend.msg");
        intent.putExtra("type", msg.type);
        runtime.context.sendBroadcast(intent);
    }

    /**
     * 处理发送好友邀请
     */
    private static void handleFriendInvite(JSONObject data, AppRuntime runtime, SysMessage msg)
            throws JSONException {
        // 邀请者的家庭信息
        msg.src_home_id = data.getString("src_home_id");
        msg.src_home_name = data.getString("src_home_name");
        msg.src_home_icon = data.getString("src_home_icon");
        msg.src_mobile = data.getString("src_mobile");
        msg.src_user_name = data.getString("src_user_name");
        msg.src_user_icon = data.getString("src_user_icon");
        // 目标人的家庭信息
        msg.dest_home_id = data.getString("dest_home_id");
        msg.dest_home_name = data.getString("dest_home_name");
        msg.dest_home_icon = data.getString("dest_home_icon");
        msg.dest_mobile = data.getString("dest_mobile");
        msg.dest_user_name = data.getString("dest_user_name");
        msg.dest_user_icon = data.getString("dest_user_icon");
        // 提示文字
        msg.user_comment = data.optString("ios_msg_content");
        // 消息ID
        msg.msg_id = data.optString("msg_id");
        // 消息不存在容错处理
        if (TextUtils.isEmpty(msg.msg_id)) {
            // A missing msg_id is only logged; the invite is still saved with an empty id.
            LogManager.error("FriendSyncMsgHandler", "friend_msg() 收到好友邀请消息msg_id为空!");
        }
        // 家庭名称容错处理
        if (TextUtils.isEmpty(msg.src_home_name) || msg.src_home_name.equals("null")) {
            // On Android, getString returns the text "null" for a JSON null, hence the second
            // test; a sender whose user name is A then gets a home name of A followed by 的家.
            msg.src_home_name = msg.src_user_name + "的家";
        }
        // The cleanup of earlier records with status "0" runs before saveSysMsg, so the record
        // saved next is not among those removed.
        LogManager.debug("FriendSyncMsgHandler", "friend_msg() 删除同类未处理消息=" + DBManager.deleteSysMsg(msg, "0"));
        // 在本地数据库中添加消息记录
        MsgBiz.saveSysMsg(msg);
        LogManager.debug("FriendSyncMsgHandler", "friend_msg() SYS_MSG添加邀请信息到本地数据库=" + msg.toString());
    }

    /**
     * 同意好友邀请
     */
    private static void handleAcceptInvite(JSONObject data, AppRuntime runtime, SysMessage msg)
            throws JSONException {
        // 邀请者
        msg.dest_home_id = data.getString("src_home_id");
        // Roles are swapped relative to the push: dest_* fields come from the src_* keys and src_*
        // fields from the dest_* keys.
        msg.dest_home_name = data.getString("src_home_name");
        msg.dest_home_icon = data.getString("src_home_icon");
        msg.dest_mobile = data.getString("src_mobile");
        msg.dest_user_name = data.getString("src_user_name");
        msg.dest_user_icon = data.getString("src_user_icon");
        // 被邀请者
        msg.src_home_id = data.getString("dest_home_id");
        msg.src_home_name = data.getString("dest_home_name");
        msg.src_home_icon = data.getString("dest_home_icon");
        msg.src_mobile = data.getString("dest_mobile");
        msg.src_user_name = data.getString("dest_user_name");
        msg.src_user_icon = data.getString("dest_user_icon");
        msg.type = "3";
        msg.msg_id = data.optString("msg_id");
        msg.user_comment = data.optString("ios_msg_content");
        if (TextUtils.isEmpty(msg.msg_id)) {
            LogManager.error("FriendSyncMsgHandler", "friend_msg() 收到同意好友邀请消息msg_id为空!");
        }
        // Unlike the reject path, the status update runs even when msg_id is empty.
        DBManager.updateInviteMsgStatus(msg.type, msg.msg_id);
    }

    /**
     * 拒绝好友邀请
     */
    private static void handleRejectInvite(JSONObject data, AppRuntime runtime, SysMessage msg)
            throws JSONException {
        // Here src and dest keep the payload's roles, unlike the accept path.
        msg.dest_home_id = data.getString("dest_home_id");
        msg.dest_home_name = data.getString("dest_home_name");
        msg.dest_home_icon = data.getString("dest_home_icon");
        msg.dest_mobile = data.getString("dest_mobile");
        msg.dest_user_name = data.getString("dest_user_name");
        msg.dest_user_icon = data.getString("dest_user_icon");
        msg.src_home_id = data.getString("src_home_id");
        msg.src_home_name = data.getString("src_home_name");
        msg.src_home_icon = data.getString("src_home_icon");
        msg.src_mobile = data.getString("src_mobile");
        msg.src_user_name = data.getString("src_user_name");
        msg.src_user_icon = data.getString("src_user_icon");
        msg.type = "2";
        msg.msg_id = data.optString("msg_id");
        // The push's ios_msg_content is discarded in favour of this fixed text.
        msg.user_comment = "已拒绝你的好友请求!";
        if (TextUtils.isEmpty(msg.msg_id)) {
            LogManager.error("FriendSyncMsgHandler", "friend_msg() 收到拒绝好友邀请消息msg_id为空!");
        } else {
            DBManager.updateInviteMsgStatus(msg.type, msg.msg_id);
        }
    }

}
