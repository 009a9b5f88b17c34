/*
 * Describes one member of a home, with account fields such as mobile, home ids and member type,
 * plus health fields such as step count, body measures and blood pressure. isManager interprets
 * the member type. toJSON exports only six account fields, while toString logs a slightly
 * different set.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberInfo implements Serializable {

    private static final long serialVersionUID = -3466709456658651692L;
    //  mobile		String				用户手机号码
    public String mobile;
//  home_id			String				家ID
    public String home_id;
    public String home_name;
    public String home_icon;
    public String home_sign;
//  user_type		String				用户类型		1：管理员，0：普通成员
    public String user_type;
//  mark_name		String				成员备注名称
    public String mark_name;
//  icon_path		String				成员头像路径
    public String icon_path;
//  sign_name		String				成员标识名称
    public String sign_name;
    public String sign;
    public int step;
    public int age;
    public int height;
    public float weight;
    public float bs;
    public int sport_level;
    public int position;

    public int age_range;
    public int sbp;
    public int dbp;
    public int bpm;
    public int gender;
	
	public float health_index;
	public String user_id;


    /**
     * Compares against the literal "1", so a null user_type, or any other value including "0", is
     * not a manager.
     */
    public boolean isManager() {
        return "1".equals(user_type);
    }


    /**
     * Health and profile fields are not written, and a JSONException from put propagates to the
     * caller.
     */
    public JSONObject toJSON() throws JSONException {
        
    	JSONObject obj = new JSONObject();
    	
    	obj.put("mobile", mobile);
    	obj.put("home_id", home_id);
    	obj.put("user_type", user_type);
    	obj.put("mark_name", mark_name);
    	obj.put("icon_path", icon_path);
    	obj.put("sign_name", sign_name);
    	
        return obj;
    }

    @Override
    public String toString() {
        String output = "";
        output += "FamilyMemberInfo [mobile :" + mobile;
        output += ", home_id :" + home_id;
        output += ", user_type :" + user_type;
        output += ", sign_name :" + sign_name;
        output += ", sign :" + sign;
        output += ", icon_path :" + icon_path;
        return output;
    }
}
