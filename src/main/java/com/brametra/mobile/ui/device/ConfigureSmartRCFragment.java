/*
 * Shows which household member a smart remote is bound to and lets the user rebind it.
 * onCreateView reads the bound mobile number for the static device and shows that member's name,
 * or 未绑定 (unbound) when there is none. Tapping the row opens a member picker, and the chosen
 * member is sent through bindRcWithUser on a worker thread. The result comes back to the main
 * looper through the shared handler, which updates the label and boundUser only on success. The
 * progress overlay is shown and hidden by posts to that same handler.
 */
package com.brametra.mobile.ui.device;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.CodeCallback;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.mobile.view.HomeMemberPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;

public final class ConfigureSmartRCFragment extends Fragment implements View.OnClickListener
{
	private static String TAG = ConfigureSmartRCFragment.class.getSimpleName();
	private Context context;
	/**
	 * Static, so each newInstance call overwrites it; every fragment of this class reads the
	 * device from the most recent call.
	 */
	private static DumbDevice device;
	private View progressView;
	private RelativeLayout bindUserLayout;
	private TextView bindUserText;
	/**
	 * Mobile number of the member currently bound. It is compared with a picker choice to skip
	 * rebinding the same member, and it changes only after a successful bind.
	 */
	private String boundUser;
	/**
	 * Bound to the main looper so that code running on the worker thread can hand view updates
	 * back to the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public static Fragment newInstance(DumbDevice device)
	{
		ConfigureSmartRCFragment fragment = new ConfigureSmartRCFragment();
		// Stores the device in the static field that onCreateView and the bind request read later.
		ConfigureSmartRCFragment.device = device;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.configure_smart_rc_fragment, container, false);
		progressView = rootView.findViewById(R.id.progress);
		ViewUtil.disableTouch(progressView);
		context = getActivity();

		bindUserLayout = (RelativeLayout) rootView.findViewById(R.id.rl_rc_bind_user);
		bindUserLayout.setOnClickListener(this);

		bindUserText = (TextView) rootView.findViewById(R.id.tv_rc_bind_user);
		// TextUtils.isEmpty treats both null and "" as "no bound member".
		boundUser = DumpDevMgr.getUserMobile(device.dev_id);
		if (TextUtils.isEmpty(boundUser))
		{
			bindUserText.setText("未绑定");
		}
		else
		{
			bindUserText.setText(HomeDataMgr.getNameByMobile(boundUser));
		}

		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_rc_bind_user:
				showUserPicker();
				break;
			default:
				break;
		}
	}

	private void showUserPicker()
	{
		new HomeMemberPopup(context, "选择绑定用户", new CodeCallback<FamilyMemberInfo>() {
			@Override
			public void onResult(int code, final FamilyMemberInfo member)
			{
				final String mobile = member.mobile;
				// Picking the member who is already bound returns early, so no request is sent and
				// no progress is shown.
				if (mobile.equals(boundUser))
				{
					return;
				}
				showProgress();
				ThreadUtil.execute(new Runnable() {
					@Override
					public void run()
					{
						// Runs on the ThreadUtil worker thread; only the posted runnable below
						// touches views.
						final ApiResult result = DumpDevMgr.bindRcWithUser(device.dev_id, mobile);
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								// Retryable results are checked before isSuccess, so they get the
								// network-error toast with the code instead of the 修改失败 (change
								// failed) toast.
								if (result.isRetryable())
								{
									Toast.makeText(context, "网络异常(" + result.code + "), 请稍后再试",
										Toast.LENGTH_SHORT).show();
								}
								else if (!result.isSuccess())
								{
									Toast.makeText(context, "修改失败(" + result.code + ")", Toast.LENGTH_SHORT)
										.show();
								}
								else
								{
									boundUser = mobile;
									bindUserText.setText(HomeDataMgr.getNameByMobile(mobile));
								}
							}
						});
						// Posted after the result runnable, so on the main looper the label update
						// always runs before the overlay is hidden.
						hideProgress();
					}
				});
			}
		}, HomeDataMgr.getHasMobileMembers());
	}

	/**
	 * Posts to the handler instead of setting visibility directly, so it can be called from any
	 * thread and keeps its order with other posts.
	 */
	private void showProgress()
	{
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				ViewUtil.setVisibilityIfChanged(progressView, View.VISIBLE);
			}
		});
	}

	private void hideProgress()
	{
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				ViewUtil.setVisibilityIfChanged(progressView, View.GONE);
			}
		});
	}
}
