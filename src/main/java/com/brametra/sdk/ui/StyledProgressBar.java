/*
 * A RelativeLayout that, on its first measure, sets its background and adds a centered platform
 * ProgressBar sized to half its smaller measured side. For example, a measure of 200 by 120 gives
 * a bar of 60 by 60.
 */
package com.brametra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brametra.sdk.R;

public class StyledProgressBar extends RelativeLayout {

	private boolean initialized;

	public StyledProgressBar(Context context) {
		super(context);
	}

	public StyledProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyledProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int minDimen = getMeasuredWidth() < getMeasuredHeight() ? getMeasuredWidth() :
			getMeasuredHeight();
		minDimen = (int) (minDimen / 2f);
		// The bar is added only once, so later measures do not resize it.
		if (!initialized) {
			initialized = true;
			setBackgroundResource(R.drawable.styled_progressbar_bg);
			android.widget.ProgressBar prv = new android.widget.ProgressBar(getContext());
			LayoutParams lp = new LayoutParams(minDimen, minDimen);
			lp.addRule(CENTER_IN_PARENT);
			prv.setLayoutParams(lp);
			addView(prv);
		}
	}
}
