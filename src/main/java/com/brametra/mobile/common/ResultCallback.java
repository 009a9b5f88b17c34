/*
 * Generic single-method callback that delivers one typed result value.
 */
package com.brametra.mobile.common;

public interface ResultCallback<T> {
    void onResult(T result);
}
