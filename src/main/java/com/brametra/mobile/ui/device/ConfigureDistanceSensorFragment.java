/*
 * Manages the links from a distance sensor to output devices and scenes: it lists the existing
 * links, adds new ones and deletes them. newInstance stores the sensor in a static field that the
 * adapter, the picker callbacks and the delete path all read. The add button builds a list of
 * eligible devices and opens a picker; the chosen device or scene is mapped to an action code and
 * a fixed JSON settings string, then handed to RelationDevMgr with a main-looper Handler that
 * hides the progress area and shows a toast. Rows are built once from RelationDevMgr's relations
 * for the sensor, and a long press on a row deletes that link after confirmation.
 */
package com.brametra.mobile.ui.device;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.view.DeviceRelationListPopWin;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.ui.StyledDialog;

import java.util.ArrayList;
import java.util.List;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  距离传感器配置界面
 */
public final class ConfigureDistanceSensorFragment extends Fragment {
    /**
     * Static, so every instance shares it and each newInstance call overwrites it; newInstance
     * must run before onCreateView.
     */
    private static DumbDevice device; // 要配置的设备
    private Context context;
    /**
     * The tag under which buildConfigJson logs JSON errors.
     */
    private static String logTag = "ConfigureDistanceSensorFragment";
    private RelativeLayout progressLayout; // 加载进度条区域

    public static Fragment newInstance(DumbDevice dev) {
        ConfigureDistanceSensorFragment fragment = new ConfigureDistanceSensorFragment();
        device = dev;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.configure_distance_sensor_fragment, container, false);

        // Starts hidden; shown while a link is being added or deleted and hidden again by the
        // matching handler.
        progressLayout = (RelativeLayout) fragmentView.findViewById(com.baidu.duer.sdk.R.id.progress);
        progressLayout.setVisibility(RelativeLayout.GONE);

        // context
        context = getActivity();

        // 添加
        RelativeLayout addContainer = (RelativeLayout) fragmentView.findViewById(R.id.layout_distance_sensor_related_add);
        // Each tap rebuilds the candidate list from the current WiseDeviceManager list, so devices
        // added since the last tap are offered.
        addContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                List<DumbDevice> devList = buildDeviceList();
                showDevicePicker(devList);
            }
        });
        
        ListView listView = (ListView) fragmentView.findViewById(R.id.lv_distance_sensor_related);
        // The adapter reads the static device and context in its constructor, so context must be
        // set before this line.
        listView.setAdapter(new RelatedSceneAdapter());
        
        // Fixes the list height to fit every row, so the list never scrolls on its own inside its
        // parent.
        adjustListHeight(listView, 50);

        return fragmentView;
    }
    @SuppressLint("ViewHolder")
    public void adjustListHeight(ListView listView, int itemHeightDp) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The height is the row count times one converted row height: three rows of 50 dp give 3 *
        // dpToPx(context, 50), and an empty adapter gives height 0.
        int itemHeightPX = AppRuntime.dpToPx(context, itemHeightDp);

        for (int i = 0; i < listAdapter.getCount(); i++) {
            totalHeight += itemHeightPX;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    /**
     * Returns new DumbDevice copies of the WiseDeviceManager devices whose dev_type is 27, 100,
     * 103 or 107, keeping their order; if there are none, it returns an empty list.
     */
    private List<DumbDevice> buildDeviceList() {
        List<DumbDevice> deviceList = new ArrayList<DumbDevice>();
        for (DeviceInfo itemDev : WiseDeviceManager.getDeviceList()) {

            if (itemDev.dev_type != 27 &&
                    itemDev.dev_type != 100 &&
                    itemDev.dev_type != 103 &&
                    itemDev.dev_type != 107) {
                continue;
            }

            DumbDevice dev = new DumbDevice();
            // The source id is copied into dev_id_str; the copy's other fields keep their
            // defaults.
            dev.dev_id_str = itemDev.dev_id;
            dev.addr_str = itemDev.addr_str;
            dev.dev_locate = itemDev.dev_locate;
            dev.dev_type = itemDev.dev_type;
            dev.dev_name = itemDev.dev_name;

            deviceList.add(dev);
        }

        return deviceList;
    }
    

    private void showDevicePicker(List<DumbDevice> deviceList) {

        // One handler serves every add from this picker: it hides the progress area for any
        // message and shows a toast only for 3015 and 3016.
        final Handler handlerAdd = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progressLayout.setVisibility(RelativeLayout.GONE);

                switch (msg.what) {
                    case 3015:
                    case 3016:
                        Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // The picker is given an empty list as the current relations.
        List curRelations = new ArrayList<>();
        curRelations.addAll(new ArrayList());

        new DeviceRelationListPopWin(context,
                deviceList, 2, curRelations,
                2, new DeviceRelationListPopWin.RelationSelectListener() {
            @Override
            public void onSceneSelected(SceneInfo figureScene) {
                // Offline, only a toast is shown and the progress area is not shown.
                if (!UserManager.isOnline()) {
                    Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
                    return;
                }

                progressLayout.setVisibility(RelativeLayout.VISIBLE);

                if (figureScene != null) {

                    // Type 3 scenes are cast to ClimateScene, so they must be instances of it or
                    // the cast throws; the scene's own dev_id picks the device that is controlled.
                    if (figureScene.scene_type == 3) {
                        DumbDevice dummyDevice = DeviceManager.getDeviceById(((ClimateScene) figureScene).dev_id);
                        if (dummyDevice != null) {
                            // Action 3 is sent with the scene's device, settings type 3 and the
                            // scene id.
                            String autoService = buildConfigJson(3);
                            RelationDevMgr.setRelationAutoService(device, 3, dummyDevice, autoService, figureScene.scene_id, handlerAdd);
                        }
                    } else if (figureScene.scene_type == 1) {
                        // Type 1 scenes are linked with action 4 and only the scene id, with no
                        // output device and empty settings.
                        RelationDevMgr.setRelationAutoService(device, 4, null, "", figureScene.scene_id, handlerAdd);
                    }
                }
            }

            @Override
            public void onDeviceSelected(DumbDevice outputDevice) {
                if (!UserManager.isOnline()) {
                    Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
                    return;
                }

                progressLayout.setVisibility(RelativeLayout.VISIBLE);

                // A device whose ctl_type is "电视", or whose dev_type is 100, is linked with action
                // 1 and settings type 1; types 27, 103 and 107 use action 2 and settings type 2.
                if (outputDevice.ctl_type.equals("电视") || outputDevice.dev_type == 100) {
                    String autoService = buildConfigJson(1);
                    RelationDevMgr.setRelationAutoService(device, 1, outputDevice, autoService, "", handlerAdd);
                } else if (outputDevice.dev_type == 27 ||
                        outputDevice.dev_type == 103 ||
                        outputDevice.dev_type == 107) {
                    String autoService = buildConfigJson(2);
                    RelationDevMgr.setRelationAutoService(device, 2, outputDevice, autoService, "", handlerAdd);
                }
            }
        });
    }

    /**
     * Returns fixed settings JSON per type, with the keys tv_start_time, tv_play_time,
     * trigger_time and leave_time; any type other than 1, 2 or 3, or a JSON error, gives the empty
     * string.
     */
    private String buildConfigJson(int sceneType) {
        String actionJson = "";

        if (sceneType == 1) {
            JSONObject jsonObj = new JSONObject();
            try {
                // Type 1 gives tv_start_time 50, tv_play_time 20, trigger_time 20 and leave_time
                // 0.
                jsonObj.put("tv_start_time", 50);
                jsonObj.put("tv_play_time", 20);
                jsonObj.put("trigger_time", 20);
                jsonObj.put("leave_time", 0);
                actionJson = jsonObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                LogManager.errorWithException(logTag, e);
            }
        } else if (sceneType == 2) {
            JSONObject jsonObj = new JSONObject();
            try {
                // Type 2 gives tv_start_time 0, tv_play_time 0, trigger_time 20 and leave_time
                // 300; type 3 below is identical.
                jsonObj.put("tv_start_time", 0);
                jsonObj.put("tv_play_time", 0);
                jsonObj.put("trigger_time", 20);
                jsonObj.put("leave_time", 300);
                actionJson = jsonObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                LogManager.errorWithException(logTag, e);
            }
        } else if (sceneType == 3) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("tv_start_time", 0);
                jsonObj.put("tv_play_time", 0);
                jsonObj.put("trigger_time", 20);
                jsonObj.put("leave_time", 300);
                actionJson = jsonObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                LogManager.errorWithException(logTag, e);
            }
        }

        return actionJson;
    }
    
    /**
     * Offline, only a toast is shown; otherwise the user is asked to confirm, and only the
     * positive button sends the delete.
     */
    private void removeRelation(final DumbDevice ctlDev, final int actionCode) {
        if (!UserManager.isOnline()) {
            Toast.makeText(context, "用户离线，不可执行操作", Toast.LENGTH_SHORT).show();
            return;
        }

        new StyledDialog.Builder(context)
                .setTitle("是否确定删除?")
                .setMessage("关联关系删除后，需要通过添加新的关联关系流程进行添加。")
                .setNegativeButton("取消", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new StyledDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(StyledDialog dialog) {
                        dialog.dismiss();

                        progressLayout.setVisibility(RelativeLayout.VISIBLE);
                        // Deletes the link of the static device identified by actionCode; this
                        // inline handler hides the progress area and shows a toast for 3017 and
                        // 3018.
                        RelationDevMgr.delRelation(device, actionCode, new Handler(context.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                progressLayout.setVisibility(RelativeLayout.GONE);

                                switch (msg.what) {
                                    case 3017:
                                    case 3018:
                                        Toast.makeText(context, msg.obj + "", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                    }
                })
                .create().show();
    }
        
    /**
     * Builds one row per relation of the static device, once, in its constructor.
     */
    public class RelatedSceneAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<RelatedItem> items;

        public RelatedSceneAdapter() {
        	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	items = new ArrayList<RelatedItem>();
        	// A null result leaves the list empty.
        	List<RelationDevice> relations = RelationDevMgr.getRelationsForDevice(device.dev_id);
            if (relations != null) {
            	for (RelationDevice rel : relations) {
            		RelatedItem item = new RelatedItem();
            		// Each row starts with an empty DumbDevice, so a relation whose lookup fails
            		// still gets a device object for getView to read.
            		DumbDevice aDevice = new DumbDevice();
                	// The default name, kept when the scene id is set but the scene is not in
                	// SceneCache.
                	item.sceneName = "未知场景";
                	if (!TextUtils.isEmpty(rel.uc_scene_id)) {
                        SceneInfo scene = SceneCache.getScene(rel.uc_scene_id);
                        if (scene != null) {
                        	item.sceneName = scene.scene_name;
                        	// For a climate scene, the row's device is replaced by the device the
                        	// scene's dev_id names.
                        	if (rel.uc_scene_type == 3) {
                        		aDevice = DeviceManager.getDeviceById(((ClimateScene) scene).dev_id);
                        	} 
                        }
                	} else {
                		// The four WiseDeviceManager types are looked up by the string uc_id and
                		// their fields are copied into the empty device.
                		if (rel.uc_type == 100 ||
                        		rel.uc_type == 27 ||
                        		rel.uc_type == 103 ||
                        		rel.uc_type == 107) {
                			DeviceInfo devInfo = WiseDeviceManager.getDeviceById(rel.uc_id);
                			if (devInfo != null){
                				aDevice.dev_id_str = devInfo.dev_id;
                    			aDevice.addr_str = devInfo.addr_str;
                    			aDevice.dev_type = devInfo.dev_type;
                    			aDevice.dev_locate = devInfo.dev_locate;
                    			aDevice.dev_name = devInfo.dev_name;
                			}
                		} else {
                			// Any other controlled device is looked up by numeric id, so uc_id
                			// must parse as an int here or parseInt throws NumberFormatException.
                			int ctlDevId = Integer.parseInt(rel.uc_id);
                			DumbDevice dev = DeviceManager.getDeviceById(ctlDevId);
                			if (dev != null) {
                				aDevice = dev;
                			}
                		}
                	}
                	
                	item.relation = rel;
                	item.device = aDevice;
                	items.add(item);
            	}
            }
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
        	return items.get(position);
        }

        @Override
        public long getItemId(int position) {
        	return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelatedViewHolder holder = new RelatedViewHolder();
            final RelatedItem item = items.get(position);
            View rowView = inflater.inflate(R.layout.device_manager_related_distance_sensor_listview_item, parent, false);
            holder.nameView = (TextView) rowView.findViewById(R.id.txt_distance_sensor_related_name);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.layout_dev_relation_item);
            
            // Scene rows show the scene name only for scene types 1 and 3; any other scene type
            // keeps the layout's default text. Rows without a scene show the device name, which
            // may be unset if the lookup failed.
            if (!TextUtils.isEmpty(item.relation.uc_scene_id)) {
            	if (item.relation.uc_scene_type == 1) {
            		holder.nameView.setText(item.sceneName);
            	} else if (item.relation.uc_scene_type == 3) {
            		holder.nameView.setText(item.sceneName);
            	} 
            } else {
            	holder.nameView.setText(item.device.dev_name);
            }
            
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	// The relation's dev_channel is passed as the action code that names the link
                	// to delete.
                	removeRelation(device, item.relation.dev_channel);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            
            return rowView;
        }
        
        private class RelatedViewHolder {
        	TextView nameView;
        	RelativeLayout container;
        }
        
        /**
         * Holds the scene name, the resolved device and the relation behind one row.
         */
        private class RelatedItem {
        	String sceneName;
        	DumbDevice device;
        	RelationDevice relation;
        }
    }
}
