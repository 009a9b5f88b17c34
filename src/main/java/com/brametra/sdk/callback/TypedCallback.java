/*
 * Generic listener for a typed success result, the start of an operation, or a coded failure.
 */
package com.brametra.sdk.callback;

public interface TypedCallback<T>{

    public void onSuccess(T result);

    public void onStart();

    public void onFailure(int code, String msg);
}
