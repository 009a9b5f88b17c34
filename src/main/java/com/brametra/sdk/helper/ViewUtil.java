/*
 * Small view helpers for sizing in dp, changing visibility, blocking touch and switching an
 * image's background while a view is pressed.
 */
package com.brametra.sdk.helper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewUtil {

	public static void setVisibilityIfChanged(View v, int visibility) {
		if (v != null && v.getVisibility() != visibility)
			v.setVisibility(visibility);
	}

	public static void resetLayoutSize(View v) {
		setLayoutSize(v, 0, 0);
	}
	
	/**
	 * Width and height are given in dp and converted to pixels. Existing layout params are edited
	 * in place, so their subclass type and margins are kept; otherwise plain params are created.
	 */
	public static void setLayoutSize(View v, int width, int height) {
		int w = dpToPx(v.getContext(), width);
		int h = dpToPx(v.getContext(), height);

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp != null) {
			lp.width = w;
			lp.height = h;
		} else
			lp = new ViewGroup.LayoutParams(w, h);
		v.setLayoutParams(lp);
	}

	public static int dpToPx(Context context, int dp) {
		// densityDpi divided by 160 gives the scale, and the result is truncated: at 480 dpi, 10
		// dp is 30 px, and at 240 dpi, 5 dp is 7.5, which becomes 7 px.
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// dp to px
		return (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dp);
	}

	public static void disableTouch(View child) {
		child.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public static void bindPressState(final View target,
			final ImageView imageView, final int normal, final int pressed,
			final View.OnClickListener listener) {

		// The listener consumes every event, so the view's normal click handling does not run. The
		// click is fired here on ACTION_UP instead, even if the finger has moved off the view.
		target.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imageView.setBackgroundResource(pressed);
					break;
				case MotionEvent.ACTION_UP:
					if (listener != null)
						listener.onClick(target);
					imageView.setBackgroundResource(normal);
					break;
				case MotionEvent.ACTION_CANCEL:
					imageView.setBackgroundResource(normal);
					break;
				}
				return true;
			}
		});
	}

}
