/*
 * Turns device push messages into local state changes and user-facing notices.
 * registerMessageHandlers binds four push keys to static handlers. dev.sync switches on its "cmd"
 * field and updates the in-memory registries: DeviceManager holds plain devices under integer ids,
 * and WiseDeviceManager holds smart devices under string ids. It can also update the LED mode
 * cache, and add, delete and reset commands then record a ShareMsg through handleDevMessage.
 * new_dev and new_wise first clear stored messages for a chip, then either refresh the message
 * list or save a discovery message with notification 123, which the add handlers later cancel.
 * dev.msg sets online flags, trying a speaker lookup first and the center device second, and
 * announces each change by broadcast.
 */
package com.brametra.mobile.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cy_life.mobile.woxi.R;
import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.BroadcastHelper;
import com.brametra.mobile.service.AppNotification;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.msg.MsgBiz;
import com.brametra.mobile.ui.msg.MsgBroadcaster;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.ReLoginActivity;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DeviceVolumeInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.ShareMsg;
import org.app.base.log.LogManager;
import org.app.date.DateUtils;
import org.app.util.codec.base64.Base64Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 处理设备相关的推送消息：
 *  dev.sync 设备属性的消息同步
 *  new_dev / new_wise 发现新设备
 *  dev.msg 设备上下线的消息同步
 */
public class DeviceMsgHandler {
    /**
     * Each listener forwards the whole push JSON to one static handler. A JSONException thrown by
     * a handler leaves onReceive and reaches PushDispatcher, so handlers only run once this
     * registration has happened.
     */
    public static void registerMessageHandlers() {
        // 设备属性的消息同步
        PushDispatcher.register("dev.sync", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) throws JSONException {
                DeviceMsgHandler.handleDevSync(json);
            }
        });

        // 发现新设备消息的推送
        PushDispatcher.register("new_dev", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) throws JSONException {
                DeviceMsgHandler.handleNewDevice(json);
            }
        });

        // 发现新智能设备消息的推送
        PushDispatcher.register("new_wise", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) throws JSONException {
                DeviceMsgHandler.handleNewWise(json);
            }
        });

        // 设备上下线消息同步
        PushDispatcher.register("dev.msg", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject json) throws JSONException {
                DeviceMsgHandler.handleDevOnoffline(json);
            }
        });
    }

    /**
     * 处理设备同步的消息
     */
    public static void handleDevSync(JSONObject json) throws JSONException {
        AppRuntime app = AppRuntime.getInstance();
        Context context = app.context;

        // "cmd" is read outside the try block, so a push without it throws JSONException to the
        // caller instead of being logged by the catch below.
        String strCmd = json.getString("cmd");

        try {

            // A missing or non-object cmd_content makes getJSONObject throw. The catch at the end
            // logs it and no command runs.
            JSONObject jsonDev = json.getJSONObject("cmd_content");
            if (jsonDev == null) {
                return;
            }

            // 设备可用性变更消息
            if (applyAvailability(json)) {
                // 广播告诉首页设备刷新状态
                BroadcastHelper.sendRefreshBroadcast();
                return;
            }

            // optString returns "" for an absent key, so "id" is tried only when "dev_id" is
            // missing or empty.
            String strDevId = jsonDev.optString("dev_id");
            if (TextUtils.isEmpty(strDevId)) {
                strDevId = jsonDev.optString("id");
            }
            // low_v is the only command allowed without an id, because notifyLowBattery works only
            // from the name, location and percent fields.
            if (TextUtils.isEmpty(strDevId) && !strCmd.equals("low_v")) {
                LogManager
                        .error("DeviceMsgHandler", "dev_sync() 设备同步消息，设备ID为空");
                return;
            }

            // Title and text come from the top-level push, not cmd_content. The add/delete/reset
            // branches pass them on, and handleDevMessage stores them as the message text.
            String msgTitle = json.optString("ios_msg_title");
            String msgContent = json.optString("ios_msg_content");

            // The int given to handleDevMessage is 1 for add, 2 for delete, 3 for modify and 4 for
            // reset. handleDevMessage builds a message for type 3 but neither saves nor shows it.
            // For example, "dump.modify" updates the device silently, while "dump.del" removes it,
            // stores the notice and shows notification 126. An unrecognized cmd matches no branch
            // and changes nothing. A non-numeric id in a dump.* branch throws
            // NumberFormatException, which the catch logs.
            if (strCmd.equals("usability")
                    || strCmd.equals("unuse")) {
                // 服务器对设备的可用性变更，不产生消息，只刷新本地的数据
                setDeviceAvailable(context, jsonDev, strDevId,
                        strCmd.equals("usability"));
            } else if (strCmd.equals("dump.del")) {
                // 删除常规设备
                DeviceManager.removeDevice(Integer.valueOf(strDevId));

                // 给提示消息
                handleDevMessage(jsonDev, 2, msgTitle, msgContent);
            } else if (strCmd.equals("dump.reset")) {
                // 重置常规设备
                DeviceManager.removeDevice(Integer.valueOf(strDevId));

                // 给提示消息
                handleDevMessage(jsonDev, 4, msgTitle, msgContent);
            } else if (strCmd.equals("dump.modify")) {
                // 更新常规设备
                updateDumbDevice(jsonDev, strDevId);

                // 给提示消息
                handleDevMessage(jsonDev, 3, msgTitle, msgContent);
            } else if (strCmd.equals("dump.add")) {
                // 添加常规设备
                addDumbDevice(app, context, jsonDev, strDevId);

                // 给提示消息
                handleDevMessage(jsonDev, 1, msgTitle, msgContent);

            } else if (strCmd.equals("dump.vol")) {
                // 设备电量变更
                refreshDeviceVolume(context, jsonDev, strDevId);
            } else if (strCmd.equals("wise.del")) {
                // 删除智能设备
                WiseDeviceManager.deleteDevice(strDevId);

                // 给提示消息
                handleDevMessage(jsonDev, 2, msgTitle, msgContent);
                
                // This runs after the device is deleted and the notice stored. A push without
                // center_control therefore throws here, leaving those effects in place while
                // skipping the relogin. When the deleted device was the host, stored messages of
                // the two listed types are removed, then ReLoginActivity starts with the saved
                // mobile and password.
                boolean b_set_center = jsonDev.getInt("center_control") == 1;
                if (b_set_center) { // 删除的是主机
                    List<String> list_trans = new ArrayList<String>();
                    list_trans.add("10");
                    list_trans.add("wise.req");
                    DBManager.delShareMsgByTypes(list_trans);
                    // 重新登录以重置主本地机信息。
                    ReLoginActivity.start(context, "主机已被重置", "正在更新家庭信息，请稍后...", UserManager.getUserInfo().mobile,
                    		UserManager.getUserInfo().password);
                }
            } else if (strCmd.equals("wise.reset")) {
                // 重置智能设备
                WiseDeviceManager.deleteDevice(strDevId);

                // 给提示消息
                handleDevMessage(jsonDev, 4, msgTitle, msgContent);
            } else if (strCmd.equals("wise.add")) {
                // 添加智能设备
                addWiseDevice(app, context, jsonDev, strDevId);

                // 给提示消息
                handleDevMessage(jsonDev, 1, msgTitle, msgContent);
                
                // 更改成主机后需要重新登录
                DeviceInfo sup = WiseDeviceManager.getDeviceById(strDevId);
                // The device is read back after addWiseDevice, so the flag reflects what isTypeOne
                // produced from center_control. hubInitializing is set before ReLoginActivity
                // starts.
                if (sup.b_center_control) {
                	MainActivity.hubInitializing = true; // 告诉主机正在初始化
                	// 重新登录以重置主本地机信息。
                    ReLoginActivity.start(context, "", "正在更新家庭信息，请稍后...", UserManager.getUserInfo().mobile,
                    		UserManager.getUserInfo().password);
                }
            } else if (strCmd.equals("wise.modify")) {
                // 修改智能设备
                updateCenterDevice(jsonDev, strDevId);

                // 给提示消息
                handleDevMessage(jsonDev, 3, msgTitle, msgContent);
            } else if (strCmd.equals("low_v")) {
                // 电量报警消息
                notifyLowBattery(json, strCmd, jsonDev);
            } else if (strCmd.equals("add.pattern")) {
            	// 添加或修改LED模式
            	addLedPattern(jsonDev);
            } else if (strCmd.equals("del.pattern")) {
            	// 删除LED模式
            	deleteLedPattern(jsonDev);
            }
        } catch (Exception e) {
            // Any exception in a branch is logged and swallowed, so every step after the failing
            // one is skipped and the push is not retried.
            e.printStackTrace();
            LogManager.errorWithException("DeviceMsgHandler", e);
        }
    }
    
    /** 添加LED模式 */
    private static void addLedPattern(JSONObject jsonObject) {
    	// The mode is cached under the integer dev_id, built from the same object. The refresh
    	// broadcast is sent only when both the read and the put succeed. On JSONException, neither
    	// happens.
    	try {
			DeviceCache.putLedMode(jsonObject.getInt("dev_id"), LedMode.createFromJson(jsonObject));
			// 发送刷新数据广播
			Intent intent = new Intent("com.brametra.data.refresh");
	        intent.putExtra("data_type", "data_refresh_led_model");
	        AppRuntime.getInstance().context.sendBroadcast(intent);
		} catch (JSONException e) {
			LogManager.errorWithException("DeviceMsgHandler", e);
		}
    }
    /** 删除LED模式 */
    private static void deleteLedPattern(JSONObject jsonObject) {
    	// Both dev_id and mode_id must be present as integers, or nothing is removed and no
    	// broadcast goes out.
    	try {
			DeviceCache.removeLedMode(jsonObject.getInt("dev_id"), jsonObject.getInt("mode_id"));
			// 发送刷新数据广播
			Intent intent = new Intent("com.brametra.data.refresh");
	        intent.putExtra("data_type", "data_refresh_led_model");
	        AppRuntime.getInstance().context.sendBroadcast(intent);
		} catch (JSONException e) {
			LogManager.errorWithException("DeviceMsgHandler", e);
		}
    }
	
    /**
     * 刷新设备的电量
     */
    private static void refreshDeviceVolume(Context context, JSONObject jsonDev,
            String strDevId) throws JSONException {
        // Only plain devices carry volume data here, so the id must parse as an integer. An
        // unknown id is logged and ignored.
        DumbDevice device = DeviceManager.getDeviceById(Integer
                .valueOf(strDevId));
        if (device == null) {
            LogManager.error("DeviceMsgHandler",
                    "dev_sync() 同步设备电量，找不到设备=" + jsonDev.toString());
            return;
        }

        // 同步该设备的电量信息
        DeviceVolumeInfo volume_info = new DeviceVolumeInfo();

        // getString throws when a key is absent, but an empty value is tolerated and leaves the
        // fresh object's default. For example, vol "3.7", vol_percent "" and signal "80" yield vol
        // 3.7, the default percent and signal 80.
        String strVol = jsonDev.getString("vol");
        if (!TextUtils.isEmpty(strVol)) {
            volume_info.vol = Double.valueOf(strVol);
        }

        String strVolPercent = jsonDev.getString("vol_percent");
        if (!TextUtils.isEmpty(strVolPercent)) {
            volume_info.percent = Integer.valueOf(strVolPercent);
        }

        String str_signal_strength = jsonDev.getString("signal");
        if (!TextUtils.isEmpty(str_signal_strength)) {
            volume_info.signal_strength = Integer.valueOf(str_signal_strength);
        }

        // The whole DeviceVolumeInfo on the device is replaced, not merged. Every report therefore
        // also marks usability true, and fields sent empty drop back to defaults.
        volume_info.usability = true;

        // 替换新的设备电量信息
        device.vol_info = volume_info;

        // 发送数据刷新广播
        Intent intent = new Intent("com.brametra.data.refresh");
        // data_refresh_device_all is also sent by setDeviceAvailable. Receivers filter on this
        // extra to reload the device list.
        intent.putExtra("data_type", "data_refresh_device_all");
        context.sendBroadcast(intent);
    }

    /**
     * 添加电量报警消息
     */
    private static void notifyLowBattery(JSONObject json, String strCmd,
            JSONObject devInfo) {
        // The command string, normally "low_v", becomes the stored message type. The title is
        // fixed, and the text comes from ios_msg_content when present.
        String msgTitle = "电量告警";

        // 设备名称和位置不一定存在
        String strDevName = devInfo.optString("dev_name");
        // Missing keys give "", so the fallback text is still built. For example, name "Lamp",
        // location "Bedroom" and percent "15" produce “Lamp” 【Bedroom】电量剩余15%.
        String strDevLocate = devInfo.optString("dev_locate");
        String strVolPercent = devInfo.optString("vol_percent"); // 当前电量的百分比

        String strMsgContent = json.optString("ios_msg_content");

        ShareMsg msg = new ShareMsg();
        // Both source fields use the fixed value "10000", the same value the discovery messages
        // below use.
        msg.src_mobile = "10000";
        msg.src_home_id = "10000";

        msg.dest_mobile = UserManager.getUserInfo().mobile;
        msg.dest_home_id = UserManager.getUserInfo().home_id;

        msg.type = strCmd;
        msg.title = msgTitle;
        if (!TextUtils.isEmpty(strMsgContent)) {
            msg.desc = strMsgContent;
        } else {
            msg.desc = "“" + strDevName + "” 【" + strDevLocate + "】电量剩余"
                    + strVolPercent + "%";
        }

        // If the push has no send_time, the current time is used, and the gap is logged as an
        // error.
        msg.send_time = json.optString("send_time");
        if (TextUtils.isEmpty(msg.send_time)) {
            msg.send_time = DateUtils.formatCurrentDateTime();
            LogManager.error("DeviceMsgHandler",
                    "dev_sync() 同步设备电量信息，消息时间为空");
        }

        // The message is saved first and the refresh posted afterwards, so the message list
        // reloads with the new row already present.
        MsgBiz.saveShareMsg(msg, UserManager.getUserInfo());

        PushDispatcher.post("brametra.refresh.msg");
    }

    /**
     * 更新智能设备
     */
    private static void updateCenterDevice(JSONObject jsonDev, String strDevId)
            throws JSONException {
        // The keys read with getInt or getString are required; a missing one throws before
        // modifyDevice is called. center_control is optional.
        int dev_type = jsonDev.getInt("dev_type");
        String strDevName = jsonDev.getString("dev_name");
        String strDevLocate = jsonDev.getString("dev_locate");
        String addr_str = jsonDev.getString("dev_addr");
        int product_code = jsonDev.getInt("product_code");
        String dev_pic_url = jsonDev.getString("dev_pic_url");

        String strCenter = jsonDev.optString("center_control");
        if (TextUtils.isEmpty(strCenter)) {
            strCenter = "0";
        }
        // An empty center_control becomes "0". So "1" gives true, "" and "2" give false, and a
        // non-numeric value throws NumberFormatException.
        boolean b_center_control = Integer.valueOf(strCenter) == 1;

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.dev_id = strDevId;
        deviceInfo.dev_type = dev_type;
        deviceInfo.dev_name = strDevName;
        deviceInfo.dev_locate = strDevLocate;
        deviceInfo.dev_factory = "";
        deviceInfo.dev_model = "";
        deviceInfo.addr_str = addr_str;
        deviceInfo.dev_pic_url = dev_pic_url;
        deviceInfo.b_center_control = b_center_control;
        deviceInfo.product_code = product_code;

        // modifyDevice receives a new object, so fields not set above, such as b_online, carry
        // DeviceInfo defaults in what is passed.
        WiseDeviceManager.modifyDevice(deviceInfo);
    }

    /**
     * 更新常规设备
     */
    private static void updateDumbDevice(JSONObject jsonDev, String strDevId)
            throws JSONException {

        // Unlike addDumbDevice, this path requires stb_hdmi_num and box_hdmi_num for every control
        // type; a missing one throws.
        int dev_type = jsonDev.getInt("dev_type");
        String strDevName = jsonDev.getString("dev_name");
        String dev_locate = jsonDev.getString("dev_locate");
        String addr_str = jsonDev.getString("dev_addr");
        String ctl_type = jsonDev.getString("ctl_type");
        String ctl_model = jsonDev.getString("ctl_model");
        String ctl_rc_model = jsonDev.optString("ctl_rc_model");
        String ctl_factory = jsonDev.getString("ctl_factory");
        int stb_hdmi = jsonDev.getInt("stb_hdmi_num");
        int box_hdmi = jsonDev.getInt("box_hdmi_num");

        // product_code is optional; empty becomes "0". It is trimmed before parsing, so " 12 "
        // gives 12, while a non-numeric value throws.
        String product_code = jsonDev.optString("product_code");
        if (TextUtils.isEmpty(product_code)) {
            product_code = "0";
        }

        DumbDevice deviceInfo = new DumbDevice();
        deviceInfo.ctl_type = ctl_type;
        deviceInfo.ctl_model = ctl_model;
        deviceInfo.ctl_factory = ctl_factory;
        // The id must be numeric; handleDevSync already passed the raw string.
        deviceInfo.dev_id = Integer.valueOf(strDevId);
        deviceInfo.dev_type = dev_type;
        deviceInfo.dev_name = strDevName;
        deviceInfo.dev_locate = dev_locate;
        deviceInfo.addr_str = addr_str;
        deviceInfo.dev_factory = "";
        deviceInfo.dev_model = "";
        deviceInfo.dev_pic_url = "";
        deviceInfo.product_code = Integer.parseInt(product_code.trim());
        deviceInfo.stb_hdmi = stb_hdmi;
        deviceInfo.box_hdmi = box_hdmi;
        deviceInfo.ctl_rc_model = ctl_rc_model;
        DeviceManager.updateDevice(deviceInfo);
    }

    /**
     * 添加智能设备
     */
    private static void addWiseDevice(AppRuntime app, Context context,
            JSONObject jsonDev, String strDevId) throws JSONException {

        // 移除该设备的确认消息
        // 1. 删除对码确认消息
        // 2. 删除界面的提示消息
        String chip_id = jsonDev.optString("chip_id");
        if (!TextUtils.isEmpty(chip_id)) {
            // 删除消息表中相关的记录
            DBManager.delShareMsgByChipId(chip_id);

            // 刷新消息界面
            PushDispatcher.post("brametra.refresh.msg");

            // 移除系统桌面的通知信息
            AppNotification.cancelNotification(context, 123);
        }

        // The full payload is logged at debug level before parsing. If a required key below is
        // missing, the log still shows what arrived.
        LogManager.debug("DeviceMsgHandler", "handle_add_smartdev_msg json="
                + jsonDev.toString());

        // 智能设备
        int dev_type = jsonDev.getInt("dev_type");
        String strDevName = jsonDev.getString("dev_name");
        String strDevLocate = jsonDev.getString("dev_locate");
        String addr_str = jsonDev.getString("dev_addr");

        // Both are optional and default to 0. isTypeOne turns center_control into the host flag
        // that handleDevSync checks right after adding.
        int center_control = jsonDev.optInt("center_control", 0);
        int product_code = jsonDev.optInt("product_code", 0);

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.dev_id = strDevId;
        deviceInfo.dev_type = dev_type;
        deviceInfo.dev_name = strDevName;
        deviceInfo.dev_model = "";
        deviceInfo.dev_factory = "";
        deviceInfo.dev_locate = strDevLocate;
        deviceInfo.addr_str = addr_str;
        deviceInfo.product_code = product_code;
        deviceInfo.b_center_control = WiseDeviceManager
                .isTypeOne(center_control);
        // A new device starts offline until a dev.msg push reports it online.
        deviceInfo.b_online = false;

        WiseDeviceManager.addDevice(deviceInfo);
    }

    /**
     * 添加常规设备
     */
    private static void addDumbDevice(AppRuntime app, Context context,
            JSONObject jsonDev, String strDevId) throws JSONException {
        // 移除该设备的确认消息
        // 1. 删除对码确认消息
        // 2. 删除界面的提示消息
        String chip_id = jsonDev.optString("chip_id");
        if (!TextUtils.isEmpty(chip_id)) {
            // 删除消息表中相关的记录
            DBManager.delShareMsgByChipId(chip_id);

            // 刷新消息界面
            PushDispatcher.post("brametra.refresh.msg");

            // 移除系统桌面的通知信息
            AppNotification.cancelNotification(context, 123);
        }

        // dev_type, name, location, address, ctl_type, ctl_model and ctl_factory are required;
        // ctl_rc_model is optional.
        int dev_type = jsonDev.getInt("dev_type");
        String strDevName = jsonDev.getString("dev_name");
        String dev_locate = jsonDev.getString("dev_locate");
        String addr_str = jsonDev.getString("dev_addr");
        String ctl_type = jsonDev.getString("ctl_type");
        String ctl_model = jsonDev.getString("ctl_model");
        String ctl_factory = jsonDev.getString("ctl_factory");
        String ctl_rc_model = jsonDev.optString("ctl_rc_model");

        // An empty product_code becomes "0" and is trimmed before parsing, as in updateDumbDevice.
        String product_code = jsonDev.optString("product_code");
        if (TextUtils.isEmpty(product_code)) {
            product_code = "0";
        }

        DumbDevice deviceInfo = new DumbDevice();
        deviceInfo.dev_id = Integer.valueOf(strDevId);
        deviceInfo.dev_type = dev_type;
        deviceInfo.dev_name = strDevName;
        deviceInfo.ctl_type = ctl_type;
        deviceInfo.ctl_model = ctl_model;
        deviceInfo.ctl_rc_model = ctl_rc_model;
        deviceInfo.ctl_factory = ctl_factory;
        deviceInfo.dev_locate = dev_locate;
        deviceInfo.addr_str = addr_str;
        deviceInfo.dev_model = "";
        deviceInfo.dev_factory = "";
        deviceInfo.dev_pic_url = "";
        deviceInfo.product_code = Integer.parseInt(product_code.trim());

        // ctl_type为99时不带HDMI数量
        if (!"99".equals(deviceInfo.ctl_type)) {
            // HDMI counts are read only when ctl_type is not "99". Here they are optional and
            // default to "0". For "99", box_hdmi and stb_hdmi keep DumbDevice's defaults.
            String stb_hdmi = jsonDev.optString("stb_hdmi_num");
            String box_hdmi = jsonDev.optString("box_hdmi_num");
            if (stb_hdmi == null || stb_hdmi.equals("")) {
                stb_hdmi = "0";
            }
            if (box_hdmi == null || box_hdmi.equals("")) {
                box_hdmi = "0";
            }

            deviceInfo.box_hdmi = Integer.valueOf(box_hdmi);
            deviceInfo.stb_hdmi = Integer.valueOf(stb_hdmi);
        }

        DeviceManager.addDevice(deviceInfo);
    }

    /**
     * 处理设备的可用性变更消息
     * 
     * @return 是否为可用性变更消息
     */
    private static boolean applyAvailability(JSONObject json)
            throws JSONException {
        // cmd is read again because this helper receives the whole push. Any other value returns
        // false and lets handleDevSync go on to per-device handling.
        String strCmd = json.getString("cmd");
        if (!strCmd.equals("available")) {
            return false;
        }

        JSONObject jsonObject = json.getJSONObject("cmd_content");

        // Each key is a device id, and each value is 1 for available or anything else for
        // unavailable. For example, {"12":1,"15":0} marks 12 available and 15 unavailable, while
        // ids not in DeviceManager are skipped.
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String strDevId = String.valueOf(it.next());
            DumbDevice deviceInfo = DeviceManager.getDeviceByIdStr(strDevId);
            if (deviceInfo == null) {
                continue;
            }

            deviceInfo.b_available = Integer.valueOf(jsonObject
                    .getInt(strDevId)) == 1;

            // 广播设备可用性变更的消息
            DeviceManager.broadcastControlChange(deviceInfo);
        }

        // True is returned even if no id matched, so handleDevSync still sends its refresh
        // broadcast and stops.
        return true;
    }

    /**
     * 设备的可用性设置
     */
    private static void setDeviceAvailable(Context context, JSONObject jsonDev,
            String strDevId, boolean b_set_usability) throws JSONException {
        // dev_type is required. Central device types are looked up in WiseDeviceManager by string
        // id, and others in DeviceManager by integer id.
        int dev_type = jsonDev.getInt("dev_type");
        if (DeviceTypes.isCentralDeviceType(dev_type)) {
            // 设置智能设备的可用性
            DeviceInfo deviceInfo = WiseDeviceManager.getDeviceById(strDevId);
            if (deviceInfo == null) {
                LogManager
                        .error("DeviceMsgHandler",
                                "dev_sync() 设备信息同步，根据DEV_ID获取的设备对象为空");
                return;
            }

            deviceInfo.b_available = b_set_usability;
        } else {
            // 设置常规设备的可用性
            DumbDevice deviceInfo = DeviceManager.getDeviceById(Integer
                    .valueOf(strDevId));
            if (deviceInfo == null) {
                LogManager
                        .error("DeviceMsgHandler",
                                "dev_sync() 设备信息同步，根据DEV_ID获取的设备对象为空");
                return;
            }

            // Only plain devices get broadcastControlChange. Smart devices just get the flag set
            // before the shared refresh broadcast below.
            deviceInfo.b_available = b_set_usability;
            DeviceManager.broadcastControlChange(deviceInfo);
        }

        // 发送数据刷新广播，因为可用的设备发生变更了
        Intent intent = new Intent("com.brametra.data.refresh");
        intent.putExtra("data_type", "data_refresh_device_all");
        context.sendBroadcast(intent);
    }

    /**
     * 处理发现新智能设备的消息
     */
    public static void handleNewWise(JSONObject json) throws JSONException {
        // Discovery messages need a current account for their destination fields; without one, the
        // push is dropped and logged.
        AccountInfo userInfo = UserManager.getUserInfo();
        if (userInfo == null) {
            // 有用户才能生成硬件设备的消息
            LogManager.error("DeviceMsgHandler", "new_wise() 发现新智能设备，当前用户为空");
            return;
        }

        String str_msg_type = json.optString("msg_type");
        // 删除该芯片ID相关的消息
        String chip_id = json.optString("chip_id");
        // Messages for the chip are deleted in both branches. A timeout or confirmation thus
        // clears the pending prompt, and a repeated discovery replaces the earlier one instead of
        // duplicating it.
        DBManager.delShareMsgByChipId(chip_id);

        // A timeout or confirmation only refreshes the message list. Any other msg_type, including
        // an empty one, builds and saves a discovery message. It then broadcasts
        // msg_dispatch_new_wise_dev, shows notification 123 with the ios_msg_content text and
        // stores the current time in AppRuntime.startTime.
        if (!TextUtils.isEmpty(str_msg_type)
                && (str_msg_type.equals("timeout") || str_msg_type
                        .equals("confirmed"))) {
            // 刷新消息界面
            PushDispatcher.post("brametra.refresh.msg");
        } else {
            // 生成发现新设备的消息
            ShareMsg msg = buildNewWiseMessage(json, userInfo);

            // 保存消息到本地
            MsgBiz.saveShareMsg(msg, userInfo);

            // 发送广播通知消息中心
            MsgBroadcaster.broadcastDataType("msg_dispatch_new_wise_dev");

            // 显示桌面图标通知
            showNewDeviceNotification(msg.user_comment);

            // 添加设备的时间
            AppRuntime.startTime = DateUtils.currentTimeTruncatedMillis();
        }
    }

    /**
     * dev_type, dev_addr and is_wifi are required and throw if absent; every other field falls
     * back to a default or "".
     */
    private static ShareMsg buildNewWiseMessage(JSONObject json,
            AccountInfo userInfo) throws JSONException {

        String msg_type = json.optString("msg_type");
        String trans_id = json.optString("trans_id");

        int dev_type = json.getInt("dev_type");
        String dev_addr = json.getString("dev_addr");
        String old_addr = json.optString("old_addr");
        String send_time = json.optString("send_time");
        // The second optString argument is used only when the key is absent. A key present with an
        // empty value stays "".
        String product_code = json.optString("product_code", "0");
        String product_name = json.optString("product_name", "");
        String dev_name = json.optString("dev_name", "");
        String chip_id = json.optString("chip_id", "");

        ShareMsg msg = new ShareMsg();
        msg.src_mobile = "10000";
        msg.src_home_id = "10000";
        msg.src_home_name = "";
        msg.src_user_name = "";
        msg.src_user_icon = "";

        msg.dest_mobile = userInfo.mobile;
        msg.dest_home_id = userInfo.home_id;

        msg.trans_id = trans_id;
        msg.title = json.optString("ios_msg_title");
        msg.type = msg_type;

        msg.dev_type = dev_type;
        msg.product_code = product_code;
        msg.product_name = product_name;
        msg.dev_name = dev_name;
        msg.chip_id = chip_id;
        msg.dev_addr = dev_addr;
        msg.old_addr = old_addr;

        msg.user_comment = json.optString("ios_msg_content");
        msg.net_mode = json.optString("net_mode");
        msg.is_wifi = json.getInt("is_wifi");

        // 附加信息:
        // ssid，网络模式
        JSONObject obj = new JSONObject();
        // Extra fields travel as a JSON object with ssid and net_mode keys, serialized and
        // Base64-encoded into json_data. net_mode is also kept in plain form on the message.
        obj.put("ssid", json.optString("ssid"));
        obj.put("net_mode", msg.net_mode);
        msg.json_data = Base64Util.encodeBase64(obj.toString());

        // Without send_time, the message gets the current time so it still sorts in the list.
        if (!TextUtils.isEmpty(send_time)) {
            msg.send_time = send_time;
        } else {
            msg.send_time = DateUtils.formatCurrentDateTime();
        }

        return msg;
    }

    /**
     * 处理新设备的消息，刷新消息列表
     */
    public static void handleNewDevice(JSONObject json) throws JSONException {
        // This follows the same flow as handleNewWise. Here msg_type and chip_id are required via
        // getString, so a missing one throws to PushDispatcher before anything is deleted. The
        // broadcast key is msg_dispatch_new_dumb_dev.
        AccountInfo userInfo = UserManager.getUserInfo();
        if (userInfo == null) {
            // 有用户才能生成硬件设备的消息
            LogManager.error("DeviceMsgHandler", "new_dev() 发现新设备，当前用户为空");
            return;
        }

        String msg_type = json.getString("msg_type");

        // 删除该芯片ID相关的消息
        String chip_id = json.getString("chip_id");
        DBManager.delShareMsgByChipId(chip_id);

        if (!TextUtils.isEmpty(msg_type)
                && (msg_type.equals("timeout") || msg_type.equals("confirmed"))) {
            // 刷新消息界面
            PushDispatcher.post("brametra.refresh.msg");
        } else {
            // 生成发现新设备的消息
            ShareMsg msg = buildNewDevMessage(json, userInfo);
            LogManager.debug("DeviceMsgHandler", "NEW DEV MSG CHIP ID="
                    + msg.chip_id);

            // 保存消息到本地
            MsgBiz.saveShareMsg(msg, userInfo);

            // 发送广播通知消息中心
            MsgBroadcaster
                    .broadcastDataType("msg_dispatch_new_dumb_dev");

            // 显示桌面图标通知
            showNewDeviceNotification(msg.user_comment);

            // 添加设备的时间
            AppRuntime.startTime = DateUtils.currentTimeTruncatedMillis();
        }
    }

    /**
     * Notification id 123 is the one the add handlers cancel once the device is stored. The sound
     * URI points to a resource of this app's package by numeric id.
     */
    private static void showNewDeviceNotification(String user_comment) {
        // 发送一个消息到系统上
        PendingIntent pendingIntent = AppNotification.buildLaunchIntent(
                AppRuntime.getInstance().context, "123",
                123);

        AppNotification notif = new AppNotification(
                AppRuntime.getInstance().context);
        notif.notifyId = 123;
        notif.title = "发现新设备";
        notif.content = user_comment;
        notif.ticker = user_comment;
        notif.smallIconId = R.drawable.notify_icon;
        notif.soundUri = Uri.parse("android.resource://"
                + AppRuntime.getInstance().context.getPackageName() + "/2131230721");
        notif.vibrate = true;
        notif.contentIntent = pendingIntent;
        notif.show();
    }

    /*
     * 生成发现新设备的消息
     */
    private static ShareMsg buildNewDevMessage(JSONObject json,
            AccountInfo userInfo) throws JSONException {
        // msg_type, dev_type and dev_addr are required. Unlike the smart-device builder, this one
        // copies msg_id and sets no json_data, net_mode or is_wifi.
        String trans_id = json.optString("trans_id");

        String msg_type = json.getString("msg_type");
        String msg_id = json.optString("msg_id");
        int dev_type = json.getInt("dev_type");
        String dev_addr = json.getString("dev_addr");
        String old_addr = json.optString("old_addr");
        String send_time = json.optString("send_time");

        String product_code = json.optString("product_code");
        String product_name = json.optString("product_name");
        String dev_name = json.optString("dev_name");
        String chip_id = json.optString("chip_id");

        ShareMsg msg = new ShareMsg();
        msg.msg_id = msg_id;
        msg.src_mobile = "10000";
        msg.src_home_id = "10000";
        msg.src_home_name = "";
        msg.src_user_name = "";
        msg.src_user_icon = "";

        msg.dest_mobile = userInfo.mobile;
        msg.dest_home_id = userInfo.home_id;

        msg.title = json.optString("ios_msg_title");
        msg.dev_addr = dev_addr;
        msg.old_addr = old_addr;
        msg.dev_type = dev_type;
        msg.product_code = product_code;
        msg.product_name = product_name;
        msg.dev_name = dev_name;
        msg.chip_id = chip_id;
        msg.trans_id = trans_id;

        msg.type = msg_type;

        msg.user_comment = json.optString("ios_msg_content");

        if (!TextUtils.isEmpty(send_time)) {
            msg.send_time = send_time;
        } else {
            msg.send_time = DateUtils.formatCurrentDateTime();
        }

        return msg;
    }

    /**
     * 处理设备上下线的消息同步
     */
    public static void handleDevOnoffline(JSONObject json) throws JSONException {
        // dev_id is read from the top level of the push, not from cmd_content as in dev.sync.
        String strDevId = json.optString("dev_id");
        if (TextUtils.isEmpty(strDevId)) {
            LogManager.error("DeviceMsgHandler",
                    "dev_onoffline_msg() 设备上下线同步，消息中的设备ID为空");
            return;
        }

        // The speaker lookup runs first. Only when it finds nothing is the id compared with the
        // current center device.
        if (updateLocalOnoffline(json, strDevId)) {
            return;
        }

        if (syncCenterOnoffline(json, strDevId)) {
            return;
        }
    }

    private static boolean updateLocalOnoffline(JSONObject json, String strDevId)
            throws JSONException {

        DeviceInfo deviceInfo = null;
        // cmd is required even for ids that turn out not to be speakers, because it is read before
        // the lookup.
        String cmd = json.getString("cmd");

        deviceInfo = WiseDeviceManager.findSpeakerById(strDevId);
        if (deviceInfo == null) {
            return false;
        }

        // "devonline" sets the device online, and any other cmd sets it offline. Host devices
        // additionally send box_online or box_offline.
        if (cmd.equals("devonline")) {
            deviceInfo.b_online = true;

            if (deviceInfo.b_center_control) {
                // 发送广播，主机上线了
                Intent intent = new Intent("com.brametra.notice.box_online");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }
        } else {
            deviceInfo.b_online = false;

            if (deviceInfo.b_center_control) {
                // 发送广播，主机下线
                Intent intent = new Intent("com.brametra.notice.box_offline");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }
        }

        // 发生改变，需要刷新家庭首页
        Intent intent = new Intent("com.brametra.notice.dev");
        AppRuntime.getInstance().context.sendBroadcast(intent);

        return true;
    }

    private static boolean syncCenterOnoffline(JSONObject json, String strDevId)
            throws JSONException {
        AppRuntime app = AppRuntime.getInstance();

        // 取出当前的中控设备
        DeviceInfo centerDevice = WiseDeviceManager.getCenterDev();
        // The center device comes from WiseDeviceManager, and its id is compared with the pushed
        // id; any mismatch returns false and changes nothing.
        if (centerDevice == null) {
            LogManager.error("DeviceMsgHandler", "syncCenterDevOnoffline() 当前主机为空");
            return false;
        }

        if (!strDevId.equals(WiseDeviceManager.getCenterDevId())) {
            LogManager
                    .error("DeviceMsgHandler", "syncCenterDevOnoffline() 不是同步当前主机");
            return false;
        }

        // This path is keyed on event_id instead of cmd. push.devlogin requires internal_ip,
        // session_id and same_ip_flag, where "1" marks the phone as on the host's LAN.
        // push.devicedown clears both online and LAN flags. Any other event_id changes nothing but
        // still returns true.
        String str_event_id = json.getString("event_id");
        if (str_event_id.equals("push.devlogin")) {
            centerDevice.b_online = true;
            centerDevice.internal_ip = json.getString("internal_ip");
            centerDevice.session_id = json.getString("session_id");

            String same_ip_flag = json.getString("same_ip_flag");
            if (same_ip_flag.equals("1")) {
                centerDevice.b_same_lan = true;
            } else {
                centerDevice.b_same_lan = false;
            }

            // 发送广播，主机上线了
            Intent intent = new Intent("com.brametra.notice.box_online");
            app.context.sendBroadcast(intent);
        } else if (str_event_id.equals("push.devicedown")) {
            centerDevice.b_online = false;
            centerDevice.b_same_lan = false;

            LogManager.debug("DeviceMsgHandler",
                    "syncCenterDevOnoffline() 收到主机离线的push消息 push.devicedown");

            // 发送广播，主机下线
            Intent intent = new Intent("com.brametra.notice.box_offline");
            app.context.sendBroadcast(intent);
        }

        return true;
    }

    /**
     * 生成设备变动的提示消息，修改以外的类型保存到本地并通知
     */
    public static void handleDevMessage(JSONObject json_content, int nType,
            String title, String content) {
        // With no device data or no current account, nothing is built, saved or shown.
        if (json_content == null) {
            LogManager.error("DeviceMsgHandler",
                    "dev_msg() 生成设备提示消息，设备信息数据为空json_data=null");
            return;
        }

        AccountInfo userInfo = UserManager.getUserInfo();
        if (userInfo == null) {
            LogManager.error("DeviceMsgHandler", "dev_msg() 生成设备变动消息，当前用户为空");
            return;
        }

        LogManager.debug("DeviceMsgHandler", "dev_msg() json_data="
                + json_content.toString() + ", msg_title=" + title
                + ", msg_content=" + content);

        ShareMsg msg = buildDevMessage(json_content, nType, userInfo, title,
                content);
        // Modify notices (type 3) are built but skipped. The other types are saved, shown as
        // notification 126 and then announced to the message center.
        if (msg != null && nType != 3) {
            MsgBiz.saveShareMsg(msg, userInfo);

            // 显示桌面图标通知
            showDeviceNotification(msg);

            // 向消息中心发送刷新消息的推送消息
            PushDispatcher.post("brametra.refresh.msg");
        }
    }

    /**
     * Id 126 keeps device-change notices separate from discovery notices under 123; title and text
     * come from the stored message.
     */
    private static void showDeviceNotification(ShareMsg msg) {
        // 发送一个消息到系统上
        PendingIntent pendingIntent = AppNotification.buildLaunchIntent(
                AppRuntime.getInstance().context, "126",
                126);

        AppNotification notif = new AppNotification(
                AppRuntime.getInstance().context);
        notif.notifyId = 126;
        notif.title = msg.title;
        notif.content = msg.desc;
        notif.ticker = msg.title;
        notif.smallIconId = R.drawable.notify_icon;
        notif.soundUri = Uri.parse("android.resource://"
                + AppRuntime.getInstance().context.getPackageName() + "/2131230721");
        notif.vibrate = true;
        notif.contentIntent = pendingIntent;
        notif.show();
    }

    /**
     * 生成设备添加、修改、删除、重置时的本地消息
     * 
     * @param contentJson
     *            设备信息
     * @param nType
     *            设备变化类型，如：添加、删除等
     * @param userInfo
     *            当前账号信息
     * @param msg_title
     *            消息标题
     * @param msg_content
     *            消息内容
     */
    public static ShareMsg buildDevMessage(JSONObject contentJson, int nType,
            AccountInfo userInfo, String msg_title, String msg_content) {
        ShareMsg msg = new ShareMsg();
        // send_time is taken from the device JSON when present. Otherwise it is formatted from the
        // current time as 17 digits, running from the year down to milliseconds.
        msg.type = "dev_msg";
        String time = contentJson.optString("send_time");
        msg.send_time = TextUtils.isEmpty(time) ? new SimpleDateFormat(
                "yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date()) : time;

        // The source mobile comes from the device JSON when present. The other source fields are
        // blanked, and the content is written both as the comment and as the description shown in
        // the notification.
        msg.src_mobile = contentJson.optString("mobile", "");
        msg.src_home_id = "";
        msg.src_home_name = "";
        msg.src_user_name = "";
        msg.src_user_icon = "";

        msg.dest_mobile = userInfo.mobile;
        msg.dest_home_id = userInfo.home_id;

        msg.title = msg_title;
        msg.user_comment = msg_content;
        msg.desc = msg_content;
        return msg;
    }
}
