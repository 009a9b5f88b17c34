/*
 * Keeps the current user's smart-device list in memory and derives from it a speaker list, a box
 * list, one center (hub) device and that device's product code and type. Every change, whether a
 * full server refresh, an add, an edit or a delete, writes the account's device_list first and
 * then calls syncDeviceList, which rebuilds the derived lists and the center device and may
 * broadcast a data-refresh intent. Whenever the center device is set, the product code and type
 * are updated from it. After the first setCenterDev call the center is never null, because a blank
 * DeviceInfo stands in when no device is marked as center. All state is static and shared across
 * threads; modifyDevice and deleteDevice lock on the device_list object while they edit it.
 */
package com.brametra.mobile.device;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.duer.DuerDeviceManager;
import com.brametra.mobile.ui.newmain.MainActivity;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.user.UserHubBiz;
import com.brametra.sdk.device.WiseDeviceApi;
import com.brametra.sdk.callback.StatusCallback;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wise智能设备信息交互接口类
 */
public class WiseDeviceManager {
    /**
     * Set only through setCenterDev. It is null only until the first call; after that it holds
     * either the device flagged b_center_control or a blank placeholder.
     */
    private static DeviceInfo centerDev = null;

    /**
     * Rebuilt by syncDeviceList from devices of type 27, 103 or 107. The field is assigned a new
     * list rather than edited in place, so a caller holding the old list keeps a stable snapshot.
     */
    public static List<DeviceInfo> speakerList = new ArrayList<>(); //智能音箱列表
    /**
     * Holds devices of dev_type 28 and is rebuilt the same way as speakerList.
     */
    public static List<DeviceInfo> boxList = new ArrayList<>();

    /**
     * These mirror the center device's product_code and product_type. setCenterDev resets both to
     * 0 when there is no center device.
     */
    private static int productCode = 0;
    private static int productType = 0;

    /**
     * Becomes true only after a successful updateWiseDevice and is reset by clearDevices. It is
     * volatile so that other threads see the change without locking.
     */
    private static volatile boolean deviceListLoaded = false;

    public static boolean isLoaded() {
        return deviceListLoaded;
    }

    /**
     * 获取当前用户所有的智能设备的集合
     */
    public static List<DeviceInfo> getDeviceList() {
        // Returns null when no user is logged in. Otherwise it returns the account's own list
        // object, so callers that edit it change the stored list.
        AccountInfo accountInfo = UserManager.getUserInfo();
        if (accountInfo == null)
            return null;
        else
            return accountInfo.device_list;
    }

    /**
     * 根据设备id获取设备
     */
    public static DeviceInfo getDeviceById(String devId) {

        // Linear scan that returns the first device whose dev_id equals devId. It returns null
        // when there is no user, no list or no match.
        List<DeviceInfo> devices = getDeviceList();

        DeviceInfo dev = null;
        if (devices != null) {
            for (DeviceInfo device:devices) {
                if (device.dev_id.equals(devId)) {
                    dev = device;
                    break;
                }
            }
        }
        return dev;
    }

    /**
     * Only passes its arguments on to UserHubBiz.unbindHub; the callback receives that call's
     * result.
     */
    public static void loginUser(String mac, String binID, final StatusCallback callback) {
        UserHubBiz.unbindHub(mac, binID, callback);
    }

    //===================Wise智能设备==================================
    public static ApiResult updateWiseDevice() {
        LogManager.info("WiseDevMgr", "updateWiseDevice() ---> 更新本地智能设备");

        // The query runs synchronously on the calling thread. The ApiResult is returned whether it
        // succeeded or failed, so callers can inspect the error.
        ApiResult apiResult = WiseDeviceApi.queryWiseDevices(UserManager.getUserInfo());

        if (apiResult.isSuccess()) {

            // The success payload is cast to a device list without a check. Passing a non-empty
            // dataType makes syncDeviceList broadcast a full-refresh notice.
            WiseDeviceManager.setDeviceList((List<DeviceInfo>)(apiResult.data), "data_refresh_device_all");
            deviceListLoaded = true;

            DeviceInfo center = getCenterDev();
            // This is always true after setDeviceList, because setCenterDev swaps null for an
            // empty placeholder. So one of the two broadcasts goes out on every successful
            // refresh, even when no device has b_center_control.
            if (center != null) {
                if (!center.b_online) {
                    LogManager.debug("WiseDevMgr", "updateWiseDevice() sendBroadcast AppConfig.NOTICE_BOX_OFFLINE");
                    Intent cmd_notice = new Intent("com.brametra.notice.box_offline");
                    AppRuntime.getInstance().context.sendBroadcast(cmd_notice);
                }
                else
                {
                    Intent cmd_notice = new Intent("com.brametra.notice.box_online");
                    AppRuntime.getInstance().context.sendBroadcast(cmd_notice);
                }

                // The center's dev_desc is passed on to the Duer connection only when it is
                // non-empty, so the blank placeholder does not trigger a connect.
                if(!TextUtils.isEmpty(center.dev_desc)){
                    DuerDeviceManager.getInstance().connectDevice(center.dev_desc);
                }
            }
        }

        return apiResult;
    }

    /**
     * 设置当前用户的智能设备列表
     */
    public static void setDeviceList(List<DeviceInfo> device_list, String dataType) {
        LogManager.info("WiseDevMgr", "setDevice() ---> 设置智能设备到当前智能设备列表集合中");
        // Requires a logged-in user, because getUserInfo() is dereferenced without a null check.
        // The list reference is stored as is, not copied.
        UserManager.getUserInfo().device_list = device_list;

        WiseDeviceManager.syncDeviceList(dataType);
    }

    /**
     * 同步内存中的智能设备列表
     */
    private static void syncDeviceList(String dataType) {
        LogManager.info("WiseDevMgr", "syncDeviceList() ---> 操作智能设备后同步处理内存中的智能设备列表");
        // Stays null when no device is flagged, and setCenterDev then installs the placeholder.
        DeviceInfo temp = null;

        AccountInfo info = UserManager.getUserInfo();

        // These locals shadow the static fields. The fields are reassigned only after the lists
        // are complete, so readers never see a half-filled list.
        List<DeviceInfo> speakerList = new ArrayList<>();
        List<DeviceInfo> boxList = new ArrayList<>();

        // With an empty account list the center is cleared, which resets the product code and type
        // to 0, and the derived lists become empty.
        if(info.device_list.size() == 0){
            WiseDeviceManager.setCenterDev(null);
            WiseDeviceManager.speakerList = speakerList;
            WiseDeviceManager.boxList = boxList;

            if (!TextUtils.isEmpty(dataType)) {
                Intent in = new Intent("com.brametra.data.refresh");
                in.putExtra("data_type", dataType);
                AppRuntime.getInstance().context.sendBroadcast(in);
            }
        }
        else {
            // Devices of any other dev_type go into neither list, but they can still become the
            // center device.
            for (DeviceInfo device : info.device_list) {
                switch (device.dev_type) {
                    case 27:
                    case 103:
                    case 107:
                        speakerList.add(device);
                        break;
                    case 28:
                        boxList.add(device);
                        break;
                }

                // No break follows, so if several devices are flagged, the last one in list order
                // becomes the center.
                if (device.b_center_control)
                    temp = device;
            }

            WiseDeviceManager.setCenterDev(temp);
            WiseDeviceManager.speakerList = speakerList;
            WiseDeviceManager.boxList = boxList;

            if (!TextUtils.isEmpty(dataType)) {
                Intent in = new Intent("com.brametra.data.refresh");
                in.putExtra("data_type", dataType);
                AppRuntime.getInstance().context.sendBroadcast(in);
            }
        }
    }

    /**
     * 给智能设备添加一个智能设备
     */
    public static void addDevice(DeviceInfo dev) {
        AccountInfo info = UserManager.getUserInfo();

        // Creates the account list on first use, so the first add works even when the server never
        // sent a list.
        if (getDeviceList() == null) {
            info.device_list = new ArrayList<>();
        }
        List<DeviceInfo> devices = getDeviceList();
        devices.add(dev);

        syncDeviceList("data_refresh_device_all");

        // The center-change broadcast is sent after syncDeviceList, so receivers read the new
        // center through getCenterDev.
        if (dev.b_center_control) {
            //智能设备中控设备发生改变
            Intent duerIntent = new Intent("center_dev_change_bc");
            AppRuntime.getInstance().context.sendBroadcast(duerIntent);
        }
    }

    /**
     * 更新智能设备的操作
     */
    public static void modifyDevice(DeviceInfo dev) {
        AccountInfo info = UserManager.getUserInfo();

        // An empty or missing list makes this a no-op, so an edit for a device that was never
        // loaded is dropped, not inserted.
        if (dev == null || getDeviceList() == null || getDeviceList().size() == 0) {
            return;
        }
        LogManager.info("WiseDevMgr", "modifyDev() dev = " + dev.toString());
        // The lock is held on whichever list object device_list points to at this moment.
        synchronized (info.device_list) {
            DeviceInfo oldDev = null;
            for (int i = 0; i < getDeviceList().size(); i++) {
                if (getDeviceList().get(i).dev_id.equals(dev.dev_id)) {
                    // The matched entry is removed and the edited one is appended. An edited
                    // device therefore moves to the end of the list, which can change which
                    // flagged device becomes the center.
                    oldDev = getDeviceList().remove(i);
                    break;
                }
            }

            if (oldDev != null) {
                // The stored entry's online state, status and chip id win over the incoming ones (a
                // rename push carries neither). If no entry matched, the incoming values are kept as is.
                dev.b_online = oldDev.b_online;
                dev.status = oldDev.status;
                dev.isPowerOn = oldDev.isPowerOn;
                dev.chip_id = oldDev.chip_id;
                dev.chip_id_str = oldDev.chip_id_str;
            }

            getDeviceList().add(dev);
            if (dev != null) {
                DumbDevice trDev = new DumbDevice();
                trDev.dev_id_str = dev.dev_id;
                trDev.ctl_type = "99";
                trDev.dev_type = dev.dev_type;
                trDev.dev_name = dev.dev_name;
                trDev.addr_str = dev.addr_str;
                trDev.dev_locate = dev.dev_locate;
            }

            // Relation listeners are told about the change before the derived lists and the
            // refresh broadcast are rebuilt.
            RelationDevMgr.notifyRelationChanged(dev.dev_id);

            syncDeviceList("data_refresh_device_all");
        }
    }

    /**
     * 删除当前的智能设备在列表数据中
     */
    public static void deleteDevice(String devId) {
        AccountInfo info = UserManager.getUserInfo();
        // Returns without doing anything when there is no user or the list is empty. When the id
        // is not found, relations and scene references for it are still removed below.
        if (info == null || getDeviceList() == null || getDeviceList().size() == 0) {
            return;
        }
        AppRuntime runtime = AppRuntime.getInstance();
        DeviceInfo delDevice = null;
        synchronized (info.device_list) {
            for (int i = 0; i < getDeviceList().size(); i++) {
                if (getDeviceList().get(i).dev_id.equals(devId)) {
                    delDevice = getDeviceList().remove(i);
                    break;
                }
            }

            // Relations and scene entries are cleaned up before the refresh broadcast, so
            // receivers don't see references to the deleted device.
            RelationDevMgr.delRelationsForDevice(devId);

            SceneCache.removeDeviceFromScenes(devId);

            WiseDeviceManager.syncDeviceList("data_refresh_device_all");

            // When no device matched, the log shows -1 as the id and false as the center flag.
            LogManager.info("WiseDevMgr", "1.===> 删除智能设备delDev.id=" + (delDevice != null ? delDevice.dev_id : -1) + ", delDev.b_center_control=" + (delDevice != null ? delDevice.b_center_control : false));
            // This is sent after syncDeviceList, so receivers already see the new center device,
            // or the empty placeholder.
            if (delDevice != null && delDevice.b_center_control) {//向主界面发送删除智能设备中控的广播
                LogManager.info("WiseDevMgr", "2.===> 删除智能设备，发送广播CENTER_DEV_CHANGE_BC");
                Intent intent = new Intent("center_dev_change_bc");
                runtime.context.sendBroadcast(intent);
            }
        }
    }

    /**
     * 根据智能音箱设备id获取音箱设备
     */
    public static DeviceInfo findSpeakerById(String devId) {
        // Searches the cached speakerList, not the account list, so a device is found only after a
        // syncDeviceList has run. Returns null when there is no match.
        for (DeviceInfo dev:speakerList) {
            if (dev.dev_id.equals(devId)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * 获取产品名称（如：智能音箱、智能电视、路由器）
     */
    public static String getProductName() {
        String name = null;
        DeviceInfo center_dev = getCenterDev();
        if (center_dev != null) {
            // A generic name comes from dev_type first. For example, dev_type 104 with productCode
            // 0 yields "路由器", while a type not listed here leaves name null.
            switch (center_dev.dev_type) {
                case 27:
                case 103:
                case 107:
                    name = "智能音箱";
                    break;
                case 100:
                    name = "智能电视";
                    break;
                case 101:
                    name = "盒子";
                    break;
                case 104:
                    name = "路由器";
                    break;
            }

            // A listed productCode overrides the generic name. An unlisted code keeps the dev_type
            // name, so the result is null only when neither switch matches.
            switch (productCode) {
                case 63000:
                    name = "Nolva-智能音箱";
                    break;
                case 63001:
                    name = "Quenta音箱";
                    break;
                case 63002:
                    name = "Torvik电视";
                    break;
                case 63003:
                    name = "Brimo电视";
                    break;
                case 63004:
                case 63005:
                    name = "Brimo_7V网络盒子";
                    break;
                case 63008:
                    name = "Kelsa网络盒子";
                    break;
                case 63009:
                    name = "Ombra网络盒子";
                    break;
                case 63010:
                    name = "Pellin智能电视";
                    break;
                case 63011:
                    name = "Zarex智能电视";
                    break;
                case 63012:
                    name = "Lumeo盒子";
                    break;
                case 63013:
                    name = "Varda-盒子";
                    break;
                case 63014:
                    name = "Fenro智能电视";
                    break;
                case 63015:
                    name = "Stavo智能音箱";
                    break;
                case 63016:
                    name = "Miral盒子";
                    break;
                case 63017:
                    name = "Orvane-智能音箱";
                    break;
                case 63018:
                    name = "Kelsa网络盒子";
                    break;
                case 63019:
                    name = "TessarOTT盒子";
                    break;
                case 63021:
                    name = "GalexTV";
                    break;
                case 63023:
                    name = "Fenro智能电视";
                    break;
                case 63024:
                    name = "Brimo智能电视";
                    break;
                case 63025:
                    name = "Corvy盒子";
                    break;
                case 63026:
                    name = "Dunmar盒子";
                    break;
                case 63028:
                case 63032:
                    name = "Torvik电视";
                    break;
                case 63029:
                    name = "Heliot机顶盒";
                    break;
                case 63031:
                    name = "Rinno多媒体电视";
                    break;
                case 63034:
                    name = "Heliot机顶盒";
                    break;
                case 63036:
                    name = "Wendal吸顶音响";
                    break;
                case 63062:
                    name = "智能机器人";
                    break;
            }
        }
        return name;
    }

    public static String getCenterDevId() {
        // Null only before setCenterDev has run. After setCenterDev(null) it returns the
        // placeholder's dev_id instead.
        return centerDev == null ? null : centerDev.dev_id;
    }

    public static int getProductCode() {
        return productCode;
    }

    public static int getProductType() {
        return productType;
    }

    public static void setProductCode(int code) {
        LogManager.debug("WiseDevMgr", "setProductCode() 当前主机PRODUCT_CODE=" + code);
        productCode = code;
    }

    public static void setProductType(int type) {
        LogManager.debug("WiseDevMgr", "setProductType() 当前主机PRODUCT_TYPE=" + type);
        productType = type;
    }

    /**
     * 获取智能设备中控
     */
    public static DeviceInfo getCenterDev() {
        return centerDev;
    }

    /**
     * 设置中控设备
     */
    public static void setCenterDev(DeviceInfo center_dev) {
        // Product code and type are copied from the real device before the placeholder swap.
        // Clearing the center therefore always sets both to 0 and never copies them from the blank
        // object.
        centerDev = center_dev;

        //更新产品代码和产品类型
        if (centerDev != null) {
            setProductCode(centerDev.product_code);
            setProductType(centerDev.product_type);
        }
        else{
            setProductCode(0);
            setProductType(0);
        }

        // Because of this swap, callers of getCenterDev never need a null check after the first
        // call, but they must not treat a non-null result as a real device.
        if (centerDev == null) {
            centerDev = new DeviceInfo();
        }

        boolean online = centerDev.b_online;
        LogManager.debug("WiseDevMgr", "setCenterDev() online=" + online);
    }

    public static boolean isCenterOnline() {
        // This returns true only before the first setCenterDev call. After that, centerDev is
        // never null.
        return centerDev == null ? true : centerDev.b_online;
    }

    public static void refreshMainActivity() {
        // MainActivity is touched only on the main thread. The call runs directly when already
        // there and is posted to the main looper otherwise, and it is skipped if no activity
        // instance exists.
        if (ThreadUtil.isMainThread()) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null)
                mainActivity.cancelHubOfflineDefer();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null)
                        mainActivity.cancelHubOfflineDefer();
                }
            });
        }
    }

    public static boolean isCenterSameLan() {
        // Treats an unset center device as being on the same LAN. The placeholder returns whatever
        // b_same_lan it holds.
        if (centerDev == null) {
            return true;
        } else {
            LogManager.debug("WiseDevMgr", "    center_dev same lan = " + centerDev.b_same_lan);
            return centerDev.b_same_lan;
        }
    }

    public static boolean isTypeOne(int type) {
        // Equivalent to type == 1.
        if (type == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清空所有数据
     */
    public static void clearDevices() {

        // The loaded flag drops before anything else is cleared. setCenterDev(null) resets the
        // product code and type and installs the placeholder, and the derived lists are replaced
        // with empty ones.
        deviceListLoaded = false;
        setCenterDev(null);
        WiseDeviceManager.speakerList = new ArrayList<>();
        WiseDeviceManager.boxList = new ArrayList<>();
        AccountInfo accountInfo = UserManager.getUserInfo();
        // The account list is emptied in place, not replaced, so any caller holding the list
        // object sees it become empty.
        if(accountInfo != null && accountInfo.device_list != null && accountInfo.device_list.size() > 0){
            accountInfo.device_list.clear();
        }
    }

    public static DeviceInfo findDeviceInList(List<DeviceInfo> list, String devIdString) {
        if (list != null) {
            for (DeviceInfo dev : list) {
                // Concatenating with "" turns a null devIdString into the text "null". A null id
                // therefore matches only a device whose dev_id is that text, and equals never runs
                // on null.
                if (("" + devIdString).equals(dev.dev_id)) {
                    return dev;
                }
            }
        }
        return null;
    }
}
