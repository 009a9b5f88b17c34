/*
 * Turns "share.msg" pushes into stored share messages and a local notification. Once
 * registerShareListener has run, each matching push is parsed, saved for the current user and
 * shown as notification 120. A "brametra.refresh.msg" dispatch then goes out through
 * PushDispatcher.
 */
package com.brametra.mobile.ui.msg;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.device2.ShareMsg;

import org.json.JSONObject;

/**
 * 内容 : 分享资料提示通知。
 */
public class MsgShareNotifier
{
	public static void registerShareListener()
	{
		PushDispatcher.addListener("share.msg", new PushDispatcher.PushListener() {
			@Override
			public void onReceive(JSONObject json)
			{
				onShareMessage(json);
			}
		});
	}

	public static void onShareMessage(JSONObject json)
	{
		// 保存分享消息到本地，并显示提示栏
		ShareMsg msg = MsgBiz.parseShareMsg(json);
		// The save happens before the notification and the refresh dispatch, so the refresh comes
		// only after the new message has been stored.
		MsgBiz.saveShareMsg(msg, UserManager.getUserInfo());
		showShareNotification(AppRuntime.getInstance().context, msg);

		//发起消息刷新命令
		PushDispatcher.dispatch("brametra.refresh.msg");
	}

	//显示本地提示通知信息。
	private static void showShareNotification(Context context, ShareMsg msg)
	{
		// A sender named "A" sharing a title "B" gives “A” 给您分享了  “B” !
		String content = "“" + msg.src_user_name + "” 给您分享了  “" + msg.title + "” !";
		// Every share uses 120 both as the launch intent's request code and as the notification
		// id.
		PendingIntent pendingIntent = AppNotification.buildLaunchIntent(context, "120", 120);
		AppNotification notification = new AppNotification(context);
		notification.notifyId = 120;
		notification.title = "新消息";
		notification.content = content;
		notification.ticker = content;
		notification.smallIconId = R.drawable.notify_icon;
		notification.soundUri = Uri.parse("android.resource://" + AppRuntime.getInstance().context.getPackageName() + "/" + R.raw.message);
		notification.vibrate = true;
		notification.contentIntent = pendingIntent;
		notification.show();
	}
}
