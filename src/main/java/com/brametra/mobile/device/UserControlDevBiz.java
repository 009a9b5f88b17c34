/*
 * Keeps a list of device-to-user bindings (DeviceBind records of user id, device id and channel)
 * in step with "udr_sync" push messages, and answers lookups on that list. registerSyncListener
 * hooks syncUserControl to PushDispatcher so each such push is applied to AppRuntime's sceneList.
 * syncUserControl picks add, update or delete from the "cmd" field, then broadcasts a refresh
 * intent so screens reload. The helpers change the passed list in place, and they log rather than
 * reject a duplicate add or a missing update or delete target.
 */
package com.brametra.mobile.device;

import android.content.Intent;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.DeviceBind;
import com.brametra.mobile.service.PushDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

public class UserControlDevBiz {
	public static void registerSyncListener() {
		PushDispatcher.register("udr_sync", new PushDispatcher.PushListener() {

			@Override
			public void onReceive(JSONObject json) {
				syncUserControl(AppRuntime.getInstance().sceneList, json);
			}
		});
	}

	/**
	 * 
	 * 作用：同步用户控制设备的动作 参数：user_control_mgr 用户控制动作集合
	 * json 同步数据 返回值：DeviceBind对象
	 */
	public static DeviceBind syncUserControl(
			List<DeviceBind> user_control_mgr, JSONObject json) {
		LogManager.debug("com.brametra.sdk.biz.UserControlDevBiz", "udr_sync() 同步json="
				+ json);
		DeviceBind device_bind = new DeviceBind();
		try {
			String cmd = json.getString("cmd");
			// An unknown cmd changes nothing and returns the empty DeviceBind built above, yet the
			// broadcast below still goes out. A helper that fails returns null without stopping
			// the broadcast. If reading "cmd" fails, the broadcast is skipped and null is
			// returned.
			if (cmd.equals("add.udr")) {
				device_bind = addUserControl(user_control_mgr, json);
			} else if (cmd.equals("update.udr")) {
				device_bind = updateUserControl(user_control_mgr, json);
			} else if (cmd.equals("del.udr")) {
				device_bind = deleteUserControl(user_control_mgr, json);
			}
			// 发布Intent通知界面进行数据更新
			Intent intent = new Intent("com.brametra.data.refresh");
			intent.putExtra("data_type",
					"data_refresh_user_control");
			AppRuntime.getInstance().context.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			device_bind = null;
		}
		return device_bind;
	}

	/**
	 * 添加udr 参数：user_control_mgr 用户控制动作集合 json 同步接受的JSON数据 返回值：DeviceBind对象
	 */
	private static DeviceBind addUserControl(List<DeviceBind> user_control_mgr,
			JSONObject json) {
		DeviceBind device_bind = null;
		if (user_control_mgr == null || json == null) {
			return device_bind;
		}
		try {
			device_bind = new DeviceBind();
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			device_bind.user_id = cmd_content.getString("user_id");
			device_bind.dev_id = cmd_content.getInt("dev_id");
			device_bind.dev_channel = cmd_content.getInt("dev_channel");
			boolean has_record_in_mgr = false;
			// Matching uses user id, device id and channel together, so (u1, 3, 2) and (u2, 3, 2)
			// are kept as two bindings. A full match is replaced, and the new binding goes to the
			// end of the list.
			for (int i = 0; i < user_control_mgr.size(); i++) {
				DeviceBind dev = user_control_mgr.get(i);
				if (dev.user_id.equals(device_bind.user_id)
						&& dev.dev_id == device_bind.dev_id
						&& dev.dev_channel == device_bind.dev_channel) {
					has_record_in_mgr = true;
					user_control_mgr.remove(i);
					break;
				}
			}
			user_control_mgr.add(device_bind);
			if (has_record_in_mgr) {
				LogManager
						.error("com.brametra.sdk.biz.UserControlDevBiz",
								"add_udr() 添加设备绑定用户数据，发现已经存在该记录："
										+ device_bind);
			}
		} catch (Exception e) {
			e.printStackTrace();
			device_bind = null;
			LogManager.errorWithException("com.brametra.sdk.biz.UserControlDevBiz",
					e);
		}
		return device_bind;
	}

	/**
	 * 更新udr 参数：user_control_mgr 用户控制动作集合 json 同步接受的JSON数据 返回值：DeviceBind对象
	 */
	private static DeviceBind updateUserControl(
			List<DeviceBind> user_control_mgr, JSONObject json) {
		DeviceBind device_bind = null;
		if (user_control_mgr == null || json == null) {
			return device_bind;
		}
		try {
			device_bind = new DeviceBind();
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			device_bind.user_id = cmd_content.getString("user_id");
			device_bind.dev_id = cmd_content.getInt("dev_id");
			device_bind.dev_channel = cmd_content.getInt("dev_channel");
			boolean has_record_in_mgr = false;
			// Unlike add and delete, this match ignores user_id, so an update for (u2, 3, 2)
			// replaces an existing (u1, 3, 2) and moves that channel to the new user. If nothing
			// matches, the new binding is still added.
			for (int i = 0; i < user_control_mgr.size(); i++) {
				DeviceBind dev = user_control_mgr.get(i);
				if (dev.dev_id == device_bind.dev_id
						&& dev.dev_channel == device_bind.dev_channel) {
					has_record_in_mgr = true;
					user_control_mgr.remove(i);
					break;
				}
			}
			user_control_mgr.add(device_bind);
			if (!has_record_in_mgr) {
				LogManager
						.error("com.brametra.sdk.biz.UserControlDevBiz",
								"update_udr() 更新设备绑定用户数据，发现不存在该记录："
										+ device_bind);
			}
		} catch (Exception e) {
			e.printStackTrace();
			device_bind = null;
			LogManager.errorWithException("com.brametra.sdk.biz.UserControlDevBiz",
					e);
		}
		return device_bind;
	}

	/**
	 * 删除udr 参数：user_control_mgr 用户控制动作集合 json 同步接受的JSON数据 返回值：DeviceBind对象
	 */
	private static DeviceBind deleteUserControl(
			List<DeviceBind> user_control_mgr, JSONObject json) {
		DeviceBind device_bind = null;
		if (user_control_mgr == null || json == null) {
			return device_bind;
		}
		try {
			// The DeviceBind returned is built from the message and comes back whether or not a
			// matching binding was removed; only a failure while reading gives null.
			device_bind = new DeviceBind();
			JSONObject cmd_content = json.getJSONObject("cmd_content");
			device_bind.user_id = cmd_content.getString("user_id");
			device_bind.dev_id = cmd_content.getInt("dev_id");
			device_bind.dev_channel = cmd_content.getInt("dev_channel");
			boolean has_record_in_mgr = false;
			for (int i = 0; i < user_control_mgr.size(); i++) {
				DeviceBind dev = user_control_mgr.get(i);
				if (dev.user_id.equals(device_bind.user_id)
						&& dev.dev_id == device_bind.dev_id
						&& dev.dev_channel == device_bind.dev_channel) {
					has_record_in_mgr = true;
					user_control_mgr.remove(i);
					break;
				}
			}
			if (!has_record_in_mgr) {
				LogManager
						.error("com.brametra.sdk.biz.UserControlDevBiz",
								"del_udr() 删除设备绑定用户数据，发现不存在该记录："
										+ device_bind);
			}
		} catch (Exception e) {
			e.printStackTrace();
			device_bind = null;
			LogManager.errorWithException("com.brametra.sdk.biz.UserControlDevBiz",
					e);
		}
		return device_bind;
	}

	/**
	 * 根据devid找到相关联的设备，按通道排序
	 */
	public static List<DeviceBind> getByDevId(
			List<DeviceBind> user_control_mgr, int dev_id) {
		// The result holds the same DeviceBind objects as the list, not copies, and is empty when
		// none match.
		List<DeviceBind> devices = new ArrayList<>();

		for (int i = 0; i < user_control_mgr.size(); i++) {
			if (user_control_mgr.get(i).dev_id == dev_id) {
				devices.add(user_control_mgr.get(i));
			}
		}
		Collections.sort(devices, new DevChannelComparator());
		return devices;
	}

	/**
	 * Orders by channel, ascending. It compares with < and == instead of subtracting, so extreme
	 * int channels cannot overflow the result. Collections.sort is stable, so bindings on the same
	 * channel keep their list order.
	 */
	private static class DevChannelComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareChannel((DeviceBind) lhs, (DeviceBind) rhs);
		}

		public int compareChannel(DeviceBind o1, DeviceBind o2) {
			return o1.dev_channel < o2.dev_channel ? -1
					: (o1.dev_channel == o2.dev_channel ? 0 : 1);
		}
	}

	/**
	 * 删除列表中与该设备关联的信息
	 * 
	 * @param user_control_mgr
	 *            用户控制动作集合
	 * @param dev_id
	 *            设备id
	 */
	public static boolean removeByDevId(List<DeviceBind> user_control_mgr,
			int dev_id) {
		boolean deleted = false;
		// Every binding of the device is removed through the iterator in one pass. The result is
		// true if at least one was removed, and false for an empty list or when nothing matches.
		Iterator<DeviceBind> iterator = user_control_mgr.iterator();
		while (iterator.hasNext()) {
			DeviceBind control = iterator.next();
			if (control.dev_id == dev_id) {
				iterator.remove();
				deleted = true;
			}
		}
		return deleted;
	}

}
