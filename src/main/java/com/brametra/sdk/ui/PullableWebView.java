package com.brametra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可以下拉刷新的WebView
 */
public class PullableWebView extends WebView implements StateChecker {
	public PullableWebView(Context context) {
		super(context);
	}

	public PullableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isValid() {
		// Pull-down is only offered when scrolled to the very top.
		return getScrollY() == 0;
	}

	@Override
	public boolean isDismissible() {
		// True at or past the bottom. For example, content range 2000 and height 800 need
		// scrollY 1200 or more.
		return getScrollY() + getHeight() - computeVerticalScrollRange() >= 0;
	}
}
