/*
 * Removes overdue confirmation messages of types "bp.confirm" and "weight.confirm" for the current
 * user from the local database. run loads those messages and keeps the ones that MsgBiz.isOvertime
 * reports as overdue. It then deletes them and broadcasts "brametra.refresh.msg". When nothing is
 * loaded or nothing is overdue, it posts 1002 to the handler instead.
 */
package com.brametra.mobile.ui.msg;

import android.content.Intent;
import android.os.Handler;

import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class OverdueMsgTask extends TimerTask
{
	private Handler handler = null;

	public OverdueMsgTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		ThreadUtil.setBackgroundThreadPriority();

		List<ShareMsg> overdueList = new ArrayList<ShareMsg>();

		List<ShareMsg> msgList = this.loadConfirmMessages();
		if(msgList == null || msgList.size() == 0) {
			// 1002 is posted only when there is nothing to delete; after deleting, the task
			// signals through the broadcast instead.
			handler.sendEmptyMessage(1002);
			return;
		}

		for(int i = 0; i < msgList.size(); i++) {
			ShareMsg msg = msgList.get(i);
			if(MsgBiz.isOvertime(msg)){
				overdueList.add(msg);
			}
		}
		if(overdueList.size() == 0) {
			handler.sendEmptyMessage(1002);
			return;
		}

		this.deleteOverdueMessages(overdueList);
	}

	private void deleteOverdueMessages(List<ShareMsg> msgs) {
		// The list is walked from the end but not modified, so the order affects only the sequence
		// of log lines.
		for (int i = msgs.size() - 1; i >= 0; i--) {
			ShareMsg msg = msgs.get(i);
			// Each delete result is only logged, and a failed delete does not stop the remaining
			// ones.
			boolean delete = DBManager.delShareMsg(msg);
			LogManager.debug("OverdueMsgTask", "delOverdueMsg 删除过期消息[" + msg._id + ", " + msg.type + ", " + msg.msg_id + "], 删除结果=" + delete);
		}

		Intent intent = new Intent("brametra.refresh.msg");
		AppRuntime.getInstance().context.sendBroadcast(intent);
	}

	private List<ShareMsg> loadConfirmMessages() {
		List<ShareMsg> list = new ArrayList<ShareMsg>();
		List<String> msg_types = new ArrayList<String>();

		msg_types.add("bp.confirm");
		msg_types.add("weight.confirm");

		// When there is no user info, an empty list is returned, which run handles the same way as
		// having no messages.
		return UserManager.getUserInfo() != null ? DBManager.getShareMsgByTypes(UserManager.getUserInfo().mobile, msg_types)
				: list;
	}
}
