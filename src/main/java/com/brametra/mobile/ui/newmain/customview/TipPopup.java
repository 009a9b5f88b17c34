/*
 * Shows a full-screen popup holding a tip message, placed just above an anchor view. The
 * constructor records the anchor's position relative to the visible display frame. show builds the
 * view lazily through PopupHelper, and dismiss drops the popup so the next show builds it again.
 * Final placement waits for a layout listener, because the content's height is known only after
 * the first layout.
 */
package com.brametra.mobile.ui.newmain.customview;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.ui.PopupHelper;

public class TipPopup {
	private String message;
	private Activity activity;
	private PopupHelper popup;
	private RelativeLayout contentLayout;
	private ImageView backgroundImage;
	private float anchorX;
	private float anchorY;
	private boolean layoutApplied;
	
	public TipPopup(Activity activity, View anchor, String message) {
		this.activity = activity;
		this.message = message;
		
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		
		// Subtracting rect.top makes anchorY relative to the top of the visible display frame
		// rather than the window.
		anchorY = location[1] - rect.top;
		anchorX = location[0];
	}
	
	@SuppressWarnings("deprecation")
	private void buildView() {
		final View view = View.inflate(activity, R.layout.tip_layout, null);
		contentLayout = (RelativeLayout) view.findViewById(R.id.rl_content);
		
		int width, height;
		
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// Content first spans the screen width with wrapping height, so its natural height can be
		// measured before placement.
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentLayout.setLayoutParams(rlParams);
		
		backgroundImage = (ImageView) view.findViewById(R.id.iv_bg);
		
		TextView tipView = (TextView) view.findViewById(R.id.tv_content);
		tipView.setText(message);
		
		// Any touch on the popup's root dismisses it.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
		
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int height;
				
				// Waits for a nonzero measured height, then runs once per built view, because
				// layoutApplied blocks later layout passes.
				if(contentLayout.getMeasuredHeight() > 0 && !layoutApplied) {
					DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
					int width = metrics.widthPixels;

					height = contentLayout.getMeasuredHeight();
					RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
					rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// Puts the content's bottom at anchorY, floored at 0: anchorY 300 with height
					// 120 gives a top margin of 180, and anchorY 80 gives 0.
					rlParams.topMargin = (int) (anchorY - height);
					rlParams.topMargin = rlParams.topMargin < 0 ? 0 : rlParams.topMargin;
					contentLayout.setLayoutParams(rlParams);
					
					RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(width, height);
					ivParams.leftMargin = ivParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, metrics);
					backgroundImage.setLayoutParams(ivParams);
					
					// Moves the icon to the anchor's recorded position by editing its existing
					// params.
					RelativeLayout.LayoutParams ivImgParams = (RelativeLayout.LayoutParams) view.findViewById(com.brametra.sdk.R.id.iv_icon).getLayoutParams();
					ivImgParams.leftMargin = (int) anchorX;
					ivImgParams.topMargin = (int) anchorY;
					
					layoutApplied = true;
				}				
			}
		});
		
		// The popup window covers the full display width and height, with outside touches and
		// focus enabled.
		popup = new PopupHelper.Builder()
					.setContentView(view, width, height)
					.setOutsideTouchable(true)
					.setFocusable(true)
					.build();
		
		// Clears the flag so the newly built view gets its placement applied once.
		layoutApplied = false;
	}
	
	public void show() {
		if(popup == null) {
			buildView();
		}
		popup.show();
	}
	
	public void dismiss() {
		if(popup != null) {
			popup.dismiss();
			// Clearing popup makes a second dismiss do nothing and lets the next show build a
			// fresh view.
			popup = null;
		}
	}
}
