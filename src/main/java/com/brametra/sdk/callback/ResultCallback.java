/*
 * Generic listener that reports an operation's start, a typed result, or a coded failure.
 */
package com.brametra.sdk.callback;

public interface ResultCallback<T>{

    public void onStart();

    public void onSuccess(T result);

    public void onFailure(int code, String msg);

}
