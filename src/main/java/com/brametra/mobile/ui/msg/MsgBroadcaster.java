/*
 * Sends an app-wide broadcast with action "msg_dispatch_action" and puts the given data type into
 * the "data_type" extra.
 */
package com.brametra.mobile.ui.msg;

import android.content.Intent;

import com.brametra.mobile.AppRuntime;

/**
 * 内容 : 广播消息的类。
 */
public class MsgBroadcaster
{
	/**
	 * 广播消息分发。
	 * @param dataType 消息数据类型。
	 */
	public static void broadcastDataType(String dataType)
	{
		Intent intent = new Intent("msg_dispatch_action");
		intent.putExtra("data_type", dataType);
		AppRuntime.getInstance().context.sendBroadcast(intent);
	}
}
