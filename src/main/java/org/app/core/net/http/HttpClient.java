/*
 * Sends one GET or POST over HttpURLConnection and returns a StatusResult instead of throwing.
 * Both public methods go through request. request writes a JSON body for POST, reads the body for
 * any status, and maps exceptions to the three class codes. The connection is disconnected in
 * finally on every path.
 */
package org.app.core.net.http;

import com.brametra.sdk.api.StatusResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * HttpURLConnection 的 GET/POST 封装。code 为 HTTP 状态码，message 为 UTF-8 响应内容；
 * 网络异常时 code 为 611（无法连接）、612（超时）、614（其他读写异常），均可重试。
 */
public class HttpClient {

    public static final int CODE_CONNECT_FAILED = 611;
    public static final int CODE_TIMEOUT = 612;
    public static final int CODE_IO_ERROR = 614;

    public StatusResult get(String url, int timeout) {
        return request(url, "GET", null, timeout);
    }

    /**
     * 请求体为原样的 JSON 文本
     */
    public StatusResult post(String url, String json, int timeout) {
        // A null json is sent as an empty POST body. GET passes null, so no body or Content-Type
        // is set.
        return request(url, "POST", json == null ? "" : json, timeout);
    }

    private StatusResult request(String url, String method, String body, int timeout) {
        StatusResult result = new StatusResult();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // The same timeout in milliseconds applies to connecting and to each read. A value of
            // 0 means no limit under HttpURLConnection's rules.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // Content-Length comes from the UTF-8 byte count, not the character count; "中"
                // counts as 3 bytes.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
            }
            result.code = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, because getInputStream would throw
            // there. A 404 therefore returns code 404 with the server's error body. A null error
            // stream gives an empty message.
            InputStream is = result.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            result.message = is == null ? "" : readAll(is);
        } catch (ConnectException | UnknownHostException e) {
            result.code = CODE_CONNECT_FAILED;
            result.message = e.toString();
        } catch (SocketTimeoutException e) {
            result.code = CODE_TIMEOUT;
            result.message = e.toString();
        } catch (Exception e) {
            result.code = CODE_IO_ERROR;
            result.message = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Buffers the whole stream in memory, decodes it as UTF-8, and closes the stream even if a
     * read fails.
     */
    private static String readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
