/*
 * Shows a full-screen popup where the user fills in a family member's age and height, with the
 * fields prefilled from the given FamilyMemberInfo. The constructor stores the member and the
 * callback, then calls show at once, which builds the views and the PopupWindow. The cancel button
 * hands the member back unchanged. The confirm button runs submit, which checks both fields,
 * writes them into the same FamilyMemberInfo object and hands that object back. The popup closes
 * only after the callback runs, and a failed check keeps it open with a toast message.
 */
package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.ResultCallback;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.StringUtil;
import org.app.base.log.LogManager;

/**
 * 完善用户信息。
 */
@SuppressLint("InflateParams")
public class CompleteUserInfoPopWin {
	
	private final String logTag = "CompleteUserInfoPopWin";
	private Context context;
	/**
	 * Edited in place by submit, so the caller's own object is the one that changes.
	 */
	private FamilyMemberInfo userInfo;
	private EditText ageEdit;
	private EditText heightEdit;
	private PopupWindow popWin;
	private ProgressBar progressBar;
	
	
	/**
	 * 结果的监听器。 
	 */
	public ResultCallback<FamilyMemberInfo> listener;
	
	/**
	 * Constructor. 
	 * @param context
	 */
	public CompleteUserInfoPopWin(Context context, FamilyMemberInfo userInfo, 
			ResultCallback<FamilyMemberInfo> listener) {
		this.context = context;
		this.userInfo = userInfo;
		this.listener = listener;
		
		// The popup appears as soon as the object is constructed. Calling show again builds a
		// second window and overwrites popWin, so later dismiss calls reach only the newest
		// window.
		show();
	}

	
	/**
	 * 显示窗口视图。  
	 */
	public void show() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.popwin_complete_user_info, null);
		

		TextView titleText = (TextView) contentView.findViewById(R.id.txt_title);
		titleText.setText("完善" + userInfo.sign_name + "档案信息");
		
		Button cancelBtn = (Button) contentView.findViewById(R.id.btn_modify_home_cancel);
		cancelBtn.setOnClickListener(clickListener);
		
		Button okBtn = (Button) contentView.findViewById(R.id.btn_modify_home_ok);
		okBtn.setOnClickListener(clickListener);
		
		this.progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progress);
		progressBar.setVisibility(View.GONE);
		
		
		TextView genderText = ((TextView) contentView.findViewById(R.id.txt_gender));
		// A gender of 1 shows the first label; any other value, 0 included, shows the second.
		genderText.setText(userInfo.gender == 1 ? "男" : "女");
		
		
		ageEdit = (EditText) contentView.findViewById(R.id.edt_age);
		// Joining with "" turns the int into text. An age of 0 is shown as "0", which submit
		// rejects until the user changes it.
		ageEdit.setText("" + userInfo.age);
		
		heightEdit = (EditText) contentView.findViewById(R.id.edt_height);
		heightEdit.setText("" + userInfo.height);
		
		
		// The last argument creates the window as not focusable; focus is turned on below together
		// with the input method settings so the EditTexts can receive keyboard input.
		this.popWin = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		
		// Important to get outside touches and back button
		//    If not set background as BitmapDrawable, PopupWindow can't be dismissed when be touched outside
		popWin.setBackgroundDrawable(new BitmapDrawable());
		
		popWin.setOutsideTouchable(true);
		popWin.setFocusable(true);
		// Resolve keyboard not display on EditText when using PopupWindow
		popWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		
		// 在一大段xml弹出window窗口时，可以用这种。注意-30是位移量 
        int moveBy = AppRuntime.dpToPx(context, 30.0f);
        // A negative y offset moves the centred window up by 30 dp, converted to pixels for the
        // device's screen density.
        popWin.showAtLocation(contentView, Gravity.CENTER, 0, -moveBy);
		popWin.showAsDropDown(contentView);
	}
	
	
	/**
	 * 按钮事件。 
	 */
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_modify_home_cancel:
				if(listener != null) {
					// Cancel still reports a result, passing the member object with the age and
					// height it had before the popup opened.
					listener.onResult(userInfo);
				}
				popWin.dismiss();
				break;
				
			case R.id.btn_modify_home_ok:
				submit();
				break;
			}
			
		}
	};
	
	
	/**
	 * 提交修改。 
	 */
	private void submit() {
		// 校验年龄。 
		String ageString = ageEdit.getText().toString().trim();
		// Empty input or exactly "0" counts as missing. Otherwise the text is converted and
		// range-checked, for example "35" gives 35 and passes, while "130" fails the check below.
		if(TextUtils.isEmpty(ageString) || "0".equals(ageString)) {
			Toast.makeText(context, "请输入年龄。", Toast.LENGTH_SHORT).show();
			return;
		}
		int age = StringUtil.toInt(ageString);
		if(age < 0 || age > 120) {
			Toast.makeText(context, "请输入正确年龄，范围（0-120）。", Toast.LENGTH_SHORT).show();
			return;
		}
		

		// 校验身高。 
		String heightString = heightEdit.getText().toString().trim();
		if(TextUtils.isEmpty(heightString) || heightString.equals("0")) {
			Toast.makeText(context, "请输入身高。", Toast.LENGTH_SHORT).show();
			return;
		}
		int height = StringUtil.toInt(heightString);
		// Both bounds are inclusive: 20 and 300 pass, 19 is rejected.
		if(height < 20 || height > 300) {
			Toast.makeText(context, "请输入正确的身高，范围（20-300）。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The fields are written only after both checks pass, so rejected input leaves userInfo
		// untouched.
		userInfo.age = age;
		userInfo.height = height;

		LogManager.debug(logTag, "completeUserInfo() 完善后的用户信息"
				+ "age=" + age + ", "
				+ "height=" + height);

		
		if(listener != null) {
			listener.onResult(userInfo);
		}
		
		popWin.dismiss();
	}

}
