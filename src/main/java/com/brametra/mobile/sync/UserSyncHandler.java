/*
 * Applies "user.sync" and "user.invite" pushes to the logged-in user and the home's member list.
 * handleUserSync dispatches on cmd: "mod" refreshes the current user and any known member with the
 * same user_id, "del" removes a member and may send the user to re-login, and "add" builds a
 * member from cmd_content; other commands are ignored. Handlers update UserManager's AccountInfo
 * or HomeDataMgr's members, then CacheDatabase rows, then save a ShareMsg through MsgBiz and show
 * a notification, with UI refresh broadcasts sent last. A JSONException from a required key stops
 * a handler partway, after earlier writes have already happened.
 */
package com.brametra.mobile.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.CacheDatabase;
import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.helper.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.app.date.DateUtils;
import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关消息业务处理类，收到用户相关的消息调用该类的相关方法
 */
public class UserSyncHandler {

    /**
     * Read once when the class is first initialized, so AppRuntime must already hold a context by
     * then; only the self-removal branch in handleUserDelete uses it, while other methods re-read
     * AppRuntime on each call.
     */
    private static Context context = AppRuntime.getInstance().context;

    public static void register() {
        PushDispatcher.addListener("user.sync", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject data) throws JSONException {
                handleUserSync(data);
            }
        });

        PushDispatcher.addListener("user.invite", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject data) throws JSONException {
                handleUserInvite(data);
            }
        });
    }

    private static void handleUserInvite(JSONObject data) throws JSONException {
        AccountInfo user = UserManager.getUserInfo();
        // Every assignment in UserManager stores a non-null AccountInfo, with setUserInfo
        // replacing null by an empty one, so once UserManager.init has run this check passes even
        // when the held user is empty.
        if (user == null) {
            LogManager.error("UserSyncMsgHandler", "user_invite() 处理邀请用户加入家庭消息，当前用户为空");
            return;
        }
        // Parsing comes first, so a payload missing any required key throws before anything is
        // saved or shown.
        ShareMsg msg = parseUserInviteMsg(data);

        MsgBiz.saveShareMsg(msg, user);
        
        showNotification(msg);

        sendBroadcastAction("brametra.refresh.msg");
    }

    /**
     * Every field is required via getString; desc and user_comment share the same content text,
     * which showNotification uses as both body and ticker.
     */
    private static ShareMsg parseUserInviteMsg(JSONObject data) throws JSONException {
        ShareMsg msg = new ShareMsg();
        msg.type = data.getString("msg_type");
        msg.msg_id = data.getString("msg_id");
        msg.title = data.getString("ios_msg_title");
        msg.desc = msg.user_comment = data.getString("ios_msg_content");
        msg.send_time = data.getString("send_time");
        msg.src_home_id = data.getString("src_home_id");
        msg.src_user_name = data.getString("src_user_name");
        msg.src_mobile = data.getString("src_mobile");
        msg.src_user_icon = data.getString("src_user_icon");
        msg.dest_home_id = data.getString("dest_home_id");
        msg.dest_mobile = data.getString("dest_mobile");
        LogManager.debug("UserSyncMsgHandler", "parseUserInviteMsg json_msg=" + data.toString());
        return msg;
    }

    public static void sendBroadcastAction(String broadcastAction) {
        Intent intent = new Intent(broadcastAction);
        // The context is fetched from AppRuntime on each call rather than taken from the static
        // field.
        AppRuntime.getInstance().context.sendBroadcast(intent);
    }

    /**
     * 处理用户同步消息，cmd为 mod/del/add：修改，删除，添加
     * 
     * @throws JSONException
     */
    public static void handleUserSync(JSONObject data) throws JSONException {
        AppRuntime rt = AppRuntime.getInstance();
        // Both cmd and cmd_content are required for every command, including "add", which reads
        // cmd_content again from data itself.
        String cmd = data.getString("cmd");
        JSONObject content = data.getJSONObject("cmd_content");
        if (cmd.equals("mod")) {
            handleUserMod(rt, content);
        } else if (cmd.equals("del")) {
            // Delete needs the whole payload because msg_id, title and send_time for its notice
            // sit at the top level, outside cmd_content.
            handleUserDelete(rt, data, content);
        } else if (cmd.equals("add")) {
            handleUserAdd(rt, data);
        }
    }

    /**
     * 处理用户添加消息
     * 
     * @param data
     * @throws JSONException
     */
    private static void handleUserAdd(AppRuntime rt, JSONObject data) throws JSONException {
        LogManager.debug("UserSyncMsgHandler", "handle_user_add_msg() json_msg=" + data.toString());
        AccountInfo user = UserManager.getUserInfo();
        if (user == null) {
            LogManager.error("UserSyncMsgHandler", "handle_user_add_msg() 处理成员加入消息，当前用户为空");
            return;
        }
        JSONObject json_content = data.optJSONObject("cmd_content");
        if (json_content == null) {
            LogManager.error("UserSyncMsgHandler", "handle_user_add_msg() 获取新加入的成员信息cmd_content为空");
            return;
        }
        // The member's home_id comes from the current user, not the payload, so a new member is
        // always filed under the logged-in user's home.
        FamilyMemberInfo member = updateMemberFromJsonNew(json_content);
        // Fills empty home details from the current user; of these three, updateMemberFromJsonNew
        // sets only home_sign and home_icon, also from the user.
        if (TextUtils.isEmpty(member.home_name)) {
            member.home_name = user.home_name;
        }
        if (TextUtils.isEmpty(member.home_icon)) {
            member.home_icon = user.home_icon;
        }
        if (TextUtils.isEmpty(member.home_sign)) {
            member.home_sign = user.home_sign;
        }
        HomeDataMgr.addHomeMember(member);
        // Any cached row for this user_id is removed first, so the add below writes the member
        // afresh.
        CacheDatabase.deleteHomeMemberByUserId(member.user_id);
        CacheDatabase.addHomeMember(member.home_id, member);
        // notifyUserChange reads msg_id and cmd_content's mobile, icon_path and home_id; if one is
        // missing the member is already stored but no message, notification or broadcast follows.
        UserSyncHandler.notifyUserChange(data);
        sendMemberChangeBroadcast(AppRuntime.getInstance().context);
    }

    /**
     * String fields are required and throw if absent; the four numeric fields use optInt and fall
     * back to 0.
     */
    private static FamilyMemberInfo updateMemberFromJsonNew(JSONObject data) throws JSONException {
        AccountInfo user = UserManager.getUserInfo();
        FamilyMemberInfo member = new FamilyMemberInfo();
        member.home_id = user.home_id;
        member.home_sign = user.home_sign;
        member.home_icon = user.home_icon;

        member.mobile = data.getString("mobile");
        member.user_id = data.getString("user_id");
        member.sign_name = data.getString("user_name");
        member.sign = data.getString("sign");
        member.icon_path = data.getString("icon_path");
        member.user_type = data.getString("user_type");

        member.gender = data.optInt("gender");
        member.age_range = data.optInt("age_range");
        member.sport_level = data.optInt("sport_level");
        member.age = data.optInt("age");
        return member;
    }

    /**
     * 处理用户删除消息
     * 
     * @param data
     * @param json_cmc
     * @throws JSONException
     */
    private static void handleUserDelete(AppRuntime rt, JSONObject data, JSONObject json_cmc)
            throws JSONException {
        // The member leaves the cache and the in-memory list before the notice is built, so a
        // payload missing msg_id or title still removes them.
        String user_id = json_cmc.getString("user_id");
        CacheDatabase.deleteHomeMemberByUserId(user_id);

        HomeDataMgr.removeHomeMemberById(user_id);

        ShareMsg msg = buildUserDeleteMsg(data);

        AccountInfo user = UserManager.getUserInfo();
        if (user != null) {
            MsgBiz.saveShareMsg(msg, user);

            showNotification(msg);
        }
        // 如果删除的是本人，跳转到重新登录界面
        if (user != null && !TextUtils.isEmpty(user_id)
                && user_id.equals(user.user_id)) {
            // Self-removal is detected by comparing the deleted user_id with the logged-in one;
            // the user is then sent to ReLoginActivity with the stored mobile and password, and no
            // member-change broadcast is sent.
            ReLoginActivity.start(context, "您已被管理员移出家庭", "正在更新家庭信息，请稍后...",
                    user.mobile,
                    user.password);
        } else {
            // Removal of another member only refreshes the message list and the member list.
            PushDispatcher.broadcast("brametra.refresh.msg");
            sendMemberChangeBroadcast(rt.context);
        }

    }

    /**
     * 处理用户修改消息
     * 
     * @param rt
     * @param content
     * @throws JSONException
     */
    private static void handleUserMod(AppRuntime rt, JSONObject content) throws JSONException {
        // 如果有登录用户而且是当前登录用户才发广播
        AccountInfo user = UserManager.getUserInfo();
        // The current user's own record is updated only when the ids match, but the member update
        // below runs for any user_id found in HomeDataMgr, so a change to oneself can update both.
        if (user != null) {
            String user_id = content.getString("user_id");
            if (user.user_id.equals(user_id)) {
                updateUserFromJson(content, user);
                // The database copy is replaced before the broadcast so receivers reading it see
                // the new values; the broadcast reuses the user_online action.
                DBManager.replaceUserInfo(user);

                Intent intent = new Intent("com.brametra.notice.user_online");
                rt.context.sendBroadcast(intent);
            }
            // 更新家庭成员信息,并发送广播通知更新成员列表
            FamilyMemberInfo mem = HomeDataMgr.getHomeMemberById(user_id);
            if (mem != null) {
                updateMemberFromJson(content, mem);
                // The cached row is removed and re-added with the updated member, keyed by its
                // possibly changed home_id.
                CacheDatabase.deleteHomeMemberByUserId(mem.user_id);
                CacheDatabase.addHomeMember(mem.home_id, mem);
                sendMemberChangeBroadcast(rt.context);
            }
        }
    }

    /**
     * Unlike updateMemberFromJson, nearly every field here is required: getString and getInt throw
     * if the key is missing, with only user_type and icon_path optional.
     */
    private static void updateUserFromJson(JSONObject content, AccountInfo user)
            throws JSONException {
        int age = 0;
        user.user_id = content.getString("user_id");
        user.home_id = content.getString("home_id");
        user.mobile = content.getString("mobile");
        user.name = content.getString("user_name");
        user.user_type = content.optString("user_type");
        user.sign = content.getString("sign");
        user.gender = content.getInt("gender");
        user.sport_level = content.getInt("sport_level");
        user.age_range = content.getInt("age_range");
        user.height = content.getInt("height");
        // An age of 0 counts as missing, like an absent or null age, and the birthday path is
        // tried; birthday is then required.
        if (content.has("age") && !content.isNull("age") && content.getInt("age") != 0) {
            age = content.getInt("age");
        } else {
            String birthday = content.getString("birthday");
            // Only a birthday longer than four characters whose first four are digits gives an
            // age, the current calendar year minus that number; a bare four-digit year leaves age
            // at 0.
            if (!TextUtils.isEmpty(birthday) && birthday.length() > 4
                    && StringUtil.isNumeric(birthday.substring(0, 4))) {
                int year = StringUtil.toInt(birthday.substring(0, 4));
                age = DateUtils.getCalendarField(Calendar.YEAR) - year;
            }
        }
        user.age = age;
        // An empty or missing icon_path keeps the previous icon rather than clearing it.
        if (!TextUtils.isEmpty(content.optString("icon_path"))) {
            user.icon_path = content.optString("icon_path");
        }
    }

    /**
     * Fields are read leniently with defaults, except user_id, mobile, home_id and, when age is
     * missing or 0, birthday; the age rule matches updateUserFromJson.
     */
    private static void updateMemberFromJson(JSONObject content, FamilyMemberInfo m)
            throws JSONException {
        int age = 0;
        AccountInfo user = UserManager.getUserInfo();
        m.user_id = content.getString("user_id");
        m.mobile = content.getString("mobile");
        m.sign = content.optString("sign");
        m.user_type = content.optString("user_type", "2");
        m.sign_name = content.optString("user_name", "");
        if (!TextUtils.isEmpty(content.optString("icon_path", ""))) {
            m.icon_path = content.optString("icon_path", "");
        }
        m.gender = content.optInt("gender", 0);
        m.height = content.optInt("height", 0);
        m.age_range = content.optInt("age_range", 0);
        m.sport_level = content.optInt("sport_level", 0);
        m.weight = StringUtil.toFloat(content.optString("weight"));
        if (content.has("age") && !content.isNull("age") && content.getInt("age") != 0) {
            age = content.getInt("age");
        } else {
            String birthday = content.getString("birthday");
            if (!TextUtils.isEmpty(birthday) && birthday.length() > 4
                    && StringUtil.isNumeric(birthday.substring(0, 4))) {
                int year = StringUtil.toInt(birthday.substring(0, 4));
                age = DateUtils.getCalendarField(Calendar.YEAR) - year;
            }
        }
        m.age = age;
        m.home_id = content.getString("home_id");
        // home
        String home_sign = content.optString("home_sign", "");
        // Empty home details fall back to the current user's, so a member inherits the user's home
        // sign, name and icon when the push omits them.
        m.home_sign = TextUtils.isEmpty(home_sign) ? user.home_sign : home_sign;
        String home_name = content.optString("home_name", "");
        m.home_name = TextUtils.isEmpty(home_name) ? user.home_name : home_name;

        String home_icon = content.optString("home_icon", "");
        m.home_icon = TextUtils.isEmpty(home_icon) ? user.home_icon : home_icon;
    }

    /**
     * 发送家庭成员信息变化的广播 refresh_home_member
     * 
     * @param context
     *            上下文
     */
    private static void sendMemberChangeBroadcast(Context context) {
        // A null context only logs, leaving the member list unrefreshed.
        if (context == null) {
            LogManager.error("UserSyncMsgHandler",
                    "sendMemberChangeBroadcast() 发送家庭成员变动广播，输入参数context为空");
            return;
        }
        Intent intent = new Intent("refresh_home_member");
        context.sendBroadcast(intent);
    }

    /**
     * 生成用户变动提示消息，保存并通知
     * 
     * @throws JSONException
     **/
    public static void notifyUserChange(JSONObject data) throws JSONException {
        // Builds a ShareMsg from the push, saves it for the current user, notifies, then
        // broadcasts a message-list refresh; each guard below returns early with only a log.
        if (data == null) {
            LogManager.error("UserSyncMsgHandler", "user_add_msg() 生成用户变动消息，输入的参数为空[json_data]");
            return;
        }
        AccountInfo user = UserManager.getUserInfo();
        if (user == null) {
            LogManager.error("UserSyncMsgHandler", "user_add_msg() 用户信息变动消息，当前用户为空");
            return;
        }
        ShareMsg msg = buildUserChangeMsg(data, user);
        if (msg == null) {
            LogManager.error("UserSyncMsgHandler", "user_add_msg() 同步用户信息，生成提示消息异常");
            return;
        }

        MsgBiz.saveShareMsg(msg, UserManager.getUserInfo());

        showNotification(msg);

        PushDispatcher.broadcast("brametra.refresh.msg");
    }

    private static ShareMsg buildUserChangeMsg(JSONObject data, AccountInfo user)
            throws JSONException {
        LogManager.debug("UserSyncMsgHandler", "createSyncUserAddMsg() json_msg=" + data);
        ShareMsg msg = new ShareMsg();
        // Both the change and delete notices use type "user_msg", while invites keep the pushed
        // msg_type.
        msg.type = "user_msg";
        msg.msg_id = data.getString("msg_id");
        msg.title = data.optString("ios_msg_title", "");
        msg.desc = msg.user_comment = data.optString("ios_msg_content", "");
        LogManager.debug("UserSyncMsgHandler", "msg.desc=" + msg.desc);
        String send_time = data.optString("send_time");
        if (TextUtils.isEmpty(send_time)) {
            // Without send_time the current time is used in a 17-digit form, from year down to
            // milliseconds.
            send_time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
        }
        msg.send_time = send_time;
        // cmd_content and its mobile, icon_path and home_id are required here.
        JSONObject json_cmd_content = data.getJSONObject("cmd_content");
        msg.src_mobile = json_cmd_content.getString("mobile");
        msg.src_user_icon = json_cmd_content.getString("icon_path");
        msg.src_home_id = json_cmd_content.getString("home_id");
        return msg;
    }

    public static void showNotification(ShareMsg msg) {
        AppRuntime rt = AppRuntime.getInstance();
        // The launch intent and notifyId use fixed values, shared by every notification this class
        // shows.
        PendingIntent intent = AppNotification.buildLaunchIntent(rt.context, "126", 126);

        AppNotification notification = new AppNotification(rt.context);
        notification.notifyId = 126;
        notification.title = msg.title;
        notification.content = msg.user_comment;
        notification.ticker = msg.user_comment;
        notification.smallIconId = R.drawable.notify_icon;
        // The sound is addressed by package name and a fixed numeric resource id in an
        // android.resource URI.
        notification.soundUri = Uri.parse("android.resource://"
                + AppRuntime.getInstance().context.getPackageName() + "/2131230721");
        notification.vibrate = true;
        notification.contentIntent = intent;
        notification.show();
    }

    private static ShareMsg buildUserDeleteMsg(JSONObject data) throws JSONException {
        ShareMsg msg = new ShareMsg();
        msg.type = "user_msg";
        msg.msg_id = data.getString("msg_id");
        msg.title = data.getString("ios_msg_title");
        msg.desc = msg.user_comment = data.getString("ios_msg_content");
        msg.send_time = data.getString("send_time");
        // cmd_content is fetched as text and parsed again; Android's getString returns a nested
        // object's JSON text, so this works whether cmd_content arrives as an object or as an
        // encoded string.
        String str = data.getString("cmd_content");
        JSONObject json_ctx = new JSONObject(str);
        msg.src_mobile = json_ctx.getString("mobile");
        return msg;
    }
}
