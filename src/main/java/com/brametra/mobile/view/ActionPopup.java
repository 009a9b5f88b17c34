/*
 * Shows a dimmable popup window whose content and placement come from an ActionPopupCallback, plus
 * a ready-made list menu bound to an anchor view. ActionPopup builds one PopupWindow on the first
 * show, asks the callback to fill it once, and on every show calls onPrepared and then showAnchor.
 * MenuPopup is that callback for menus: it loads labels and optional icons from resources, puts a
 * ListView into the popup's content frame, and reports a tapped row to an ItemSelectListener after
 * dismissing. attach wires an anchor click to showWithDim, checking a Checkable anchor on open and
 * unchecking it through onDismissed.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;

public class ActionPopup {
	private Context context;
	private ActionPopupCallback callback;
	/**
	 * Created on the first show or showWithDim and reused afterwards, so fillContent and the
	 * listeners are installed only once per ActionPopup.
	 */
	private PopupWindow popupWindow;

	/**
	 * fillContent runs once when the window is built; onPrepared and showAnchor run on every show,
	 * in that order; onDismissed runs from the window's dismiss listener.
	 */
	public interface ActionPopupCallback {
		void fillContent(PopupWindow popupWindow);

		void onPrepared(PopupWindow popupWindow);

		void showAnchor(PopupWindow popupWindow);

		void onDismissed();
	}

	public static class MenuPopup implements ActionPopupCallback {
		final Context context;
		final String[] items;
		final View anchor;
		ItemSelectListener listener;
		private PopupWindow popup;
		/**
		 * Null when no icon array id was given or the array was empty, which makes fillContent
		 * pick the label-only adapter.
		 */
		final Drawable[] icons;

		/**
		 * A resource id of 0 returns null, leaving items null.
		 */
		private String[] loadItems(Context context, int itemsId) {
			String[] items = null;
			if (itemsId != 0) {
				Resources resources = context.getResources();
				items = resources.getStringArray(itemsId);
			}
			return items;
		}

		/**
		 * Reads each entry of the typed array as a drawable; an id of 0 or an empty array gives
		 * null, and the array is recycled only on the path where it was read.
		 */
		private Drawable[] loadIcons(Context context, int itemIconIds) {
			Drawable[] drawables = null;
			if (itemIconIds != 0) {
				Resources resources = context.getResources();
				TypedArray obtained = resources.obtainTypedArray(itemIconIds);
				if (obtained != null && obtained.length() > 0) {
					drawables = new Drawable[obtained.length()];
					for (int i = 0; i < obtained.length(); i++) {
						drawables[i] = obtained.getDrawable(i);
					}
					obtained.recycle();
				}
			}
			return drawables;
		}

		private MenuPopup(Context context, View anchor, int itemsId,
				int itemIconIds) {
			this.context = context;
			this.anchor = anchor;
			this.items = loadItems(context, itemsId);
			this.icons = loadIcons(context, itemIconIds);
		}

		@Override
		public void fillContent(PopupWindow popup) {
			this.popup = popup;
			this.popup.setAnimationStyle(R.style.AnimationPopup);
			ListView listView = new ListView(context);
			listView.setId(android.R.id.list);
			listView.setCacheColorHint(0);
			listView.setBackgroundColor(Color.parseColor("#ffffff"));

			@SuppressWarnings("deprecation")
			Drawable listDivider = context.getResources().getDrawable(
					R.drawable.popup_list_line);

			listView.setDivider(listDivider);
			// With icons, each row gets the label and the drawable at the same index.
			listView.setAdapter(icons == null ? new ItemArrayAdapter(
					context, R.layout.simple_menu_item, items)
					: new DrawableArrayAdapter(context,
							R.layout.simple_menu_item, items, icons));
			listView.setOnItemClickListener(itemClickListener);
			// The frame is looked up in the content view that ActionPopup inflated from
			// R.layout.popup, so this only works on a window built by ActionPopup.
			FrameLayout contentViewFrame = (FrameLayout) this.popup
					.getContentView().findViewById(R.id.popup_content);
			contentViewFrame.addView(listView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

		}

		private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, long id) {
				// Dismissing first fires the dismiss listener, which unchecks the anchor and,
				// under showWithDim, restores the window alpha before the selection listener runs.
				MenuPopup.this.popup.dismiss();
				if (MenuPopup.this.listener != null) {
					// The adapter item for the row is stored as the view's tag so the listener can
					// read it from the view it receives.
					view.setTag(parent.getAdapter().getItem(position));
					MenuPopup.this.listener.onItemSelected(
							MenuPopup.this.popup, position, view);
				}
			}
		};

		@Override
		public void onPrepared(PopupWindow popup) {
		}

		@Override
		public void onDismissed() {
			if (anchor instanceof Checkable) {
				((Checkable) anchor).setChecked(false);
			}
		}

		public void setOnItemClickListener(ItemSelectListener listener) {
			this.listener = listener;
		}

		@Override
		public void showAnchor(PopupWindow popup) {
			// The window is 160dp wide, so shifting it 110dp left of the anchor's left edge puts
			// its right edge 50dp past that edge; an anchor at x=300dp gives a popup spanning
			// 190dp to 350dp.
			int px = AppRuntime.dpToPx(this.context, 110);

			popup.showAsDropDown(this.anchor, -px, 0);
		}
	}

	public interface ItemSelectListener {
		void onItemSelected(PopupWindow popup, int position, View view);
	}

	public ActionPopup(Context context, ActionPopupCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * context inflates the content; mActivity is only used to dim and restore its window, and a
	 * null activity skips the dimming.
	 */
	public static void attach(final Context context, View anchor,
			int itemsResId, int itemIconsResId, ItemSelectListener listener,
			final Activity mActivity) {
		final MenuPopup menu = new MenuPopup(context, anchor, itemsResId,
				itemIconsResId);
		menu.setOnItemClickListener(listener);
		final ActionPopup popup = new ActionPopup(context, menu);
		anchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on open and unchecked in MenuPopup.onDismissed, so a toggle-style anchor
				// shows whether the menu is open.
				if (v instanceof Checkable) {
					((Checkable) v).setChecked(true);
				}
				popup.showWithDim(mActivity);
			}
		});
	}

	/**
	 * 改变窗口透明度
	 */
	private void setWindowAlpha(Activity activei, float f) {
		// A null activity leaves every window unchanged.
		if (activei != null) {
			WindowManager.LayoutParams lp = activei.getWindow().getAttributes();
			// The alpha applies to the whole activity window: 0.7 while the popup shows and 1
			// after it is dismissed.
			lp.alpha = f;
			activei.getWindow().setAttributes(lp);
		}
	}

	@SuppressLint("InflateParams")
	public void showWithDim(final Activity activity) {
		FrameLayout contentViewFrame = (FrameLayout) LayoutInflater.from(
				context).inflate(R.layout.popup, null);
		if (this.popupWindow == null) {
			int width = AppRuntime.dpToPx(this.context, 160);
			this.popupWindow = new PopupWindow(contentViewFrame, width,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			Drawable background = new BitmapDrawable(context.getResources());
			popupWindow.setBackgroundDrawable(background);
			this.popupWindow.setTouchable(true);
			this.popupWindow.setOutsideTouchable(true);
			// Content is added only here, on the first call; later calls reuse the filled window.
			this.callback.fillContent(this.popupWindow);
			this.popupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							ActionPopup.this.callback.onDismissed();
							// Undoes the dimming applied on each show, whichever way the window
							// gets dismissed.
							setWindowAlpha(activity, 1f);
						}
					});
			this.popupWindow
					.setTouchInterceptor(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// A touch outside the window dismisses it and is consumed; other
							// touches return false and reach the window normally.
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								ActionPopup.this.popupWindow.dismiss();
								return true;
							}
							return false;
						}
					});
		}
		// Applied on every call, including when the window is reused.
		setWindowAlpha(activity, 0.7f);
		this.callback.onPrepared(this.popupWindow);
		this.callback.showAnchor(this.popupWindow);
	}

	@SuppressLint("InflateParams")
	public void show() {
		FrameLayout contentViewFrame = (FrameLayout) LayoutInflater.from(
				context).inflate(R.layout.popup, null);
		if (this.popupWindow == null) {
			int width = AppRuntime.dpToPx(this.context, 160);
			this.popupWindow = new PopupWindow(contentViewFrame, width,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			this.callback.fillContent(this.popupWindow);
			this.popupWindow.setTouchable(true);
			this.popupWindow.setOutsideTouchable(true);
			this.popupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							ActionPopup.this.callback.onDismissed();
						}
					});
			this.popupWindow
					.setTouchInterceptor(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								ActionPopup.this.popupWindow.dismiss();
								return true;
							}
							return false;
						}
					});
			Drawable background = new BitmapDrawable(context.getResources());
			popupWindow.setBackgroundDrawable(background);
		}
		this.callback.onPrepared(this.popupWindow);
		this.callback.showAnchor(this.popupWindow);
	}
}
