/*
 * Runs work on a shared background pool or on the Android main thread, and checks which thread the
 * caller is on.
 */
package com.brametra.sdk.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtil {

	/**
	 * The cached pool reuses idle threads and creates new ones on demand; each new thread drops to
	 * background priority before running its worker loop.
	 */
	private static final ExecutorService EXECUTOR = Executors
			.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable runnable) {
					return new Thread(new Runnable() {
						@Override
						public void run() {
							setBackgroundThreadPriority();
							runnable.run();
						}
					});
				}
			});

	public static void setBackgroundThreadPriority() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
	}

	public static void checkMainThread(String s) {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalAccessError(s + " NOT called in main thread.");
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void execute(Runnable task) {
		EXECUTOR.execute(task);
	}

	/**
	 * Runs the task inline when already on the main thread. Otherwise it posts the task to the
	 * given handler or, when none is given, to a new handler on the main looper; a null task is
	 * ignored.
	 */
	public static void runOnMainThread(Handler handle, Runnable run) {
		if (run != null) {
			if (ThreadUtil.isMainThread())
				run.run();
			else if (handle != null)
				handle.post(run);
			else
				new Handler(Looper.getMainLooper()).post(run);
		}
	}

}
