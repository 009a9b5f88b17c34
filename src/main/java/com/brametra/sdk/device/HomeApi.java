/*
 * Talks to the cloud about a user's home: reading the full home record and handling membership
 * invitations. queryHomeInfo fetches raw text with HttpUtils.get and checks, in order, the HTTP
 * result, an empty body and the server's ret code. It then fills one HomeInfo through three
 * private parsers that add members, devices and rooms; any exception on that path becomes code
 * 600. The membership calls build a query from the account's mobile, home, app, session and
 * channel ids and POST a small JSON body through postBizRet. They report 601 when the body can't
 * be built.
 */
package com.brametra.sdk.device;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.HomeInfo;
import com.brametra.sdk.device2.RoomInfo;

import org.app.core.net.http.HttpUtils;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *业务接口：家庭相关接口
 */
public class HomeApi {

    /**
     * 查询用户所有家居信息（包括成员、设备和房间）
     * @param account 用户帐号
     * @return ApiResult，返回码有：<br/>
     *             服务端返回的ret、651（返回内容为空）、600（请求或解析异常）
     *
     */
    public static ApiResult queryHomeInfo(AccountInfo account) {
        String complete_url = null;
        ApiResult ret = new ApiResult();
        complete_url = AppConfig.MOBILE_USER_URL + "?eventID=qry.home";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;

        LogManager.debug("com.brametra.mobile.sdk.biz.HomeMgrBiz", "getHomeInfo() 查询家庭信息URL=" + complete_url);
        try {
            // Uses plain get rather than the BizRet helpers, so this method makes its own checks.
            // A failed HTTP status is returned as the code, with no data.
            StatusResult http_ret = HttpUtils.get(complete_url);
            if (!http_ret.isOk()) {
                ret.code = http_ret.code;
                return ret;
            }
            String ret_str = http_ret.message;
            LogManager.debug("com.brametra.mobile.sdk.biz.HomeMgrBiz", "getHomeInfo() 查询家庭信息返回内容=" + ret_str);
            // A null or empty body is reported as 651 before any JSON parsing.
            if(ret_str == null || ret_str.equals("")) {
                ret.code = 651;
                return ret;
            }
            JSONObject jsonObject = new JSONObject(ret_str);
            // The server's ret becomes the result code. On failure the optional msg is passed on
            // and no HomeInfo is built.
            ret.code = jsonObject.getInt("ret");
            if(!ret.isSuccess()) {
                ret.message = jsonObject.optString("msg");
                return ret;
            }
            // These home fields must be set before parseHomeMembers runs, because it copies name,
            // icon and sign into every member.
            HomeInfo home_info = new HomeInfo();
            home_info.homeId = jsonObject.getString("home_id");
            home_info.homeName = jsonObject.getString("home_name");
            home_info.homeSign = jsonObject.getString("sign");
            home_info.type = jsonObject.getInt("home_type");
            home_info.homeIcon = jsonObject.getString("icon_path");

            // Each parser throws JSONException on a missing required key. The catch below turns
            // that into 600, and the partly filled HomeInfo is never returned.
            parseHomeMembers(home_info, jsonObject);

            parseDumpDevices(home_info, jsonObject);

            parseRooms(home_info, jsonObject);

            ret.data = home_info;
            return ret;
        } catch (Exception e) {
            LogManager.errorWithException("com.brametra.mobile.sdk.biz.HomeMgrBiz", e);
            ret.code = 600;
        }
        return ret;
    }

    private static void parseHomeMembers(HomeInfo home_info, JSONObject jsonObject) throws JSONException {
        {//解析家庭成员
            int member_count = jsonObject.getInt("member_count");
            // A zero count leaves home_info.members as HomeInfo initialised it. Otherwise the
            // array is required, and its length, not the count, drives the loop.
            if (member_count != 0) {
                JSONArray array_obj = jsonObject.getJSONArray("member_list");
                List<FamilyMemberInfo> member_list = new ArrayList<FamilyMemberInfo>();
                if (array_obj != null) {
                    JSONObject member_obj;
                    for (int i = 0; i < array_obj.length(); i++) {
                        member_obj = array_obj.getJSONObject(i);
                        FamilyMemberInfo m = new FamilyMemberInfo();
                        m.home_name = home_info.homeName;
                        m.home_icon = home_info.homeIcon;
                        m.home_sign = home_info.homeSign;
                        m.user_id = member_obj.getString("user_id");
                        m.mobile = member_obj.getString("mobile");
                        m.sign_name = member_obj.getString("user_name");
                        // mark_name is the only optional member field, defaulting to an empty
                        // string; every other key must be present.
                        m.mark_name = member_obj.optString("mark_name", "");
                        m.sign = member_obj.getString("sign");
                        m.user_type = member_obj.getString("user_type");
                        m.icon_path = member_obj.getString("icon_path");
                        m.gender = member_obj.getInt("gender");
                        m.height = member_obj.getInt("height");
                        m.age = member_obj.getInt("age");
                        member_list.add(m);
                    }
                    home_info.members = member_list;
                }
            }
        }
    }

    private static void parseDumpDevices(HomeInfo home_info, JSONObject jsonObject) throws JSONException {
        {//解析傻瓜设备
            int dump_device_count = jsonObject.getInt("dump_device_count");
            if (dump_device_count != 0) {
                JSONArray array_obj = jsonObject.getJSONArray("dump_device_list");
                List<DumbDevice> device_list = new ArrayList<DumbDevice>();
                if (array_obj != null) {
                    JSONObject device_info;
                    DumbDevice d;
                    for (int i = 0; i < array_obj.length(); i++) {
                        device_info = array_obj.getJSONObject(i);
                        d = new DumbDevice();
                        // Only id, name, type, location, address string and picture URL are read
                        // here. The byte address, controller and status fields that
                        // fetchDumbDeviceList fills keep their DumbDevice defaults.
                        d.dev_id = device_info.getInt("id");
                        d.dev_name = device_info.getString("dev_name");
                        d.dev_type = device_info.getInt("dev_type");
                        d.dev_locate = device_info.getString("dev_locate");
                        //地址相关
                        d.addr_str = device_info.getString("dev_addr");
                        d.dev_pic_url = device_info.getString("dev_pic_url");
                        device_list.add(d);
                    }
                    home_info.devices = device_list;
                }
            }
        }
    }

    private static void parseRooms(HomeInfo home_info, JSONObject jsonObject) throws JSONException {
        {//解析房间
            // Unlike the member and device counts, room_count is optional, so a response without
            // it still parses.
            if(jsonObject.has("room_count") ) {
                int room_count = jsonObject.getInt("room_count");
                if(room_count != 0) {
                    JSONArray room_list = jsonObject.getJSONArray("room_list");
                    JSONObject room_obj;
                    if( room_list != null  ) {
                        for(int i = 0;i < room_list.length(); i++) {
                            room_obj = room_list.getJSONObject(i);
                            RoomInfo room = new RoomInfo();
                            room.room_id = room_obj.getInt("room_id");
                            room.room_name = room_obj.getString("room_name");
                            // Rooms are appended to home_info.scenes, which must already hold a
                            // list; nothing here creates it.
                            home_info.scenes.add(room);
                        }
                    }
                }
            }
        }
    }

    /**邀请亲朋好友加入
     * @param account 用户帐号
     * @param mobile 被邀请人的手机号
     * @return 云端返回的ApiResult；组装JSON失败时返回码为601
     */
    public static ApiResult inviteHomeMember(AccountInfo account, String mobile) {
        ApiResult ret = new ApiResult();

        String complete_url = AppConfig.MOBILE_INVITE_URL;
        complete_url += "?eventID=user.invite";
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&HOME_ID=" + account.home_id;
        complete_url += "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;

        LogManager.debug("com.brametra.mobile.sdk.biz.HomeMgrBiz", "inviteHomeMember() url=" + complete_url);

        JSONObject json = new JSONObject();
        try{
            // The invitee's mobile fills both user_name and mobile, while the query's MOBILE is
            // the inviting account.
            json.put("user_name", mobile);
            json.put("mobile", mobile);
        }catch ( Exception e) {
            ret.code = 601;
            return ret;
        }
        ret = HttpUtils.postBizRet(complete_url, json);
        LogManager.debug("com.brametra.mobile.sdk.biz.HomeMgrBiz", "inviteHomeMember() code=" + ret.code + ", msg="+ ret.message);
        return ret;
    }

    /** 接受邀请, 加入邀请消息中的家庭. */
    public static ApiResult joinHome(AccountInfo account, String homeId) {
        // The body's mobile is the joining account's own number, paired with the home id from the
        // invitation.
        return postWithAccount(AppConfig.MOBILE_INVITE_URL, "user.join_home", account,
                "home_id", homeId, "mobile", account.mobile);
    }

    /** 按手机号查询用户：user_type 为 0 (未注册) 或注册用户的类型. */
    public static ApiResult queryUser(AccountInfo account, String mobile) {
        return postWithAccount(AppConfig.USER_QUERY_URL, "user.query", account, "mobile", mobile);
    }

    /**
     * POSTs the given key/value pairs as JSON to url with eventID and the account's MOBILE, HOME_ID,
     * APP_ID, SID and CID, as inviteHomeMember does; 601 when the JSON can't be built.
     */
    private static ApiResult postWithAccount(String url, String eventId, AccountInfo account, String... keyValues) {
        String complete_url = url;
        complete_url += "?eventID=" + eventId;
        complete_url += "&MOBILE=" + account.mobile;
        complete_url += "&HOME_ID=" + account.home_id;
        complete_url += "&APP_ID=" + account.app_id;
        complete_url += "&SID=" + account.session_id;
        complete_url += "&CID=" + account.channel_id;

        JSONObject json = new JSONObject();
        try{
            // keyValues is read as key/value pairs: ("home_id", h, "mobile", m) runs i = 0 and i =
            // 2. With an odd count, keyValues[i + 1] goes out of range inside the try, which also
            // yields 601.
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1]);
            }
        }catch ( Exception e) {
            ApiResult ret = new ApiResult();
            ret.code = 601;
            return ret;
        }
        // Network and server errors are left to postBizRet; only building the body is checked
        // here.
        ApiResult ret = HttpUtils.postBizRet(complete_url, json);
        LogManager.debug("com.brametra.mobile.sdk.biz.HomeMgrBiz", eventId + " code=" + ret.code + ", msg="+ ret.message);
        return ret;
    }

}
