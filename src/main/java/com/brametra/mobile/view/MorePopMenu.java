/*
 * Shows a popup menu with up to five fixed slots. Each tap is reported to a Handler as a Message.
 * show() records which component opened the menu and builds the slots from parallel icon and text
 * arrays. It then displays the menu below an anchor, or in the centre of the Activity window when
 * there is no anchor. A tap sends what = menuCodes[slot-1] and arg1 = targetId. currentTarget
 * holds the opener's id until dismiss() or clearCurrent() resets it to -1.
 */
package com.brametra.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import org.app.base.log.LogManager;

public class MorePopMenu {
	private Context context;
	private Handler handler;
	private PopupWindow popupWindow;
	/**
	 * -1 means no menu is open; getCurrent exposes it so callers can tell which component the open
	 * menu belongs to.
	 */
	private int currentTarget = -1;
	private View contentView;
	/**
	 * Unlike currentTarget, this is not reset on dismiss. A late click still reports the last
	 * opener.
	 */
	private int targetId;
	/**
	 * Indexed by slot position 0 to 4, so it needs an entry for every visible slot.
	 */
	private int[] menuCodes;
	private RelativeLayout[] menuLayouts;
	private ImageView[] menuIcons;
	private TextView[] menuTexts;
	private ImageView[] menuLines;
	
	// 菜单点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Maps the five slot layouts to 1-based indexes; taps on any other view send nothing.
			switch(view.getId()) {
			case R.id.more_menu1:
				sendMenuMessage(1);
				break;
			case R.id.more_menu2:
				sendMenuMessage(2);
				break;
			case R.id.more_menu3:
				sendMenuMessage(3);
				break;
			case R.id.more_menu4:
				sendMenuMessage(4);
				break;
			case R.id.more_menu5:
				sendMenuMessage(5);
				break;
			}
		}
	};

	public MorePopMenu(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// Fixed at five to match the five slot ids in R.layout.more_popmenu.
		this.menuLayouts = new RelativeLayout[5];
		this.menuIcons = new ImageView[5];
		this.menuTexts = new TextView[5];
		this.menuLines = new ImageView[5];
	}

	// 构建菜单内容
	public void buildMenu(View v, int[] icons, String[] descs) {
		// The layout is inflated again on every call, so each show() starts from fresh views with
		// no state left from an earlier menu.
		contentView = LayoutInflater.from(context).inflate(R.layout.more_popmenu, null);
		menuLayouts[0] = (RelativeLayout) contentView.findViewById(R.id.more_menu1);
		menuLayouts[1] = (RelativeLayout) contentView.findViewById(R.id.more_menu2);
		menuLayouts[2] = (RelativeLayout) contentView.findViewById(R.id.more_menu3);
		menuLayouts[3] = (RelativeLayout) contentView.findViewById(R.id.more_menu4);
		menuLayouts[4] = (RelativeLayout) contentView.findViewById(R.id.more_menu5);
		menuLayouts[0].setOnClickListener(clickListener);
		menuLayouts[1].setOnClickListener(clickListener);
		menuLayouts[2].setOnClickListener(clickListener);
		menuLayouts[3].setOnClickListener(clickListener);
		menuLayouts[4].setOnClickListener(clickListener);

		menuIcons[0] = (ImageView) contentView.findViewById(R.id.more_menu_icon1);
		menuIcons[1] = (ImageView) contentView.findViewById(R.id.more_menu_icon2);
		menuIcons[2] = (ImageView) contentView.findViewById(R.id.more_menu_icon3);
		menuIcons[3] = (ImageView) contentView.findViewById(R.id.more_menu_icon4);
		menuIcons[4] = (ImageView) contentView.findViewById(R.id.more_menu_icon5);

		menuTexts[0] = (TextView) contentView.findViewById(R.id.more_menu_text1);
		menuTexts[1] = (TextView) contentView.findViewById(R.id.more_menu_text2);
		menuTexts[2] = (TextView) contentView.findViewById(R.id.more_menu_text3);
		menuTexts[3] = (TextView) contentView.findViewById(R.id.more_menu_text4);
		menuTexts[4] = (TextView) contentView.findViewById(R.id.more_menu_text5);

		menuLines[0] = (ImageView) contentView.findViewById(R.id.more_menu_line1);
		menuLines[1] = (ImageView) contentView.findViewById(R.id.more_menu_line2);
		menuLines[2] = (ImageView) contentView.findViewById(R.id.more_menu_line3);
		menuLines[3] = (ImageView) contentView.findViewById(R.id.more_menu_line4);
		menuLines[4] = (ImageView) contentView.findViewById(R.id.more_menu_line5);

		// The slot count follows descs and is capped at 5. icons must be at least that long.
		// Example: 3 descs fill slots 0 to 2, hide the divider under slot 2, and leave slots 3 and
		// 4 as the layout defines them. An empty descs fills nothing.
		int menuCount = descs.length;
		if (menuCount >= 1) {
			if (menuCount > 5) {
				menuCount = 5;
			}

			int lastIndex = menuCount - 1;
			for (int i = 0;i < menuCount; i++) {
				// A resource id of 0 or below hides the icon, so a slot can be text only.
				if (icons[i] > 0) {
					menuIcons[i].setBackgroundResource(icons[i]);
					menuIcons[i].setVisibility(View.VISIBLE);
				} else {
					menuIcons[i].setVisibility(View.GONE);
				}

				menuTexts[i].setText(descs[i]);
				menuLayouts[i].setVisibility(View.VISIBLE);
				// No divider after the last visible item.
				if (i == lastIndex) {
					menuLines[i].setVisibility(View.GONE);
				} else {
					menuLines[i].setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 弹出菜单
	 * @param targetId 建立菜单的组件ID
	 * @param icons 图标
	 * @param descs 描述
	 * @param menuCodes 菜单编码：用于事件通知处理
	 * @param anchor 锁定显示区域：为空屏幕居中显示
	 * @param xOffset X轴的偏移量
	 * @param yOffset Y轴的偏移量
	 */
	public void show(int targetId, int[] icons, String[] descs, int[] menuCodes, View anchor,
					 int xOffset, int yOffset) {
		// State is set before the views are built, so a click can only report codes from this
		// call.
		this.currentTarget = targetId;
		this.targetId = targetId;
		this.menuCodes = menuCodes;
		
		buildMenu(contentView, icons, descs);

		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(R.style.MoreMenuAnimation);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true); 
		// Not focusable, so the menu does not take key focus from the window underneath; outside
		// touches still reach it.
		popupWindow.setFocusable(false);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				LogManager.info("MorePopMenu", "onDismiss() ===> 关闭菜单监听器");
			}
		});
		if (anchor != null) {
			// Offsets are given in dp and negated. Example: xOffset 10 at density 2 gives dx = 20,
			// so the menu moves 20 px left of the anchor's left edge; a positive yOffset moves it
			// up.
			int dx = AppRuntime.dpToPx(context, xOffset);
			int dy = AppRuntime.dpToPx(context, yOffset);
			popupWindow.showAsDropDown(anchor, -dx, -dy);
		} else {
			// Centred in the Activity's window: the menu's own content view is not in a window yet.
			popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			popupWindow.showAsDropDown(contentView);
		}
	}

	/**
	 * 向事件处理器发送菜单操作消息
	 * @param index 菜单项目索引顺序
	 */
	private void sendMenuMessage(int index) {
		// Example: index 2 with menuCodes {10,20,30} sends what = 20 and arg1 = the current
		// targetId.
		Message msg = new Message();
		msg.what = menuCodes[index - 1];
		msg.arg1 = targetId;
		handler.sendMessage(msg);
	}

	/**
	 * 获取当前操作打开菜单的组件ID
	 */
	public int getCurrent() {
		return currentTarget;
	}

	/**
	 * Only forgets the opener; the popup stays visible.
	 */
	public void clearCurrent() {
		currentTarget = -1;
	}

	public void dismiss() {
		// currentTarget is cleared only when a popup exists, so calling this with no open menu
		// leaves it unchanged.
		if(popupWindow != null) {
			clearCurrent();
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
}
