/*
 * Turns taps on the style box buttons into Handler messages. Each button maps to a code (1, 2, 3,
 * 6, 7, 8 or 9), and the message carries that code as what and argValue as arg1. dismiss() closes
 * whichever PopupWindow is held in the public field.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import com.cy_life.mobile.woxi.R;

public class StyleBoxPopup {
	private Context context;
	private Handler handler;
	private int argValue;

	/**
	 * Public so other code can assign the window; dismiss() closes it and sets it to null.
	 */
	public PopupWindow popupWindow;

	// 菜单点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// The four button3 variants send codes 6 to 9; no button sends 4 or 5.
			switch (view.getId()) {
				case R.id.style_box_menu_button1:
					sendMenuMessage(1);
					break;
				case R.id.style_box_menu_button2:
					sendMenuMessage(2);
					break;
				case R.id.style_box_menu_button3:
					sendMenuMessage(3);
					break;
				case R.id.style_box_menu_button3_2:
					sendMenuMessage(6);
					break;
				case R.id.style_box_menu_button3_3:
					sendMenuMessage(7);
					break;
				case R.id.style_box_menu_button3_4:
					sendMenuMessage(8);
					break;
				case R.id.style_box_menu_button3_5:
					sendMenuMessage(9);
					break;
			}
		}
	};

	public StyleBoxPopup(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	private void sendMenuMessage(int index) {
		Message msg = new Message();
		// Each listed case sets what to the index it got; any other index sends no message.
		switch (index) {
			case 1:
				msg.what = 1;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
			case 2:
				msg.what = 2;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
			case 3:
				msg.what = 3;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
			case 6:
				msg.what = 6;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
			case 7:
				msg.what = 7;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
			case 8:
				msg.what = 8;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
			case 9:
				msg.what = 9;
				msg.arg1 = argValue;
				handler.sendMessage(msg);
				break;
		}
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

}
