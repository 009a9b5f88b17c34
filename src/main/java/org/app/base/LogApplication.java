/*
 * Base Application that sets up LogManager in onCreate, so logging and its crash handler exist
 * before other code runs, and puts the previous crash handler back in onTerminate.
 */
package org.app.base;

import android.app.Application;

import org.app.base.log.LogManager;

public class LogApplication extends Application {
	protected final String TAG = getClass().getSimpleName();
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogManager.init(this);
		LogManager.debug(TAG, "====  onCreate()  ====");
	}
	
	@Override
	public void onTerminate() {
		LogManager.debug(TAG, "====  onTerminate()  ====");
		LogManager.restoreDefaultHandler();
		super.onTerminate();
	}
}
