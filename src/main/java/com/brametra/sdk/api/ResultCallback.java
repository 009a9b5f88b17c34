/*
 * Declares a start notification and a delivery of the call's ApiResult.
 */
package com.brametra.sdk.api;

public interface ResultCallback {
	void onStart();

	void onResult(ApiResult result);

}
