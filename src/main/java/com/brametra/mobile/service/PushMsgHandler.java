/*
 * Turns server push messages into stored messages, notifications and broadcasts. Nothing reaches
 * the handlers until registerHandlers has bound the eight push types to PushDispatcher listeners.
 * notice.msg only shows a notification. The sos, notice and alert handlers build a ShareMsg from
 * the JSON, save it through MsgBiz, show an AppNotification and broadcast a list refresh. The
 * session, service-state, sync and config handlers update the session id or forward the payload as
 * a broadcast.
 */
package com.brametra.mobile.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.ShareMsg;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgHandler {

  /**
   * Read once when the class is initialized; if AppRuntime has no context yet at that moment, this
   * field stays null. Other methods call AppRuntime.getInstance().context directly instead.
   */
  private static Context appContext = AppRuntime.getInstance().context;

  // --------------------------------------------------------

  public static void registerHandlers() {
    // 提示消息（红外触发）
    PushDispatcher.register("notice.msg", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject jContent) throws JSONException {
        // JSONException from the parsing handlers is passed on to PushDispatcher rather than
        // caught here; the notice, svc_sync, cfg_change and session listeners declare none.
        handleNoticeMsg(jContent);
      }
    });

    // SOS消息
    PushDispatcher.register("sos", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) throws JSONException {
        sos_msg(o);
      }
    });

    // 提示消息
    PushDispatcher.register("notice", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) {
        noticeMsg(o);
      }
    });

    // 告警消息
    PushDispatcher.register("alert.msg", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) throws JSONException {
        alertMsg(o);
      }
    });

    // 服务、场景状态
    PushDispatcher.register("svc_state", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) throws JSONException {
        svcStateMsg(o);
      }
    });

    // 服务、场景同步
    PushDispatcher.register("svc_sync", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) {
        svcSyncMsg(o);
      }
    });

    // 配置改变
    PushDispatcher.register("cfg_change", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) {
        cfgChange(o);
      }
    });

    // session
    PushDispatcher.register("session", new PushDispatcher.PushListener() {
      @Override
      public void onReceive(JSONObject o) {
        sessionSyncMsg(o);
      }
    });
  }

  // ----------------------------------------------------------------

  /**
   * 处理红外触发提示
   */
  public static void handleNoticeMsg(JSONObject jContent) throws JSONException {
    // msg_title is read only when ios_msg_title is absent, and a push with neither throws.
    String message = jContent.has("ios_msg_title")
        ? jContent.getString("ios_msg_title")
        : jContent.getString("msg_title");

    // The same number serves as the intent action and the notification id, as 120 and 126 do in
    // the other notification builders.
    String action = "125";
    int notifyId = 125;
    PendingIntent pi = AppNotification.buildLaunchIntent(
        AppRuntime.getInstance().context,
        action,
        notifyId
    );

    AppNotification info = new AppNotification(appContext);
    info.notifyId = notifyId;
    info.title = "红外触发";
    info.content = message;
    info.ticker = message;
    info.smallIconId = R.drawable.notify_icon;
    // The sound is a resource URI of this package with a fixed numeric path; the three builders
    // differ in that number.
    info.soundUri = Uri.parse("android.resource://" +
        AppRuntime.getInstance().context.getPackageName() +
        "/2131230720");
    info.vibrate = true;
    info.contentIntent = pi;
    info.show();
  }

  // ----------------------------------------------------------------

  private static void sos_msg(JSONObject jContent) throws JSONException {
    AccountInfo user = UserManager.getUserInfo();
    // Without a logged-in user the push is dropped after logging, so nothing is saved, shown or
    // broadcast; the other user checks below behave the same way.
    if (user == null) {
      LogManager.error("PushMsgHandler", "sos_msg() 处理SOS消息，当前用户为空");
      return;
    }

    // parseShareMsg throws JSONException for a missing required field before anything is saved,
    // and the exception reaches the dispatcher.
    ShareMsg msg = parseShareMsg(jContent, user);
    MsgBiz.saveShareMsg(msg, user);

    showMsgNotification(msg);

    sendAction("brametra.refresh.msg");
  }

  private static void noticeMsg(JSONObject jContent) {
    AccountInfo user = UserManager.getUserInfo();
    if (user == null) {
      LogManager.error("PushMsgHandler", "noticeMsg() 处理提示消息，当前用户为空");
      return;
    }

    // parseNoticeMsg uses optString throughout, so a notice push never fails on missing fields,
    // unlike the sos and alert pushes.
    ShareMsg msg = parseNoticeMsg(jContent, user);
    MsgBiz.saveShareMsg(msg, user);

    showMsgNotification(msg);

    // 发送消息列表刷新事件
    sendAction("brametra.refresh.msg");
  }

  private static void alertMsg(JSONObject jContent) throws JSONException {
    AccountInfo user = UserManager.getUserInfo();
    if (user == null) {
      LogManager.error("PushMsgHandler", "alertMsg() 处理告警消息，当前用户为空");
      return;
    }

    // Alert text is put into desc, not user_comment, which is why showAlertNotification, reading
    // desc, is used instead of showMsgNotification.
    ShareMsg msg = parseAlertMsg(jContent, user);
    MsgBiz.saveShareMsg(msg, user);

    showAlertNotification(msg);

    // 发送消息列表刷新事件
    sendAction("brametra.refresh.msg");
  }

  // ----------------------------------------------------------------

  private static void sessionSyncMsg(JSONObject jContent) {
    if (jContent == null) {
      LogManager.error("PushMsgHandler", "sessionSyncMsg() 同步SESSION_ID， 返回的JSON为空！");
      return;
    }

    try {
      // getString throws when cmd is missing; the catch below only logs that.
      String cmd = jContent.getString("cmd");
      if (TextUtils.isEmpty(cmd)) {
        LogManager.error("PushMsgHandler", "sessionSyncMsg() 同步SESSION_ID，cmd为空");
        return;
      }

      // Only session.new is acted on; any other command is ignored without logging.
      if (cmd.equals("session.new")) {
        String chnl_id = jContent.optString("channel_id");
        // A channel_id mismatch is only logged; the session id below is still applied.
        if (!AppConfig.m_channel_id.equals(chnl_id)) {
          LogManager.error(
              "PushMsgHandler",
              "sessionSyncMsg() 同步SESSION_ID，收到的channel_id[" +
                  chnl_id +
                  "]和本地的channel_id[" +
                  AppConfig.m_channel_id +
                  "]不一致"
          );
        }

        // session_id
        String session_id = jContent.optString("session_id");
        if (TextUtils.isEmpty(session_id)) {
          LogManager.error(
              "PushMsgHandler",
              "sessionSyncMsg() 同步收到的SESSION_ID为空=" + session_id
          );
          return;
        }

        UserManager.setSessionId(session_id);

        Intent intent = new Intent("com.gg.brametra.sdk.sesion_id");
        // setPackage limits delivery of the new session id to receivers in this app.
        intent.setPackage(AppRuntime.getInstance().context.getPackageName());
        intent.putExtra("session_id", session_id);
        AppRuntime.getInstance().context.sendBroadcast(intent);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      LogManager.errorWithException("PushMsgHandler", e);
    }
  }

  /** 服务和场景的状态提示消息 */
  private static void svcStateMsg(JSONObject jContent) throws JSONException {
    AccountInfo user = UserManager.getUserInfo();
    if (user == null) {
      LogManager.error("PushMsgHandler", "svcStateMsg() 同步服务状态异常，当前用户为空");
      return;
    }

    // optString gives an empty cmd when the key is missing, which is logged and ends the handler.
    String cmd = jContent.optString("cmd");
    if (TextUtils.isEmpty(cmd)) {
      LogManager.error("PushMsgHandler", "svcStateMsg() 同步服务、场景状态信息，cmd为空");
      return;
    }

    if (cmd.equals("play.exit")) {
      // Only play.exit is handled. cmd_content and its operator and cid are required, so a missing
      // key throws to the dispatcher.
      JSONObject jCmdContent = jContent.getJSONObject("cmd_content");
      String operator = jCmdContent.getString("operator");
      String cid = jCmdContent.getString("cid");
      // The exit broadcast is skipped only when the operator is this user's mobile and the cid is
      // this device's channel id. For example, the same user exiting on another device, with a
      // different cid, still triggers brametra.video.exit.
      if (!operator.equals(user.mobile) || !cid.equals(AppConfig.m_channel_id)) {
        // 不是当前用户在本终端退出时，发送退出广播
        sendAction("brametra.video.exit");
      }
    }
  }

  /** 同步服务、场景状态信息 */
  private static void svcSyncMsg(JSONObject json) {
    AccountInfo user = UserManager.getUserInfo();
    if (user == null) {
      LogManager.error("PushMsgHandler", "svcSyncMsg() 同步服务/场景, 当前用户为空");
      return;
    }

    String cmd = json.optString("cmd");
    if (TextUtils.isEmpty(cmd)) {
      LogManager.error("PushMsgHandler", "svcSyncMsg() 同步服务/场景, cmd为空");
      return;
    }

    // Sends the whole JSON text under json_str on com.brametra.data.change, limited to this
    // package, but only with a logged-in user and a non-empty cmd.
    Intent intent = new Intent("com.brametra.data.change");
    intent.setPackage(appContext.getPackageName());
    intent.putExtra("json_str", json.toString());

    appContext.sendBroadcast(intent);
  }

  /** 配置改变 */
  private static void cfgChange(JSONObject json) {
    // Forwards the payload the same way as svcSyncMsg, but with no user or cmd check.
    Intent intent = new Intent("com.brametra.data.change");
    intent.setPackage(appContext.getPackageName());
    intent.putExtra("json_str", json.toString());

    appContext.sendBroadcast(intent);
  }

  // ===== Msg/Get

  private static ShareMsg parseShareMsg(JSONObject share_json, AccountInfo user)
      throws JSONException {
    ShareMsg share = new ShareMsg();

    // The five source fields use getString, so a push missing any of them throws; the destination
    // comes from the current user, not from the JSON.
    share.src_mobile = share_json.getString("src_mobile");
    share.src_home_id = share_json.getString("src_home_id");
    share.src_home_name = share_json.getString("src_home_name");
    share.src_user_name = share_json.getString("src_user_name");
    share.src_user_icon = share_json.getString("src_user_icon");

    share.dest_mobile = user.mobile;
    share.dest_home_id = user.home_id;

    // The same rule applies here: msg_title is read only when ios_msg_title is absent.
    share.title = share_json.has("ios_msg_title")
        ? share_json.getString("ios_msg_title")
        : share_json.getString("msg_title");
    // msg_content is read only when ios_msg_content is absent, and a push with neither throws.
    share.user_comment = share_json.has("ios_msg_content")
        ? share_json.getString("ios_msg_content")
        : share_json.getString("msg_content");

    share.type = share_json.getString("msg_type");
    share.send_time = share_json.getString("send_time");
    // The trigger fields are optional and become empty strings when absent.
    share.trigger_type = share_json.optString("trigger_type");
    share.trigger_src = share_json.optString("trigger_src");

    try {
      // dev_addrs is stored as the array's JSON text; a failure here is only logged, so the
      // message is still returned without dev_addr.
      if (share_json.has("dev_addrs") && !share_json.isNull("dev_addrs")) {
        share.dev_addr = share_json.getJSONArray("dev_addrs").toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
      LogManager.errorWithException("PushMsgHandler", e);
    }

    return share;
  }

  private static void showMsgNotification(ShareMsg sharemsg) {
    String action = "120";
    int notifyId = 120;

    PendingIntent pi = AppNotification.buildLaunchIntent(appContext, action, notifyId);
    AppNotification info = new AppNotification(appContext);
    info.notifyId = notifyId;
    info.title = sharemsg.title;
    info.content = sharemsg.user_comment;
    info.ticker = sharemsg.user_comment;
    info.smallIconId = R.drawable.notify_icon;

    String uri_0 = "android.resource://" + AppRuntime.getInstance().context.getPackageName();

    // system and sos.user_bind messages get one sound, and every other type gets the other.
    if (sharemsg.type.equals("system") ||
        sharemsg.type.equals("sos.user_bind")) {

      info.soundUri = Uri.parse(uri_0 + "/2131230721");
    } else {
      info.soundUri = Uri.parse(uri_0 + "/2131230723");
    }

    info.vibrate = true;
    info.contentIntent = pi;
    info.show();
  }

  private static ShareMsg parseNoticeMsg(JSONObject share_json, AccountInfo user) {
    ShareMsg share = new ShareMsg();

    share.src_mobile = share_json.optString("src_mobile");
    share.src_home_id = share_json.optString("src_home_id");
    share.src_user_name = share_json.optString("src_user_name");
    share.src_user_icon = share_json.optString("src_user_icon");

    share.dest_mobile = user.mobile;
    share.dest_home_id = user.home_id;

    // The title falls back from ios_msg_title to msg_title to empty. The content has no
    // msg_content fallback, unlike parseShareMsg.
    share.title = share_json.optString("ios_msg_title", share_json.optString("msg_title", ""));
    share.user_comment = share_json.optString("ios_msg_content", "");

    share.type = share_json.optString("msg_type");
    share.send_time = share_json.optString("send_time");
    // 没有msg_type时以cmd作为消息类型
    if (TextUtils.isEmpty(share.type)) {
      share.type = share_json.optString("cmd");
    }

    return share;
  }

  // ----------------------------------------------------------------

  /** 解析告警消息 */
  private static ShareMsg parseAlertMsg(JSONObject share_json, AccountInfo user)
      throws JSONException {
    ShareMsg share = new ShareMsg();

    // The source fields are fixed values, not read from the JSON. All four keys read below are
    // required and throw when absent.
    share.src_mobile = "10000";
    share.src_home_id = "10000";
    share.src_home_name = "";
    share.src_user_name = "";
    share.src_user_icon = "";

    share.dest_mobile = user.mobile;
    share.dest_home_id = user.home_id;

    share.title = share_json.getString("ios_msg_title");
    share.desc = share_json.getString("ios_msg_content");

    share.type = share_json.getString("msg_type");
    share.send_time = share_json.getString("send_time");

    return share;
  }

  private static void showAlertNotification(ShareMsg msg) {
    String action = "126";
    int notifyId = 126;

    PendingIntent pi = AppNotification.buildLaunchIntent(
        AppRuntime.getInstance().context,
        action,
        notifyId
    );

    AppNotification info = new AppNotification(AppRuntime.getInstance().context);
    info.notifyId = notifyId;
    info.title = msg.title;
    info.content = msg.desc;
    // The ticker repeats the title here, whereas the other two builders use the message body as
    // ticker.
    info.ticker = msg.title;
    info.smallIconId = R.drawable.notify_icon;

    info.soundUri = Uri.parse("android.resource://" +
        AppRuntime.getInstance().context.getPackageName() +
        "/2131230721");
    info.vibrate = true;
    info.contentIntent = pi;
    info.show();
  }

  // ----------------------------------------------

  public static void sendAction(String action) {
    // Used for the refresh and video-exit broadcasts. Unlike the session and data-change intents,
    // no package is set on this intent.
    Intent intent = new Intent(action);
    AppRuntime.getInstance().context.sendBroadcast(intent);
  }

}
