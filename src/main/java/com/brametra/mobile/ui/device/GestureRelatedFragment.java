/*
 * Shows the relation of one gesture device and lets the user change or delete it from a single
 * row. newInstance keeps the device in a static field, so all instances see the device from the
 * latest call. onCreateView reads the relation names once: a tap opens the relation menu from
 * ConfigureSuperkeyFragment when the user is online, and a long press asks to delete the relation
 * when one exists. Deletion runs through RelationDevMgr, which reports back through a Handler on
 * the main looper. getGestureDevices is a separate static helper that gathers the devices of
 * certain type codes from two device lists.
 */
package com.brametra.mobile.ui.device;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.ui.StyledDialog;

import java.util.ArrayList;
import java.util.List;

public final class GestureRelatedFragment extends Fragment {

	private static String TAG = "ConfigureGestureFragment";
	/**
	 * Shared by every instance and assigned only in newInstance, so newInstance has to run before
	 * onCreateView, and a later call replaces the device for views that already exist.
	 */
	private static DumbDevice device;

	private RelativeLayout progressView;
	private Context context;

	/**
	 * No arguments are set, so the device survives only while the static field holds it.
	 */
	public static Fragment newInstance(DumbDevice d) {
		GestureRelatedFragment f = new GestureRelatedFragment();
		device = d;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle tb) {
		View v = inflater.inflate(R.layout.configure_gesture_fragment,
				container, false);

		// Hidden at first and shown only while a delete request is running, or by the relation
		// menu, which receives it.
		this.progressView = (RelativeLayout) v
				.findViewById(com.baidu.duer.sdk.R.id.progress);
		progressView.setVisibility(View.GONE);

		this.context = getActivity();

		RelativeLayout layout = (RelativeLayout) v
				.findViewById(R.id.layout_gesture_related);
		layout.setVisibility(View.VISIBLE);
		final TextView t = (TextView) v.findViewById(R.id.txt_gesture_related);
		// Read once per view creation, so the label and both listeners use this snapshot even
		// after a relation is added or removed, until the view is rebuilt.
		final List<String> names = RelationDevMgr.getRelationNames(device.dev_id);
		if (names != null && names.size() > 0) {
			t.setText(names.get(0));
		} else {
			t.setText("未关联");
		}
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (UserManager.isOnline() == false) {
					Toast.makeText(context, "用户离线，不可执行操作",
							Toast.LENGTH_SHORT).show();
				} else {
					// Category 1 and whether a relation exists are passed on, so the menu knows
					// whether deleting is possible.
					ConfigureSuperkeyFragment.showRelationMenu(context, device, 1,
							names.size() > 0, progressView);
				}
			}
		});

		layout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// With at least one relation the long press is consumed and goes to the delete
				// confirmation, which does its own online check.
				if (names != null && names.size() > 0) {
					confirmDeleteRelation(device, 1);
					return true;
				}

				// Without a relation, returning false leaves the long press unconsumed, so the
				// click listener also runs when the finger lifts.
				return false;
			}
		});

		return v;
	}

	/**
	 * Collects DumbDevice entries with type 26, 24, 39 or 38 from the dumb device list, then those
	 * with type 27, 103 or 107 from the WiseDeviceManager list, in that order. Entries from the
	 * second list are converted to DumbDevice objects.
	 */
	public static List<DumbDevice> getGestureDevices() {
		List<DumbDevice> gestureDevList = new ArrayList<DumbDevice>();
		for (final DumbDevice d : DeviceManager.getDumpDeviceList()) {
			if ((d.dev_type == 26
					|| d.dev_type == 24
					|| d.dev_type == 39
					|| d.dev_type == 38
			)) {
				gestureDevList.add(d);
			}
		}

		List<DeviceInfo> mqttDeviceList = WiseDeviceManager.getDeviceList();
		// The second list may be null, in which case only the matches from the first list are
		// returned.
		if (mqttDeviceList != null) {
			for (final DeviceInfo d : mqttDeviceList) {
				if (d.dev_type == 27
						|| d.dev_type == 103
						|| d.dev_type == 107
				){
					// The converted device fills dev_id_str, not dev_id, and copies only these six
					// fields. Other DumbDevice fields keep their default values.
					DumbDevice de = new DumbDevice();
					de.dev_id_str = d.dev_id;
					de.addr_str = d.addr_str;
					de.dev_locate = d.dev_locate;
					de.dev_type = d.dev_type;
					de.dev_name = d.dev_name;
					de.b_available = d.b_available;
					gestureDevList.add(de);
				}

			}
		}
		return gestureDevList;
	}

	/**
	 * The online check comes before the dialog is built, so no confirmation appears while the user
	 * is offline.
	 */
	private void confirmDeleteRelation(final DumbDevice dev, final int cate) {
		if (UserManager.isOnline() == false) {
			Toast.makeText(context, "用户离线，不可执行操作",
					Toast.LENGTH_SHORT).show();
			return;
		}

		StyledDialog dialog = new StyledDialog.Builder(context).
				setTitle("是否确定删除?").
				setMessage("关联关系删除后，需要通过添加新的关联关系流程进行添加。").
				setNegativeButton("取消",new StyledDialog.OnButtonClickListener() {

					@Override
					public void onClick(StyledDialog dialog) {
						dialog.dismiss();
					}
				}).

				setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {

			@Override
			public void onClick(StyledDialog dialog) {
				dialog.dismiss();
				progressView.setVisibility(View.VISIBLE);

				// The callback Handler is bound to the main looper, so handleMessage may touch the
				// progress view and show toasts.
				RelationDevMgr.delRelation(device, cate,
						new Handler(context.getMainLooper()) {

							@Override
							public void handleMessage(Message msg) {
								// The progress view is hidden for every reply. Only message codes
								// 3017 and 3018 also show a toast, built from msg.obj (a null obj
								// shows the text "null").
								progressView.setVisibility(View.GONE);

								switch (msg.what) {
								case 3017:
								case 3018: {
									Toast.makeText(context, "" + msg.obj,
											Toast.LENGTH_SHORT).show();
									break;
								}
								default:
									break;
								}
							}
						});
			}
		}).create();

		dialog.show();
	}

}
