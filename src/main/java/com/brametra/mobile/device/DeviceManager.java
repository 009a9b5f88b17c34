/*
 * Keeps the signed-in user's device list in step with add, update and remove events and announces
 * each change through Android broadcasts. The list lives on the AccountInfo returned by
 * UserManager.getUserInfo() and is kept sorted by deviceComparator. Every mutator also updates the
 * static tvControlDevice and AppRuntime.tvControlLabel through setTvControlDevice and
 * clearTvControlDevice. Lookups search the local list first and fall back to copies built from the
 * cloud DeviceInfo list. The static helpers classify numeric dev_type values, map them to names
 * and icons, and build sorted display groups in groupDevices.
 */
package com.brametra.mobile.device;

import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.sdk.devicetype.CentralDeviceTypes;
import com.brametra.sdk.devicetype.DeviceTypes;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DeviceVolumeInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.base.log.LogManager;
import com.brametra.sdk.helper.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 设备管理器
 */
public class DeviceManager {
    private static final String TAG = "DeviceMgr";

    public static boolean loaded = false;

    /**
     * 当前的电视控制设备
     */
    public static DumbDevice tvControlDevice = null;

    /**
     * Sends a "com.brametra.data.refresh" broadcast for only two cases. A type-13 device whose
     * ctl_type is "99" gets data_type "data_refresh_constant_temp_hum". Any other device whose
     * ctl_type is "空调" gets "data_refresh_control_ac_to_main". A null device or any other ctl_type
     * sends nothing. A non-null device must carry a non-null ctl_type, because equals is called on
     * it directly. addDevice, updateDevice and removeDevice each call this as their last step.
     */
    public static void broadcastControlChange(DumbDevice targetDevice) {
        // 设备控制变更
        if (targetDevice != null) {
            if (targetDevice != null && targetDevice.dev_type == 13 && targetDevice.ctl_type.equals("99")) {
                // 恒温恒湿变化，通知家庭天气
                LogManager.debug(TAG, "恒温恒湿变化，通知家庭天气");
                Intent intent = new Intent("com.brametra.data.refresh");
                intent.putExtra("data_type", "data_refresh_constant_temp_hum");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            } else if (targetDevice.ctl_type.equals("空调")) {
                // 空调变化，通知家庭天气
                LogManager.debug(TAG, "空调变化，通知家庭天气");
                Intent intent = new Intent("com.brametra.data.refresh");
                intent.putExtra("data_type", "data_refresh_control_ac_to_main");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Appends the device and re-sorts the whole list. It then makes the device the TV control
     * device if its ctl_type is "电视", and sends the general refresh broadcast plus any
     * control-specific one. When no list exists yet, setDumpDeviceList is given an empty list and
     * no refresh type. That stores the list, clears tvControlDevice and sends no broadcast. The
     * setTvControlDevice call below then re-selects the new device if it is a TV.
     */
    public static void addDevice(DumbDevice targetDevice) {
        if (getDumpDeviceList() == null) {
            setDumpDeviceList(new ArrayList<DumbDevice>(), null);
        }
        // The list is fetched again rather than cached in a local, because the branch above may
        // have just stored a new list on the user info. The stored list must accept add().
        getDumpDeviceList().add(targetDevice);
        Collections.sort(getDumpDeviceList(), deviceComparator);
        setTvControlDevice(targetDevice);

        // 通知界面设备刷新
        {
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type", "data_refresh_device_all");
            AppRuntime.getInstance().context.sendBroadcast(intent);
        }

        // 设备控制变更
        broadcastControlChange(targetDevice);

        // The remote-control check here goes through DumpDevMgr, so its type set is whatever that
        // class defines. The local isRemoteControlType is not used here.
        if (DumpDevMgr.isRemoteControlType(targetDevice.dev_type)) {
            // 新增了设备遥控，需要发一个消息给UI进行刷新匹配，消息名称：notice_add_remote_control
            Intent intent = new Intent("notice_add_remote_control");
            AppRuntime.getInstance().context.sendBroadcast(intent);
        }

        // Only a type-46 device with product code 1581 also starts the background lock-state query
        // in refreshDeviceInBackground. Every other device skips it.
        if (targetDevice.dev_type == 46 && targetDevice.product_code == 1581) {
            refreshDeviceInBackground(targetDevice);
        }
    }

    /**
     * A display bucket built by groupDevices. findGroup matches groups by groupType, and
     * groupComparator sorts them by it. groupName starts as getDeviceName(groupType), and
     * groupDevices overwrites it with a fixed label for most kinds. devices keeps members in
     * insertion order, and in the infrared group the placeholder is kept last.
     */
    public static class DeviceGroup {
        public String groupName;
        public int groupType;
        public List<DumbDevice> devices;

        public DeviceGroup(int groupType) {
            this.groupName = getDeviceName(groupType);
            this.groupType = groupType;
            this.devices = new ArrayList<>();
        }
    }

    /**
     * Replaces the stored device that has the same dev_id with the incoming object. If no stored
     * device matches, or there is no list, nothing happens at all: the device is not added and no
     * broadcast is sent. The incoming object inherits switch_status, b_available and, if present,
     * vol_info from the stored one. That keeps the live state tracked on the old object instead of
     * the values the new object arrived with.
     */
    public static void updateDevice(DumbDevice targetDevice) {

        // 找到老的设备对象，并删除
        DumbDevice oldDevice = null;
        if (getDumpDeviceList() != null) {
            for (int k = 0; k < getDumpDeviceList().size(); k++) {
                if (getDumpDeviceList().get(k).dev_id == targetDevice.dev_id) {
                    // Only the first entry with this dev_id is removed. The break stops the loop
                    // from continuing with shifted indexes after the removal.
                    oldDevice = getDumpDeviceList().remove(k);
                    break;
                }
            }
        }

        if (oldDevice != null) {
            // 把原设备的状态，填到新设备
            targetDevice.switch_status = oldDevice.switch_status;
            targetDevice.b_available = oldDevice.b_available;
            DeviceVolumeInfo volInfo = oldDevice.vol_info;
            if (volInfo != null) {
                // When the old device has no vol_info, the incoming object keeps whatever vol_info
                // it already carries.
                targetDevice.vol_info = volInfo;
            }

            // 新设备添加到设备列表，排序，刷新电视设备、关联设备
            getDumpDeviceList().add(targetDevice);
            Collections.sort(getDumpDeviceList(), deviceComparator);
            // The old object is cleared when its ctl_type is "电视", then the new object is set
            // when its ctl_type is "电视".
            clearTvControlDevice(oldDevice);
            setTvControlDevice(targetDevice);
            // 通知关联设备刷新
            RelationDevMgr.notifyRelationChanged("" + targetDevice.dev_id);

            // 通知界面设备刷新
            {
                Intent intent = new Intent("com.brametra.data.refresh");
                intent.putExtra("data_type", "data_refresh_device_all");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }

            // 设备控制变更
            broadcastControlChange(targetDevice);
        }
    }

    /**
     * Relation, scene user-control and scene-cache cleanup run first, keyed only by the id. They
     * happen even when no stored device has that id. Unlike addDevice and updateDevice, this
     * method expects the list to exist, because size() is called on it without a null check.
     * Broadcasts and TV clearing happen only if a device was actually removed.
     */
    public static void removeDevice(int deviceId) {
        // 该设备下的设备关联删除
        RelationDevMgr.delRelationsForDevice("" + deviceId);

        // 清除掉 场景用户控制设备 中的用户控制设备
        UserControlDevBiz.removeByDevId(AppRuntime.getInstance().sceneList, deviceId);

        // 清除掉 场景缓存中的设备
        SceneCache.removeDeviceFromScenes("" + deviceId);

        DumbDevice targetDevice = null;

        for (int k = 0; k < getDumpDeviceList().size(); k++) {
            if (getDumpDeviceList().get(k).dev_id == deviceId) {
                targetDevice = getDumpDeviceList().remove(k);
                break;
            }
        }

        if (targetDevice != null) {

            // 红外中枢的处理
            if (targetDevice.dev_type == 13 && targetDevice.ctl_type.equals("99")) {

                // 清除中枢下挂设备
                for (int k = getDumpDeviceList().size() - 1; k >= 0; k--) {
                    // The loop walks backwards, so removing index k does not shift entries that
                    // are still to be visited. Every remaining device whose addr_str equals the
                    // removed hub's address goes, whatever its type. For example, with [B "x", C
                    // "y"] left after hub "x" is gone, only B is removed. These sub-devices get
                    // only scene-cache cleanup and TV clearing, not the relation or scene
                    // user-control cleanup applied to the hub. Their addr_str must be non-null.
                    DumbDevice device = getDumpDeviceList().get(k);
                    if (device.addr_str.equals(targetDevice.addr_str)) {
                        getDumpDeviceList().remove(k);
                        // 清除掉 场景缓存中的红外设备
                        SceneCache.removeDeviceFromScenes("" + device.dev_id);
                        // 清除电视控制设备
                        clearTvControlDevice(device);
                    }
                }
            }
            if (DumpDevMgr.isRemoteControlType(targetDevice.dev_type)) {
                // 删除设备遥控，需要发一个消息给UI进行刷新匹配，消息名称：notice_del_remote_control
                Intent intent = new Intent("notice_del_remote_control");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }

            // 清除电视控制设备
            clearTvControlDevice(targetDevice);

            // 通知界面设备刷新
            {
                Intent intent = new Intent("com.brametra.data.refresh");
                intent.putExtra("data_type", "data_refresh_device_all");
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }

            // 设备控制变更
            broadcastControlChange(targetDevice);
        }
    }

    /**
     * Delegates to findDeviceByAddr, so matching is exact and case-sensitive and returns the first
     * hit in list order.
     */
    public static DumbDevice getDeviceByAddr(String device_addr) {
        return findDeviceByAddr(device_addr);
    }

    /**
     * Linear search by numeric dev_id that returns the first match or null. The list must be
     * non-null, since it is iterated without a guard.
     */
    public static DumbDevice getDeviceById(int device_id) {
        for (DumbDevice device: getDumpDeviceList()) {
            if (device.dev_id == device_id) {
                return device;
            }
        }
        return null;
    }

    /**
     * 判断并获取设备
     */
    public static DumbDevice resolveDevice(List<DumbDevice> dumpDeviceList, List<DeviceInfo> OIDDeviceList,
                                            String device_id) {
        // Resolves an id string in a fixed order. An empty id returns null, and a non-numeric id
        // such as "abc" returns null without searching. Otherwise the parsed int is looked up in
        // the local list, and only on a miss in the cloud list. A cloud hit becomes a new
        // DumbDevice carrying six copied fields, with the id set only in dev_id_str and not in
        // dev_id. Changes to that copy do not touch any stored entry.
        DumbDevice device = null;
        if (TextUtils.isEmpty(device_id)) {
            LogManager.debug(TAG, "getDeviceById() device_id为空");
            return null;
        }
        if (!StringUtil.isNumeric(device_id)) {
            LogManager.debug(TAG, "getDeviceById() 设备id不是数字，device_id=" + device_id);
            return null;
        }
        device = DumpDevMgr.findDeviceById(dumpDeviceList, Integer.parseInt(device_id));
        if (device != null) {
            return device;
        }
        DeviceInfo deviceInfo = WiseDeviceManager.findDeviceInList(OIDDeviceList, device_id);
        if (deviceInfo != null) {
            device = new DumbDevice();
            device.dev_id_str = deviceInfo.dev_id;
            device.addr_str = deviceInfo.addr_str;
            device.dev_locate = deviceInfo.dev_locate;
            device.dev_type = deviceInfo.dev_type;
            device.dev_name = deviceInfo.dev_name;
            device.b_available = deviceInfo.b_available;
        }
        return device;
    }

    /**
     * Matches by suffix: an entry qualifies when the queried address ends with its addr_str. Query
     * "01AB12" therefore matches stored "AB12" and also "12", and an empty stored addr_str matches
     * any query. Local matches come first, followed by fresh copies of matching cloud entries. An
     * empty query returns an empty list. Both lists must be non-null, because they are iterated
     * without guards.
     */
    public static List<DumbDevice> getDevicesByAddr(List<DumbDevice> dumpDeviceList, List<DeviceInfo> OIDDeviceList,
                                                    String device_addr) {
        List<DumbDevice> devices = new ArrayList<>();
        if (TextUtils.isEmpty(device_addr)) {
            LogManager.debug(TAG, "getDeviceByAddr() device_addr为空");
            return devices;
        }
        for (DumbDevice device: dumpDeviceList) {
            if (device_addr.endsWith(device.addr_str)) {
                devices.add(device);
            }
        }
        for (DeviceInfo deviceInfo: OIDDeviceList) {
            if (device_addr.endsWith(deviceInfo.addr_str)) {
                DumbDevice device = new DumbDevice();
                device.dev_id_str = deviceInfo.dev_id;
                device.addr_str = deviceInfo.addr_str;
                device.dev_locate = deviceInfo.dev_locate;
                device.dev_type = deviceInfo.dev_type;
                device.dev_name = deviceInfo.dev_name;
                device.b_available = deviceInfo.b_available;
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * 获取指定设备id的设备
     */
    public static DumbDevice getDeviceByIdStr(String device_id) {
        // Uses the cloud device_list on the current user info as the fallback source for
        // resolveDevice.
        return resolveDevice(getDumpDeviceList(), UserManager.getUserInfo().device_list, device_id);
    }

    public static DumbDevice getRemoteControlByAddr(String device_addr) {
        // Returns the first device from the suffix-based address lookup whose ctl_type is "99", or
        // null. The "99".equals form tolerates a null ctl_type. The copies that getDevicesByAddr
        // builds from cloud entries are not assigned a ctl_type by that conversion.
        List<DumbDevice> devices = getDevicesByAddr(getDumpDeviceList(), UserManager.getUserInfo().device_list, device_addr);
        DumbDevice ctlDevice = null;
        for (DumbDevice device: devices) {
            if ("99".equals(device.ctl_type)) {
                ctlDevice = device;
                break;
            }
        }
        return ctlDevice;
    }

    /**
     * 是否有指定的设备
     */
    public static boolean hasDeviceType(int dev_type) {
        // Scans the local list first, then the cloud device_list, and returns true on the first
        // dev_type match. A null or empty list on either side is skipped rather than treated as an
        // error.
        List<DumbDevice> dumpDeviceList = getDumpDeviceList();
        if (dumpDeviceList != null && !dumpDeviceList.isEmpty()) {
            for (DumbDevice device: dumpDeviceList) {
                if (device.dev_type == dev_type) return true;
            }
        }
        List<DeviceInfo> cloudDeviceList = UserManager.getUserInfo().device_list;
        if (cloudDeviceList != null && !cloudDeviceList.isEmpty()) {
            for (DeviceInfo deviceInfo: cloudDeviceList) {
                if (deviceInfo.dev_type == dev_type) return true;
            }
        }
        return false;
    }

    /**
     * The list is owned by the user info object rather than this class, so every reader and writer
     * here shares it. It stays null until setDumpDeviceList or addDevice stores one.
     */
    public static List<DumbDevice> getDumpDeviceList() {
        return UserManager.getUserInfo().dump_device_list;
    }

    /**
     * 属性值复制给设备对象
     *
     * @param dev_list 最新的设备状态列表
     */
    private static void setDumpDeviceList2(List<DumbDevice> dev_list) {

        // Does nothing when there is no current list or the incoming list is null. Matching goes
        // through findDeviceByAddr, which returns the first stored device with that address.
        // Several incoming entries sharing one address, such as a hub and its sub-devices, all
        // take state from whichever of them sorts first in the current list.
        if (getDumpDeviceList() != null) {
            if (dev_list == null) {
                return;
            }

            for (DumbDevice curDev : dev_list) {
                DumbDevice srcDev = findDeviceByAddr(curDev.addr_str);
                if (srcDev != null) {
                    // 把原设备的状态，填到新设备
                    curDev.switch_status = srcDev.switch_status;
                    curDev.b_available = srcDev.b_available;
                    DeviceVolumeInfo volInfo = srcDev.vol_info;
                    if (volInfo != null) {
                        curDev.vol_info = volInfo;
                    }
                }
            }
        }

    }

    /**
     * Exact, case-sensitive address match, even though deviceComparator orders addresses ignoring
     * case. A null list or null address returns null. Stored entries must have a non-null
     * addr_str.
     */
    public static DumbDevice findDeviceByAddr(String addr) {
        if (getDumpDeviceList() == null || addr == null) return null;

        for (int k = 0; k < getDumpDeviceList().size(); k++) {
            DumbDevice sDev = getDumpDeviceList().get(k);
            if (sDev.addr_str.equals(addr))
                return sDev;
        }
        return null;
    }

    //红外中枢和其下设备状态同步
    public static void syncRemoteControlStatus() {
        // For each type-13 device with ctl_type "99", every other device at the same address whose
        // ctl_type is not "99" copies the hub's b_available. Its switch_status becomes 1 when the
        // hub is available and 2 otherwise. The "" + prefix turns a null sub-device address into
        // the text "null" instead of throwing. Any exception ends the pass silently, and devices
        // updated before it keep their new values.
        if (getDumpDeviceList() == null) return;
        try {
            // 中枢状态，需要同步到其下设备
            for (DumbDevice hub : getDumpDeviceList()) {
                if (hub.dev_type == 13 && hub.ctl_type.equals("99")) {
                    for (DumbDevice subDevice : getDumpDeviceList()) {
                        if (("" + subDevice.addr_str).equals(hub.addr_str) && !subDevice.ctl_type.equals("99")) {
                            subDevice.b_available = hub.b_available;
                            if (hub.b_available == true)
                                subDevice.switch_status = 1;
                            else
                                subDevice.switch_status = 2;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sorts the incoming list in place before anything else, so dev_list must be non-null here. It
     * then carries state over from the current list, stores the incoming list on the user info,
     * picks the TV control device and broadcasts. A null or empty refreshDataType means no
     * broadcast, which is how addDevice creates its first list silently.
     */
    public static void setDumpDeviceList(List<DumbDevice> dev_list, String refreshDataType) {
        AccountInfo curUser = UserManager.getUserInfo();

        Collections.sort(dev_list, deviceComparator);
        // This must run before the list is replaced on the next line. findDeviceByAddr searches
        // the current list, so afterwards it would only find the incoming objects themselves. Each
        // incoming device receives switch_status, b_available and non-null vol_info from the
        // first current device with the same address.
        setDumpDeviceList2(dev_list); //属性恢复

        curUser.dump_device_list = dev_list;

        // An empty list clears tvControlDevice but leaves tvControlLabel as it was.
        if (dev_list == null || dev_list.size() == 0) {
            tvControlDevice = null;
            if (!TextUtils.isEmpty(refreshDataType)) {
                // 通知界面设备刷新
                Intent intent = new Intent("com.brametra.data.refresh");
                intent.putExtra("data_type", refreshDataType);
                AppRuntime.getInstance().context.sendBroadcast(intent);
            }
            return;
        }

        // Each "电视" entry overwrites the previous choice, so the last TV device in sorted order
        // becomes tvControlDevice. Non-TV entries leave the current value untouched.
        for (DumbDevice device : dev_list) {
            // 设置电视控制设备
            setTvControlDevice(device);
        }

        // 通知界面设备刷新
        if (!TextUtils.isEmpty(refreshDataType)) {
            Intent intent = new Intent("com.brametra.data.refresh");
            intent.putExtra("data_type", refreshDataType);
            AppRuntime.getInstance().context.sendBroadcast(intent);
        }
    }

    /**
     * Acts only for a device whose ctl_type is "电视"; any other device leaves all state unchanged.
     * The label is the device name plus "控制", so dev_name "A" gives "A控制". ctl_type must be
     * non-null for a non-null device.
     */
    public static void setTvControlDevice(DumbDevice device) {
        if (device != null && device.ctl_type.equals("电视")) {
            AppRuntime.tvControlLabel = device.dev_name + "控制";
            tvControlDevice = device;
            BrandInfoBiz.setTvDevOpenTvSupport(device);
        }
    }

    /**
     * Resets the label to the fixed text "电视控制" and clears tvControlDevice whenever the given
     * device is a TV. It does not check that the device is the current tvControlDevice.
     */
    public static void clearTvControlDevice(DumbDevice device) {
        if (device != null && device.ctl_type.equals("电视")) {
            AppRuntime.tvControlLabel = "电视控制";
            tvControlDevice = null;
        }
    }


    /**
     * 是否是LED灯设备
     *
     * @param dev_type
     * @return
     */
    public static boolean isLedType(int dev_type) {
        // LED types 24, 26, 38 and 39. groupDevices puts all of them into one group keyed 24.
        return dev_type == 24 ||
                dev_type == 26 ||
                dev_type == 38 ||
                dev_type == 39;
    }

    /**
     * 是否是感应开关
     */
    public static boolean isSensorSwitchType(int dev_type) {
        // Sensor-switch types 30 and 31, grouped under key 30.
        return dev_type == 30 ||
               dev_type == 31;
    }

    /**
     * 是否是遥控器
     */
    public static boolean isRemoteControlType(int dev_type) {
        // Remote-control types 40 and 41, grouped under key 40.
        return dev_type == 40 ||
                dev_type == 41;
    }

    /**
     * 是否是安防设备
     */
    public static boolean isSecurityType(int dev_type) {
        // Security types 15, 35, 36 and 37, grouped under key 15.
        return dev_type == 15 ||
                dev_type == 37 ||
                dev_type == 36 ||
                dev_type == 35;
    }

    /**
     * 是否是插座设备
     */
    public static boolean isSocketType(int dev_type, int productCode) {
        // Socket types 10, 23 and 44, grouped under key 23. The result depends only on dev_type.
        return dev_type == 23 ||
                dev_type == 10 ||
                dev_type == 44;
    }

    /**
     * 是否是超级按键或感应开关设备
     */
    public static boolean isSensorType(int dev_type) {
        // The union of the isSuperKeyType and isSensorSwitchType sets. getSensorDevices filters
        // with it.
        return dev_type == 2 ||
                dev_type == 3 ||
                dev_type == 4 ||
                dev_type == 5 ||
                dev_type == 6 ||
                dev_type == 30 ||
                dev_type == 31;
    }


    /**
     * 是否是超级按键设备
     */
    public static boolean isSuperKeyType(int dev_type) {
        // Super-key types 2 to 6. getChannelCount gives them 1, 2, 3, 5 and 9 channels.
        return dev_type == 2 ||
                dev_type == 3 ||
                dev_type == 4 ||
                dev_type == 5 ||
                dev_type == 6;
    }

    /**
     * 是否是健康设备
     */
    public static boolean isHealthType(int dev_type) {
        // Health types 17, 18, 19, 20 and 48. groupDevices gathers them in one group keyed 17.
        return dev_type == 17 ||
                dev_type == 18 ||
                dev_type == 19 ||
                dev_type == 20 ||
                dev_type == 48;
    }

    public static boolean isIrControlType(int dev_type, int product_code) {
        // The && binds tighter than ||. Type 46 therefore qualifies only with product code 1571,
        // while health types and type 45 qualify for any product code.
        return isHealthType(dev_type) || dev_type == 45 || dev_type == 46 && product_code == 1571;
    }

    /**
     * 获取超级按键或感应开关通道数
     */
    public static int getChannelCount(int dev_type) {
        // Maps a type to its channel count, for example type 6 gives 9 and type 45 gives 3. Any
        // type not listed, including every non-switch device, gives 0.
        int count = 0;
        switch (dev_type) {
            case 2:
            case 30:
            case 31:
                count = 1;
                break;
            case 3:
                count = 2;
                break;
            case 4:
            case 45:
                count = 3;
                break;
            case 5:
                count = 5;
                break;
            case 6:
                count = 9;
                break;
        }
        return count;
    }

    /**
     * 获取健康检测设备种类
     */
    public static int getHealthKind(int dev_type, int product_code) {
        // Type 18 with product code 514 or 1583 gives 2. Types 19, 20 and 48 give 1. Type 17, type
        // 18 with any other product code, and everything else give 0.
        if (18 == dev_type && (514 == product_code || 1583 == product_code)) {
            return 2;
        } else if (20 == dev_type
                || 19 == dev_type
                || 48 == dev_type) {
            return 1;
        }
        return 0;
    }

    /**
     * 是否是红外类设备
     */
    public static boolean isInfraredType(int dev_type) {
        // Types 11 and 13. resolveVirtualType, resolveDeviceName and the comparator all branch on
        // this set.
        return dev_type == 11 ||
                dev_type == 13;
    }

    /**
     * 是否是支持红外的中枢下的设备
     */
    public static boolean hasIrHub(DumbDevice device) {
        // True only for a type-11 or type-13 device whose addr_str exactly equals that of the
        // center device from WiseDeviceManager, and only when that center exists and reports IR
        // support. groupDevices and findGroup use it to send such devices to the infrared group
        // keyed 107.
        if (isInfraredType(device.dev_type)) {
            DeviceInfo hub = WiseDeviceManager.getCenterDev();
            if (hub != null && hub.b_support_ir && hub.addr_str.equals(device.addr_str)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVirtualType(int dev_type, String ctl_type) {
        // Because it goes through resolveVirtualType, this is also true for dev_type 100, which
        // maps to 10001. It is also true for a raw dev_type already equal to 10001, 10002 or
        // 10003.
        int virtualType = resolveVirtualType(dev_type, ctl_type);
        return virtualType == 10001 ||
                virtualType == 10002 ||
                virtualType == 10003;
    }

    /**
     * 判断并获取虚拟设备类型（以下为红外虚拟设备）
     */
    public static int resolveVirtualType(int dev_type, String ctl_type) {
        // For types 11 and 13, the ctl_type text picks a virtual code: (13, "机顶盒") gives 10002.
        // Type 100 gives 10001 whatever its ctl_type. Every other case, including (13, "风扇"), (11,
        // "") and (13, "99"), returns dev_type unchanged. That lets a hub sort ahead of its
        // virtual devices in deviceComparator.
        if (isInfraredType(dev_type) && !TextUtils.isEmpty(ctl_type)) {
            // 红外虚拟设备
            if (ctl_type.equals("电视")) {
                // 虚拟电视
                return 10001;
            } else if (ctl_type.equals("机顶盒")) {
                // 虚拟机顶盒
                return 10002;
            } else if (ctl_type.equals("空调")) {
                // 虚拟空调
                return 10003;
            }
        } else if (dev_type == 100) {
            return 10001;
        }
        return dev_type;
    }

    /**
     * 判断是否是虚拟设备的名字
     */
    public static boolean isVirtualDeviceName(int dev_type, String ctl_type) {
        // Unlike resolveVirtualType, this also accepts "风扇" and never accepts type 100. Only types
        // 11 and 13 can return true.
        if (isInfraredType(dev_type)) {
            // 红外虚拟设备
            if (!TextUtils.isEmpty(ctl_type) &&
                    ("电视".equals(ctl_type) ||
                            "机顶盒".equals(ctl_type) ||
                            "空调".equals(ctl_type) ||
                            "风扇".equals(ctl_type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备名称，只获取dev_type指定设备的名称
     */
    public static String getDeviceName(int dev_type) {
        // Passes a null ctl_type, so the name always comes from the type tables and never from
        // ctl_type.
        return resolveDeviceName(dev_type, null);
    }

    /**
     * 获取设备名称，设备名称根据设备类型和控制类型双重判断
     */
    public static String resolveDeviceName(int dev_type, String ctl_type) {
        // For an infrared type with a non-empty ctl_type, the ctl_type text itself is the name.
        // Otherwise DeviceTypes supplies it, and CentralDeviceTypes is tried when DeviceTypes
        // returns "未知设备". The code assumes DeviceTypes.getDeviceTypeName never returns null, since
        // equals is called on its result.
        String resultName = null;

        if (isInfraredType(dev_type) && !TextUtils.isEmpty(ctl_type)) {
            // 虚拟设备名称
            resultName = ctl_type;
        } else {
            // 设备名称
            String name = DeviceTypes.getDeviceTypeName(dev_type);
            if (name.equals("未知设备")) {
                name = CentralDeviceTypes.getCentralDeviceName(dev_type);
            }
            resultName = name;
        }

        return resultName;
    }

    /**
     * 获取设备图标
     */
    public static int getDeviceIcon(int dev_type, String ctl_type, int status) {
        // The initial value is overwritten on every path below, because the final else catches all
        // unmatched types.
        int resId = R.drawable.icon_dev_socket_on;

        final int remote_ctrl_on = R.drawable.icon_dev_remote_control_on;

        // Normalizing first means (13, "空调") takes the 10003 air-conditioner branch, not the
        // type-13 branch. Type 100 takes the 10001 TV branch, so the later 100 check is reached
        // only for types that do not map there. A status of 1 selects the "on" drawable; any other
        // value, including 0 or 2, selects "off".
        dev_type = resolveVirtualType(dev_type, ctl_type);

        if (dev_type == 0 || dev_type == 1) {//未知
            resId = status == 1 ? R.drawable.icon_dev_unknown_on : R.drawable.icon_dev_unknown_off;
        } else if (dev_type == 2) {//超级按键
            resId = status == 1 ? R.drawable.icon_dev_superkey_1_on : R.drawable.icon_dev_superkey_1_off;
        } else if (dev_type == 3) {
            resId = status == 1 ? R.drawable.icon_dev_superkey_2_on : R.drawable.icon_dev_superkey_2_off;
        } else if (dev_type == 4) {
            resId = status == 1 ? R.drawable.icon_dev_superkey_3_on : R.drawable.icon_dev_superkey_3_off;
        } else if (dev_type == 5) {
            resId = status == 1 ? R.drawable.icon_dev_superkey_5_on : R.drawable.icon_dev_superkey_5_off;
        } else if (dev_type == 6) {
            resId = status == 1 ? R.drawable.icon_dev_superkey_9_on : R.drawable.icon_dev_superkey_9_off;
        } else if (dev_type == 9) {//窗帘
            resId = status == 1 ? R.drawable.icon_dev_wise_curtain_on : R.drawable.icon_dev_wise_curtain_off;
        } else if (dev_type == 10) {//插座
            resId = status == 1 ? R.drawable.icon_dev_socket_on
                    : R.drawable.icon_dev_socket_off;
        } else if (dev_type == 11) {//红外控制器
            resId = status == 1 ? R.drawable.icon_dev_remote_control_on : R.drawable.icon_dev_remote_control_off;
        } else if (dev_type == 13) {//红外控制器中枢
            resId = status == 1 ? remote_ctrl_on : R.drawable.icon_dev_remote_control_off;
        } else if (dev_type == 15) {//人体感应
            resId = status == 1 ? R.drawable.icon_dev_body_sensor_on : R.drawable.icon_dev_body_sensor_off;
        } else if (dev_type == 16) {
            resId = status == 1 ? remote_ctrl_on : R.drawable.icon_dev_remote_control_off;
        } else if (dev_type == 18) {//血压检测仪
            resId = status == 1 ? R.drawable.icon_dev_blood_pressure_on : R.drawable.icon_dev_blood_pressure_off;
        } else if (dev_type == 19) {
            resId = status == 1 ? R.drawable.icon_dev_health_scale_on : R.drawable.icon_dev_health_scale_off;
        } else if (dev_type == 20) {//耳温枪
            resId = status == 1 ? R.drawable.icon_dev_ear_thermometer_on : R.drawable.icon_dev_ear_thermometer_off;
        } else if (dev_type == 21) {//调光
            resId = status == 1 ? R.drawable.icon_dev_light_on : R.drawable.icon_dev_light_off;
        } else if (dev_type == 23) {//插座
            resId = status == 1 ? R.drawable.icon_dev_socket_on
                    : R.drawable.icon_dev_socket_off;
        } else if (dev_type == 24) {//led
            resId = status == 1 ? R.drawable.icon_dev_led_on : R.drawable.icon_dev_led_off;
        } else if (dev_type == 26) {//彩色led
            resId = status == 1 ? R.drawable.icon_dev_color_led_on : R.drawable.icon_dev_color_led_off;
        } else if (dev_type == 27 || dev_type == 103 || dev_type == 107) {//音箱
            resId = status == 1 ? R.drawable.icon_dev_speaker_on : R.drawable.icon_dev_speaker_off;
        } else if (dev_type == 28) {//摄像头
            resId = status == 1 ? R.drawable.icon_dev_camera_on : R.drawable.icon_dev_camera_off;
        } else if (dev_type == 29) {//手势面板
            resId = status == 1 ? R.drawable.icon_dev_gesture_panel_on : R.drawable.icon_dev_gesture_panel_off;
        } else if (dev_type == 30 || dev_type == 54 || dev_type == 31) {//感应开关
            resId = status == 1 ? R.drawable.icon_dev_sensor_switch_on : R.drawable.icon_dev_sensor_switch_off;
        } else if (dev_type == 34) {//距离感应
            resId = status == 1 ? R.drawable.icon_dev_distance_sensor_on : R.drawable.icon_dev_distance_sensor_off;
        } else if (dev_type == 35) {//燃气
            resId = status == 1 ? R.drawable.icon_dev_gas_sensor_on : R.drawable.icon_dev_gas_sensor_off;
        } else if (dev_type == 36) {//烟雾
            resId = status == 1 ? R.drawable.icon_dev_smoke_sensor_on : R.drawable.icon_dev_smoke_sensor_off;
        } else if (dev_type == 37) {//门窗
            resId = status == 1 ? R.drawable.icon_dev_door_sensor_on : R.drawable.icon_dev_door_sensor_off;
        } else if (dev_type == 38) {//调光LED灯
            resId = status == 1 ? R.drawable.icon_dev_dimming_led_on : R.drawable.icon_dev_dimming_led_off;
        } else if (dev_type == 39) {//双温LED灯
            resId = status == 1 ? R.drawable.icon_dev_temp_led_on : R.drawable.icon_dev_temp_led_off;
        } else if (dev_type == 40) {//遥控器
            resId = status == 1 ? R.drawable.icon_dev_smart_remote_control_on
                    : R.drawable.icon_dev_smart_remote_control_off;
        } else if (dev_type == 41) {//遥控器2
            resId = status == 1 ? R.drawable.icon_dev_smart_remote_control_on
                    : R.drawable.icon_dev_smart_remote_control_off;
        } else if (dev_type == 42) {//智能转发
            resId = status == 1 ? R.drawable.icon_dev_transit_on : R.drawable.icon_dev_transit_off;
        } else if (dev_type == 43) {//触屏开关
            resId = status == 1 ? R.drawable.icon_dev_touch_switch_on : R.drawable.icon_dev_touch_switch_off;
        } else if (dev_type == 44) {//插座
            resId = status == 1 ? R.drawable.icon_dev_socket_on
                    : R.drawable.icon_dev_socket_off;
        } else if (dev_type == 45) {//场景开关
            resId = status == 1 ? R.drawable.icon_dev_scene_on : R.drawable.icon_dev_scene_off;
        } else if (dev_type == 46) {//门锁
            resId = status == 1 ? R.drawable.icon_dev_door_lock_on : R.drawable.icon_dev_door_lock_on;
        } else if (dev_type == 47) {//推窗器
            resId = status == 1 ? R.drawable.icon_dev_window_sliding_on : R.drawable.icon_dev_window_sliding_off;
        } else if (dev_type == 48) {//血糖检测仪
            resId = status == 1 ? R.drawable.icon_dev_glucometer_on : R.drawable.icon_dev_glucometer_off;
        } else if (dev_type == 50) {//智能面板
            resId = status == 1 ? R.drawable.icon_dev_wise_panel_on : R.drawable.icon_dev_wise_panel_off;
        } else if (dev_type == 51) {//空气净化器
            resId = status == 1 ? R.drawable.icon_dev_air_cleaner_on : R.drawable.icon_dev_air_cleaner_off;
        } else if (dev_type == 55) {//烟灶机
            resId = status == 1 ? R.drawable.icon_dev_smoke_stove_on : R.drawable.icon_dev_smoke_stove_off;
        } else if (dev_type == 56) {//电磁炉
            resId = status == 1 ? R.drawable.icon_dev_electromagnetic_furnace_on : R.drawable.icon_dev_electromagnetic_furnace_off;
        } else if (dev_type == 57) {
            // Types 57 and 20003 ignore status and always return one drawable.
            resId = R.drawable.icon_dev_unknown_off;
        } else if (dev_type == 100) {//电视
            resId = status == 1 ? R.drawable.icon_dev_tv_on : R.drawable.icon_dev_tv_off;
        } else if (dev_type == 101) {//机顶盒
            resId = status == 1 ? R.drawable.icon_dev_ott_box_on : R.drawable.icon_dev_ott_box_off;
        } else if (dev_type == 104) {
            resId = status == 1 ? R.drawable.icon_dev_wxlyq_on : R.drawable.icon_dev_wxlyq_off;
        } else if (dev_type == 10001) {//虚拟电视
            resId = status == 1 ? R.drawable.icon_dev_tv_on : R.drawable.icon_dev_tv_off;
        } else if (dev_type == 10002) {//虚拟机顶盒
            resId = status == 1 ? R.drawable.icon_dev_ott_box_on : R.drawable.icon_dev_ott_box_off;
        } else if (dev_type == 10003) {//虚拟空调
            resId = status == 1 ? R.drawable.icon_dev_ac_on : R.drawable.icon_dev_ac_off;
        } else if (dev_type == 20003) {//安防
            resId = R.drawable.icon_dev_security;
        } else {
            // Any type not matched above gets the unknown "off" icon, whatever its status.
            resId = R.drawable.icon_dev_unknown_off;
        }

        return resId;
    }

    /**
     * Runs the lock-state query on the ThreadUtil executor. A failed result submits a new task for
     * the same device instead of looping on one thread, so querying repeats until one call
     * succeeds. A success sends the general device refresh broadcast.
     */
    private static void refreshDeviceInBackground(final DumbDevice targetDevice) {
        // 后台查询门锁状态，失败则重试，成功后通知界面刷新
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (!DumpDevMgr.queryDoorLockState(targetDevice).isSuccess()) {
                    refreshDeviceInBackground(targetDevice);
                } else {
                    broadcastDeviceRefresh();
                }
            }
        });
    }



    /******************************************************************************
     * *********************************  设备排序  ****************************
     */
    private static SparseIntArray deviceTypeOrder = new SparseIntArray();

    static {
        // 设备类型的排序优先级，按数组顺序从1开始
        int[] types = new int[]{
                107, 21, 24, 26, 38, 39, 32, 22, 23, 10, 44, 43, 50, 13, 11, 10001, 10002, 10003, 51, 46, 9, 47, 40,
                41, 2, 3, 4, 5, 6, 30, 31, 54, 29, 33, 34, 14, 16, 15, 37, 36, 35, 18, 48, 19, 17, 42
        };
        // Priorities are 1-based in array order, so 107 gets 1, 21 gets 2, 13 gets 14, 41 gets 24
        // and 42 gets 46. Starting at 1 keeps 0 free for getGroupOrder to use for unlisted types.
        for (int k = 1; k <= types.length; k++) {
            deviceTypeOrder.put(types[k - 1], k);
        }
    }

    /**
     * Negative types are folded to 0, which is not in the table. The -1 default then turns into 0,
     * so every unlisted type has priority 0 and sorts ahead of all listed ones. For example 57
     * gives 0 and 13 gives 14.
     */
    private static int getGroupOrder(int dev_type) {
        if (dev_type < 0) {
            dev_type = 0;
        }
        int pri = deviceTypeOrder.get(dev_type, -1);
        return pri != -1 ? pri : 0;
    }

    /**
     * Orders groups by ascending priority of groupType. Groups with equal priority, such as two
     * unlisted types, compare as 0, and Collections.sort is stable, so they keep their creation
     * order.
     */
    private static Comparator<DeviceGroup> groupComparator = new Comparator<DeviceGroup>() {

        @Override
        public int compare(DeviceGroup obj1, DeviceGroup obj2) {
            return compareGroup(obj1, obj2);
        }

        public int compareGroup(DeviceGroup obj1, DeviceGroup obj2) {
            int pri1 = getGroupOrder(obj1.groupType);
            int pri2 = getGroupOrder(obj2.groupType);
            return (pri1 < pri2) ? -1 : ((pri1 == pri2) ? 0 : 1);
        }
    };

    /**
     * Orders devices by type priority, then by address ignoring case, then for infrared types by
     * virtual code and finally by ctl_type ignoring case. Two type-13 entries at address "x" give
     * an example. The "99" hub resolves to 13 and a "电视" entry to 10001, so the hub comes first.
     * addr_str must be non-null, and ctl_type too when the last tie-break is reached.
     */
    public static Comparator<DumbDevice> deviceComparator = new Comparator<DumbDevice>() {

        @Override
        public int compare(DumbDevice obj1, DumbDevice obj2) {
            return compareDevice(obj1, obj2);
        }

        public int compareDevice(DumbDevice obj1, DumbDevice obj2) {
            int pri1 = getGroupOrder(obj1.dev_type);
            int pri2 = getGroupOrder(obj2.dev_type);
            int rc = 0;
            if (pri1 < pri2) {
                rc = -1;
            } else if (pri1 > pri2) {
                rc = 1;
            }

            // 地址忽略大小写比较
            if (rc == 0) {
                rc = obj1.addr_str.compareToIgnoreCase(obj2.addr_str);
                // 中枢下的虚拟设备比较
                if (rc == 0 && isInfraredType(obj1.dev_type)) {
                    int virtualType1 = resolveVirtualType(obj1.dev_type, obj1.ctl_type);
                    int virtualType2 = resolveVirtualType(obj2.dev_type, obj2.ctl_type);
                    if (virtualType1 < virtualType2) {
                        return -1;
                    } else if (virtualType1 > virtualType2) {
                        return 1;
                    } else {
                        return obj1.ctl_type.compareToIgnoreCase(obj2.ctl_type);
                    }
                }
            }
            return rc;
        }
    };

    /**
     * A null input gives an empty list. When the center device supports IR, the infrared group
     * keyed 107 is created first, with the placeholder as its only member. Each device then joins
     * the group findGroup finds, or a new one built by the cascade below. Member order follows the
     * input order, so a list sorted by deviceComparator yields sorted groups. The groups are
     * sorted last, and 107 ranks first among listed keys.
     */
    public static List<DeviceGroup> groupDevices(List<DumbDevice> deviceList) {
        List<DeviceGroup> groups = new ArrayList<>();

        if (deviceList != null) {
            DeviceInfo hub = WiseDeviceManager.getCenterDev();
            if (hub != null && hub.b_support_ir) {
                DeviceGroup group = new DeviceGroup(107);
                group.groupName = "红外设备";
                groups.add(group);
                // 添加占位的纯虚拟设备
                DumbDevice virtualDevice = createInfraredPlaceholder();
                group.devices.add(virtualDevice);
            }

            for (DumbDevice device : deviceList) {
                DeviceGroup group = findGroup(groups, device);
                if (group == null) {
                    // The LED, socket, super-key, sensor-switch, infrared, remote, security and
                    // health type sets do not overlap. The order of this cascade therefore picks
                    // the same key as the differently ordered checks in findGroup. Devices under
                    // the IR-capable center never reach this cascade, because the 107 group
                    // already exists for them.
                    if (isLedType(device.dev_type)) {//LED
                        group = new DeviceGroup(24);
                        group.groupName = "LED灯";
                    } else if (isSocketType(device.dev_type, device.product_code)) {//插座
                        group = new DeviceGroup(23);
                        group.groupName = "插座";
                    } else if (isSuperKeyType(device.dev_type)) {//超级按键
                        group = new DeviceGroup(2);
                        group.groupName = "超级按键";
                    } else if (isSensorSwitchType(device.dev_type)) {//感应开关
                        group = new DeviceGroup(30);
                        group.groupName = "感应开关";
                    } else if (isInfraredType(device.dev_type) && !hasIrHub(device)) {//红外设备
                        group = new DeviceGroup(11);
                        group.groupName = "红外设备";
                    } else if (isRemoteControlType(device.dev_type)) {//遥控器
                        group = new DeviceGroup(40);
                        group.groupName = "遥控器";
                    } else if (isSecurityType(device.dev_type)) {//安防
                        group = new DeviceGroup(15);
                        group.groupName = "安防设备";
                    } else if (isHealthType(device.dev_type)) {//健康设备
                        group = new DeviceGroup(17);
                        group.groupName = "健康设备";
                    } else if (device.dev_type == 34) {//自动感应
                        group = new DeviceGroup(34);
                        group.groupName = "自动感应";
                    } else if (device.dev_type == 47) {//推窗器
                        group = new DeviceGroup(47);
                        group.groupName = "推窗器";
                    } else {
                        group = new DeviceGroup(device.dev_type);
                    }
                    groups.add(group);
                }

                // An IR-hub device is inserted at size minus one, which is just before the
                // placeholder: [P] becomes [D1, P] and then [D1, D2, P]. The group here is always
                // the 107 group, whose placeholder guarantees a size of at least 1.
                if (hasIrHub(device)) {
                    // 插入到占位的纯虚拟设备之前
                    int position = group.devices.size();
                    group.devices.add(position - 1, device);
                } else {
                    group.devices.add(device);
                }
            }

            LogManager.debug(TAG, "getDeviceGroups() 获取设备分组数size=" + groups.size());

            //分组排序
            Collections.sort(groups, groupComparator);
        }

        return groups;
    }

    /**
     * Derives the group key from the device: 2, 30, 24, 23, 40, 15 or 17 for the classified sets,
     * 107 for devices under the IR-capable center, and 11 for other infrared devices. Any other
     * type keys on its own dev_type. It returns the first group with that key, or null when none
     * exists or the list is null. A device of raw type 107 keeps the key -1, which no group
     * carries.
     */
    private static DeviceGroup findGroup(List<DeviceGroup> allGroups, DumbDevice device) {
        if (allGroups != null) {
            int groupType = -1;

            if (isSuperKeyType(device.dev_type)) {
                groupType = 2;
            } else if (isSensorSwitchType(device.dev_type)) {
                groupType = 30;
            } else if (isLedType(device.dev_type)) {
                groupType = 24;
            } else if (isSocketType(device.dev_type, device.product_code)) {
                groupType = 23;
            } else if (isRemoteControlType(device.dev_type)) {
                groupType = 40;
            } else if (isSecurityType(device.dev_type)) {
                groupType = 15;
            } else if (isHealthType(device.dev_type)) {
                groupType = 17;
            } else if (hasIrHub(device)) {
                groupType = 107;
            } else if (isInfraredType(device.dev_type)) {
                groupType = 11;
            } else if (device.dev_type != 107) {
                groupType = device.dev_type;
            }

            for (DeviceGroup group : allGroups) {
                if (group.groupType == groupType) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list of the local super-key and sensor-switch devices, keeping list order. The
     * local list must be non-null.
     */
    public static List<DumbDevice> getSensorDevices() {
        List<DumbDevice> devices = new ArrayList<>();
        for (DumbDevice device : getDumpDeviceList()) {
            if (isSensorType(device.dev_type)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Sends the same general "data_refresh_device_all" broadcast that addDevice, updateDevice and
     * removeDevice build inline.
     */
    public static void broadcastDeviceRefresh() {
        Intent intent = new Intent("com.brametra.data.refresh");
        intent.putExtra("data_type", "data_refresh_device_all");
        AppRuntime.getInstance().context.sendBroadcast(intent);
    }

    /**
     * Builds the entry that closes the infrared group. Only the two marker fields are set; every
     * other field keeps its DumbDevice default.
     */
    private static DumbDevice createInfraredPlaceholder() {
        DumbDevice virtualDevice = new DumbDevice();
        virtualDevice.dev_type = IR_PLACEHOLDER_DEV_TYPE;
        virtualDevice.product_code = IR_PLACEHOLDER_PRODUCT_CODE;
        return virtualDevice;
    }

    /**
     * Both marker fields must match, and null gives false.
     */
    public static boolean isInfraredPlaceholder(DumbDevice device) {
        return device != null &&
                device.dev_type == IR_PLACEHOLDER_DEV_TYPE
                && device.product_code == IR_PLACEHOLDER_PRODUCT_CODE;
    }

    /**
     * isInfraredPlaceholder treats any device carrying both of these values as the placeholder.
     */
    private final static int IR_PLACEHOLDER_DEV_TYPE = 62949, IR_PLACEHOLDER_PRODUCT_CODE = 63163;
}
