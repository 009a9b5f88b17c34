/*
 * Builds the scene editor's list of device actions as flat rows grouped by room, each group led by
 * a header row, and tracks which actions are chosen. rebuildList turns the devices from
 * loadDevices into ActionItem rows. A row is marked selected when the incoming action list holds
 * an action with the same dev_id and dev_type; otherwise it gets a default action. Tapping a row's
 * select icon calls addSelectedAction or removeSelectedAction, and tapping the row itself either
 * flips open/close in place or opens ActionEditActivity, whose result the activity passes to
 * changeAction. getSelectedActions collects the chosen rows' actions for the activity to return.
 */
package com.brametra.mobile.ui.newscene.action;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.device2.DumbDevice;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 场景编辑界面选择动作的adapter
 */
public class ActionSelectAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ActionSelectListActivity activity;
	private List<SceneAction> selectedActions = new ArrayList<SceneAction>();//传进来的动作，即当前场景已经绑定过的动作
	/**
	 * Keyed by dev_locate, or "其他" for the security row; each list starts with its header item. As
	 * a HashMap it yields groups in hash order, not insertion order.
	 */
	private Map<String, List<ActionItem>> groupedActions = new HashMap<String, List<ActionItem>>();
	/**
	 * Flattened header and device rows in display order; list positions index straight into it.
	 */
	private List<ActionItem> visibleActions = new ArrayList<ActionItem>();
	/**
	 * Set by getView for the row being bound and read by updateSwitch, so updateSwitch only works
	 * while getView is binding that row.
	 */
	private ActionItemViewHolder holder;

	public ActionSelectAdapter(ActionSelectListActivity activity, List<SceneAction> actions) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);

		if (actions != null) {
			this.selectedActions = actions;
		}

		rebuildList();
	}

	public void refresh() {
		rebuildList();
		notifyDataSetChanged();
	}

	private void rebuildList() {
		// Both collections are cleared so a refresh rebuilds from the current device list instead
		// of appending to the old rows.
		groupedActions.clear();
		visibleActions.clear();

		List<DumbDevice> devices = loadDevices();
		for (DumbDevice device : devices) {
			// 忽略联系人(20002)
			if (device.dev_type == 20002) {
				// The contact pseudo-device appended by loadDevices is dropped here, so it never
				// becomes a row.
				continue;
			}

			ActionItem item = new ActionItem();
			String itemGroup = null;

			if (device.dev_type == 20003) {
				// 安保设备特殊处理
				if (!DeviceManager.hasDeviceType(15)
						&& !DeviceManager.hasDeviceType(37)) {
					// The security row is shown only when a device of type 15 or 37 exists.
					continue;
				}

				// 使用简单地名称进行编译，以免影响真实的安保设备
				DumbDevice device20003 = new DumbDevice();
				device20003.dev_name = "安保";
				device20003.dev_type = device.dev_type;
				device20003.b_available = true;
				item.device = device20003;
				item.isGroupHeader = false;

				// 根据已选择的动作建立动作
				SceneAction action = findSelectedAction(selectedActions, device20003.dev_id, device20003.dev_type);
				// No match means this device has no action in the scene yet, so the row starts
				// unselected.
				if (action == null) {
					item.action = DeviceActionUtil.actionFromDevice(device20003);//找不到在selectedActions中相应设备的动作，就只能使用默认动作
					item.selected = false;
				}
				else {
					item.action = action;
					item.selected = true;
				}
				// The security row always lands in the "其他" group, which is added to the display
				// last.
				itemGroup = "其他";
			}
			else {
				item.device = device;
				item.isGroupHeader = false;

				SceneAction action = findSelectedAction(selectedActions, device.dev_id, device.dev_type);
				if (action == null) {
					item.action = DeviceActionUtil.actionFromDevice(device);//找不到在selectedActions中相应设备的动作，就只能使用默认动作
					item.selected = false;
				}
				else {
					item.action = action;
					item.selected = true;
				}
				itemGroup = device.dev_locate;
			}

			// The first device in a room, say "客厅", creates [header "客厅", item]; the next device
			// in that room is appended, giving [header, item1, item2].
			List<ActionItem> group = groupedActions.get(itemGroup);
			if (group != null) {
				group.add(item);
			}
			else {
				group = new ArrayList<ActionItem>();

				ActionItem groupItem = new ActionItem();
				groupItem.isGroupHeader = true;
				groupItem.groupName = itemGroup;
				group.add(groupItem);

				group.add(item);
				groupedActions.put(itemGroup, group);
			}
		}

		// 将组加入到UI中
		for (Map.Entry<String, List<ActionItem>> group : groupedActions.entrySet()) {
			// 其他类放到最底下
			if (group.getKey().equals("其他")) {
				continue;
			}

			List<ActionItem> groupItems = group.getValue();
			if (groupItems != null) {
				for (ActionItem item : groupItems) {
					visibleActions.add(item);
				}
			}
		}
		List<ActionItem> groupItems = groupedActions.get("其他");
		if (groupItems != null) {
			for (ActionItem item : groupItems) {
				visibleActions.add(item);
			}
		}
	}

	/**
	 * Returns the first action matching both dev_id and dev_type, or null when none does.
	 */
	private SceneAction findSelectedAction(List<SceneAction> actions, int devId, int devType) {
		for (SceneAction action : actions) {
			if (action.dev_id == devId && action.dev_type == devType) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Header rows set only isGroupHeader and groupName; device and action stay null, so code
	 * reading those fields must skip headers first.
	 */
	public class ActionItem { //动作列表中每一项的数据

		private boolean selected;                      // 是否被选中
		private boolean isGroupHeader;//是否为组首
		private DumbDevice device;
		private SceneAction action;
		private String groupName;
	}

	public class ActionItemViewHolder {//动作列表中每一项的布局my_action_select_list_item
		private View itemView;
		private RelativeLayout selectIconLayout;
		private ImageView selectIcon;
		private ImageView typeIcon;
		private TextView deviceName;
		private TextView actionName;
		private View actionArrow;
		private ImageView switchReverse;
		private ImageView invalidIcon;
		private RelativeLayout itemLayout;
		private RelativeLayout locateLayout;
		private TextView locateText;

		public ActionItemViewHolder(View view, Context context) {
			itemView = view;
			initViews();
		}

		private void initViews() {
			selectIconLayout = (RelativeLayout)itemView.findViewById(R.id.rl_device_select_icon);
			selectIcon = (ImageView)itemView.findViewById(R.id.img_device_select_icon);
			typeIcon = (ImageView)itemView.findViewById(R.id.img_device_type_icon);
			invalidIcon = (ImageView)itemView.findViewById(R.id.img_invalid_icon);
			deviceName = (TextView)itemView.findViewById(R.id.txt_device_name);
			actionName = (TextView)itemView.findViewById(R.id.txt_action_name);
			actionArrow = itemView.findViewById(R.id.view_action_arrow);
			switchReverse = (ImageView)itemView.findViewById(R.id.img_switch_reverse);

			itemLayout = (RelativeLayout)itemView.findViewById(R.id.rl_scenelist_item);
			locateLayout = (RelativeLayout)itemView.findViewById(R.id.rl_scenelist_locate);
			locateText = (TextView)itemView.findViewById(R.id.txt_item_locate);
		}
	}

	@Override
	public int getCount() {
		return this.visibleActions == null ? 0 :this.visibleActions.size();
	}

	@Override
	public Object getItem(int position) {
		return position < this.visibleActions.size() ? this.visibleActions.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_action_select_list_item, null);
			holder = new ActionItemViewHolder(convertView,activity);//new 一个holder对象的同时，会进行布局控件的findView等初始化操作
			convertView.setTag(holder);
		} else {
			holder = (ActionItemViewHolder) convertView.getTag();
		}

		// Row views are recycled, so every visibility and listener below is set on each bind, for
		// headers and device rows alike.
		final ActionItem action = this.visibleActions.get(position);
		if (action.isGroupHeader) {//当某个ActionItem是组首，就不作较强逻辑的控件布局了
			holder.locateLayout.setVisibility(View.VISIBLE);
			holder.locateText.setText(action.groupName);

			holder.itemLayout.setVisibility(View.GONE);
		} else {
			holder.locateLayout.setVisibility(View.GONE);

			holder.itemLayout.setVisibility(View.VISIBLE);
			// Available devices use icon status 1, and unavailable ones use status 2.
			int status = action.device.b_available ? 1 : 2;

			int iconResId = DeviceManager.getDeviceIcon(action.device.dev_type, action.device.ctl_type, status);
			holder.typeIcon.setBackgroundResource(iconResId);

			if (action.selected) {
				holder.selectIcon.setBackgroundResource(R.drawable.img_scene_action_selected);
			} else {
				holder.selectIcon.setBackgroundResource(R.drawable.img_scene_action_unselected);
			}

			holder.selectIconLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both add and remove update this row's selected flag and redraw the list, so
					// the icon follows.
					if (action.selected) {
						removeSelectedAction(action.action);
					} else {
						addSelectedAction(action.action);
					}
				}
			});

			holder.invalidIcon.setVisibility(View.GONE);

			holder.deviceName.setText(action.device.dev_name);
			updateSwitch(action);

			holder.switchReverse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any cmd other than "open" flips to "open", so the toggle only ever produces
					// these two values.
					if (action.action.cmd.equals("open")) {
						action.action.cmd = "close";
					} else {
						action.action.cmd = "open";
					}
					notifyDataSetChanged();
				}
			});

			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switch-type devices toggle open/close in place. Others open
					// ActionEditActivity with request 101, and the result returns through
					// changeAction.
					if (isSwitchDevice(action.device)) {//如果是开关设备，就只能在本界面中修改action
						if (action.action.cmd.equals("open")) {
							action.action.cmd = "close";
						} else {
							action.action.cmd = "open";
						}
						notifyDataSetChanged();
					} else {
						Intent intent = new Intent(activity, ActionEditActivity.class);//如果非开关设备，需要另开一个界面ActionEditActivity来编辑action
						intent.putExtra("action_content", action.action);
						// ActionSelectListActivity passes any RESULT_OK return to changeAction
						// without checking this request code.
						activity.startActivityForResult(intent, 101);
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Switch devices show only the open/close image; other devices show a description from
	 * DeviceActionUtil together with the arrow view.
	 */
	private void updateSwitch(ActionItem item) {
		if (isSwitchDevice(item.device)) {
			holder.switchReverse.setVisibility(View.VISIBLE);

			holder.actionName.setVisibility(View.GONE);
			holder.actionArrow.setVisibility(View.GONE);

			if (item.action.cmd.equals("open")) {
				holder.switchReverse.setBackgroundResource(R.drawable.img_switch_reverse_on);
			} else {
				holder.switchReverse.setBackgroundResource(R.drawable.img_switch_reverse_off);
			}
		} else {
			holder.switchReverse.setVisibility(View.GONE);

			holder.actionName.setVisibility(View.VISIBLE);
			holder.actionArrow.setVisibility(View.VISIBLE);

			// The description combines the action with the cached device record for its dev_id.
			LedModeList device = DeviceCache.getDevice(item.action.dev_id);
			String actionName = DeviceActionUtil.describeAction(item.action, device);

			holder.actionName.setText(actionName);
		}
	}

	//在rebuildList()中调用
	private List<DumbDevice> loadDevices() {//去掉一些不支持的设备，然后造两个虚拟设备（联系人和安保）补充进devices
		List<DumbDevice> devices = new ArrayList<DumbDevice>();

		List<DumbDevice> allDevices = DeviceManager.getDumpDeviceList();//所有设备的列表

		for (DumbDevice device : allDevices) {
			if (isSupportedDevice(device) && !device.ctl_type.equals("电视")) { //不允许电视
				//先clone一个一摸一样的设备，设备的相关字段比如所处房间等必须相同，因为在下面rebuildList函数中有用到，否则最后场景编辑界面会显示出来无房间的设备
                DumbDevice deviceNew = (DumbDevice)device.clone();

                // 将ctl类型换成virtual类型
                int virtualType = DeviceManager.resolveVirtualType(device.dev_type, device.ctl_type);
                // The clone carries the virtual type, so rows and the switch and support checks
                // see it, while the original device's dev_type is untouched.
                deviceNew.dev_type = virtualType;
                devices.add(deviceNew);
			}
		}
		// 补充联系人 额外补充一个
		DumbDevice mobileDevice = new DumbDevice();
		// Two pseudo-devices with dev_id 0 and an empty location are appended after the real ones:
		// contacts (20002) and security (20003).
		mobileDevice.dev_id = 0;
		mobileDevice.dev_type = 20002;
		mobileDevice.dev_name = DeviceManager.getDeviceName(mobileDevice.dev_type);
		mobileDevice.addr_str = "";
		mobileDevice.dev_locate = "";
		devices.add(mobileDevice);

		// 补充安保虚拟设备
		DumbDevice securityDevice = new DumbDevice();
		securityDevice.dev_id = 0;
		securityDevice.dev_type = 20003;
		securityDevice.dev_name = DeviceManager.getDeviceName(securityDevice.dev_type);
		securityDevice.addr_str = "";
		securityDevice.dev_locate = "";
		devices.add(securityDevice);
		return devices;
	}
	//在创建devices时调用，从所有设备中剥离出哪些不允许在场景编辑界面出现的设备，返回false
	private boolean isSupportedDevice(DumbDevice device) {
		// Only devices whose virtual type is in this list are offered; anything else, and TVs
		// filtered out by the caller, is left out.
		int virtualType = DeviceManager.resolveVirtualType(device.dev_type, device.ctl_type);
		switch (virtualType) {
			case 9:
			case 10:
			case 21:
			case 23:
			case 24:
			case 26:
			case 27:
			case 38:
			case 39:
			case 43:
			case 44:
			case 50:
			case 103:
			case 107:
			case 10001:
			case 10003:
				return true;
		}
		return false;
	}

	/**
	 * Devices of these virtual types, including the security pseudo-device, toggle open/close in
	 * their row instead of opening ActionEditActivity.
	 */
	private boolean isSwitchDevice(DumbDevice device) {
		int virtualType = DeviceManager.resolveVirtualType(device.dev_type, device.ctl_type);
		switch (virtualType) {
			case 10:
			case 21:
			case 23:
			case 44:
			case 20003:
				return true;
		}
		return false;
	}

	public List<SceneAction> getSelectedActions() { //返回所有被选中的动作
		// Reads the rows, not selectedActions, so the result is in display order and holds any
		// action replaced by changeAction.
		List<SceneAction> actions = new ArrayList<SceneAction>();
		for (ActionItem item : visibleActions) {
			if (item.selected) {
				actions.add(item.action);
			}
		}
		return actions;
	}

	public void addSelectedAction(SceneAction action) {
		// Refused once 15 actions are already held.
		if (selectedActions.size() >= 15) {
			// The cap is checked before any replacement, so even swapping an existing device's
			// action is refused once 15 are held.
			ToastUtil2.show("最多支持15个动作");
			return;
		}
		if (null == action) {
			LogManager.error("ActionSelectListAdapter", "addSelectedAction() 添加或替换动作为空");
		}
		// 先删除后添加，如果已经存在则替换
		for (int i = 0; i < selectedActions.size(); ++i) {//删除同一设备已有的动作
			SceneAction action2 = selectedActions.get(i);
			if (action2.dev_id == action.dev_id) {
				// Removing at i and then stepping back re-checks the element that shifted into i:
				// with ids [5, 5, 7] and id 5 added, both 5s go and 7 stays.
				selectedActions.remove(i--);
				LogManager.error("ActionSelectListAdapter", "addSelectedAction() 动作已经存在" + action);
			}
		}
		//选择这个Action
		selectedActions.add(action);
		for (ActionItem action2 : visibleActions) {
			// Only the first row with this dev_id is marked; the match uses dev_id alone, not
			// dev_type.
			if (!action2.isGroupHeader && action2.action.dev_id == action.dev_id) {
				action2.selected = true;
				break;
			}
		}
		notifyDataSetChanged();
	}
	public void removeSelectedAction(SceneAction action) {//根据传进来的action的dev_id遍历移除
		if (null == action) {
			LogManager.error("ActionSelectListAdapter", "delSelectedAction() 删除动作为空");
		}
		// Every held action with the same dev_id is removed, using the same index step-back as
		// addSelectedAction.
		for (int i = 0; i < selectedActions.size(); ++i) {
			SceneAction action2 = selectedActions.get(i);
			if (action2.dev_id == action.dev_id) {
				selectedActions.remove(i--);
			}
		}

		for (ActionItem action2 : visibleActions) {
			if (!action2.isGroupHeader && action2.action.dev_id == action.dev_id) {
				action2.selected = false;
				break;
			}
		}
		notifyDataSetChanged();
	}
	//用编辑界面返回的动作替换列表中的动作，联系人数量为0时取消选择
	public void changeAction(SceneAction action) {
		if (null == action) {
			LogManager.error("ActionSelectListAdapter", "changeAction() 动作为空");
		}
		if (action.dev_type == 20002) {//MOBILE=20002
			try {
				JSONObject json = new JSONObject(action.cmd_content);
				// A contact action with user_count 0 deselects the device instead of being stored.
				if (json.getInt("user_count") == 0) {
					removeSelectedAction(action);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.errorWithException("ActionSelectListAdapter", e);
			}
		}

		for (ActionItem action2 : visibleActions) {
			if (action.dev_type == 20003 && action2.action.dev_type == 20003) {//SECURITY=20003
				action2.action = action;
				break;
			}
			else if (!action2.isGroupHeader && action2.action.dev_id == action.dev_id) {
				// The selected flag is left as it was. selectedActions still holds the old object,
				// but getSelectedActions reads the rows and so returns the edited one.
				action2.action = action;
				break;
			}
		}

		notifyDataSetChanged();
	}
}
