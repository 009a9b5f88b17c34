package com.brametra.mobile.ui.newscene;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.ui.newscene.KeyBindingHelper.KeyBinding;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.devicetype.ErrorCodes;

import org.app.base.log.LogManager;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a dialog for selecting super keys (sensor buttons)
 */
public class SuperKeyDialog {

	private List<DumbDevice> devices;
	/**
	 * This same list instance is handed to the callback on confirm. collectSelectedKeys clears and
	 * refills it on every change, so it always mirrors the checked rows.
	 */
	private List<RelationDevice> selectedKeys = new ArrayList<RelationDevice>();
	private List<RelationDevice> initialKeys;

	private Context context;
	private ListView listView;
	private SuperKeyAdapter adapter;

	private String sceneId;

	private OnKeysSelectedListener callback;

	/**
	 * Constructor
	 *
	 * @param context
	 *            Context
	 * @param sceneId
	 *            Scene ID
	 * @param keys
	 *            Previously selected keys
	 * @param callback
	 *            Callback for when keys are selected
	 */
	public SuperKeyDialog(Context context, String sceneId, List<RelationDevice> keys, OnKeysSelectedListener callback) {
		this.context = context;
		this.sceneId = sceneId;
		initialKeys = keys;
		this.callback = callback;
		
		// The dialog is shown before setContentView so that the custom layout replaces the content
		// the AlertDialog installs when it is shown.
		AlertDialog dialog = new AlertDialog.Builder(this.context).create();
		dialog.setCancelable(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.set_control_super_key_dialog);

		// Wire up the buttons
		Button positiveBtn = (Button) window.findViewById(R.id.positive_button);
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling, or dismissing through setCancelable, never calls the callback. Only
				// the positive button reports a selection.
				if (SuperKeyDialog.this.callback != null) {
					SuperKeyDialog.this.callback.onKeysSelected(selectedKeys);
				}
				dialog.dismiss();
			}
		});

		Button negativeBtn = (Button) window.findViewById(R.id.negative_button);
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		populateList(window);
	}

	/**
	 * Populates the list of sensor devices and their buttons
	 *
	 * @param window
	 *            The dialog window
	 */
	public void populateList(Window window) {
		// The list is flat. Each sensor device adds one parent row (itemType "0"), followed by one
		// child row (itemType "1") per channel, numbered from 1. For example, a device with 3
		// channels produces 4 rows.
		devices = DeviceManager.getSensorDevices();
		// This may be null when no relations exist and no keys were passed in. findBinding then
		// returns null for every key, so every key starts enabled and unchecked.
		List<KeyBinding> existing = KeyBindingHelper.loadBindings(initialKeys, sceneId);

		// Build the list of device items with sub-items for each key
		int size = devices.size();
		List<SuperKeyItem> sensorItems = new ArrayList<SuperKeyItem>();

		for (int i = 0; i < size; i++) {
			DumbDevice device = devices.get(i);

			// Create a parent item for the device
			SuperKeyItem parentItem = new SuperKeyItem();
			parentItem.itemType = "0";
			// An available device maps to status 1 and any other to 2. getView recomputes the same
			// value on each bind.
			int status = device.b_available ? 1 : 2;
			parentItem.iconRes = DeviceManager.getDeviceIcon(device.dev_type, device.ctl_type, status);
			parentItem.title = device.dev_name;
			parentItem.addr = device.addr_str;
			sensorItems.add(parentItem);

			// Create child items for each key
			int keyCount = DeviceManager.getChannelCount(device.dev_type);
			for (int k = 1; k <= keyCount; k++) {
				SuperKeyItem keyItem = new SuperKeyItem();
				keyItem.itemType = "1";
				keyItem.iconRes = 0;
				keyItem.title = k + "号键";
				keyItem.addr = device.addr_str;
				keyItem.channel = k;

				// Check if this key is already bound elsewhere
				KeyBinding binding = KeyBindingHelper.findBinding(existing, device.dev_id, k);
				// A selected binding belongs to the selection passed in, so it starts checked. An
				// unselected one is owned by another scene or device. It is disabled and its
				// owner's name is appended in parentheses. A disabled key always stays unchecked.
				if (binding != null) {
					if (binding.selected) {
						keyItem.enabled = true;
						keyItem.selected = true;
					} else {
						keyItem.enabled = false;
						String occupiedText = "(" + binding.sceneName + ")";
						keyItem.title = keyItem.title + occupiedText;
					}
				} else {
					keyItem.enabled = true;
					keyItem.selected = false;
				}

				sensorItems.add(keyItem);
			}
		}

		// Setup the list view
		listView = (ListView) window.findViewById(R.id.listview);
		adapter = new SuperKeyAdapter(context, sensorItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		// This seeds selectedKeys from the pre-checked rows, so confirming without any click
		// returns the initial selection.
		collectSelectedKeys();
	}

	/**
	 * Listener for item clicks
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View clickedView, int clickedIndex, long id) {
			LogManager.debug("SuperKeyTriggerWindow", "onItemClick() pos = " + clickedIndex);
			SuperKeyItem keyItem = adapter.getItemAt(clickedIndex);

			if (keyItem.itemType.equals("1") && keyItem.enabled) {
				if (!keyItem.selected) {
					// Check if we've hit the limit
					if (selectedKeys.size() >= 5) {
						Toast.makeText(context, "同一个服务配置的关联数量不允许超过5个", Toast.LENGTH_SHORT).show();
						return;
					}
					keyItem.selected = true;
				} else {
					keyItem.selected = false;
				}

				adapter.notifyDataSetChanged();
				// The list is rebuilt after every toggle so the limit check above counts the
				// current state.
				collectSelectedKeys();
			}
		}
	};

	/**
	 * Gathers all selected keys into the selectedKeys list
	 */
	public void collectSelectedKeys() {
		selectedKeys.clear();

		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			SuperKeyItem item = adapter.getItemAt(i);
			if (item.selected) {
				DumbDevice device = DeviceManager.getDeviceByAddr(item.addr);
				if (device != null) {
					RelationDevice relation = new RelationDevice();
					relation.dev_addr = device.addr_str;
					relation.dev_id = "" + device.dev_id;
					relation.dev_type = device.dev_type;
					relation.dev_channel = item.channel;
					relation.uc_scene_id = sceneId;
					selectedKeys.add(relation);
				}
			}
		}
	}

	/**
	 * Adapter for the super key list
	 */
	private class SuperKeyAdapter extends BaseAdapter {
		private Context context;
		private List<SuperKeyItem> items;
		private LayoutInflater inflater=null;

		public SuperKeyAdapter(Context context, List<SuperKeyItem> items) {
			this.context = context;
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// A null item list counts as empty.
			return items == null  ? 0 : items.size();
		}

		public SuperKeyItem getItemAt(int position){
			return items.get(position);
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are recycled between device rows and key rows. Each branch therefore sets the
		 * visibility of both layouts and resets colour and checkbox, so no state leaks from a
		 * previous row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemViewHolder holder;
			if (convertView == null) {
				row = inflater.inflate(R.layout.superkey_list_item, null);
				holder = new ItemViewHolder();

				// Get the UI references
				holder.titleLayout = (RelativeLayout) row.findViewById(R.id.list_title_layout);
				holder.infoLayout = (RelativeLayout) row.findViewById(R.id.list_info_layout);
				holder.homeIcon = (ImageView) row.findViewById(R.id.home_icon);
				holder.homeName = (TextView) row.findViewById(R.id.home_name);
				holder.beepIcon = (ImageView) row.findViewById(R.id.beep_icon);
				holder.checkBox = (ImageView) row.findViewById(R.id.item_check_box);
				holder.picIcon = (ImageView) row.findViewById(R.id.item_pic);
				holder.itemName = (TextView) row.findViewById(R.id.item_name);
				row.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			// Now populate values
			SuperKeyItem item = items.get(position);

			if (item.itemType.equals("0")) {
				// Parent device item
				holder.titleLayout.setVisibility(View.VISIBLE);
				holder.infoLayout.setVisibility(View.GONE);
				holder.homeName.setText(item.title);

				// Update device icon based on status
				DumbDevice device = DeviceManager.getDeviceByAddr(item.addr);
				if (device != null) {
					int status = device.b_available ? 1 : 2;
					item.iconRes = DeviceManager.getDeviceIcon(device.dev_type, device.ctl_type, status);
				}

				holder.homeIcon.setBackgroundResource(item.iconRes);

				// Beep button - sends a beep command to the device
				holder.beepIcon.setTag(position);
				holder.beepIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int idx = (Integer) v.getTag();
						LogManager.debug("SuperKeyTriggerWindow", "onClick() pos = " + idx);
						SuperKeyItem i = items.get(idx);

						try {
							JSONObject payload = new JSONObject();
							payload.put("low_power", 1);
							DeviceControlUtil ctrl = new DeviceControlUtil(new DeviceControlCallback(i.addr));
							ctrl.sendCommand("conf", "beep", payload.toString(), i.addr, "", 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else if (item.itemType.equals("1")) {
				// Child key item
				holder.titleLayout.setVisibility(View.GONE);
				holder.infoLayout.setVisibility(View.VISIBLE);
				holder.picIcon.setVisibility(View.GONE);
				holder.itemName.setText(item.title);

				if (!item.enabled) {
					// Disabled key (already bound elsewhere)
					holder.itemName.setTextColor(Color.LTGRAY);
					holder.checkBox.setBackgroundResource(R.drawable.style_box1_close);
				} else {
					// Enabled key
					holder.itemName.setTextColor(0xFF1D1D1D);
					if (item.selected) {
						holder.checkBox.setBackgroundResource(R.drawable.checkbox_checked);
					} else {
						holder.checkBox.setBackgroundResource(R.drawable.checkbox_unchecked);
					}
				}
			}

			return row;
		}

		/**
		 * View holder for the list items
		 */
		protected class ItemViewHolder {
			RelativeLayout titleLayout; // For parent items
			ImageView homeIcon;
			TextView homeName;
			ImageView beepIcon;
			RelativeLayout infoLayout; // For child items
			ImageView picIcon;
			TextView itemName;
			ImageView checkBox;
		}

		/**
		 * Callback for device beep command
		 */
		private class DeviceControlCallback implements DeviceControlUtil.CommandCallback {
			private String deviceAddr;
			private ApiResult controlResult;

			public DeviceControlCallback(String addr) {
				deviceAddr = addr;
			}

			@Override
			public void onResult(ApiResult result) {
				// The result is kept in a field so the posted Runnable can read it.
				controlResult = result;

				new Handler(SuperKeyAdapter.this.context.getMainLooper()).post(new Runnable() {
					public void run() {
						DumbDevice device = DeviceManager.getDeviceByAddr(deviceAddr);
						// If the address no longer resolves to a device, the result is dropped
						// silently.
						if (device != null) {
							if (controlResult.isSuccess()) {
								LogManager.debug("SuperKeyTriggerWindow", "电器控制成功");
								device.b_available = true;
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}

								// Notify app of update
								Intent refreshIntent = new Intent("com.brametra.data.refresh");
								refreshIntent.putExtra("data_type", "data_refresh_device_all");
								AppRuntime.getInstance().context.sendBroadcast(refreshIntent);
							} else {
								LogManager.debug("SuperKeyTriggerWindow", "电器控制失败：" + controlResult.message);
								Toast.makeText(SuperKeyAdapter.this.context, controlResult.message, Toast.LENGTH_SHORT).show();

								// Only offline error codes mark the device unavailable. Other
								// failures just show the message and leave the flag unchanged.
								if (ErrorCodes.isOfflineCode(controlResult.code)) {
									device.b_available = false;
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}

									Intent refreshIntent = new Intent("com.brametra.data.refresh");
									refreshIntent.putExtra("data_type", "data_refresh_device_all");
									AppRuntime.getInstance().context.sendBroadcast(refreshIntent);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Represents a key item in the list (can be a device or a key)
	 */
	private class SuperKeyItem {
		String title;
		String addr;
		/**
		 * Only "0" and "1" are rendered or clickable; any other value gives a blank row.
		 */
		String itemType; // "0" for device, "1" for key
		int channel;
		int iconRes;
		boolean enabled;
		boolean selected;
	}

	/**
	 * Callback interface for when keys are selected
	 */
	public interface OnKeysSelectedListener {
		/**
		 * Called when the user confirms their key selection
		 *
		 * @param keys
		 *            List of selected keys
		 */
		void onKeysSelected(List<RelationDevice> keys);
	}
}
