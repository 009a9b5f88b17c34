/*
 * Fetches messages missed since the newest known send time and stores them. Each run happens on
 * the timer thread and only while online. It derives a start time from the database and saved
 * settings, then fetches pages through queryMissingMsgPage, which hands share and system messages
 * to the two handlers and returns counts in a map that MissingMsgResult parses. Another page
 * follows while either list came back full, queried from the previous page's last time. Afterwards
 * it broadcasts refresh intents, may post one share notification and a tip on the main thread, and
 * saves a merged time.
 */
package com.brametra.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.AppSettings;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.sync.UserSyncHandler;
import com.brametra.mobile.model.SysMessage;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.mobile.ui.msg.MsgComparator;
import com.brametra.mobile.ui.newmain.TipCenter;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;
import org.app.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Extends TimerTask so MissingMsgScheduler can schedule it. pendingShareMsg carries state from
 * handleShareMsgs to the end of queryMissingMsg within a run.
 */
public class MissingMsgTask extends TimerTask {
	
	/** 与last_share_msg_id对应的分享消息，查询结束后用于发出通知 */
	private ShareMsg pendingShareMsg;
	
	/** 收到新消息是否发出通知 */
	private boolean notifyEnabled = true;
	
	/** 分享消息条数等于该值时继续查询下一页 */
	private final int maxShareCount = 20;
	/** 系统消息条数等于该值时继续查询下一页 */
	private final int maxSysCount = 20;
	/** 查询几天内的的消息 */
	private int daysBack = 7;
	
	// -----------------------------------------------
	
	private final static String LOG_SOURCE = "LoadMissingMsgTask";
	
	private Context context;
	public String taskName;
	
	/**
	 * The runtime singleton is captured once; its locked flag and context are used only after
	 * messages were handled.
	 */
	private AppRuntime runtime;
	
	/** 构造函数 */
	public MissingMsgTask(Context context, String taskName) {
		this.taskName = taskName;
		this.context = context;
		runtime = AppRuntime.getInstance();
	}
	
	// ----------------------------------------------
	
	/** 任务运行 */
	@Override
	public void run() {
		ThreadUtil.setBackgroundThreadPriority();
		
		// When offline the run does nothing at all, so no time is saved and no broadcast is sent.
		if(UserManager.isOnline())
			this.loadMissingMsg();
	}
	
	/** 开始查询新消息 */
	public ApiResult loadMissingMsg() {
		ApiResult ret;
		String last_time = getLastMsgTime();
		// An empty time, for example after the database lookup threw, falls back to daysBack (7)
		// days before now, so the query starts a week back.
		if(TextUtils.isEmpty(last_time)) {
			// 取daysBack天之前的时间
			last_time = DateUtils.formatDaysAgo(this.daysBack);
		}
		
		ret = this.queryMissingMsg(last_time);
		return ret;
	}
	
	/** 从数据库查询服务器端最后一条消息的时间(用于获取msg/missing) */
	public String getLastMsgTime() {
		String latest_saved = "", last_time = "";
		AccountInfo user = UserManager.getUserInfo();
		
		try {
			// Merges the two times DBManager returns for this home and mobile with the AppSettings
			// timestamp, so a time saved by an earlier run counts even when no stored message
			// carries it. A null user or any other exception leaves last_time empty.
			String[] latest = DBManager.getLatestSendTimes(user.home_id, user.mobile);
			last_time = DateUtils.latestOf(new String[]{latest[0], latest[1], AppSettings.getMsgLastTimestamp(user.mobile)});
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException(LOG_SOURCE, e);
		}
		
		latest_saved = MsgBiz.normalizeSendTime(last_time);
		LogManager.debug(LOG_SOURCE, "getLastMsgTime() 收到过的最后消息的时间=" + latest_saved);
		
		return latest_saved;
	}
	
	/** 查询服务器端最后一条消息的时间(用于保存最后时间) */
	public String getLastSavedTime() {
		String latest_time = "";
		AccountInfo user = UserManager.getUserInfo();
		
		try {
			String[] latest = DBManager.getLatestSendTimes(user.home_id, user.mobile);
			
			// Differs from getLastMsgTime only by leaving out the AppSettings timestamp, so only
			// database times count.
			latest_time = DateUtils.latestOf(new String[]{latest[0], latest[1]});
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException(LOG_SOURCE, e);
		}
		
		return MsgBiz.normalizeSendTime(latest_time);
	}
	
	/** 开始查询丢失消息 */
	public ApiResult queryMissingMsg(String last_time) {
		LogManager.info(LOG_SOURCE, "startLoadMissingMsg() 开始-查询遗漏消息……");
		
		int handle_share_count = 0, handle_sys_count = 0;
		int share_count = 0, sys_count = 0;
		int index = 1;
		String temp_time = "";
		
		ApiResult ret = new ApiResult();
		ret.code = -1;
		
		try {
			Map<String, Object> map = queryMissingMsgPage(last_time);
			MissingMsgResult result = new MissingMsgResult(map);
			ret.code = result.ret;
			// A failed first page returns at once: nothing is broadcast and no time is saved.
			if(!ret.isSuccess()) {
				LogManager.info(LOG_SOURCE, "startLoadMissingMsg() 1 查询遗漏消息异常ret=" + ret.code);
				
				return ret;
			}
			
			temp_time = result.lastTime;
			handle_share_count += result.handleShareCount;
			handle_sys_count += result.handleSysCount;
			share_count = result.shareCount;
			sys_count = result.sysCount;
			LogManager.info(
					LOG_SOURCE,
					"startLoadMissingMsg() 1 查询遗漏消息temp_time=, curr_last_time=" + temp_time +
							", handle_share_count=" + handle_share_count +
							", handle_sys_count=" + handle_sys_count +
							", share_count=" + share_count +
							", sys_count=" + sys_count
			);
			
			// 分享消息或系统消息条数达到每页上限时，以本页最后时间继续查询下一页
			String curr_last_time = "";
			String next_time;
			// Paging continues while the last page gave a non-empty last time that differs from
			// the time it was queried from, and either list was full. Example: page 1 from T0
			// returns 20 share messages ending at T1, so page 2 is queried from T1. If it returns
			// 5 share and 3 system messages ending at T2, curr_last_time becomes T1 and temp_time
			// becomes T2, and the next pass breaks because neither count is 20.
			while((temp_time != null && !temp_time.equals("")) && !temp_time.equals(curr_last_time)) { 
				if(share_count == maxShareCount || sys_count == maxSysCount) {
					
					index++;
					map = queryMissingMsgPage(temp_time);
					result = new MissingMsgResult(map);
					ret.code = result.ret;
					if(!ret.isSuccess()) {
						LogManager.info(LOG_SOURCE, "startLoadMissingMsg() " + index + " 查询遗漏消息异常ret=" + ret.code);
						// A failed later page stops paging with ret.code holding that failure, but
						// the broadcasts and time save below still run for the pages already
						// handled.
						curr_last_time = temp_time;
						break;
					}
					
					next_time = result.lastTime;
					handle_share_count += result.handleShareCount;
					handle_sys_count += result.handleSysCount;
					share_count = result.shareCount;
					sys_count = result.sysCount;
					
					LogManager.info(
							LOG_SOURCE,
							"startLoadMissingMsg() " + index + " 查询遗漏消息" +
									"temp_time=" + temp_time +
									", curr_last_time=" + next_time +
									", handle_share_count=" + handle_share_count +
									", handle_sys_count=" + handle_sys_count +
									", share_count=" + share_count +
									", sys_count=" + sys_count
					);
					// curr_last_time is the time the latest page was queried from, and it is what
					// gets saved; the page's own last time only drives the next query. With a
					// single page it stays empty, and saveLastMsgTime then merges an empty string
					// with the database time.
					curr_last_time = temp_time;
					temp_time = next_time;
				} else
					break;
			}
			
			if(handle_sys_count > 0) {
				this.runtime.locked = true;
				AppRuntime.active = true;
				
				// 发送消息列表刷新事件
				Intent intent = new Intent("com.brametra.friend.msg");
				intent.putExtra("type", "");
				this.context.sendBroadcast(intent);
			}
			
			if(handle_share_count > 0) {
				// pendingShareMsg is the share message whose msg_id matched last_share_msg_id on
				// any page, and the last match wins. It may be null, which notifyShareMsg
				// ignores. It is cleared so a later run does not notify the same message again.
				notifyShareMsg(pendingShareMsg);
				pendingShareMsg = null;
				
			}
			
			LogManager.debug(LOG_SOURCE,
					"handle_share_count=" + handle_share_count +
							", handle_sys_count=" + handle_sys_count +
							", share_count=" + share_count +
							", sys_count=" + sys_count
			);
			if(handle_share_count > 0 || handle_sys_count > 0) {
				// 发送消息刷新广播，并在主线程显示消息提示
				Intent intent = new Intent("brametra.refresh.msg");
				this.runtime.context.sendBroadcast(intent);
				
				// This code runs on the Timer's thread, so TipCenter is reached by posting to a
				// Handler on the main Looper.
				Handler handle = new Handler(Looper.getMainLooper());
				handle.post(new Runnable() {
					@Override
					public void run() {
						
						TipCenter.getInstance().showTip(2);
					}
					
				});
			}
			
			// Reached after any successful first page, even when no message was handled.
			this.saveLastMsgTime(curr_last_time);
			
		} catch (Exception e) {
			LogManager.errorWithException(LOG_SOURCE, e);
			// An exception here also skips saveLastMsgTime, and the returned code becomes 652.
			ret.code = 652;
		}
		
		LogManager.info(LOG_SOURCE, "startLoadMissingMsg() 结束-查询遗漏消息……");
		
		return ret;
	}
	
	// ----------------------------------------------
	
	/** 查询一页丢失消息 */
	public Map<String, Object> queryMissingMsgPage(String last_time) {
		// On a failed query the map holds only ret, so MissingMsgResult keeps lastTime null and
		// all counts 0.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String the_last_time = "";
			int handle_share_count = 0, handle_sys_count = 0;
			int share_count = 0, sys_count = 0;
			
			ApiResult ret = MsgBiz.queryMissingMsg(last_time);
			map.put("ret", ret.code);
			if(ret.isSuccess()) {
				// ret.data must be a HashMap; any other type throws ClassCastException, and the
				// catch below turns that into ret 652.
				HashMap<String, Object> m = (HashMap<String, Object>) ret.data;
				ArrayList<ShareMsg> list_share = (ArrayList<ShareMsg>) m.get("share_msg");
				ArrayList<SysMessage> list_sys = (ArrayList<SysMessage>) m.get("sys_msg");
				
				// These are the page's returned totals (share from msg_count), distinct from the
				// handled counts, and they drive the full-page check in queryMissingMsg.
				if(m.get("msg_count") != null) share_count = (Integer) m.get("msg_count");
				if(m.get("sys_count") != null) sys_count = (Integer) m.get("sys_count");
				if(m.get("last_time") != null) the_last_time = (String) m.get("last_time");
				
				// 最后一条分享消息的msg_id，匹配的消息用于发出通知
				String last_share_msg_id = "";
				if(m.get("last_share_msg_id") != null) last_share_msg_id = (String) m.get("last_share_msg_id");
				
				if(list_share != null && list_share.size() > 0) {
					handle_share_count = handleShareMsgs(list_share, last_share_msg_id);
				}
				if(list_sys != null && list_sys.size() > 0) {
					handle_sys_count = handleSystemMsgs(list_sys);
				}
				
				map.put("the_last_time", the_last_time);
				map.put("handle_share_count", handle_share_count);
				map.put("handle_sys_count", handle_sys_count);
				map.put("share_count", share_count);
				map.put("sys_count", sys_count);
				
			} else {
				LogManager.error(LOG_SOURCE, "subLoadMissingMsg() 获取PUSH失败消息异常ret=" + ret.code);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException(LOG_SOURCE, e);
			
			map.put("ret", 652);
		}
		
		return map;
	}
	
	private int handleSystemMsgs(ArrayList<SysMessage> list_sys) {
		int count = 0;
		if(list_sys == null || list_sys.size() == 0) {
			return count;
		}
		
		for(int i = 0; i < list_sys.size(); i++) {
			SysMessage sys = list_sys.get(i);
			
			
			// Types 2 and 3 go to updateInviteMsgStatus by msg_id. Type 1 is deleted and then
			// saved again, replacing a stored copy. Any other type is neither stored nor counted.
			if(sys.type.equals("2") || sys.type.equals("3")) {
				count++;
				
				DBManager.updateInviteMsgStatus(sys.type, sys.msg_id);
				
			} else if(sys.type.equals("1")) {
				count++;
				
				DBManager.deleteSysMsg(sys, "0");
				
				MsgBiz.saveMissingSysMsg(sys);
			}
		}
		
		return count;
	}
	
	private int handleShareMsgs(ArrayList<ShareMsg> list_share, String last_share_msg_id) {
		// 排序后逐条处理并保存
		Collections.sort(list_share, new MsgComparator());
		
		// The list is sorted in place with MsgComparator first, so messages are saved, and
		// last_share_msg_id matches are met, in that order.
		int count = 0;
		
		for(int i = 0; i < list_share.size(); i++) {
			ShareMsg share = list_share.get(i);
			// Messages with a null or empty type are skipped and not counted; every other one is
			// counted and saved whatever its type.
			if(share == null || share.type == null || share.type.equals("")) {
				continue;
				
			} else {
				count++;
				
				// user.join_home messages are notified at once and never become pendingShareMsg.
				// Other messages are compared by msg_id only when a last_share_msg_id was given.
				if(share.type.equals("user.join_home")) {
					UserSyncHandler.showNotification(share);
					MsgBiz.showNewMsgTip(share);
					
				} else if(!TextUtils.isEmpty(last_share_msg_id)) {
					if(share.msg_id.equals(last_share_msg_id)) {
						pendingShareMsg = share;
					}
				}
				
				MsgBiz.saveMissingShareMsg(share, UserManager.getUserInfo());
			}
		}
		
		return count;
	}
	
	private void notifyShareMsg(ShareMsg sharemsg) {
		if(!notifyEnabled)
			return;
		
		if(sharemsg != null) {
			// portal_video messages show only the title; others show title and desc joined by a
			// space.
			if(sharemsg.type.equals("portal_video")) {
				AppNotification.sendSysMsgNotification(context, sharemsg.src_user_name, sharemsg.title);
				
			} else {
				AppNotification.sendSysMsgNotification(context, sharemsg.src_user_name, sharemsg.title + " " + sharemsg.desc);
			}
			
			LogManager.debug(LOG_SOURCE, "notifyShareMsg() 查询遗漏PUSH消息，生成通知栏消息=" + sharemsg.title);
		}
		
	}
	
	// ----------------------------------------------
	
	private void saveLastMsgTime(String last_msg_time) {
		String latest_saved = getLastSavedTime();
		
		// The time passed in is the start time of the last page fetched, not that page's own last
		// time; it is merged with the database times before being stored through MsgBiz.
		String latest_time = DateUtils.latestOf(new String[]{last_msg_time, latest_saved});
		MsgBiz.saveLatestMsgTime(latest_time);
		LogManager.debug(LOG_SOURCE, "loadShareMsg() 从数据库中查询最后消息时间last_time=" + latest_saved);
	}
	
	// ----------------------------------------------
	
	private class MissingMsgResult {
		/**
		 * ret stays -1 and lastTime null when the map is null or empty.
		 */
		int ret = -1;
		String lastTime;
		
		// 当前页处理的分享消息和系统消息数目
		int handleShareCount, handleSysCount;
		
		// 当前页返回的分享消息和系统消息条数
		int shareCount, sysCount;
		
		public MissingMsgResult(Map<String, Object> map) {
			parseResult(map);
		}
		
		public void parseResult(Map<String, Object> map) {
			if(map == null || map.size() == 0) {
				LogManager.error(LOG_SOURCE, "getResultFromMap() 输入的查询遗漏消息处理结果为空……");
				return;
			}
			
			// Each key is read only when present, so a failed page's map, holding just ret, leaves
			// every count at 0.
			if(map.get("ret") != null) ret = (Integer) map.get("ret");
			if(map.get("the_last_time") != null) lastTime = (String) map.get("the_last_time");
			if(map.get("handle_share_count") != null) handleShareCount = (Integer) map.get("handle_share_count");
			if(map.get("handle_sys_count") != null) handleSysCount = (Integer) map.get("handle_sys_count");
			if(map.get("share_count") != null) shareCount = (Integer) map.get("share_count");
			if(map.get("sys_count") != null) sysCount = (Integer) map.get("sys_count");
		}
		
		@Override
		public String toString() {
			return "ret=" + ret +
					", the_last_time=" + lastTime +
					", handle_share_count=" + handleShareCount +
					", handle_sys_count=" + handleSysCount +
					", share_count=" + shareCount +
					", sys_count=" + sysCount;
		}
	}
	
}
