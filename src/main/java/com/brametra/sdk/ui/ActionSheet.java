/*
 * Builds a bottom popup menu from a string array and reports which row was tapped. The constructor
 * stacks one centered TextView per item in an inner vertical layout, then adds a separate cancel
 * row, and wraps the outer layout in a PopupHelper anchored to the bottom of the activity. Each
 * row's rounded background depends on where it sits in the list, and gray one-pixel dividers go
 * between rows. Tapping any item first dismisses the popup and then calls the listener with that
 * item's zero-based index. The cancel row only dismisses.
 */
package com.brametra.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brametra.sdk.R;

/**
 * 底部的弹出对话框.ActionSheet.
 */
public class ActionSheet {

	/**
	 * Created at the end of the constructor. The click handlers read it only when tapped, and by
	 * then it is already set.
	 */
	private PopupHelper popup;
	/**
	 * Height of every row, converted from 48dp to pixels. For example, at a display density of 2.0
	 * it is 96 px.
	 */
	private int itemHeight;
	private int padding;

	public ActionSheet(Activity context, String[] items, int[] colors, int cancelColor,
			final OnItemClickListener listener) {
		if (items == null || items.length < 1) {
			throw new IllegalArgumentException("itemStrings.length >= 1 needed.");
		}

		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context
				.getResources().getDisplayMetrics());
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context
				.getResources().getDisplayMetrics());

		// The outer layout is what the popup shows. The inner contents layout carries 8dp side and
		// bottom margins, so the rows float off the screen edges.
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout contents = new LinearLayout(context);
		contents.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(padding, 0, padding, padding);
		contents.setLayoutParams(lp);
		layout.addView(contents);

		for (int i = 0; i < items.length; i++) {
			TextView tv = new TextView(context);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
			tv.setGravity(Gravity.CENTER);
			tv.setText(items[i]);
			// Colors are matched to items by index. Items past the end of colors keep the
			// TextView's default text color.
			if (i < colors.length) {
				tv.setTextColor(colors[i]);
			}
			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
			contents.addView(tv);

			// 首项
			if (i == 0) {
				// 只有1项
				if (i == items.length - 1) {
					tv.setBackgroundResource(R.drawable.white_single_round_corner_selector);
				} else {
					// 多项
					tv.setBackgroundResource(R.drawable.white_top_round_corner_selector);
					// A divider follows the first and the middle rows but never the last one, so
					// with three items the order is item, divider, item, divider, item.
					addDivider(context, contents);
				}
			}
			// 末项
			else if (i == items.length - 1) {
				tv.setBackgroundResource(R.drawable.white_bottom_round_corner_selector);
			}
			// 中间项
			else {
				tv.setBackgroundResource(R.drawable.white_center_round_corner_selector);
				addDivider(context, contents);
			}
			// The loop index is copied into a final local so each anonymous listener keeps its own
			// row number.
			final int position = i;
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onItemClick(position);
					}
				}
			});
		}
		// The cancel row goes in the same inner layout, set 6.7dp below the last item and given
		// the single-row rounded background.
		TextView cancel = new TextView(context);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
		lp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.7f, context
				.getResources().getDisplayMetrics()), 0, 0);
		cancel.setLayoutParams(lp);
		cancel.setBackgroundResource(R.drawable.white_single_round_corner_selector);
		cancel.setText("取消");
		cancel.setTextColor(cancelColor);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		cancel.setGravity(Gravity.CENTER);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		contents.addView(cancel);

		// The popup is outside-touchable and focusable, so a tap outside it can close it. It
		// slides in with the BottomPopup animation style.
		popup = new PopupHelper.Builder().setContentView(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT).setGravity(Gravity.BOTTOM).setActivity(context)
				.setOutsideTouchable(true).setFocusable(true).setAnimationStyle(R.style.BottomPopup)
				.build();
	}

	/**
	 * Appends a one-pixel, full-width view in the theme_gray color.
	 */
	private void addDivider(Context context, LinearLayout contents) {
		View v = new View(context);
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		v.setBackgroundColor(context.getResources().getColor(R.color.theme_gray));
		contents.addView(v);
	}

	public void show() {
		popup.show();
	}

	public void dismiss() {
		popup.dismiss();
	}

	/**
	 * 每一项的点击事件
	 *
	 * @see ActionSheet
	 */
	public interface OnItemClickListener {
		/**
		 * 点击了某一项
		 *
		 * @param position 项的索引(从0开始)
		 */
		void onItemClick(int position);
	}
}
