/*
 * Reports a cell-tower location: the query string carries the current user's mobile and session id
 * plus the app and channel ids, and the JSON body carries the four cell identifiers. Exceptions
 * thrown while building or posting the body come back as an ApiResult with code 601 instead of
 * propagating.
 */
package com.brametra.mobile.biz2;

import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONObject;

public class LocationBiz {
    /**
     * 上报cellid位置信息
     */
    public static ApiResult reportCellLocation(int mcc, int mnc, int lac, int cell_id) {
        ApiResult result;
        // The URL is built outside the try, so a failure while reading user or session data
        // propagates to the caller instead of becoming code 601.
        String url = AppConfig.LOCATION_URL + "?eventID=rpt.pos&MOBILE="
                + UserManager.getUserInfo().mobile + "&APP_ID=" + AppConfig.m_app_id
                + "&SID=" + UserManager.getSessionId() + "&CID=" + AppConfig.m_channel_id;
        // Logs only the base URL, which keeps the session id out of the log.
        LogManager.debug("LocationBiz", "report_cell_location() url = " + AppConfig.LOCATION_URL);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("location_type", "CELL");
            jsonObject.put("mcc", mcc);
            jsonObject.put("mnc", mnc);
            jsonObject.put("lac", lac);
            jsonObject.put("cellid", cell_id);
            LogManager.debug("LocationBiz", "report_cell_location() json = " + jsonObject);
            result = HttpUtils.postBizRet(url, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            result = new ApiResult();
            // 601 is the only code set locally; every other code comes from postBizRet.
            result.code = 601;
        }
        return result;
    }
}
