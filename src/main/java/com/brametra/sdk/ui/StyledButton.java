/*
 * A Button that shows theme_border_color text while disabled and restores its original colors when
 * enabled. When the tag is "ButtonLongNotRec", it also switches to a pressed text color between
 * touch down and up or cancel. The original colors are captured once in initColors, after the
 * superclass constructor has applied the XML attributes.
 */
package com.brametra.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.brametra.sdk.R;

public class StyledButton extends Button {

	private ColorStateList normalColors;
	private boolean longNotRecStyle;
	private int pressedTextColor;

	public StyledButton(Context context) {
		super(context);
		initColors(context);
	}

	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors(context);
	}

	public StyledButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initColors(context);
	}

	void initColors(Context context) {
		normalColors = getTextColors();
		// The tag is compared by its string form. Any other tag or no tag leaves the pressed color
		// unused.
		longNotRecStyle = getTag() != null && getTag().toString().equals("ButtonLongNotRec");
		if (longNotRecStyle) {
			pressedTextColor =
				context.getResources().getColor(R.color.button_long_not_rec_pressed_color);
		}
		// A button disabled from XML is greyed through a posted task. With no handler attached
		// yet, a main-looper handler is used.
		if (!isEnabled()) {
			Handler hn = getHandler();
			if (hn == null) {
				hn = new Handler(Looper.getMainLooper());
			}
			hn.post(new Runnable() {
				@Override
				public void run() {
					setTextColor(getResources().getColor(R.color.theme_border_color));
				}
			});
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (normalColors == null) {
			// Called during superclass construction; initColors applies the colors afterwards.
		} else if (enabled) {
			setTextColor(normalColors);
		} else {
			setTextColor(getResources().getColor(R.color.theme_border_color));
		}
		super.setEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Has no effect when the button is disabled, so the disabled color is kept.
		if (longNotRecStyle && isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setTextColor(pressedTextColor);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setTextColor(normalColors);
					break;
			}
		}
		return super.onTouchEvent(event);
	}
}
