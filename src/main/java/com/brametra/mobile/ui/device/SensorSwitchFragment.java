/*
 * Shows and edits the relation set on one sensor switch device, kept in a static field by
 * newInstance. onCreateView reads the device's relations and relation names once. A tap opens the
 * relation menu from ConfigureSuperkeyFragment, and a long press asks to delete the relation when
 * one exists. The first relation, if its category is 1, is resolved to a device that the set
 * button sends a command to through ConfigureSuperkeyFragment.dispatchCommand. refreshRelatedText
 * shows the first relation name. Deletion goes through RelationDevMgr with a main-looper Handler
 * that hides the progress view and may show a toast.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.ui.StyledDialog;

import java.util.List;

public final class SensorSwitchFragment extends Fragment {

	private static String TAG = "ConfigureSensorSwitchFragment";
	/**
	 * Assigned only in newInstance and shared by all instances, so newInstance must run before the
	 * view is created, and a later call changes the device for every instance.
	 */
	private static DumbDevice device;

	/**
	 * Filled by refreshRelatedText with the first relation name or the "未关联" placeholder.
	 */
	private TextView relatedText;
	private RelativeLayout progressView;
	private Context context;

	public static Fragment newInstance(DumbDevice d) {
		SensorSwitchFragment f = new SensorSwitchFragment();
		device = d;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle tb) {
		View v = inflater.inflate(R.layout.configure_sensor_switch_fragment,
				container, false);

		this.progressView = (RelativeLayout) v
				.findViewById(com.baidu.duer.sdk.R.id.progress);
		progressView.setVisibility(View.GONE);
		
		this.context = getActivity();
		RelativeLayout layout = (RelativeLayout) v
				.findViewById(R.id.layout_sensor_related);
		layout.setVisibility(View.VISIBLE);

		// This list is read once and captured by the click listeners, so they keep seeing it after
		// a relation changes, until the view is rebuilt.
		final List<RelationDevice> rds = RelationDevMgr
				.getRelationsForDevice(device.dev_id);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Delete is offered in the menu only when the snapshot holds at least one
				// relation. Unlike the long press, this tap has no online check.
				boolean bDelete = rds != null && rds.size() > 0;
				ConfigureSuperkeyFragment.showRelationMenu(context, device, 1,
						bDelete, progressView);
			}
		});

		ImageButton imgBtnSet = (ImageButton) v
				.findViewById(R.id.btn_relation_dev_set);
		final DumbDevice relationDev;
		RelationDevice r = null;
		// Only the first relation matters here. If its uc_cate is 1, its uc_id is looked up across
		// both device lists; any other category, or no relation at all, leaves relationDev null.
		if (rds != null && rds.size() > 0) {
			r = rds.get(0);
			if (r.uc_cate == 1) {
				relationDev = DeviceManager.resolveDevice(
						DeviceManager.getDumpDeviceList(),
						WiseDeviceManager.getDeviceList(),
						r.uc_id);
			} else {
				relationDev = null;
			}
		} else {
			relationDev = null;
		}
		if (relationDev != null
				&& (relationDev.ctl_type.equals("电视") // 电视
						|| relationDev.dev_type == 100
						|| relationDev.dev_type == 27
						|| relationDev.dev_type == 103
						|| relationDev.dev_type == 107 )
		){
			imgBtnSet.setVisibility(View.GONE); // 隐藏
		}else{
			imgBtnSet.setVisibility(View.GONE);
		}

		// The first relation (or null) is copied into a final local so the anonymous listener can
		// read it.
		final RelationDevice relationDev2 = r;
		imgBtnSet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returning early here also means relationDev2 is never read when no relation
				// exists.
				if (rds == null || rds.size() == 0) {
					return;
				}

				if (relationDev2.uc_cate != 1) {
					return;
				}

				// Sends the relation's channel and param to the resolved device, with the progress
				// view handed on for the duration of the command.
				ConfigureSuperkeyFragment.dispatchCommand(context, device,
						relationDev2.dev_channel, relationDev2.param,
						relationDev, progressView);
			}
		});

		// A second snapshot, of names rather than relations, decides whether a long press offers
		// deletion.
		final List<String> names = RelationDevMgr.getRelationNames(device.dev_id);
		layout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// A consumed long press goes to deletion. With no names it returns false, so the
				// tap listener also runs when the finger lifts.
				if (names != null && names.size() > 0) {
					confirmDeleteRelation(device, 1);
					return true;
				}

				// Without a relation the long press stays unconsumed, so the click menu opens
				// when the finger lifts.
				return false;
			}
		});

		relatedText = (TextView) v
				.findViewById(R.id.txt_sensor_related);
		refreshRelatedText();
		return v;
	}

	/**
	 * Queries the relation names again, so the label follows the current state of RelationDevMgr
	 * at the time of the call, not the snapshots above.
	 */
	private void refreshRelatedText() {
		List<String> s = RelationDevMgr
				.getRelationNames(device.dev_id);
		if (s != null && s.size() > 0) {
			relatedText.setText(s.get(0));
		} else {
			relatedText.setText("未关联");
		}
	}

	/**
	 * Offline users get a toast and no dialog. Otherwise confirming shows the progress view and
	 * requests deletion of category cate.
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

				RelationDevMgr.delRelation(device, cate,
						new Handler(context.getMainLooper()) {

							@Override
							public void handleMessage(Message msg) {
								// Every reply hides the progress view. Only codes 3017 and 3018
								// show msg.obj as a toast, and any other code is ignored.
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
