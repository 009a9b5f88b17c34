/*
 * Lists each key of a superkey device with what it is related to, and lets the user attach, edit
 * or remove a device or scene relation for each key. SuperkeyAdapter builds one row per channel
 * from RelationDevMgr relations, resolving device names and scene names from the caches. A tap
 * goes through showRelationMenu to either the picker or deleteRelation, and a long press deletes
 * directly. The static helpers send requests through RelationDevMgr with a main-looper Handler
 * that hides the shared progress layout and toasts the outcome. After the adapter is set, the list
 * height is fixed at 50dp per row.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.DependDevice;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.ChoiceDialog;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.view.DeviceRelationListPopWin;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.helper.ViewUtil;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public final class ConfigureSuperkeyFragment extends Fragment
{
	private static String TAG = ConfigureSuperkeyFragment.class.getSimpleName();

	/**
	 * Static, so each newInstance call replaces it for every instance; the adapter and the click
	 * handlers all read this field.
	 */
	private static DumbDevice device;
	private Context context;
	private RelativeLayout progressLayout;

	public static Fragment newInstance(DumbDevice device)
	{
		ConfigureSuperkeyFragment fragment = new ConfigureSuperkeyFragment();
		ConfigureSuperkeyFragment.device = device;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.configure_superkey_fragment, parent, false);

		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress);
		// Starts hidden; it becomes visible only while a relation request is pending.
		ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);

		context = getActivity();
		ListView controlView = (ListView) rootView.findViewById(R.id.lv_superkey_related);
		controlView.setAdapter(new SuperkeyAdapter());
		// Must come after setAdapter because the height is computed from the adapter's row count.
		// For example, 4 keys give 4 × 50dp of height, converted to pixels.
		setListViewHeight(controlView, 50);
		return rootView;
	}

	private class SuperkeyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<RelatedItem> items = new ArrayList<RelatedItem>();

		public SuperkeyAdapter()
		{
			// Needs context, so the adapter must be created after onCreateView assigns it. Rows
			// are loaded once, here in the constructor.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loadItems();
		}

		private void loadItems()
		{
			items.clear();
			List<RelationDevice> relationDevices = RelationDevMgr.getRelationsForDevice(device.dev_id);
			// Channels are numbered from 1 up to the count for the device type. A count of 3 gives
			// the rows 1号键, 2号键 and 3号键.
			int count = DeviceManager.getChannelCount(device.dev_type);
			for (int i = 1; i <= count; i++)
			{
				RelatedItem item = new RelatedItem();
				item.label = i + "号键";
				// Each row defaults to 未关联 (not related), category 0, until a relation for its
				// channel is found.
				item.state = "未关联";
				item.category = 0;
				item.channel = i;
				// Every relation whose dev_channel matches this row overwrites the item's fields,
				// so when several relations match, the last one in the list wins.
				for (RelationDevice relDevice : relationDevices)
				{
					if (relDevice.dev_channel != i)
					{
						continue;
					}
					if (relDevice.uc_cate == 1)
					{ // 设备
						// Searches both device lists for the target. If the target is not found,
						// the state text stays 未关联, but devId and category still mark the row as
						// device-related.
						List<DumbDevice> ualDevices = DeviceManager.getDumpDeviceList();
						List<DeviceInfo> wiseDevices = WiseDeviceManager.getDeviceList();
						DumbDevice device2 = DeviceManager.resolveDevice(ualDevices, wiseDevices,
							relDevice.uc_id);
						if (device2 != null)
						{
							item.state = device2.dev_name;
						}
						item.devId = relDevice.uc_id;
						item.category = 1;
					}
					else if (relDevice.uc_cate == 2)
					{
						// Prefers the cached scene name and writes it back into the relation
						// object; if the scene is not cached, the name already stored on the
						// relation is shown.
						SceneInfo scene = SceneCache.getScene(relDevice.uc_scene_id);
						if (scene != null)
						{
							relDevice.uc_scene_name = scene.scene_name;
						}
						item.state = relDevice.uc_scene_name;
						item.sceneId = relDevice.uc_scene_id;
						item.category = 2;
					}
					// Set for any matching relation, including one whose uc_cate is neither 1 nor
					// 2, so a tap and a long press treat the key as related.
					item.relation = relDevice;
				}
				items.add(item);
			}
		}

		private class ItemViewHolder
		{
			TextView nameView;
			TextView relatedView;
			ImageButton settingButton;
			RelativeLayout relationLayout;
		}

		private class RelatedItem
		{
			String label;
			String state;
			String sceneId;
			String devId;
			int channel;
			RelationDevice relation;
			int category; // 0: 未关联; 1: 关联设备; 2: 关联场景
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Inflates a new row on every call instead of reusing convertView; the holder only
			// groups the view lookups for this one call.
			ItemViewHolder itemHolder = new ItemViewHolder();
			final RelatedItem item = items.get(position);

			convertView = inflater.inflate(R.layout.device_manager_related_superkey_listview_item, parent,
				false);
			itemHolder.nameView = (TextView) convertView.findViewById(R.id.txt_superkey_cond_name);
			itemHolder.relatedView = (TextView) convertView.findViewById(R.id.txt_superkey_cond_related);
			itemHolder.relationLayout = (RelativeLayout) convertView.findViewById(R.id.layout_superkey_relation);

			itemHolder.nameView.setText(item.label);
			itemHolder.relatedView.setText(item.state);

			itemHolder.settingButton = (ImageButton) convertView.findViewById(R.id.btn_relation_dev_set);
			// Hidden on every row; the check further down also sets GONE.
			itemHolder.settingButton.setVisibility(View.GONE);

			itemHolder.relationLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// A request needs the user to be online; when offline, only a toast is shown.
					if (!UserManager.isOnline())
					{
						Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
						return;
					}

					showRelationMenu(context, device, item.channel, item.relation != null, progressLayout);
				}
			});
			// A long press deletes without the edit/delete menu, but only when a relation exists.
			// Returning false otherwise reports the event as not handled.
			itemHolder.relationLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v)
				{
					if (item.relation != null)
					{
						deleteRelation(context, device, item.channel, progressLayout);
						return true;
					}
					return false;
				}
			});

			DumbDevice relatedDevice = null;
			if (item.category == 1)
			{
				List<DumbDevice> ualDevices = DeviceManager.getDumpDeviceList();
				List<DeviceInfo> wiseDevices = WiseDeviceManager.getDeviceList();
				relatedDevice = DeviceManager.resolveDevice(ualDevices, wiseDevices, item.devId);

				// Matches the same target set that dispatchCommand accepts: ctl_type 电视, or
				// dev_type 100, 27, 103 or 107.
				if (relatedDevice != null
					&& (relatedDevice.ctl_type.equals("电视") || relatedDevice.dev_type == 100
						|| relatedDevice.dev_type == 27 || relatedDevice.dev_type == 103 || relatedDevice.dev_type == 107))
				{
					itemHolder.settingButton.setVisibility(View.GONE);
				}
			}

			// Captured for the listener. It is null when the row is not device-related or the
			// device could not be resolved.
			final DumbDevice target = relatedDevice;
			itemHolder.settingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (item.category == 1)
					{ // relation device
						if (target == null)
						{
							LogManager.debug(TAG, "setCommand() 根据id找不到该设备，dev_id=" + item.devId);
							return;
						}
						// Passes the relation's stored param as the current command so the config
						// popup can preselect it.
						dispatchCommand(context, device, item.channel, item.relation.param, target,
							progressLayout);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Gives the list a fixed height of the adapter's row count times measureContent dp, in pixels.
	 * With no adapter, the layout params are left unchanged.
	 */
	@SuppressLint("ViewHolder")
	public void setListViewHeight(ListView lv, int measureContent)
	{
		ListAdapter listAdapter = lv.getAdapter();
		if (listAdapter != null)
		{
			int height = 0;
			int contentHeight = AppRuntime.dpToPx(context, measureContent);
			for (int i = 0; i < listAdapter.getCount(); i++)
			{
				height += contentHeight;
			}
			ViewGroup.LayoutParams params = lv.getLayoutParams();
			params.height = height;
			lv.setLayoutParams(params);
		}
	}

	/**
	 * Acts only on targets whose ctl_type is 电视 or whose dev_type is 100, 27, 103 or 107; any
	 * other target does nothing. The popup's chosen action shows the progress layout and sets the
	 * relation. The handler then hides the layout and toasts 配置成功 (configured) on 3015 or 配置失败
	 * (failed) on 3016.
	 */
	public static void dispatchCommand(final Context context, final DumbDevice superkey, final int channel,
		String command, final DumbDevice target, final RelativeLayout layout)
	{
		final Handler DevStatusHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				layout.setVisibility(View.GONE);
				switch (msg.what)
				{
					case 3015:
						Toast.makeText(context, "配置成功", Toast.LENGTH_SHORT).show();
						break;
					case 3016:
						Toast.makeText(context, "配置失败", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		boolean isAphone = target.ctl_type.equals("电视") || target.dev_type == 100 || target.dev_type == 27
			|| target.dev_type == 103 || target.dev_type == 107;
		if (isAphone)
		{
			// Type 1 for ctl_type 电视 or dev_type 100, and type 2 for dev_type 27, 103 or 107.
			int type = (target.ctl_type.equals("电视") || target.dev_type == 100) ? 1 : 2;
			RelationConfigPopWin popupWindow = new RelationConfigPopWin(context, command, type) {
				@Override
				public void onActionChosen(String action)
				{
					layout.setVisibility(View.VISIBLE);
					RelationDevMgr.setRelation(superkey, channel, target, action, "", DevStatusHandler);
				}
			};
			popupWindow.show();
		}
	}

	/**
	 * With no relation, goes straight to the picker. Otherwise it offers 编辑 (edit) or 删除 (delete),
	 * where option 0 reopens the picker to replace the relation and any other option deletes it.
	 * The dialog is made non-cancelable.
	 */
	public static void showRelationMenu(final Context context, final DumbDevice superkey, final int channel,
		boolean hasRelation, final RelativeLayout layout)
	{
		if (!hasRelation)
		{
			showDevicePicker(context, superkey, channel, layout);
		}
		else
		{
			ChoiceDialog choiceDialog = new ChoiceDialog(context, new ChoiceDialog.ChoiceListener() {
				@Override
				public void onOptionSelected(int which)
				{
					if (which == 0)
					{
						showDevicePicker(context, superkey, channel, layout);
					}
					else
					{
						deleteRelation(context, superkey, channel, layout);
					}
				}
			}, "编辑", "删除");
			choiceDialog.setCancelable(false);
			choiceDialog.show();
		}
	}

	/**
	 * Builds the device and scene choices for this superkey type, then sets a relation for the
	 * chosen item on the given channel. The handler hides the progress layout and reports the
	 * outcome.
	 */
	private static void showDevicePicker(final Context context, final DumbDevice device, final int channel,
		final RelativeLayout layout)
	{
		final Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				layout.setVisibility(View.GONE);
				switch (msg.what)
				{
					// 3015 broadcasts a user-control data refresh and then falls through into
					// 3016, so both codes toast msg.obj.
					case 3015:
						Intent dataIntent = new Intent("com.brametra.data.refresh");
						dataIntent.putExtra("data_type", "data_refresh_user_control");
						AppRuntime.getInstance().context.sendBroadcast(dataIntent);
					case 3016:
						Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};

		List<DumbDevice> devices = null;
		List<SceneInfo> scenes = null;
		// Types 45 and 50 get only normal scenes. Type 29 gets gesture devices and no scenes.
		// Every other type gets controllable devices plus scenes. Whichever list is not filled is
		// passed to the popup as null.
		if (device.dev_type != 45 && device.dev_type != 50)
		{
			if (device.dev_type == 29)
			{
				devices = GestureRelatedFragment.getGestureDevices();
			}
			else
			{
				devices = listControllableDevices();
				scenes = listScenes();
			}
		}
		else
		{
			scenes = listNormalScenes();
		}
		new DeviceRelationListPopWin(context, devices, 1, scenes, 2,
			new DeviceRelationListPopWin.RelationSelectListener() {
				@Override
				public void onDeviceSelected(DumbDevice selectedDevice)
				{
					// The command stays empty unless the target has ctl_type 电视 or dev_type 100,
					// which gives play.newmsg, or dev_type 27, 103 or 107, which gives
					// daily.recommend.
					String command = "";
					if (selectedDevice.ctl_type.equals("电视") || selectedDevice.dev_type == 100)
					{ // 电视
						command = "play.newmsg";
					}
					else if (selectedDevice.dev_type == 27 || selectedDevice.dev_type == 103 || selectedDevice.dev_type == 107)
					{
						command = "daily.recommend";
					}
					layout.setVisibility(View.VISIBLE);
					RelationDevMgr.setRelation(device, channel, selectedDevice, command, "", handler);
				}

				@Override
				public void onSceneSelected(SceneInfo scene)
				{
					// Runs before the size check on scene_relationDev_list. A list of 5 or more
					// entries stops the binding with a toast; 4 lets it continue.
					scene.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);
					if (scene != null && scene.scene_relationDev_list.size() >= 5)
					{
						Toast.makeText(context, "同一个服务配置的关联数量不允许超过5个", Toast.LENGTH_SHORT).show();
						return;
					}
					if (scene == null)
					{
						Toast.makeText(context, "选择的服务不存在", Toast.LENGTH_SHORT).show();
						return;
					}
					if (scene.scene_type == 3)
					{
						// Type 3 scenes are cast to ClimateScene and bound together with their
						// device. If that device is unknown, nothing is sent and no progress is
						// shown.
						DumbDevice dumbDevice = DeviceManager.getDeviceById(((ClimateScene) scene).dev_id);
						if (dumbDevice == null)
						{
							return;
						}
						layout.setVisibility(View.VISIBLE);
						RelationDevMgr.setRelation(device, channel, dumbDevice, "", scene.scene_id, handler);
					}
					else if (scene.scene_type == 1 || scene.scene_type == 9)
					{
						layout.setVisibility(View.VISIBLE);
						// Types 1 and 9 bind the scene alone, with a null device.
						RelationDevMgr.setRelation(device, channel, null, "", scene.scene_id, handler);
						if (scene.scene_type == 1)
						{
							// For type 1 the scene item is also built. Any result other than 0 or
							// 1 adds a warning toast, although the relation request has already
							// been sent.
							switch (SceneModuleBiz.buildSceneItem(context, scene, true).getLeft())
							{
								case 0:
								case 1:
									break;
								default:
									Toast.makeText(context, "场景异常，请到场景中检查", Toast.LENGTH_SHORT).show();
									break;
							}
						}
					}
				}
			});
	}

	/**
	 * Collects dumb devices of the listed types or of virtual types, then wraps matching wise
	 * devices in new DumbDevice objects so both kinds fit one list. The wrappers copy the id into
	 * dev_id_str, along with the address, location, type, name and availability.
	 */
	private static List<DumbDevice> listControllableDevices()
	{
		List<DumbDevice> devices = new ArrayList<DumbDevice>();
		List<DumbDevice> list = DeviceManager.getDumpDeviceList();
		DumbDevice dumbDev = null;
		for (DumbDevice device : list)
		{
			if (device.dev_type == 21 || device.dev_type == 24 || device.dev_type == 26 || device.dev_type == 38
				|| device.dev_type == 39 || device.dev_type == 9)
			{
				devices.add(device);
			}
			else if (DeviceManager.isVirtualType(device.dev_type, device.ctl_type))
			{
				devices.add(device);
			}
		}
		List<DeviceInfo> deviceList2 = WiseDeviceManager.getDeviceList();
		for (DeviceInfo deviceInfo : deviceList2)
		{
			if (deviceInfo.dev_type == 27 || deviceInfo.dev_type == 103 || deviceInfo.dev_type == 107
				|| deviceInfo.dev_type == 100)
			{
				dumbDev = new DumbDevice();
				dumbDev.dev_id_str = deviceInfo.dev_id;
				dumbDev.addr_str = deviceInfo.addr_str;
				dumbDev.dev_locate = deviceInfo.dev_locate;
				dumbDev.dev_type = deviceInfo.dev_type;
				dumbDev.dev_name = deviceInfo.dev_name;
				dumbDev.b_available = deviceInfo.b_available;
				devices.add(dumbDev);
			}
		}
		return devices;
	}

	private static List<SceneInfo> listScenes()
	{
		List<SceneInfo> scenes = new ArrayList<SceneInfo>();
		List<SceneInfo> sceneList = SceneCache.getScenes();
		for (SceneInfo scene : sceneList)
		{
			// Types 1 and 9 always qualify; type 3 qualifies only when one of its dependent
			// devices passes dependsOnAirCondition.
			if (scene.scene_type == 1 || (scene.scene_type == 3 && dependsOnAirCondition(scene))
				|| scene.scene_type == 9)
			{
				scenes.add(scene);
			}
		}
		return scenes;
	}

	/**
	 * 只列出普通场景
	 */
	private static List<SceneInfo> listNormalScenes()
	{
		List<SceneInfo> scenes = new ArrayList<SceneInfo>();
		List<SceneInfo> sceneList = SceneCache.getScenes();
		for (SceneInfo scene : sceneList)
		{
			if (scene.scene_type == 1)
			{
				scenes.add(scene);
			}
		}
		return scenes;
	}

	/**
	 * 场景依赖的设备中是否有空调（或匹配遥控的 99 类设备）
	 */
	private static boolean dependsOnAirCondition(SceneInfo info)
	{
		// Returns on the first dependent device that qualifies, and skips dependent devices whose
		// id is unknown.
		for (DependDevice dependDevice : info.depend_dev_list)
		{
			DumbDevice dumbDev = DumpDevMgr.getDeviceById(dependDevice.dev_id);
			if (dumbDev == null)
			{
				continue;
			}
			if (dumbDev.ctl_type.equals("空调"))
			{ // 空调控制
				return true;
			}
			else if (dumbDev.ctl_type.equals("99"))
			{
				if (DumpDevMgr.hasMatchingRemote(dumbDev))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Refuses when offline; otherwise it shows progress before sending. The handler hides the
	 * progress layout and toasts msg.obj for 3017 or 3018.
	 */
	private static void deleteRelation(Context context, DumbDevice device, int channel, RelativeLayout layout)
	{
		if (!UserManager.isOnline())
		{
			Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
			return;
		}
		layout.setVisibility(View.VISIBLE);
		Handler handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				layout.setVisibility(View.GONE);
				switch (msg.what)
				{
					case 3017:
					case 3018:
						Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		RelationDevMgr.delRelation(device, channel, handler);
	}
}
