/*
 * Carries a server message, payload and status code: zero is success, 1 to 99 are local errors,
 * and three HttpClient codes mark retryable failures.
 */
package com.brametra.sdk.api;

import org.app.core.net.http.HttpClient;

public class ApiResult {

    public String message = "";
    public Object data = null;
    public int code = 0;
	
    public boolean isSuccess() {
        return code == 0;
    }
    
    public boolean isRetryable() {
        return code == HttpClient.CODE_CONNECT_FAILED || code == HttpClient.CODE_TIMEOUT || code==HttpClient.CODE_IO_ERROR;
    }

	public boolean isLocalError() {
		return code>0 && code<100;
	}
	
}
