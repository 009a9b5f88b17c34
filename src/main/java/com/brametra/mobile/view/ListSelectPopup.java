/*
 * Abstract popup that lists items of type T for selection, with subclasses supplying row binding,
 * the selection handler and optionally the row layout. Each show inflates a new content view and
 * builds a new adapter and PopupWindow, so settings changed after show don't reach the visible
 * popup's action area. When the action area is hidden a row tap selects and closes; when it is
 * shown, taps only select, and the cancel and confirm buttons report false or true to the
 * ConfirmListener before closing.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.adapter.BaseItemAdapter;

import java.util.List;

public abstract class ListSelectPopup<T> {

	public static interface ConfirmListener {
		void onConfirm(boolean confirmed);
	}

	private View contentView;
	private String title;
	private Context context;
	private PopupWindow popup;
	private ItemAdapter adapter;
	private ConfirmListener confirmListener;
	/**
	 * Read in show to set the action area's visibility and again on each row tap to decide whether
	 * to close, so set it before show.
	 */
	private boolean showActionArea = false;

	public ListSelectPopup(Context context, String title) {
		super();
		this.context = context;
		this.title = title;
	}

	public void show(List<T> list) {
		contentView = LayoutInflater.from(context).inflate(
				R.layout.v_pop_win_list, null);
		((TextView) (contentView.findViewById(R.id.tv_title))).setText(title);
		setupList(list);
		contentView.findViewById(R.id.ll_action_area).setVisibility(
				showActionArea ? View.VISIBLE : View.GONE);
		contentView.findViewById(com.brametra.sdk.R.id.tv_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (confirmListener != null) {
							confirmListener.onConfirm(false);
						}
						dismiss();
					}
				});
		contentView.findViewById(R.id.tv_sure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (confirmListener != null) {
							confirmListener.onConfirm(true);
						}
						dismiss();
					}
				});
	}

	public void setShowActionArea(boolean showActionArea) {
		this.showActionArea = showActionArea;
	}

	public void setConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	private void setupList(List<T> list) {
		ListView listview = (ListView) contentView
				.findViewById(R.id.lv_locate_list);
		adapter = new ItemAdapter(context);
		listview.setAdapter(adapter);
		adapter.replaceItems(list);
		// Fixed popup size of 300dp by 370dp, converted to pixels for the current display.
		int x = AppRuntime.dpToPx(context, 300);
		int y = AppRuntime.dpToPx(context, 370);
		popup = new PopupWindow(contentView, x, y, false);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		popup.showAsDropDown(contentView);
	}

	/**
	 * Clearing the field makes repeated calls no-ops.
	 */
	public void dismiss() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	private class ItemAdapter extends BaseItemAdapter<T> {
		public ItemAdapter(Context context) {
			super(context);
		}

		@Override
		public int getLayoutId(int position) {
			// Every row uses the same layout, taken from getItemLayout.
			return getItemLayout();
		}

		@Override
		public void bindItem(final int position, final T item,
				BaseItemAdapter.ViewHolder holder) {
			ListSelectPopup.this.bindItem(position, item, holder);
			holder.getItemView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on null items are ignored and don't close the popup.
					if (item != null) {
						ListSelectPopup.this.onItemSelected(position, item);
						if(!showActionArea){
							dismiss();
						}
					}
				}
			});

		}
	}

	/**
	 * Subclasses override this to use a different row layout.
	 */
	protected int getItemLayout() {
		return R.layout.item_selectable_open_way;
	}

	abstract protected void onItemSelected(int position, T item);

	abstract protected void bindItem(int position, T item,
			BaseItemAdapter.ViewHolder holder);
}
