/*
 * Talks to the feedback backend over HTTP on the caller's thread: it uploads images and log files
 * with one request each, then posts the feedback record that references what was uploaded.
 * uploadFeedbackImages loops over uploadFeedbackImg, and uploadLogFiles finds today's logs with
 * getTodayLogPaths and loops over uploadLogFile. The locations those uploads return are what
 * submitFeedback sends in its JSON body. Every request carries the account's mobile, home, app,
 * session and channel ids as query parameters, and maskSession hides the session id before a URL
 * is logged. Results come back as ApiResult, with code carrying the server's ret or a local
 * failure code and data carrying uploaded locations.
 */
package com.brametra.mobile.ui.feedback;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.AccountInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.app.base.log.LogManager;
import org.app.core.net.NetworkUtils;
import org.app.core.net.http.HttpUtils;
import org.app.date.DateUtils;
import org.app.util.codec.base64.Base64Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：反馈API
 *
 */
public class FeedbackApi {

    /**
     * 上传反馈图片(客户端)
     *
     * @param filePaths 图片本地路径
     */
    public static ApiResult uploadFeedbackImages(AccountInfo user, List<String> filePaths) {
        /**-----------------------------上传反馈图片开始-----------------------------**/
        ApiResult uploadResult = new ApiResult();
        // Uploads stop at the first failure, so later paths are never tried; images keeps only the
        // locations already uploaded, in input order.
        boolean allImageSuccess = true;
        List<String> images = new ArrayList<String>();
        if (filePaths != null && filePaths.size() > 0) {
            for (int i = 0; i < filePaths.size(); i++) {
                ApiResult result = uploadFeedbackImg(user, filePaths.get(i));
                if (result.isSuccess()) {
                    String pic = (String) result.data;
                    images.add(pic);
                } else {
                    allImageSuccess = false;
                    // Copy the failing call's code so the caller can see it, for example 653 when
                    // that path was empty.
                    uploadResult.code = result.code;
                    break;
                }
            }
        }
        // Code is forced to 0 only when nothing failed, which includes a null or empty path list;
        // data is set in both cases, so a failed batch still returns the partial list.
        uploadResult.code = allImageSuccess ? 0 : uploadResult.code;
        uploadResult.data = images;
        return uploadResult;
        /**-----------------------------上传反馈图片结束-----------------------------**/
    }


    /**
     * 提交反馈问题
     */
    public static ApiResult submitFeedback(Context context, AccountInfo user, String content,
                                            List<String> images, List<String> logs, boolean callbackAble) {
        ApiResult result = new ApiResult();
        // The session and identity ids travel in the query string; only the descriptive fields go
        // into the JSON body.
        String urlStr = AppConfig.USER_FEEDBACK_URL +
                "?eventID=customer.feedback";
        urlStr = urlStr + "&MOBILE=" + user.mobile;
        urlStr = urlStr + "&HOME_ID=" + user.home_id;
        urlStr = urlStr + "&APP_ID=" + user.app_id;
        urlStr = urlStr + "&SID=" + user.session_id;
        urlStr = urlStr + "&CID=" + user.channel_id;

        // Body fields: network and OS details, the app version, the Base64-encoded text, the
        // callback flag as 1 or 0, up to three image locations and the log paths.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("net_type", NetworkUtils.getNetworkType(context));
            jsonObject.put("os_type", 1);
            jsonObject.put("os_model", Build.MODEL);
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("version", AppConfig.ver_name);
            jsonObject.put("content", Base64Util.encodeBase64(content));
            jsonObject.put("callback_able", callbackAble ? 1 : 0);
            // With a null list the three img_url keys are left out; otherwise all three are sent,
            // padded with empty strings, and any images past the third are dropped. Example: two
            // images give img_url1 and img_url2 set and img_url3 as "".
            if (images != null) {
                jsonObject.put("img_url1", images.size() >= 1 ? images.get(0) : "");
                jsonObject.put("img_url2", images.size() >= 2 ? images.get(1) : "");
                jsonObject.put("img_url3", images.size() >= 3 ? images.get(2) : "");
            }
            // log_list is always present, as an empty array when logs is null or empty; each
            // element is an object with a single path key.
            JSONArray logList = new JSONArray();
            if (logs != null && logs.size() > 0) {
                for (int i = 0; i < logs.size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("path", logs.get(i));
                    logList.put(json);
                }
            }
            jsonObject.put("log_list", logList);

        } catch (JSONException e) {
            // A JSON error is only logged; the request below is still sent with whatever fields
            // were put before the failure.
            e.printStackTrace();
            LogManager.errorWithException("HelpAndFeedbackApi", e);
        }

        StatusResult statusResult = HttpUtils.post(urlStr, jsonObject);
        LogManager.debug("HelpAndFeedbackApi",
                "submitFeedback() 提交反馈问题url=" + maskSession(urlStr) + ", 参数=" + jsonObject.toString());
        // A failed HTTP exchange passes its status code through unchanged; a completed one is
        // judged only by the integer ret in the response JSON.
        if (!statusResult.isOk()) {
            LogManager.error("HelpAndFeedbackApi", "submitFeedback() " +
                    "提交反馈结果ret=" + statusResult.code);
            result.code = statusResult.code;
        } else {
            String ret = statusResult.message;
            LogManager.debug("HelpAndFeedbackApi", "submitFeedback() " +
                    "提交反馈返回结果=" + ret);
            try {
                JSONObject json = new JSONObject(ret);
                result.code = json.getInt("ret");
            } catch (JSONException e) {
                e.printStackTrace();
                LogManager.errorWithException("HelpAndFeedbackApi", e);
                // A response that isn't JSON or has no integer ret is reported as code 600.
                result.code = 600;
            }
        }

        return result;
    }


    /**
     * 上传用户反馈图片(客户端)
     *
     * @param user     当前用户
     * @param filePath 图片本地路径
     */
    public static ApiResult uploadFeedbackImg(AccountInfo user, String filePath) {
        ApiResult result = new ApiResult();
        // An empty or null path returns code 653 before any connection is opened, leaving data
        // null.
        if (TextUtils.isEmpty(filePath)) {
            result.code = 653;
            return result;
        }
        String urlStr = AppConfig.MOBILE_FACEIMAGE_UPLOAD_URL +
                "?eventID=feedback_img.upload";
        urlStr = urlStr + "&MOBILE=" + user.mobile;
        urlStr = urlStr + "&HOME_ID=" + user.home_id;
        urlStr = urlStr + "&APP_ID=" + user.app_id;
        urlStr = urlStr + "&SID=" + user.session_id;
        urlStr = urlStr + "&CID=" + user.channel_id;

        LogManager.debug("HelpAndFeedbackApi",
                "uploadFeedbackImg() 上传用户返回问题图片URL=" + maskSession(urlStr));
        //分界符
        String boundary = UUID.randomUUID().toString();
        // The random UUID boundary separates the parts: it is written before the file part, and
        // again with a trailing -- to close the body.
        String MULTIPART_FORM_DATA = "multipart/form-data";
        String PREFIX = "--";
        int res = -1;
        String imageUri = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Five-second connect and read timeouts; a timeout throws and ends up as code 652 in
            // the catch below.
            conn.setReadTimeout(5 * 1000);
            conn.setConnectTimeout(5 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + boundary);
            conn.connect();
            //------------------上传JPG图片---------------------
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Part header: boundary line, Content-Disposition naming form field uploadedimg with
            // the fixed file name faceicon.jpg whatever the local name, a content type, then the
            // blank line that separates headers from the file bytes.
            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX);
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"uploadedimg\"; " +
                    "filename=\"faceicon.jpg\"" + "\r\n");
            sb.append("Content-Type: application/octet-stream; charset="
                    + "UTF-8" + "\r\n");
            sb.append("\r\n");
            byte[] data = sb.toString().getBytes();
            out.write(data);
            // The file is streamed in 1024-byte chunks; the finally closes the input even if a
            // write fails, and a missing file throws into the catch.
            InputStream in = new FileInputStream(new File(filePath));
            try {
                int bytes = 0;
                byte[] bufferOut = new byte[1024];
                while ((bytes = in.read(bufferOut)) != -1) {
                    out.write(bufferOut, 0, bytes);
                }
            } finally {
                in.close();
            }
            // The CRLF ends the file data before the closing delimiter; for boundary b the last
            // line written is --b--.
            byte[] foot = ("\r\n").getBytes();
            out.write(foot);
            foot = (PREFIX + boundary + PREFIX + "\r\n").getBytes();
            out.write(foot);
            out.flush();
            // Reading the status code completes the request and waits for the reply.
            int httpStatuCode = conn.getResponseCode();
            //返回正常
            if (httpStatuCode == 200) {
                //得到服务端的返回码是否成功
                InputStream inputStream = conn.getInputStream();
                StringBuffer response = new StringBuffer();
                int ch;
                while ((ch = inputStream.read()) != -1) {
                    response.append((char) ch);
                }
                String ret = response.toString();
                // Anything before the first { is dropped so JSON parsing starts at the object;
                // with no { at all, substring(-1) throws and the result becomes 652.
                int i = ret.indexOf("{");
                ret = ret.substring(i);
                JSONObject json = new JSONObject(ret);
                res = json.getInt("ret");
                // getString throws when pic_url is absent, so a reply with ret but no pic_url also
                // ends as 652.
                imageUri = json.getString("pic_url");

            } else {
                result.code = httpStatuCode;
            }
            LogManager.debug("HelpAndFeedbackApi",
                    "uploadFeedbackImg() 上传用户反馈图片ret=" + res + ", image_uri=" + imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("HelpAndFeedbackApi", e);
            res = 652;
        }

        // The returned code is the server's ret, 652 after an exception, or -1 when no ret was parsed.
        result.code = res;
        result.data = imageUri;
        return result;
    }


    /**
     * 客户端获取今天的日志文件
     *
     * @param context 上下文
     */
    public static List<String> getTodayLogPaths(Context context) {
        List<String> logs = new ArrayList<String>();
        File logDir = LogManager.getLogDir(context);
        // A null or missing directory yields an empty list, never null; otherwise only the top
        // level is scanned and subdirectories are skipped.
        if (logDir != null && logDir.exists()) {
            File[] files = logDir.listFiles();
            // A file counts as today's when its name starts with the string
            // DateUtils.formatCurrent(4) returns.
            String todayLog = DateUtils.formatCurrent(4);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory() && file.getName().startsWith(todayLog)) {
                    logs.add(file.getPath());
                    // The number logged is the file's position in the directory listing plus one,
                    // not a count of matches, so gaps appear when other files sit between matches.
                    LogManager.info("HelpAndFeedbackApi", "getTodayLogPaths() " +
                            (i + 1) + "--->" + file.getPath());
                }
            }
        }
        LogManager.info("HelpAndFeedbackApi", "getTodayLogPaths() " +
                "今天的日志文件个数=" + logs.size());
        return logs;
    }


    /**
     * 上传日志文件
     *
     * @param user     用户
     * @param filePath 日志文件路径
     */
    public static ApiResult uploadLogFile(AccountInfo user, String filePath) {
        ApiResult result = new ApiResult();
        // Same empty-path guard as the image upload: code 653 and no request.
        if (TextUtils.isEmpty(filePath)) {
            result.code = 653;
            return result;
        }
        File logFile = new File(filePath);
        String urlStr = AppConfig.MOBILE_UPLOAD_FILE_URL +
                "?eventID=upload.app_log";
        urlStr = urlStr + "&MOBILE=" + user.mobile;
        urlStr = urlStr + "&HOME_ID=" + user.home_id;
        urlStr = urlStr + "&APP_ID=" + user.app_id;
        urlStr = urlStr + "&SID=" + user.session_id;
        urlStr = urlStr + "&CID=" + user.channel_id;

        LogManager.debug("HelpAndFeedbackApi",
                "uploadLogFile() 上传日志URL=" + maskSession(urlStr));
        //分界符
        String boundary = UUID.randomUUID().toString();
        String MULTIPART_FORM_DATA = "multipart/form-data";
        String PREFIX = "--";
        int res = -1;
        String imageUri = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Timeouts are 30 seconds here, longer than the image upload's five.
            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + boundary);
            conn.connect();
            //------------------上传日志---------------------
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX);
            sb.append(boundary);
            sb.append("\r\n");
            // The log goes in form field app_log under its own file name, and is copied in
            // 4096-byte chunks.
            sb.append("Content-Disposition: form-data; name=\"app_log\"; " +
                    "filename=\"" + logFile.getName() + "\"" + "\r\n");
            sb.append("Content-Type: application/octet-stream; charset=" + "UTF-8" + "\r\n");
            sb.append("\r\n");
            byte[] data = sb.toString().getBytes();
            out.write(data);
            InputStream in = new FileInputStream(logFile);
            try {
                int bytes = 0;
                byte[] bufferOut = new byte[4096];
                while ((bytes = in.read(bufferOut)) != -1) {
                    out.write(bufferOut, 0, bytes);
                }
            } finally {
                in.close();
            }
            byte[] foot = ("\r\n").getBytes();
            out.write(foot);
            foot = (PREFIX + boundary + PREFIX + "\r\n").getBytes();
            out.write(foot);
            out.flush();
            int httpStatuCode = conn.getResponseCode();
            //返回正常
            if (httpStatuCode == 200) {
                //得到服务端的返回码是否成功
                InputStream inputStream = conn.getInputStream();
                StringBuffer response = new StringBuffer();
                int ch;
                while ((ch = inputStream.read()) != -1) {
                    response.append((char) ch);
                }
                String ret = response.toString();
                int i = ret.indexOf("{");
                ret = ret.substring(i);
                LogManager.info("HelpAndFeedbackApi", "uploadLogFile() 上传日志返回结果=" + ret);
                JSONObject json = new JSONObject(ret);
                res = json.getInt("ret");
                // The server's path for the stored log becomes data; a missing path key throws and
                // yields 652.
                imageUri = json.getString("path");

            } else {
                result.code = httpStatuCode;
            }
            LogManager.debug("HelpAndFeedbackApi",
                    "uploadLogFile() 上传日志ret=" + res + ", image_uri=" + imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.errorWithException("HelpAndFeedbackApi", e);
            res = 652;
        }

        // As with images, the code is the server's ret, 652 after an exception, or -1 when none was parsed.
        result.code = res;
        result.data = imageUri;
        return result;
    }


    /**
     * 上传日志文件2（客户端）
     *
     * @param context 上下文
     */
    public static ApiResult uploadLogFiles(Context context) {
        ApiResult result = new ApiResult();
        result.code = -1;
        List<String> logs = new ArrayList<String>();
        List<String> logPaths = getTodayLogPaths(context);
        // No log files for today counts as success with code 0; data is not set on this path.
        if (logPaths == null || logPaths.size() == 0) {
            LogManager.error("HelpAndFeedbackApi", "uploadLogFiles() " +
                    "要上传的日志文件为空");
            result.code = 0;
        } else {
            int sucNum = 0;
            for (int i = 0; i < logPaths.size(); i++) {
                String filePath = logPaths.get(i);
                // Each upload uses the account from UserManager rather than a passed-in user, and
                // one failure is logged without stopping the rest.
                ApiResult uploadResult = uploadLogFile(UserManager.getUserInfo(), filePath);
                if (uploadResult.isSuccess()) {
                    logs.add((String) uploadResult.data);
                    sucNum++;
                } else {
                    LogManager.error("HelpAndFeedbackApi",
                            "uploadLogFiles() 上传日志文件异常=" + uploadResult.code);
                }
            }
            // Success needs at least one uploaded file. Example: three logs with one upload
            // failing give code 0 and two paths in data; all three failing give -1 with an empty
            // list.
            result.code = sucNum > 0 ? 0 : -1;
            result.data = logs;
        }
        return result;
    }


    /**
     * 日志中隐藏会话ID
     */
    private static String maskSession(String url) {
        // Replaces everything after SID= up to the next & or the end, e.g. ...&SID=abc&CID=2
        // becomes ...&SID=***&CID=2; the ? or & before it is kept through group 1.
        return url.replaceAll("([?&]SID=)[^&]*", "$1***");
    }


}
