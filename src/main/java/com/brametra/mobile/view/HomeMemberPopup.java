/*
 * Shows a list of family members in a centred PopupWindow and reports the tapped member. Building
 * the object also shows it: the constructors call initView. initView takes the list passed in, or
 * else the list cached by HomeDataMgr. If that list is null or empty, it loads the members
 * asynchronously and shows the popup from the main thread. A row click sends selectedIndex and the
 * member to the CodeCallback and then dismisses the window.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.common.CodeCallback;
import com.brametra.mobile.ui.newmain.customview.RoundImageView;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.ImageLoader;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭成员弹出窗口
 */
@SuppressLint("InflateParams")
public class HomeMemberPopup {
	/**
	 * Log tag used when a clicked row has no member.
	 */
	private final String tag = "HomeMemberPopWin";

	private Context context;

	private String title;

	// 选择类型
	private int selectedIndex = 0;

	private View contentView;

	private ListView listView;
	private HomeMemberAdapter adapter;
	private List<FamilyMemberInfo> members;

	private PopupWindow popupWindow;

	private CodeCallback<FamilyMemberInfo> listener;

	public HomeMemberPopup(Context context, String title, int selectedIndex, CodeCallback<FamilyMemberInfo> listener) {
		this.context = context;
		this.title = title;
		this.listener = listener;
		this.selectedIndex = selectedIndex;
		initView();
	}

	/**
	 * This constructor leaves selectedIndex at 0, so the listener always receives 0 as its first
	 * argument.
	 */
	public HomeMemberPopup(Context context, String title,
                           CodeCallback<FamilyMemberInfo> listener, List<FamilyMemberInfo> members) {
		this.context = context;
		this.title = title;
		this.listener = listener;
		this.members = members;
		initView();
	}

	/**
	 * contentView is inflated first because both the load path and the show path use it later. An
	 * empty list, whether passed in or cached, still triggers a fresh load.
	 */
	public void initView() {
		contentView = LayoutInflater.from(this.context).inflate(R.layout.list_item_home_member, null);
		((TextView) contentView.findViewById(R.id.tv_title)).setText(title);
		if(members == null) {
			members = HomeDataMgr.getHomeMembers();
		}

		if(members == null || members.size() == 0) {
			loadMembers();
		} else {
			showPopup();
		}
	}

	private void loadMembers() {
		// Handler bound to the main looper, so showPopup and the Toast always run on the UI thread
		// whichever thread HomeDataMgr calls back on.
		final Handler handler = new Handler(Looper.getMainLooper());
		HomeDataMgr.loadHomeMembers(new HomeDataMgr.ResultCallback<List<FamilyMemberInfo>>() {
			@Override
			public void onStart()  {
			}

			@Override
			public void onSuccess(final List<FamilyMemberInfo> fmembers)  {
				handler.post(new Runnable() {
					public void run() {
						HomeMemberPopup.this.members = fmembers;
						HomeMemberPopup.this.showPopup();
					}
				});
			}

			@Override
			public void onFailure(int errorNo, String strMsg)  {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(HomeMemberPopup.this.context, "获取家庭成员失败，请退出重试！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private void showPopup() {
		// A new adapter and PopupWindow are created on each call, using whatever list is currently
		// in members.
		adapter = new HomeMemberAdapter(context, members);
		listView = (ListView) contentView.findViewById(R.id.lv_locate_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this.itemClickListener);

		int width = AppRuntime.dpToPx(context, 300f);
		int height = AppRuntime.dpToPx(context, 370f);
		popupWindow = new PopupWindow(contentView, width, height, false);

		// The background drawable together with setOutsideTouchable lets a touch outside the
		// 300x370 dp window dismiss it; setFocusable lets the list take input.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
		popupWindow.showAsDropDown(contentView);

	}

	private AdapterView.OnItemClickListener itemClickListener =
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// A null entry leaves the popup open and only logs it; a valid member is
					// reported before dismiss().
					FamilyMemberInfo member = adapter.getMember(position);
					if (member != null){
						notifyMemberSelected(selectedIndex, member);
						dismiss();
					} else {
						LogManager.error(tag, "onItemClick() 选择的家庭成员对象为空");
					}
				}
			};

	private void notifyMemberSelected(int selectedIndex, FamilyMemberInfo member){
		// With no listener the selection is dropped, but the popup is still dismissed.
		if (listener != null){
			listener.onResult(selectedIndex, member);
		}
	}

	public void dismiss() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			// Clearing the field makes repeated dismiss() calls do nothing.
			popupWindow = null;
		}
	}

	private class HomeMemberAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<FamilyMemberInfo> members = new ArrayList<FamilyMemberInfo>();

		public HomeMemberAdapter(Context context, List<FamilyMemberInfo> members) {
			// Keeps the caller's list by reference, replacing the ArrayList from the field
			// initializer, so a null list gives 0 rows.
			this.members = members;
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return members == null ? 0 : members.size();
		}

		public FamilyMemberInfo getMember(int position) {
			// getCount guards against null, but this does not, and a position outside the list
			// throws.
			return members.get(position);
		}

		public Object getItem(int position)
		{
			return getMember(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MemberViewHolder holder = null;
			// Rows are reused through convertView; the holder stored in its tag avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.home_user_popwin_item, null);

				holder = new MemberViewHolder();
				holder.name = ((TextView) convertView.findViewById(R.id.txt_user_name));
				holder.mobile = ((TextView) convertView.findViewById(R.id.txt_mobile));
				holder.icon = ((RoundImageView) convertView.findViewById(R.id.img_user_icon));
				convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}

			FamilyMemberInfo member = members.get(position);
			if (member != null) {
				// An empty path or the literal text "null" in any case shows the default icon.
				// Otherwise the path is appended to AppConfig.SVR_ICON_PATH and loaded with the
				// default icon as fallback.
				if(!TextUtils.isEmpty(member.icon_path) && !member.icon_path.toLowerCase().equals("null")) {
					String url = AppConfig.SVR_ICON_PATH + member.icon_path;
                    ImageLoader.loadImageWithFallback(holder.icon, url, R.drawable.user_icon);
				} else {
					holder.icon.setImageResource(R.drawable.user_icon);
				}

				holder.name.setText(member.sign_name);
				// A null member leaves a reused row showing whatever the previous member put
				// there.
				holder.mobile.setText(member.sign);
			}

			return convertView;
		}

		protected class MemberViewHolder {
			public TextView name;
			public TextView mobile;
			public RoundImageView icon;

			protected MemberViewHolder() {
			}
		}
	}

}
