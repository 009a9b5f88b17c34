/*
 * Generic callback that delivers an int status code with a typed payload.
 */
package com.brametra.mobile.common;

public interface CodeCallback<T> {
    void onResult(int code, T data);
}
