/*
 * Fetches the home's room list over HTTP, parses it into RoomInfo objects and stores the list in
 * AppRuntime's pendingEvents. Pushes with the "home.sync" topic, once registerRoomSync has
 * subscribed to them, append a newly added room to that same list and broadcast a refresh.
 * parseRoomInfo reports failure through the returned code: the HTTP status, the server's nonzero
 * ret, 600 for malformed or incomplete JSON, or 602 for an empty body.
 */
package com.brametra.mobile.biz2;

import android.content.Intent;
import android.text.TextUtils;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.service.PushDispatcher;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.RoomInfo;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfoBiz {

    public static ApiResult queryRoomInfo() {
        String url = AppConfig.ROOM_INFO_URL + "?eventID=qry.room";
        url += "&MOBILE=" + UserManager.getUserInfo().mobile;
        url += "&HOME_ID=" + UserManager.getUserInfo().home_id;
        url += "&APP_ID=" + AppConfig.m_app_id;
        url += "&SID=" + UserManager.getSessionId();
        url += "&CID=" + AppConfig.m_channel_id;
        ApiResult apiResult = parseRoomInfo(url);
        if (apiResult.isSuccess()) {
            // The stored list is replaced only on success, so a failed query leaves the previous
            // rooms in place.
            AppRuntime.getInstance().pendingEvents = (List) apiResult.data;
        }
        return apiResult;
    }

    public static ApiResult parseRoomInfo(String url) {
        ApiResult ret = new ApiResult();
        // The regex masks the session value in the log, e.g. "...&SID=abc&CID=1" becomes
        // "...&SID=***&CID=1".
        LogManager.debug("RoomInfoBiz", "getAndParseRoomInfo() \u67e5\u8be2\u5bb6\u5ead\u623f\u95f4\u4fe1\u606fURL=" + url.replaceAll("([?&]SID=)[^&]*", "$1***"));
        StatusResult sr = HttpUtils.get(url);
        if (!sr.isOk()) {
            LogManager.error("RoomInfoBiz", "getAndParseRoomInfo() \u67e5\u8be2\u623f\u95f4\u5f02\u5e38ret=" + sr.code);
            ret.code = sr.code;
        } else {
            String jsonResult = sr.message;//取查询得到的字符串
            if (jsonResult != null && !jsonResult.equals("")) {
                List<RoomInfo> roomInfoList = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(jsonResult);
                    // A reply without "ret" throws JSONException here and ends as code 600.
                    int reg_ret = json.getInt("ret");
                    if (reg_ret != 0) {
                        LogManager.error("RoomInfoBiz", "getAndParseRoomInfo() \u67e5\u8be2\u623f\u95f4\u4fe1\u606f\u5f02\u5e38ret=" + reg_ret);
                        ret.code = reg_ret;
                    } else {
                        JSONArray _array = json.getJSONArray("room_list");
                        for (int i = 0; i < _array.length(); i++) {
                            JSONObject json_obj = _array.getJSONObject(i);
                            RoomInfo roomInfo = new RoomInfo();
                            // If any room lacks room_id or room_name, the whole parse fails with
                            // 600 and the rooms read so far are dropped, since data is only set
                            // after the loop.
                            roomInfo.room_id = json_obj.getInt("room_id");
                            roomInfo.room_name = json_obj.getString("room_name");
                            roomInfoList.add(roomInfo);
                        }
                        // reg_ret is 0 on this path, so success means code 0 together with a list
                        // in data.
                        ret.code = reg_ret;
                        ret.data = roomInfoList;
                        LogManager.debug("RoomInfoBiz", "getRoomInfo() \u67e5\u8be2\u623f\u95f4\u6570=" + roomInfoList.size());
                    }
                } catch (JSONException e) {
                    LogManager.error("RoomInfoBiz", "getRoomInfo() \u67e5\u8be2\u623f\u95f4\u4fe1\u606f\u5f02\u5e38=" + e.getMessage());
                    ret.code = 600;
                    ret.message = e.toString();
                }
            } else {
                LogManager.error("RoomInfoBiz", "getAndParseRoomInfo() \u67e5\u8be2\u623f\u95f4\u8fd4\u56de\u5185\u5bb9\u4e3a\u7a7a\uff01");
                ret.code = 602;
            }

        }
        return ret;
    }

    public static void registerRoomSync() {
        PushDispatcher.register("home.sync", new PushDispatcher.PushListener() {
            @Override
            public void onReceive(JSONObject jsonObject) {
                RoomInfoBiz.handleRoomSync(jsonObject);
            }
        });
    }

    /**
     * 消息推送通知同步房间信息
     */
    public static void handleRoomSync(JSONObject resultJson) {
        if (resultJson == null) {
            LogManager.error("RoomInfoBiz", "room_sync() \u540c\u6b65\u623f\u95f4\u4fe1\u606f\uff0c\u4f20\u5165json\u4e3a\u7a7a");
            return;
        }
        AppRuntime appRuntime = AppRuntime.getInstance();
        try {
            // optString yields an empty string when "cmd" is absent, which the isEmpty check below
            // catches.
            String cmd = resultJson.optString("cmd");    //同步类型
            if (TextUtils.isEmpty(cmd)) {
                LogManager.error("RoomInfoBiz", "room_sync() \u540c\u6b65\u623f\u95f4\u4fe1\u606f\uff0c\u83b7\u53d6\u7684cmd\u4e3a\u7a7a");
                return;
            }
            // Any other cmd value is ignored without a log.
            if (cmd.equals("add.room")) { //添加房间信息通知
                JSONObject cmd_content_json = resultJson.getJSONObject("cmd_content");//信息content
                int room_id = cmd_content_json.getInt("room_id");//房间ID
                String room_name = cmd_content_json.getString("room_name");//房间名称
                RoomInfo info = new RoomInfo(room_id, room_name);
                // Nothing is deduplicated, so the same push received twice adds the room twice.
                appRuntime.pendingEvents.add(info);
                // Without a context the room is still added to the list, but no refresh broadcast
                // is sent.
                if (appRuntime.context != null) {
                    Intent intent = new Intent();
                    intent.setAction("notice_room_data_refresh");
                    appRuntime.context.sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogManager.errorWithException("RoomInfoBiz", e);
        }
    }
}
