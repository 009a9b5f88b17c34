/*
 * Listener for operations that report a start, a finish, or a coded failure, with no result value.
 */
package com.brametra.sdk.callback;

public interface StatusCallback{

    public void onStart();

    public void onFinish();

    public void onFailure(int code, String msg);

}
