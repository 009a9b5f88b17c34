/*
 * Wraps the timer relation endpoints on AppConfig.DUMP_DEV_URL: listing (qry.tcr, a GET), saving
 * (set.tcr) and deleting (del.tcr). Each sends the account's mobile, home, app, session and
 * channel ids as query parameters. The param field travels Base64-encoded: setRelationTime encodes
 * it before posting and getRelationTimes decodes it into CronTask.param, so callers of these two
 * methods handle plain text. Failures while parsing a reply or building a request are logged and
 * reported as code 130.
 */
package com.brametra.mobile.biz;

import com.brametra.mobile.d.model.CronTask;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.AccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.app.util.codec.base64.Base64Util;
import org.app.core.net.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RelationTimeBiz {
    /**
     * Replaces result.data with a List<CronTask> before reading timer_cr. Unlike the per-entry
     * handling in the scene query, one bad entry here aborts the loop: the entries already read
     * stay in the list and the code becomes 130. A body that is not a JSONObject fails the cast
     * before the swap and keeps the raw data.
     */
    public static ApiResult getRelationTimes(AccountInfo user) {
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=qry.tcr";
        complete_url += "&MOBILE=" + user.mobile;
        complete_url += "&HOME_ID=" + user.home_id;
        complete_url += "&APP_ID=" + user.app_id;
        complete_url += "&SID=" + user.session_id;
        complete_url += "&CID=" + user.channel_id;
        // Masks the session id in the logged URL, as the other request builders in these files do.
        LogManager.debug("com.brametra.sdk.biz.RelationTimeBiz", "getRelationTime() complete_url：" + complete_url.replaceAll("&SID=[^&]*", "&SID=***"));
        ApiResult result = HttpUtils.getBizRet(complete_url);
        if (result.isSuccess()) {
            List<CronTask> crontasks = new ArrayList<CronTask>();
            try {
                JSONObject json_data = (JSONObject) result.data;
                result.data = crontasks;
                JSONArray timer_crs = json_data.getJSONArray("timer_cr");
                for (int i = 0; i < timer_crs.length(); i++) {
                    JSONObject crontab_json = timer_crs.getJSONObject(i);
                    CronTask crontask = new CronTask();
                    crontask.cron_tab = crontab_json.getString("cron_tab");
                    // The stored param is Base64 text, and decoding it here mirrors the encoding
                    // done in setRelationTime.
                    crontask.param = Base64Util.decodeBase64(crontab_json.getString("param"));
                    crontask.timer_id = crontab_json.getString("timer_id");
                    crontask.uc_addr = crontab_json.getString("uc_addr");
                    crontask.uc_type = crontab_json.getInt("uc_type");
                    crontask.uc_cate = crontab_json.getInt("uc_cate");
                    crontask.uc_cf = crontab_json.getString("uc_cf");
                    crontask.uc_cm = crontab_json.getString("uc_cm");
                    crontask.uc_ct = crontab_json.getString("uc_ct");
                    crontask.uc_id = crontab_json.getString("uc_id");
                    crontask.uc_scene_id = crontab_json.getString("uc_scene_id");
                    crontask.uc_scene_type = crontab_json.getInt("uc_scene_type");
                    crontasks.add(crontask);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.errorWithException("com.brametra.sdk.biz.RelationTimeBiz", e);
                result.code = 130;
            }
        }
        return result;
    }

    /**
     * Posts a timer relation with its cron expression and parameter. param is passed in as plain
     * text and Base64-encoded for the request.
     */
    public static ApiResult setRelationTime(AccountInfo user, String timer_id,
                                            String uc_id, String uc_scene_id, String cron_tab, String param) {
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=set.tcr";
        complete_url += "&MOBILE=" + user.mobile;
        complete_url += "&HOME_ID=" + user.home_id;
        complete_url += "&APP_ID=" + user.app_id;
        complete_url += "&SID=" + user.session_id;
        complete_url += "&CID=" + user.channel_id;

        LogManager.debug("com.brametra.sdk.biz.RelationTimeBiz", "modRelationTime() complete_url：" + complete_url.replaceAll("&SID=[^&]*", "&SID=***"));

        // Starts as a fresh result, so an exception from building the JSON or from postBizRet
        // still returns an object, with code 130.
        ApiResult result = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", user.mobile);
            json.put("timer_id", timer_id);
            json.put("uc_id", uc_id);
            json.put("uc_scene_id", uc_scene_id);
            json.put("param", Base64Util.encodeBase64(param));
            json.put("cron_tab", cron_tab);
            LogManager.debug("com.brametra.sdk.biz.RelationTimeBiz", "modRelationTime() json：" + json);
            result = HttpUtils.postBizRet(complete_url, json);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("com.brametra.sdk.biz.RelationTimeBiz", e);
            result.code = 130;
        }
        return result;
    }

    /**
     * Deletes one timer relation by timer_id; the body carries only the mobile and that id.
     */
    public static ApiResult delRelationTime(AccountInfo user, String timer_id) {
        String complete_url = AppConfig.DUMP_DEV_URL + "?eventID=del.tcr";
        complete_url += "&MOBILE=" + user.mobile;
        complete_url += "&HOME_ID=" + user.home_id;
        complete_url += "&APP_ID=" + user.app_id;
        complete_url += "&SID=" + user.session_id;
        complete_url += "&CID=" + user.channel_id;

        LogManager.debug("com.brametra.sdk.biz.RelationTimeBiz", "delRelationTime() complete_url：" + complete_url.replaceAll("&SID=[^&]*", "&SID=***"));

        ApiResult result = new ApiResult();
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", user.mobile);
            json.put("timer_id", timer_id);
            LogManager.debug("com.brametra.sdk.biz.RelationTimeBiz", "delRelationTime() json：" + json);
            result = HttpUtils.postBizRet(complete_url, json);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("com.brametra.sdk.biz.RelationTimeBiz", e);
            result.code = 130;
        }
        return result;
    }
}
