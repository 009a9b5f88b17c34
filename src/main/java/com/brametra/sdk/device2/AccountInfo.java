/*
 * Serializable holder for the logged-in user's profile, their home, login settings, session
 * values, and lists of devices, dumb devices and family members. toJson copies the scalar fields
 * into a JSONObject.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * 当前登录帐号信息（用户、所在家、会话）
 */
public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

//  user_id		String		用户ID
    public String user_id;
    public String name;
    public String icon_path;
    public String sign;
    public String mobile;
//  user_type	String		用户类型		1：管理员，0：普通成员
    public String user_type;
    public int gender;
    public int height;
    public int age_range;
    public int sport_level;
    public int age;

    public String home_id;
    public String home_name;
    public String home_icon;
    public String home_sign;

    public String password;
    public String login_time;
    public int auto_login;
    public int rempsw;

//  会话参数
    public String app_id;
    public String session_id;
    public String channel_id;

    public List<DeviceInfo> device_list;
    public List<DumbDevice> dump_device_list;
    public List<FamilyMemberInfo> family_list;

    /**
     * toJson leaves out password and the three lists. JSONObject.put with a null value removes the
     * key, so any null string field is missing from the output rather than written as null.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", user_id);
            obj.put("name", name);
            obj.put("icon_path", icon_path);
            obj.put("sign", sign);
            obj.put("mobile", mobile);
            obj.put("user_type", user_type);
            obj.put("gender", gender);
            obj.put("height", height);
            obj.put("age_range", age_range);
            obj.put("sport_level", sport_level);
            obj.put("age", age);
            obj.put("home_id", home_id);
            obj.put("home_name", home_name);
            obj.put("home_icon", home_icon);
            obj.put("home_sign", home_sign);
            obj.put("login_time", login_time);
            obj.put("auto_login", auto_login);
            obj.put("rempsw", rempsw);
            obj.put("app_id", app_id);
            obj.put("session_id", session_id);
            obj.put("channel_id", channel_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
