/*
 * Applies timer-relation sync messages to a list of CronTask entries that the caller owns. Add,
 * update and delete are keyed by timer_id, bulk delete by scene id plus scene type, and scene
 * lookups return deep copies. Each message carries its data under "cmd_content". A missing key or
 * a wrong type makes the method return false, and because every field is read before the list is
 * touched, the list is then unchanged. A true result only means the message parsed; an absent or
 * already present entry is logged, not reported to the caller.
 */
package com.brametra.mobile.device;

import com.brametra.mobile.d.model.CronTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationTimeBiz {
	/**
	 * 添加定时关联动作
	 */
	public static boolean addTimerRelation(List<CronTask> timeRelationMgr,
			JSONObject json) {
		try {
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			CronTask tr = new CronTask();
			tr.cron_tab = cmd_content.getString("cron_tab");
			// The "param" string is stored Base64-decoded, not as received.
			tr.param = Base64Util.decodeBase64(cmd_content.getString("param"));
			tr.timer_id = cmd_content.getString("timer_id");
			tr.uc_addr = cmd_content.getString("uc_addr");
			tr.uc_type = cmd_content.getInt("uc_type");
			tr.uc_cate = cmd_content.getInt("uc_cate");
			tr.uc_cf = cmd_content.getString("uc_cf");
			tr.uc_cm = cmd_content.getString("uc_cm");
			tr.uc_ct = cmd_content.getString("uc_ct");
			tr.uc_id = cmd_content.getString("uc_id");
			tr.uc_scene_id = cmd_content.getString("uc_scene_id");
			tr.uc_scene_type = cmd_content.getInt("uc_scene_type");
			// Add and update share the same replace-then-append steps and differ only in which
			// case they log; here an existing timer_id is the unexpected case. The replaced entry
			// moves to the end of the list, and the break means only the first entry with that
			// timer_id is removed.
			boolean hasCache = false;
			for (int i = 0; i < timeRelationMgr.size(); i++) {
				if (timeRelationMgr.get(i).timer_id
						.equals(tr.timer_id)) {
					timeRelationMgr.remove(i);
					hasCache = true;
					break;
				}
			}
			timeRelationMgr.add(tr);
			if (hasCache) {
				LogManager
						.error("com.brametra.sdk.biz.RelationTimeBiz",
								"tcr_add() 该时间关联已经存在，添加异常  time_id："
										+ tr.timer_id);
			}
			return true;
		} catch (JSONException e) {
			LogManager.errorWithException("tcr_add() 添加时钟关联的关联关系  json:"
					+ json, e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 更新定时关联动作
	 */
	public static boolean updateTimerRelation(List<CronTask> timeRelationMgr,
			JSONObject json) {
		try {
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			CronTask tr = new CronTask();
			tr.cron_tab = cmd_content.getString("cron_tab");
			tr.param = Base64Util.decodeBase64(cmd_content.getString("param"));
			tr.timer_id = cmd_content.getString("timer_id");
			tr.uc_addr = cmd_content.getString("uc_addr");
			tr.uc_type = cmd_content.getInt("uc_type");
			tr.uc_cate = cmd_content.getInt("uc_cate");
			tr.uc_cf = cmd_content.getString("uc_cf");
			tr.uc_cm = cmd_content.getString("uc_cm");
			tr.uc_ct = cmd_content.getString("uc_ct");
			tr.uc_id = cmd_content.getString("uc_id");
			tr.uc_scene_id = cmd_content.getString("uc_scene_id");
			tr.uc_scene_type = cmd_content.getInt("uc_scene_type");
			// Here a missing timer_id is what gets logged, yet the new entry is still appended, so
			// an update for an unknown timer acts as an add.
			boolean hasCache = false;
			for (int i = 0; i < timeRelationMgr.size(); i++) {
				if (timeRelationMgr.get(i).timer_id
						.equals(tr.timer_id)) {
					timeRelationMgr.remove(i);
					hasCache = true;
					break;
				}
			}
			timeRelationMgr.add(tr);
			if (!hasCache) {
				LogManager
						.error("com.brametra.sdk.biz.RelationTimeBiz",
								"tcr_update() 该时间关联不存在，更新异常 time_id："
										+ tr.timer_id);
			}
			return true;
		} catch (JSONException e) {
			LogManager.errorWithException(
					"tcr_update() 更新时钟关联的关联关系  json:" + json, e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除定时关联动作
	 */
	public static boolean deleteTimerRelation(List<CronTask> timeRelationMgr,
			JSONObject json) {
		try {
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			String time_id = cmd_content.getString("timer_id");
			// Only the first entry with a matching timer_id is removed. No CronTask is built, so
			// the other cmd_content fields need not be present.
			boolean hasCache = false;
			for (int i = 0; i < timeRelationMgr.size(); i++) {
				if (timeRelationMgr.get(i).timer_id.equals(time_id)) {
					timeRelationMgr.remove(i);
					hasCache = true;
					break;
				}
			}
			if (!hasCache) {
				LogManager
						.error("com.brametra.sdk.biz.RelationTimeBiz",
								"tcr_del() 该时间关联不存在，删除异常 time_id："
										+ time_id);
			}
			return true;
		} catch (JSONException e) {
			LogManager.errorWithException("tcr_del() 删除时钟关联的关联关系  json:"
					+ json, e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 批量删除定时关联动作
	 */
	public static boolean bulkDeleteTimerRelation(
			List<CronTask> timeRelationMgr, JSONObject json) {
		try {
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			String uc_scene_id = cmd_content.getString("uc_scene_id");
			int uc_scene_type = cmd_content.getInt("uc_scene_type");
			boolean hasCache = false;

			// Iterator.remove drops every match in one pass without a
			// ConcurrentModificationException. With entries of scene "5", "5" and "7", all of type
			// 1, a request for "5" and 1 removes the first two. Appending "" turns a null scene id
			// into "null" instead of throwing.
			if (timeRelationMgr != null) {
				for (Iterator<CronTask> iterator = timeRelationMgr
						.iterator(); iterator.hasNext();) {
					CronTask relation = iterator.next();
					if ((relation.uc_scene_id + "").equals(uc_scene_id)
							&& relation.uc_scene_type == uc_scene_type) {
						iterator.remove();
						hasCache = true;
					}
				}
			}
			if (!hasCache) {
				LogManager
						.error("com.brametra.sdk.biz.RelationTimeBiz",
								"tcr_bulkdel() 该时间关联不存在，删除异常 uc_scene_id："
										+ uc_scene_id);
			}
			return true;
		} catch (JSONException e) {
			LogManager.errorWithException(
					"tcr_bulkdel() 删除时钟关联的关联关系  json:" + json, e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 根据sceneId获取定时关联
	 */
	public static List<CronTask> findRelationsBySceneId(
			List<CronTask> timeRelationMgr, String uc_scene_id) {
		// Returns an empty list when nothing matches. Each match is copied with deepClone so the
		// caller can change the result without touching the shared list, and an entry whose clone
		// throws is left out.
		List<CronTask> timerRelations = new ArrayList<>();
		for (int i = 0; i < timeRelationMgr.size(); i++) {
			CronTask relation = timeRelationMgr.get(i);
			if (relation.uc_scene_id.equals(uc_scene_id)) {
				try {
					timerRelations.add((CronTask) relation.deepClone());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return timerRelations;
	}
}
