/*
 * Shows a fixed-size centered popup listing either devices or scenes under two tabs, and reports
 * the tapped row to a RelationSelectListener before closing. The constructor decides which tabs
 * exist, then show builds the window and updateTabs picks the starting tab. The items list is
 * shared by reference with the adapter, so loadItems clears and refills it in place and then
 * notifies the adapter. The tab values given to the constructor are compared with loadItems'
 * argument to choose which source fills the list.
 */
package com.brametra.mobile.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.ui.newmain.model.RoomItem;
import com.brametra.sdk.device2.DumbDevice;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceRelationListPopWin {
    private final String TAG = "DeviceRelationListPopWin";
    
    /**
     * 设备和场景选择回调接口
     */
    public interface RelationSelectListener {
        public void onDeviceSelected(DumbDevice device);
        public void onSceneSelected(SceneInfo scene);
    }

    /**
     * May be null, in which case a tap only closes the popup.
     */
    private RelationSelectListener listener; 
    
    /**
     * popupwindow组件
     */
    private PopupWindow popupWindow;
    private View deviceTab;
    private View sceneTab;
    private View popupView;
    private ListView listView;
    private RelationAdapter adapter;

    /**
     * 界面上下文
     */
    private Context context;
    
    /**
     * 数据项列表
     */
    private List<RelationItem> items = new ArrayList<RelationItem>();
    private List<DumbDevice> devices;
    private List<SceneInfo> scenes;
    
    /**
     * tab 页面的标记值
     */
    private int deviceTabValue = 1;
    /**
     * loadItems lists devices when its argument equals deviceTabValue and scenes when it equals
     * sceneTabValue.
     */
    private int sceneTabValue = 2;
    
    /**
     * Set only in the constructor and read by updateTabs to decide which tabs are visible.
     */
    private boolean hasDevices = false;
    private boolean hasScenes = false;
    
    /**
     * 列表项
     */
    private class RelationItem {
        public DumbDevice device;
        public SceneInfo scene;
        public boolean isDevice;
    }
    
    /**
     * 列表适配器
     */
    private class RelationAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<RelationItem> items;

        /**
         * item的界面结构
         */
        protected class ViewHolder {
            public TextView nameText;
            public ImageView icon;
        }
        
        public RelationAdapter(Context context, List<RelationItem> items) {
            super();
            
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            // A null list counts as empty; the popup passes its own non-null items list.
            return items == null ? 0 : items.size();
        }
        
        public RelationItem getItemAt(int pos) {
            return items.get(pos);
        }
        
        @Override
        public Object getItem(int pos) {
            return getItemAt(pos);
        }
        
        @Override
        public long getItemId(int pos) {
            return pos;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.home_dev_associate_item,
                        null);
                holder = new ViewHolder();
                
                holder.nameText = (TextView)convertView.findViewById(R.id.txt_user_name);
                holder.icon = (ImageView)convertView.findViewById(R.id.img_user_icon);
                
                // The holder is stored as the view's tag so that recycled rows skip the
                // findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            RelationItem item = items.get(position);
            
            // When the row's device or scene is null, the recycled view keeps the icon and text it
            // had before.
            if (item.isDevice) {
                if(item.device != null) {
                    int icon = DeviceManager.getDeviceIcon(item.device.dev_type, item.device.ctl_type, 1);
                    holder.icon.setImageResource(icon);
                    // The device location follows the name in full-width parentheses, e.g.
                    // "Lamp（Bedroom）".
                    holder.nameText.setText(item.device.dev_name + "（" + item.device.dev_locate + "）");
                }
            } else {
                if (item.scene != null) {
                    int icon;
                    if(item.scene.scene_type == 1) {
                    	RoomItem sceneItem = SceneModuleBiz.buildSceneItem(context, item.scene, true);
                        // For scene type 1 the icon resource id comes from the RoomItem built by
                        // SceneModuleBiz: getWidth when getLeft is 0 or 1, and getSpanCount
                        // otherwise. Every other scene type uses img_scene_other_on.
                        switch (sceneItem.getLeft()) {
                        case 0:
                            icon = sceneItem.getWidth();
                            break;
                        case 1:
                            icon = sceneItem.getWidth();
                            break;
                        case 2:
                            icon = sceneItem.getSpanCount();
                            break;
                        default:
                            icon = sceneItem.getSpanCount();
                        }
                    } else {
                        icon = R.drawable.img_scene_other_on;
                    }
                    holder.icon.setImageResource(icon);
                    holder.nameText.setText(item.scene.scene_name);
                }
            }
            
            return convertView;
        }
    }
    
    /**
     * 列表项的点击事件处理
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adaview, View view, int pos,
                long id) {
            LogManager.debug(TAG, "onItemClick() pos = " + pos);
            // The listener receives the row's object, which may be null, and the popup is
            // dismissed after every tap.
            RelationItem item = adapter.getItemAt(pos);
            if (item.isDevice) {
                onDeviceSelected(item.device);
            } else {
                onSceneSelected(item.scene);
            }
            
            dismiss();
        }
    };
    
    /**
     * 构造函数
     * 
     * @param context 界面上下文
     * @param callback 结果回调
     */
    public DeviceRelationListPopWin(Context context, List<DumbDevice> devices, int deviceTab, List<SceneInfo> scenes, int sceneTab, RelationSelectListener callback) {
        this.context = context;
        this.listener = callback;
        this.devices = devices;
        this.deviceTabValue = deviceTab;
        this.scenes = scenes;
        this.sceneTabValue = sceneTab;
        
        // A device tab exists only for a non-null list with deviceTab equal to 1, and a scene tab
        // only for a non-null list with sceneTab equal to 2; an empty but non-null list still gets
        // its tab.
        if (this.devices != null && deviceTab == 1) {
            hasDevices = true;
            LogManager.debug(TAG, "DeviceRelationListPopWin() 显示设备tab");
        } else {
            hasDevices = false;
        }
        
        if (this.scenes != null && sceneTab == 2) {
        	hasScenes = true;
        	LogManager.debug(TAG, "DeviceRelationListPopWin() 显示服务tab");
        } else {
        	hasScenes = false;
        }
        
        // Construction displays the popup at once.
        show();
    }
    

    public void show() {
        this.popupView = LayoutInflater.from(context).inflate(
                R.layout.dev_list_associate_popwin, null);
        
        // The adapter gets the items field itself rather than a copy, which is what lets loadItems
        // update it in place.
        this.adapter = new RelationAdapter(this.context, items);
        this.listView = (ListView)this.popupView.findViewById(R.id.lv_dev_scene_list);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(itemClickListener);
        
        // The window is 300 by 270 dp, converted to pixels, whatever the row count.
        int width = AppRuntime.dpToPx(context, 300);
        int height = AppRuntime.dpToPx(context, 270);
        this.popupWindow = new PopupWindow(popupView,
                width, height, false);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        
        this.popupWindow.showAtLocation(popupView,
                Gravity.CENTER, 0, 0);
        this.popupWindow.showAsDropDown(popupView);
        
        // The tab views are looked up after the window is shown; their click handlers swap the
        // blue and gray backgrounds and reload the list for that tab.
        this.deviceTab = this.popupView.findViewById(R.id.ll_brand_first);
        this.sceneTab = this.popupView.findViewById(R.id.ll_brand_second);

        this.deviceTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	deviceTab.setBackgroundResource(R.drawable.rectangle_filleted_corner3_blue_bg);
            	sceneTab.setBackgroundResource(R.drawable.rectangle_filleted_corner4_gray_bg);
                loadItems(1);
            }
        });
        
        this.sceneTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	deviceTab.setBackgroundResource(R.drawable.rectangle_filleted_corner4_gray_bg);
            	sceneTab.setBackgroundResource(R.drawable.rectangle_filleted_corner3_blue_bg);
                loadItems(2);
            }
        });
        
        updateTabs();
    }
    
    private void updateTabs() {
    	// With both sources the device tab starts selected. With one source only its tab is shown
    	// and made unclickable, so tapping it cannot reload the single list. With neither, both
    	// tabs are hidden, an error is logged and the list stays empty.
    	if(hasDevices) {
    		deviceTab.setVisibility(View.VISIBLE);
    		deviceTab.setBackgroundResource(R.drawable.rectangle_filleted_corner3_blue_bg);
    		loadItems(1);
            
            if (hasScenes) {
            	sceneTab.setVisibility(View.VISIBLE);
            	sceneTab.setBackgroundResource(R.drawable.rectangle_filleted_corner4_gray_bg);
            } else {
            	sceneTab.setVisibility(View.GONE);
            	deviceTab.setClickable(false);
            }
    	} else {
    		deviceTab.setVisibility(View.GONE);
    		
    		if (hasScenes) {
            	sceneTab.setVisibility(View.VISIBLE);
            	sceneTab.setBackgroundResource(R.drawable.rectangle_filleted_corner3_blue_bg);
            	sceneTab.setClickable(false);
            	loadItems(2);
            } else {
            	sceneTab.setVisibility(View.GONE);
            	LogManager.error(TAG, "showTab() 使用关联关系弹窗不恰当");
            }
    	}
    }
    
    private void loadItems(int pos) {
    	// Clearing first means the list holds one source at a time; e.g. with deviceTabValue 1,
    	// loadItems(1) over three devices leaves three device rows and no scenes.
    	items.clear();
    	RelationItem item;
    	// 设备列表
        if(deviceTabValue == pos) {
        	if (devices != null) {
        		for(DumbDevice d : devices) {
        			item = new RelationItem();
        			item.device = d;
        			item.isDevice = true;
        			items.add(item);
        		}
        	}
        }

        // 场景列表
        if(sceneTabValue == pos) {
        	if (scenes != null) {
        		for ( SceneInfo s : scenes ) {
        			item = new RelationItem();
                    item.scene = s;
                    item.isDevice = false;
                    items.add(item);
                }
            }
        }
        
        // Notifying after the rebuild makes the ListView redraw from the refilled shared list.
        this.adapter.notifyDataSetChanged();
    }
    
    /**
     * 设备点击
     * 
     * @param device
     *            点击的设备
     */
    private void onDeviceSelected(DumbDevice device) {
        if (listener != null) {
            this.listener.onDeviceSelected(device);
        }
    }

    /**
     * 场景点击
     * 
     * @param scene
     *            点击的场景
     */
    private void onSceneSelected(SceneInfo scene) {
        if (listener != null) {
            this.listener.onSceneSelected(scene);
        }
    }
  
    public void dismiss() {
        // Every call after the first does nothing, because the field is reset to null.
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
