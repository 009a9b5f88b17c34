/*
 * Static helpers that build, describe and compare SceneAction objects for scenes. Each action
 * keeps its parameters as text in cmd_content: emergency contacts as JSON with user_count and a
 * user_list of mobile entries, multi-way switches as comma-separated no_N:1 or no_N:0 pairs, air
 * conditioning as four comma fields led by a mode code and a temperature, and adjust or LED values
 * as comma lists. actionFromDevice and the create methods produce actions. describeAction turns an
 * action back into display text, using the LED lookup helpers. compareSosUsers finds newly added
 * contacts and hands them to addSosUsers, which posts them to the SOS service.
 */
package com.brametra.mobile.device;

import android.text.TextUtils;

import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DeviceChannelRegistry;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.devicetype.DeviceTypes;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActionUtil {

    /**
     * Only the first entry is read in this class, as the command actionFromDevice gives device
     * type 10001.
     */
    public static final String[] playCmds = new String[]  { "play.newmsg", "play.favorite" };
    /**
     * Parallel to airModeCodes: the name at index i belongs to the code at index i, so
     * describeAirMode needs both arrays in the same order and length.
     */
    public static final String[] airModeNames = new String[] { "制冷", "除湿", "扫风", "制热" };

    /**
     * Code "1" is the mode actionFromDevice writes for air conditioners, and it reads back as 制冷.
     */
    public static final String[] airModeCodes = new String[] { "1", "2", "3", "4" };

    /**
     * 从action中取出手机号码列表。
     * <p>
     */
    public static List<String> getSosMobiles(SceneAction action) {
        // Returns an empty list, never null, when the action is missing, is not an sos action, or
        // has no content; a JSON error stops the loop and returns the numbers collected so far.
        List<String> mobileList = new ArrayList<String>();
        if (action == null || !action.cmd.equals("sos") || TextUtils.isEmpty(action.cmd_content)) {
            return mobileList;
        }

        try {
            JSONObject jobject = new JSONObject(action.cmd_content);
            // user_count is not consulted here; every entry of user_list is read, and each entry
            // needs a mobile key or reading stops at that entry.
            JSONArray userArray = jobject.getJSONArray("user_list");
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject item = userArray.getJSONObject(i);
                String mobile = item.getString("mobile");
                mobileList.add(mobile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mobileList;
    }

    /**
     * 从action比较出手机号码集合的差别。
     * <p>
     */
    public static List<String> diffSosMobiles(SceneAction oldAction, SceneAction newAction) {
        // 计算本次新增加的用户
        List<String> diffList = new ArrayList<String>();
        // Returns the numbers in the new action that the old one lacks, in new-list order and
        // keeping repeats: for old [A, B] and new [B, C, C] the result is [C, C]. Removed numbers
        // are not reported, and a null or non-sos old action counts as having no numbers.
        List<String> oldMobiles = getSosMobiles(oldAction);
        List<String> newMobiles = getSosMobiles(newAction);
        // 计算新增用户
        for (String mobile: newMobiles) {
            boolean isContained = false;
            for (String item: oldMobiles) {
                if (mobile.equals(item)) {
                    isContained = true;
                    break;
                }
            }
            if (!isContained) {
                diffList.add(mobile);
            }
        }
        return diffList;
    }

    /**
     * 创建一个"呼叫救助电话号码"的动作
     * <p>
     */
    public static SceneAction createSosAction() {
        // dev_type 20002 is the type that actionFromDevice also turns into an sos action, so this
        // builds the same one-contact action without needing a device.
        SceneAction action = new SceneAction();
        action.dev_type = 20002;
        action.cmd = "sos";
        action.cmd_type = "mobile";
        action.cmd_content = "";

        try {
            // cmd_content：json格式，"user_count"，"user_list"中的"mobile"指定通知联系人的手机号码
            JSONObject jobject = new JSONObject();
            jobject.put("user_count", 1);
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            // The only contact is the current user's own mobile; if building the JSON fails,
            // cmd_content keeps the empty string set above.
            obj.put("mobile", UserManager.getUserInfo().mobile);
            array.put(obj);
            jobject.put("user_list", array);
            action.cmd_content = jobject.toString();
        } catch (Exception e) {
            LogManager.errorWithException("com.brametra.sdk.biz.ActionMgr", e);
        }
        return action;
    }

    public static SceneAction actionFromDevice(DumbDevice dev) {
        // The device must be non-null. Fields are set only on three paths: type 20002, type 20003,
        // and any type DeviceTypes does not exclude. For an excluded type the returned action has
        // none of its fields set here, not even the device id.
        SceneAction action = new SceneAction();
        if (dev.dev_type == 20002) {
            // 拼通知联系人消息内容
            action.cmd = "sos";
            action.cmd_type = "mobile";
            action.cmd_content = "";

            // Same payload as createSosAction, but a failure here only prints the stack trace
            // instead of logging it.
            try {
                // cmd_content：json格式，"user_count"，"user_list"中的"mobile"指定通知联系人的手机号码
                JSONObject jobject = new JSONObject();
                jobject.put("user_count", 1);
                JSONArray array = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("mobile", UserManager.getUserInfo().mobile);
                array.put(obj);
                jobject.put("user_list", array);
                action.cmd_content = jobject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            action.dev_type = dev.dev_type;
            action.dev_id  = dev.dev_id;
        } else if (dev.dev_type == 20003) {
            // 安防
            action.cmd = "open";
            action.cmd_type = "security";
            action.cmd_content = "";
            action.dev_type = dev.dev_type;
            action.dev_id  = dev.dev_id;
        } else if (!DeviceTypes.isExcludedType(dev.dev_type)) {
            // 其他做成"开关"设备类型
            switch (dev.dev_type) {
            case 9:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 10:
            case 44:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 21:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 23:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 24:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 26:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 38:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 39:
                action.cmd = "open";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                break;
            case 43:  // 三联开关
                action.cmd = "control";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                // 产品1588只有两路
                if (dev.product_code == 1588) {
                    action.cmd_content = "no_1:1,no_2:1";
                } else {
                    action.cmd_content = "no_1:1,no_2:1,no_3:1";
                }
                break;
            case 50: // 二联开关
                action.cmd = "control";
                action.cmd_type = DeviceTypes.getCmdType(dev.dev_type, dev.product_code);
                action.cmd_content = "no_1:1,no_2:1";
                break;
            case 10001:  // 视频播放
                action.cmd = playCmds[0];
                action.cmd_type = "video";
                break;
            default:
                break;
            }
            // 空调特殊处理！！！
            if (dev.ctl_type.equals("空调")) {
                action.cmd = "open";
                action.cmd_type = "air_c";
                action.cmd_content = "1,26,1,0";
            }
            // 常规参数
            action.product_code = dev.product_code;
            action.addr = dev.addr_str;
            action.dev_id  = dev.dev_id;
            action.dev_type = dev.dev_type;
            return action;
        }
        return action;
    }

    public static String describeAction(SceneAction action, LedModeList ledModeList) {
        // Command checks run first, so a two- or three-way switch whose cmd is open, close, sos or
        // adjust is described by those branches and never reaches the per-channel text. cmd must
        // be non-null, and anything matching no branch stays unknow.
        String desc = "unknow";
        // Only type 10003 decodes its content as an air mode; every other open action reads 打开.
        if (action.cmd.equals("open"))
            desc = action.dev_type == 10003 ? describeAirMode(action.cmd_content) : "打开";
        else if (action.cmd.equals("close"))
            desc = "关闭";
        else if (action.cmd.equals("sos"))
            desc = "通知联系人";
        else if (action.cmd.equals("adjust")) {
            // Type 9 reads a percentage from adjust:N content, so adjust:60 gives 开合比例60%. Types
            // 24, 26, 38 and 39 append the matching LED mode name, which is empty when nothing
            // matches, leaving just 打开; any other type stays unknow.
            switch (action.dev_type) {
            case 9:
                desc = "开合比例" + getAdjustValue(action) + "%";
                break;
            case 24:
                desc = "打开" + getLedModeName(action, ledModeList);
                break;
            case 26:
                desc = "打开" + getLedModeName(action, ledModeList);
                break;
            case 38:
                desc = "打开" + getLedModeName(action, ledModeList);
                break;
            case 39:
                desc = "打开" + getLedModeName(action, ledModeList);
                break;
            default:
                break;
            }
        }
        // 三联开关：no_1 开关1，no_2 开关2，no_3 开关3
        else if (action.dev_type == 43) {
            // Empty content means no channel is set. Otherwise each comma item must hold a colon,
            // or reading its value throws; items with an unknown key or a value other than 1 or 0
            // add no text.
            if (TextUtils.isEmpty(action.cmd_content)) {
                desc = "无动作";
            } else {
                String switchDesc = "";
                String[] strArray = action.cmd_content.split(",");
                // 是否全是"开"
                boolean allOpen = true;
                // 是否全是"关"
                boolean allClose = true;
                // Channel names come from DeviceChannelRegistry by device id and channel number.
                // no_3 text has no trailing comma, and the final trim removes the comma left when
                // no_3 is absent or not last.
                for (String item: strArray) {
                    String[] a1 = item.split(":");
                    if (a1[0].equals("no_1")) {
                        if (a1[1].equals("1")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 1);
                            switchDesc += name + "开" + ",";
                            allClose = false;
                        } else if (a1[1].equals("0")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 1);
                            switchDesc += name + "关" + ",";
                            allOpen = false;
                        }
                    } else if (a1[0].equals("no_2")) {
                        if (a1[1].equals("1")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 2);
                            switchDesc += name + "开" + ",";
                            allClose = false;
                        } else if (a1[1].equals("0")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 2);
                            switchDesc += name + "关" + ",";
                            allOpen = false;
                        }
                    } else if (a1[0].equals("no_3")) {
                        if (a1[1].equals("1")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 3);
                            switchDesc += name + "开";
                            allClose = false;
                        } else if (a1[1].equals("0")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 3);
                            switchDesc += name + "关";
                            allOpen = false;
                        }
                    }
                }
                // 加尾缀
                if (strArray.length == 3) {
                    if (allOpen)
                        switchDesc = "全部打开";
                    else if (allClose)
                        switchDesc = "全部关闭";
                }
                // 处理下文字
                if (switchDesc.endsWith(","))
                    switchDesc = switchDesc.substring(0, switchDesc.length() - 1);
                desc = switchDesc;
            }
        }
        // 二联开关：no_1 开关1，no_2 开关2
        else if (action.dev_type == 50) {
            // Same scheme as the three-way branch with two channels. Every piece here ends in a
            // comma, so the trim applies to any non-empty text, and the summary needs exactly two
            // items: no_1:0,no_2:0 gives 全部关闭.
            if (TextUtils.isEmpty(action.cmd_content)) {
                desc = "无动作";
            } else {
                String switchDesc = "";
                String[] strArray = action.cmd_content.split(",");
                // 是否全是"开"
                boolean allOpen = true;
                // 是否全是"关"
                boolean allClose = true;
                for (String item: strArray) {
                    String[] a1 = item.split(":");
                    if (a1[0].equals("no_1")) {
                        if (a1[1].equals("1")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 1);
                            switchDesc += name + "开" + ",";
                            allClose = false;
                        } else if (a1[1].equals("0")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 1);
                            switchDesc += name + "关" + ",";
                            allOpen = false;
                        }
                    } else if (a1[0].equals("no_2")) {
                        if (a1[1].equals("1")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 2);
                            switchDesc += name + "开" + ",";
                            allClose = false;
                        } else if (a1[1].equals("0")) {
                            String name = DeviceChannelRegistry.getValue(action.dev_id, 2);
                            switchDesc += name + "关" + ",";
                            allOpen = false;
                        }
                    }
                }
                // 加尾缀
                if (strArray.length == 2) {
                    if (allOpen)
                        switchDesc = "全部打开";
                    else if (allClose)
                        switchDesc = "全部关闭";
                }
                // 处理下文字
                if (switchDesc.endsWith(","))
                    switchDesc = switchDesc.substring(0, switchDesc.length() - 1);
                desc = switchDesc;
            }
        } else if ((action.dev_type == 27
                || action.dev_type == 103
                || action.dev_type == 107) && action.cmd.equals("pause")) {
            // Types 27, 103 and 107 reach this pause text only when no earlier cmd branch matched.
            // exit_close is checked last, so a two- or three-way switch with that cmd gets its
            // channel text instead.
            desc = "关闭播放";
        } else if (action.cmd.equals("exit_close")) {
            desc = "关闭";
        }
        return desc;
    }

    public static String describeAirMode(String cmdContent) {
        // Prefixing an empty string turns null into the text null, which splits to one item and
        // yields plain 打开 instead of throwing. Content needs exactly four fields: the first is
        // looked up in airModeCodes with 未知模式 as fallback, and the second is shown as the
        // temperature, so 4,20,1,0 reads 打开20℃制热.
        cmdContent = "" + cmdContent;
        String[] strArray = cmdContent.split(",");
        if (strArray.length == 4) {
            String modeName = "未知模式";
            for (int i = 0; i < airModeCodes.length; ++i) {
                if (airModeCodes[i].equals(strArray[0])) {
                    modeName = airModeNames[i];
                    break;
                }
            }
            return "打开" + strArray[1] + "℃" + modeName;
        } else {
            return "打开";
        }
    }

    public static String getAdjustValue(SceneAction action) {
        // Content must be exactly one adjust:value item: adjust:45 returns 45, while two items or
        // a different key return 0. The value comes back as text, unparsed.
        String result = "0";
        String[] strArray = action.cmd_content.split(",");
        if (strArray == null || strArray.length != 1) {
            return result;
        }
        String[] a1 = strArray[0].split(":");
        if (a1 == null || a1.length != 2 || !a1[0].equals("adjust")) {
            return result;
        }
        result = a1[1];
        return result;
    }

    /**
     * 返回 LED 模式列表中与动作参数匹配的模式的名称。
     * 如果 LED 模式列表为null，或者为空，或者没有匹配的模式，返回空字符串。
     * @param modeList 	LED模式列表，可能是 null
     * @return 返回一个模式名称，可能是空字符串，但不会是null
     */
    private static String getLedModeName(SceneAction action, LedModeList modeList) {
        LedMode mode = findLedMode(action, modeList);
        return mode == null ? "" : mode.name;
    }

    /** 从场景动作中拿到一个模式 **/
    private static LedMode findLedMode(SceneAction action, LedModeList ledModeList) {
        // 如果没有，返回null
        if (ledModeList == null
                || ledModeList.led_mode_list == null
                || ledModeList.led_mode_list.isEmpty()) {
            return null;
        }
        // 从动作中拿到模式
        LedMode mode = null;
        // The content is split on commas and the device type decides which fields are matched: one
        // white level for 24 and 38, red, green, blue and white for 26, and white plus colour
        // temperature for 39. Other types find nothing.
        String content = "" + action.cmd_content;
        String[] params = content.split(",");
        switch (action.dev_type) {
        case 24:
            mode = findLedModeByWhite(params, ledModeList);
            break;
        case 26:
            mode = findLedModeByRgbw(params, ledModeList);
            break;
        case 38:
            mode = findLedModeByWhite(params, ledModeList);
            break;
        case 39:
            mode = findLedModeByWhiteTemp(params, ledModeList);
            break;
        default:
            break;
        }
        return mode;
    }

    private static LedMode findLedModeByWhiteTemp(String[] params, LedModeList ledModeList) {
        // Fields are compared as text with each mode's values, so 080 does not match 80 and spaces
        // around commas prevent a match; the first matching mode in list order wins.
        if (params.length == 2) {
            for (int i = 0; i < ledModeList.led_mode_list.size(); ++i) {
                LedMode item = ledModeList.led_mode_list.get(i);
                if (params[0].equals("" + item.led_w) && params[1].equals("" + item.led_temp))
                    return item;
            }
        }
        return null;
    }

    /**
     * One field against led_w: content 100 matches the first mode whose led_w prints as 100.
     */
    private static LedMode findLedModeByWhite(String[] params, LedModeList ledModeList) {
        if (params.length == 1) {
            for (int i = 0; i < ledModeList.led_mode_list.size(); ++i) {
                LedMode item = ledModeList.led_mode_list.get(i);
                if (params[0].equals("" + item.led_w))
                    return item;
            }
        }
        return null;
    }

    /**
     * Fields map in order to red, green, blue and white, so 255,0,0,100 matches a mode with led_r
     * 255, led_g 0, led_b 0 and led_w 100.
     */
    private static LedMode findLedModeByRgbw(String[] params, LedModeList ledModeList) {
        if (params.length == 4) {
            for (int i = 0; i < ledModeList.led_mode_list.size(); ++i) {
                LedMode item = ledModeList.led_mode_list.get(i);
                if (params[0].equals("" + item.led_r) &&
                        params[1].equals("" + item.led_g) &&
                        params[2].equals("" + item.led_b) &&
                        params[3].equals("" + item.led_w))
                    return item;
            }
        }
        return null;
    }

    public static SceneAction createAirAdjustAction(DumbDevice dev) {
        // Returns null unless ctl_type is 空调, and ctl_type must be non-null. The type is fixed at
        // 10003 rather than copied from the device, and the content starts empty.
        SceneAction action = null;
        if (dev.ctl_type.equals("空调")) {
            action = new SceneAction();
            action.product_code = dev.product_code;
            action.addr = dev.addr_str;
            action.dev_id = dev.dev_id;
            action.dev_type = 10003;
            action.cmd = "adjust";
            action.cmd_type = "air_c";
            action.cmd_content = "";
        }
        return action;
    }

    /** 从场景中找出"sos"类型的动作 **/
    public static SceneAction findSosAction(SceneInfo scene) {
        // Returns the first action whose cmd is sos, or null when there is none or when the scene
        // or its list is null; the comparison starts from the literal, so a null cmd is simply
        // skipped.
        if (scene == null || scene.action_list == null) {
            return null;
        }
        for (SceneAction action: scene.action_list) {
            if ("sos".equals(action.cmd)) {
                return action;
            }
        }
        return null;
    }

    /** 比较新旧紧急呼叫人的变化 **/
    public static ApiResult compareSosUsers(AccountInfo accountInfo, SceneAction oldAction, SceneAction newAction) {
        // Null actions are replaced by empty ones so both sides can be read. The comparison goes
        // ahead when at least one side is an sos action, so a null old action can still be
        // compared with an sos new one.
        if (oldAction == null) {
            oldAction = new SceneAction();
        }
        if (newAction == null) {
            newAction = new SceneAction();
        }

        ApiResult ret = new ApiResult();
        if (!"sos".equals(oldAction.cmd) && !"sos".equals(newAction.cmd)) {
            LogManager.debug("com.brametra.sdk.biz.ActionMgr", "CompareSosUser() 比较的数据不是紧急通知联系人动作");
            // Code 130 is also what this class returns on parse and request failures.
            ret.code = 130;
        } else {
            String oldUserStr = oldAction.cmd_content;
            String newUserStr = newAction.cmd_content;
            try {
                // 解析出字符串中的电话号码
                List<String> oldUserList = new ArrayList<String>();
                List<String> newUserList = new ArrayList<String>();
                // Unlike getSosMobiles, a list is read only when user_count is present and above
                // zero; the count does not limit how many entries are read. Any JSON error lands
                // in the catch below and yields 130.
                if (!TextUtils.isEmpty(oldUserStr)) {
                    JSONObject oldUserObj = new JSONObject(oldUserStr);
                    if (oldUserObj.has("user_count")) {
                        int oldCount = oldUserObj.getInt("user_count");
                        if (oldCount > 0) {
                            JSONArray oldUserArray = oldUserObj.getJSONArray("user_list");
                            for (int i = 0; i < oldUserArray.length(); ++i) {
                                oldUserList.add(oldUserArray.getJSONObject(i).getString("mobile"));
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(newUserStr)) {
                    JSONObject newUserObj = new JSONObject(newUserStr);
                    if (newUserObj.has("user_count")) {
                        int newCount = newUserObj.getInt("user_count");
                        if (newCount > 0) {
                            JSONArray newUserArray = newUserObj.getJSONArray("user_list");
                            for (int i = 0; i < newUserArray.length(); ++i) {
                                newUserList.add(newUserArray.getJSONObject(i).getString("mobile"));
                            }
                        }
                    }
                }

                // 计算本次新增加的用户
                List<String> addUserList = new ArrayList<String>();
                List<String> delUserList = new ArrayList<String>();
                // 计算新增用户
                for (String mobile: newUserList) {
                    boolean isContained = false;
                    for (String otherMobile: oldUserList) {
                        if (mobile.equals(otherMobile)) {
                            isContained = true;
                            break;
                        }
                    }
                    if (!isContained) {
                        addUserList.add(mobile);
                    }
                }
                // 计算删除的用户
                for (String mobile: oldUserList) {
                    boolean isContained = false;
                    for (String otherMobile: newUserList) {
                        if (mobile.equals(otherMobile)) {
                            isContained = true;
                            break;
                        }
                    }
                    if (!isContained) {
                        delUserList.add(mobile);
                    }
                }

                // Only additions trigger a request, and the result is then the reply from
                // addSosUsers; with no additions the caller gets the fresh ApiResult made above.
                if (!addUserList.isEmpty()) {
                    ret = addSosUsers(accountInfo, addUserList);
                }
                if (!delUserList.isEmpty()) {
                    // 删除的用户暂不处理
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("com.brametra.sdk.biz.ActionMgr", e);
                ret.code = 130;
            }
        }
        return ret;
    }

    /** 添加紧急联系人 **/
    public static ApiResult addSosUsers(AccountInfo accountInfo, List<String> addUserList) {
        // The event name and the account's mobile, home, app, session and channel ids travel in
        // the query string; only the contact list goes in the JSON body.
        String completeUrl = AppConfig.SERVICE_SOS_URL + "?eventID=user_bind.notify";
        completeUrl += "&MOBILE=" + accountInfo.mobile;
        completeUrl += "&HOME_ID=" + accountInfo.home_id;
        completeUrl += "&APP_ID=" + accountInfo.app_id;
        completeUrl += "&SID=" + accountInfo.session_id;
        completeUrl += "&CID=" + accountInfo.channel_id;
        // 日志中隐藏会话标识
        LogManager.debug("com.brametra.sdk.biz.ActionMgr", "addSosUsers() complete_url："
                + completeUrl.replace("&SID=" + accountInfo.session_id, "&SID=***"));

        // 遍历构造请求包
        ApiResult response = new ApiResult();
        try {
            // The body repeats the list size as user_count, in the same shape the sos actions
            // store, and adds a notify_msg naming the requesting account.
            JSONObject jobject = new JSONObject();
            jobject.put("notify_msg", "来自" + accountInfo.name + "的求助");
            jobject.put("user_count", addUserList.size());
            JSONArray jarray = new JSONArray();
            for (String mobile: addUserList) {
                JSONObject jobj = new JSONObject();
                jobj.put("mobile", mobile);
                jarray.put(jobj);
            }
            jobject.put("user_list", jarray);
            LogManager.debug("com.brametra.sdk.biz.ActionMgr", "addSosUsers() post_json：" + jobject);
            response = HttpUtils.postBizRet(completeUrl, jobject);
        } catch (Exception e) {
            // Any failure while building or posting keeps the fresh result and sets code 130.
            e.printStackTrace();
            LogManager.errorWithException("com.brametra.sdk.biz.ActionMgr", e);
            response.code = 130;
        }

        // A failed reply is only logged here; the result is still returned for the caller to
        // check.
        if (!response.isSuccess()) {
            LogManager.error("com.brametra.sdk.biz.ActionMgr", "addSosUsers() 添加通知联系人失败：" + response.code);
        }
        return response;
    }

}
