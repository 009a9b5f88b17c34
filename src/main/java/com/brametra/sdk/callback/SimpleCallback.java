/*
 * Single-method listener that is told an operation has completed and carries no result.
 */
package com.brametra.sdk.callback;

public interface SimpleCallback{
    public void onComplete();
}
