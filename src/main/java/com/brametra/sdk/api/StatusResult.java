/*
 * Holds a message and status code. isOk is true only for code 200, which is the default.
 */
package com.brametra.sdk.api;

public class StatusResult {
    public String message = "";
    public int code = 200;

    public boolean isOk() {
        return code == 200;
    }
}
