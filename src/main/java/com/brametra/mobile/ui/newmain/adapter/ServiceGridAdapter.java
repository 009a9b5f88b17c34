/*
 * Backs a grid of service shortcuts: a fixed set of modules keyed by id, each drawn as an icon, a
 * label and a new-item dot, and opened by the click listener this adapter also supplies. Grid
 * positions map to modules through keyAt, so drawing and clicking agree on which module sits in
 * each cell. Opening a module starts its screen from the stored context, and security and scene
 * first require a valid home. refresh redraws the grid, which re-reads the tip state for the dots.
 */
package com.brametra.mobile.ui.newmain.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.vospeaker.VoSpeakerTimerActivity;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.duer.DuerSkillStoreActivity;
import com.brametra.mobile.ui.health.HealthRecordActivity;
import com.brametra.mobile.ui.msg.MsgListActivity;
import com.brametra.mobile.ui.newmain.TipCenter;
import com.brametra.mobile.ui.newscene.SceneMainActivity;
import com.brametra.mobile.ui.security.SecurityListActivity;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ViewUtil;

public class ServiceGridAdapter extends BaseAdapter {

	/**
	 * Keyed by module id, and SparseArray keeps its keys in ascending order, so position order
	 * follows id order.
	 */
	private SparseArray<ServiceModule> modules;
	private Context context;
	
	class ServiceModule {

		private int id;
		private int iconRes;
		private String label;

		public ServiceModule(int id, int iconRes, String label) {
			super();
			this.id = id;
			this.iconRes = iconRes;
			this.label = label;
		}

		public int getId() {
			return id;
		}

		public int getIconRes() {
			return iconRes;
		}

		public String getLabel() {
			return label;
		}
		
	}
	
	
	public ServiceGridAdapter(Context context) {
		super();
		modules = new SparseArray<ServiceGridAdapter.ServiceModule>();
		
		// Ids 0 to 3 and 5 are registered, so the grid has five cells and position 4 maps to key
		// 5.
		modules.put(0, new ServiceModule(0, R.drawable.icon_msg, "消息"));
		modules.put(1, new ServiceModule(1, R.drawable.icon_safety, "家庭安全"));
		modules.put(2, new ServiceModule(2, R.drawable.icon_scene, "场景"));
		modules.put(3, new ServiceModule(3, R.drawable.icon_health, "健康"));
		modules.put(5, new ServiceModule(5, R.drawable.icon_store, "技能商店"));
		
		this.context = context;
	}
	
	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ServiceViewHolder holder;
		
		// Reused views carry their holder in the tag, so the child lookups run only when a cell is
		// first inflated.
		if (convertView != null) {
			holder = (ServiceViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(context, R.layout.gridview_item_service_module, null);
			holder = new ServiceViewHolder();
			holder.icon = (ImageView)convertView.findViewById(com.brametra.sdk.R.id.iv_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.newMsgPoint = convertView.findViewById(R.id.view_new_msg_point);
			convertView.setTag(holder);
		}
		
		// keyAt turns the position into the module id and skips gaps: position 4 gives key 5, the
		// skill store.
		ServiceModule module = modules.get(modules.keyAt(position));
		ImageLoader.loadImageResource(holder.icon, module.getIconRes());
		holder.name.setText(module.getLabel());

		// Show the new-item dot for the message and security modules when their tip is pending
		if (module.getId() == 0) {
			if(TipCenter.getInstance().hasTip(2)){
				ViewUtil.setVisibilityIfChanged(holder.newMsgPoint, View.VISIBLE);
			}else{
				ViewUtil.setVisibilityIfChanged(holder.newMsgPoint, View.GONE);
			}
		} else if (module.getId() == 1) {
			if(TipCenter.getInstance().hasTip(3)){
				ViewUtil.setVisibilityIfChanged(holder.newMsgPoint, View.VISIBLE);
			}else{
				ViewUtil.setVisibilityIfChanged(holder.newMsgPoint, View.GONE);
			}
		} else {
			// Every branch sets the dot, because a recycled view may still show the dot from
			// another module.
			ViewUtil.setVisibilityIfChanged(holder.newMsgPoint, View.GONE);
		}
		return convertView;
	}
	public android.widget.AdapterView.OnItemClickListener getOnItemClickListener() {
		
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same position-to-id lookup as getView, so a click opens the module drawn in that
				// cell.
				ServiceModule module = modules.get(modules.keyAt(position));
				switch (module.getId()) {
				case 0:
					openMessages();
					break;
				case 1:
					openSecurity();
					break;
				case 2:
					openScene();
					break;
				case 3:
					openHealth();
					break;
				case 4:
					VoSpeakerTimerActivity.start(context);
					break;
				case 5:
					openSkillStore();
					break;
				default:
					break;
				}

			}
		};

		
	}
	
	private void openMessages() {
		Intent intent = new Intent(context, MsgListActivity.class);
		// NEW_TASK lets startActivity work when the stored context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private void openSecurity() {
		if (checkDeviceBound()) {
			Intent intent = new Intent(context, SecurityListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	private void openScene() {
		if (checkDeviceBound()) {
			Intent intent = new Intent(context, SceneMainActivity.class);
			intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	private void openHealth() {
			Intent intent = new Intent(context, HealthRecordActivity.class);
			intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
	}
	
	private void openSkillStore() {
		DuerSkillStoreActivity.start(context);
	}
	
	/**
	 * Returns false and shows a short toast when UserManager reports no valid home, and true
	 * otherwise.
	 */
	private boolean checkDeviceBound() {
		boolean result = true;
		if (!UserManager.hasValidHome()) {
			Toast.makeText(context, "未绑定主机", Toast.LENGTH_SHORT).show();
			result = false;
		}
		return result;
	}

	/**
	 * Cached child views of one grid cell, stored in the cell's tag by getView.
	 */
	class ServiceViewHolder {
		ImageView icon;
		TextView name;
		View newMsgPoint;
	}
}
