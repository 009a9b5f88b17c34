/*
 * Backs a grid of LED modes for one device, with a trailing add cell while fewer than five modes
 * exist. Each getCount call decides whether that cell shows and records the result in
 * showAddButton, which getView reads to tell the add cell from a mode cell. The editMode flag
 * switches a mode cell's tap from selecting the mode to deleting it. Deletion asks for
 * confirmation, runs the remote removal on a new thread, and reports progress through
 * ModeActionListener. The adapter reads the list given to the constructor but never changes it.
 */
package com.brametra.mobile.ui.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.ui.StyledDialog;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;

import java.util.List;

public class ModeGridAdapter extends BaseAdapter {
	private Context 				context;
	
	/**
	 * Passed to the remote removal call together with the chosen mode's id.
	 */
	private int					deviceId;
	
	/**
	 * May be null, in which case getCount shows only the add cell.
	 */
	private List<LedMode>   		modes;

	private ModeActionListener 		listener;
	
	/**
	 * Written by every getCount call and read by getView, so it reflects the list size seen at the
	 * last count.
	 */
	private boolean 				showAddButton;
	
	/**
	 * When true, non-default modes show a delete badge and a tap deletes instead of selecting;
	 * tapping the add cell and finishing a delete both reset it to false.
	 */
	private boolean 				editMode;
	
	public ModeGridAdapter(Context context, int deviceId, List<LedMode> modes, 
			ModeActionListener listener) {
		this.context = context;
		
		this.deviceId = deviceId;
		
		this.modes = modes;
		
		this.listener = listener;
	}
	
	/**
	 * Redraws the grid so the delete badges and click handlers match the new flag.
	 */
	public void setEditMode(boolean enable) {
		editMode = enable;
		notifyDataSetChanged();
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	/**
	 * Returns true at the first mode that is not a default one, and false for a null or empty
	 * list.
	 */
	public boolean hasNonDefaultMode() {
		if(modes != null && !modes.isEmpty()) {
			for(LedMode m : modes) {
				if(!m.isDefault()) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public int getCount() {
		// A null list yields one cell, the add cell alone.
		if(modes == null) {
			showAddButton = true;
			
			return 1;
		}
		
		// at most five modes; the last cell is the add button while there is room
		if(modes.size() < 5) {
			showAddButton = true;
			
			// Example: three modes give four cells, and the add cell sits at position 3.
			return modes.size() + 1;
		}
		
		// Example: five modes give a count of five, and every cell is a mode.
		showAddButton = false;

		return modes.size();
	}

	@Override
	public Object getItem(int position) {
		// Valid only for mode positions, because the add cell's position is one past the end of
		// the list.
		return modes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled view keeps its ViewHolder in the tag, so findViewById runs only once per
		// inflated cell.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_adapter_item, null);

			holder = new ViewHolder();
			
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_gridview_item_id);
			
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_gridview_item_id);
			
			holder.deleteView = (ImageView) convertView.findViewById(R.id.del_model_iv);
			
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The add cell is always the last position and exists only while showAddButton is set.
		if(showAddButton && position == getCount() - 1) {
			// Gives the add cell a fixed label and icon, and hides the delete badge because this
			// cell cannot be removed.
			holder.nameView.setText("\u6dfb\u52a0");
			
			ImageLoader.loadImageResource(holder.iconView, R.drawable.icon_led_mode_add);
	
			ViewUtil.setVisibilityIfChanged(holder.deleteView, View.GONE);
			
			// Tapping the add cell leaves edit mode and redraws before it hands control to the
			// listener.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editMode = false;
					
					notifyDataSetChanged();
					
					if(listener != null) {
						listener.onAddClick();
					}
				}
				
			});
		}
		else {
			LedMode mode = modes.get(position);
			
			holder.nameView.setText(mode.name);
			
			ImageLoader.loadImage(holder.iconView, mode.img_url);

			// Default modes never show the delete badge, and no badge shows outside edit mode.
			if(modes.get(position).isDefault() || !editMode) {
				ViewUtil.setVisibilityIfChanged(holder.deleteView, View.GONE);
			}
			else {
				ViewUtil.setVisibilityIfChanged(holder.deleteView, View.VISIBLE);
			}
			
			// A click listener is set on every bind because a recycled view keeps whatever
			// listener its previous position left on it.
			if(editMode) {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteMode(position);
					}
					
				});
			}
			else {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(listener != null) {
							// Passes the grid position, which equals the index into modes.
							listener.onModeSelected(position);
						}
					}
					
				});
			}
		}

		return convertView;
	}
	
	/**
	 * Default modes are refused with a short toast before any dialog opens; any other mode needs
	 * confirmation before removal.
	 */
	private void deleteMode(final int position) {
		final LedMode mode = modes.get(position);
		 
		if(mode.isDefault()) {
			Toast.makeText(context, "\u9ed8\u8ba4\u6a21\u5f0f\u4e0d\u53ef\u5220\u9664", Toast.LENGTH_SHORT).show();
			
			return;
		}

		new StyledDialog.Builder(context).setTitle("\u63d0\u793a")
			.setMessage("\u786e\u5b9a\u8981\u5220\u9664\u6a21\u5f0f[" + mode.name + "]\u5417?")
			.setNegativeButton("\u53d6\u6d88", new StyledDialog.OnButtonClickListener() {
				@Override
				public void onClick(StyledDialog dialog) {
					dialog.dismiss();
				}
			})
			.setPositiveButton("\u786e\u5b9a", new StyledDialog.OnButtonClickListener() {
				@Override
				public void onClick(StyledDialog dialog) {
					dialog.dismiss();
					
					// Runs the remote removal on a new background-priority thread so that it does
					// not block the UI thread.
					new Thread() {
						@Override
						public void run() {
							ThreadUtil.setBackgroundThreadPriority();
							
							if(listener != null) {
								// Both onDeleteStart and onDeleteResult are called on this worker
								// thread, not on the main thread.
								listener.onDeleteStart();
							}
							
							ApiResult result = DeviceCache.removeLedModeRemote(UserManager.getUserInfo(),
									deviceId, mode.mode_id);
							
							boolean success;

							String msg;
							
							// A failure message includes result.code from the removal result.
							if(result.isSuccess()) {
								success = true;
								
								msg = "\u5220\u9664\u6a21\u5f0f[" + mode.name + "]\u6210\u529f\uff01";
							}
							else {
								success = false;
								
								msg = "\u5220\u9664\u6a21\u5f0f[" + mode.name + "]\u5931\u8d25(" + result.code  + ")";
							}

							// Posts the edit-mode reset and redraw to the main looper, because
							// notifyDataSetChanged must reach the views from the UI thread.
							android.os.Handler hander = new android.os.Handler(Looper.getMainLooper());
							
							hander.post(new Runnable() {

								@Override
								public void run() {
									editMode = false;
									
									notifyDataSetChanged();
								}
								
							});
						
							if(listener != null) {
								listener.onDeleteResult(success, msg);
							}
						}
					}.start();
				}
			})
			.create().show();

	}
	
	/**
	 * Holds the three child views of one grid cell and is stored as that cell's tag.
	 */
	class ViewHolder {
		private TextView nameView;
		
		private ImageView iconView;
		
		private ImageView deleteView;
	}
	
	/**
	 * Carries callbacks from the grid to its host, and every call site checks first that the
	 * listener is not null.
	 */
	public interface ModeActionListener {
		void onModeSelected(int position);
		void onAddClick();
		void onDeleteStart();
		void onDeleteResult(boolean sucess, String msg);
	}

}
