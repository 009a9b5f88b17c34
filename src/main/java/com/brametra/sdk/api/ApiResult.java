package com.brametra.sdk.api;

/**
 * Defaults to code 0, so a freshly built result counts as success.
 */
public class ApiResult {

    public String message = "";
    public Object data = null;
    public int code = 0;
	
    public boolean isSuccess() {
        return code == 0;
    }
    
    /**
     * Only these three codes count as retryable. DeviceCache.saveLedModeRemote loops on them.
     */
    public boolean isRetryable() {
        return code == 611 || code == 612 || code==614;
    }

	/**
	 * Codes 1 to 99 inclusive count as local. 0 and 100 and above do not.
	 */
	public boolean isLocalError() {
		return code>0 && code<100;
	}
	
}
