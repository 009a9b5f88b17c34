/*
 * Only wraps an empty nested interface that declares no methods.
 */
package com.brametra.sdk.ui;

public class CallbackHolder {
	/**
	 * 回调接口,用于标记回调监听
	 */
	public interface Callback {

	}
}
