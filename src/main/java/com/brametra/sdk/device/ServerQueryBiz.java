/*
 * Fetches a server configuration document and copies the service addresses it lists into static
 * fields of ServerConfig, so the call matters through these side effects while ApiResult.data
 * stays the raw JSONObject. Host and port pairs become http base URLs, with the port left out when
 * it is "80".
 */
package com.brametra.sdk.device;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicetype.ServerConfig;

import org.app.core.net.http.HttpUtils;
import org.app.base.log.LogManager;
import org.json.JSONObject;

public class ServerQueryBiz {

    public static ApiResult queryServerConfig(String queryConfigUrl) {
        LogManager.debug("com.brametra.sdk.biz.ServerQueryBiz","queryServerConfig()  url : " + queryConfigUrl);

        ApiResult result = HttpUtils.getBizRet(queryConfigUrl);
        // When the call fails nothing in ServerConfig is touched.
        if (!result.isSuccess()) {
            // 服务器返回错误值
            return result;
        }

        try {
            JSONObject json = (JSONObject) result.data;
            
            //连接服务地址
            JSONObject connSvc = json.getJSONObject("conn_svc");
            String host = connSvc.getString("host");
            String port = connSvc.getString("port");
            // The connection service keeps host and port as separate raw strings rather than a
            // URL.
            ServerConfig.connHost = host;
            ServerConfig.connPort = port;

            //APP服务地址
            JSONObject appSvc = json.getJSONObject("app_svc");
            host = appSvc.getString("host");
            port = appSvc.getString("port");
            if (port.equals("80")) {
                ServerConfig.appServer = "http://" + host + "/";
            } else {
                ServerConfig.appServer = "http://" + host + ":" + port + "/";
            }
            
            //资源服务
            JSONObject resSvc = json.getJSONObject("res_svc");
            host = resSvc.getString("host");
            port = resSvc.getString("port");
            if (port.equals("80")) {
                ServerConfig.resServer = "http://" + host + "/";
            } else {
                ServerConfig.resServer = "http://" + host + ":" + port + "/";
            }
            
            //视频
            JSONObject videoSvc = json.getJSONObject("video_svc");
            // conn_svc, app_svc, res_svc and video_svc are required; the update and oms services
            // below are applied only when present, otherwise their fields keep earlier values.
            host = videoSvc.getString("host");
            port = videoSvc.getString("port");
            if (port.equals("80")) {
                ServerConfig.videoServer = "http://" + host + "/";
            } else {
                ServerConfig.videoServer = "http://" + host + ":" + port + "/";
            }
            
            // 安装升级
            if (json.has("upd_svc")) {
                JSONObject updSvc = json.getJSONObject("upd_svc");
                host = updSvc.getString("host");
                port = updSvc.getString("port");
                if (port.equals("80")) {
                    ServerConfig.updateServer = "http://" + host + "/";
                } else {
                    ServerConfig.updateServer = "http://" + host + ":" + port + "/";
                }
            }

            // oms在线服务信息更新
            if (json.has("oms_svc")) {
                JSONObject omsSvc = json.getJSONObject("oms_svc");
                host = omsSvc.getString("host");
                port = omsSvc.getString("port");
                if (port.equals("80")) {
                    ServerConfig.omsServer = "http://" + host + "/";
                } else {
                    ServerConfig.omsServer = "http://" + host + ":" + port + "/";
                }
            }

            if (json.has("shopping_mall_url")) {
                ServerConfig.mallUrl = "http://" + json.getString("shopping_mall_url");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // Fields assigned before the failing key stay changed, so a partial document can
            // update some servers and still return code 600.
            result.code = 600; // JSON parsing error
        }
        
        return result;
    }

}
