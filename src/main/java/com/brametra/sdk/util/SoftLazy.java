/*
 * Builds a value lazily and holds it only through a soft reference. get calls create again once
 * the value has been collected, and otherwise passes the kept value to restore.
 */
package com.brametra.sdk.util;

import java.lang.ref.SoftReference;

public abstract class SoftLazy<T> {
	private SoftReference<T> cachedValue = new SoftReference<T>(null);

	public final T get() {
		T v = cachedValue.get();
		if (v == null) {
			v = create();
			cachedValue = new SoftReference<T>(v);
		} else {
			restore(v);
		}
		return v;
	}

	public abstract T create();

	public abstract void restore(T v);
}
