/*
 * Queries the server for the picture configuration and parses the reply into an EventAdConfig
 * holding two URL schedule lists, "event" and "ad". Results arrive only through Callback, on the
 * calling thread after the request finishes. onError receives either an int code (HTTP status or
 * server ret) or a message string, so receivers must check its type. onSuccess receives the parsed
 * config, which may be only partly filled.
 */
package com.brametra.mobile.biz2;

import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.devicetype.ServerConfig;
import com.brametra.sdk.device2.EventAdConfig;
import com.brametra.sdk.device2.UrlSchedule;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerPictureBiz {
    public static void getPictureVersion(String mobile, Callback callback) {
        try {
            // With no callback there is nowhere to report, so the request is never sent.
            if (callback == null) {
                LogManager.error("SyncServerPicBiz", "getPictureVersion()");
                return;
            }
            //url
            String url = AppConfig.CLIENT_SYNC_LOGIN_PICTURES_URL_NEW + "?eventID=qry.om_cfg";
            url += "&APP_ID=" + AppConfig.m_app_id;
            url += "&SID=" + UserManager.getSessionId();
            url += "&CID=" + AppConfig.m_channel_id;
            //参数json
            JSONObject para = new JSONObject();
            para.put("mobile", mobile);
            para.put("cfg_type", 4);//4=启动图/资讯图
            //请求查询
            LogManager.debug("SyncServerPicBiz", "checkVersion() url=" + AppConfig.CLIENT_SYNC_LOGIN_PICTURES_URL_NEW + ", \u53c2\u6570=cfg_type:" + para.opt("cfg_type"));
            StatusResult sr = HttpUtils.post(url, para);
            LogManager.debug("SyncServerPicBiz", "getPictureVersion() content=" + sr.message);
            if (!sr.isOk()) {
                // The HTTP status is passed to onError as a boxed int, unlike the string errors
                // below.
                callback.onError(sr.code);
            } else {
                String resp = sr.message;
                if (resp == null || resp.equals("")) {
                    callback.onError("\u67e5\u8be2\u8fd4\u56de\u7684\u5185\u5bb9\u4e3a\u7a7a");
                } else {
                    //解析json
                    JSONObject json = new JSONObject(resp);
                    int ret = json.getInt("ret");
                    if (ret != 0) {
                        callback.onError(ret);
                    } else {
                        JSONObject cfgList = json.getJSONObject("cfg_list");
                        // parsePictureConfig swallows its own exceptions, so a malformed cfg_list
                        // still reaches onSuccess as a partly filled config.
                        EventAdConfig config = parsePictureConfig(cfgList);
                        callback.onSuccess(config);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("SyncServerPicBiz", e);
            // This catch also wraps onSuccess and onError, so an exception thrown inside either
            // one leads to onError being called with a message string.
            callback.onError("\u67e5\u8be2\u51fa\u73b0\u5f02\u5e38:" + e.getMessage());
        }
    }

    public static EventAdConfig parsePictureConfig(JSONObject jsonObject) {
        // A null input is the only case that returns null; once parsing starts, a config object is
        // returned even if parsing fails.
        if (jsonObject == null) {
            return null;
        }
        EventAdConfig configNew = null;
        try {
            configNew = new EventAdConfig();
            // A missing "ver" throws into the catch below, and the returned config then has
            // neither ver nor server_host set.
            configNew.ver = jsonObject.getString("ver");
            configNew.server_host = ServerConfig.serverHost;
            // An absent or JSON-null "event" leaves event_list as the new config created it.
            if (jsonObject.has("event") && !jsonObject.isNull("event")) {
                JSONArray eventList = jsonObject.getJSONArray("event");
                if (eventList != null && eventList.length() > 0) {
                    for (int i = 0; i < eventList.length(); i++) {
                        JSONObject eventJson = eventList.getJSONObject(i);
                        UrlSchedule event = new UrlSchedule();
                        // Missing entry fields fall back to defaults instead of failing: an empty
                        // string for text and 0 for delay_second and rank.
                        event.url = eventJson.optString("url");
                        event.startTime = eventJson.optString("start_time");
                        event.endTime = eventJson.optString("end_time");
                        event.delaySecond = eventJson.optInt("delay_second");
                        event.rank = eventJson.optInt("rank");
                        configNew.event_list.add(event);
                    }
                }
            }
            // Parsed exactly like "event", so a missing or null "ad" key leaves ad_list as
            // created.
            if (jsonObject.has("ad") && !jsonObject.isNull("ad")) {
                JSONArray adList = jsonObject.getJSONArray("ad");
                if (adList != null && adList.length() > 0) {
                    for (int i = 0; i < adList.length(); i++) {
                        JSONObject adJson = adList.getJSONObject(i);
                        UrlSchedule ad = new UrlSchedule();
                        ad.url = adJson.optString("url");
                        ad.startTime = adJson.optString("start_time");
                        ad.endTime = adJson.optString("end_time");
                        ad.delaySecond = adJson.optInt("delay_second");
                        ad.rank = adJson.optInt("rank");
                        configNew.ad_list.add(ad);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("SyncServerPicBiz", e);
        }

        return configNew;
    }


    /**
     * onError takes Object because it carries either an int code or a message string.
     */
    public interface Callback {

        void onSuccess(Object data);

        void onError(Object error);
    }
}
