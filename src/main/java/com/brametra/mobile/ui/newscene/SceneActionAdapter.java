/*
 * Pairs each scene action with a device record and shows each pair as a list row with the device
 * icon, the device name and a text description of the action. The static buildActions does the
 * pairing and drops any action whose device cannot be resolved, so there can be fewer rows than
 * actions. The constructor and updateActions both rebuild the whole row list through buildActions.
 * getView then reads one pair per row and looks up the device's control data to word the action.
 */
package com.brametra.mobile.ui.newscene;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.device.DeviceActionUtil;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.sdk.cache.DeviceCache;
import com.brametra.sdk.devicecatalog.LedModeList;
import com.brametra.sdk.device2.DeviceInfo;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.devicetype.DeviceTypes;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景动作列表的Adapter,封装「设备」与「Action」的对应关系
 * */
public class SceneActionAdapter extends BaseAdapter {
    /**
     * Rows produced by buildActions; the list is cleared and refilled in place and never
     * reassigned, so it is never null.
     */
    private List<ActionItem> actions = new ArrayList<ActionItem>();
    private Context context;
    private LayoutInflater inflater;

    public SceneActionAdapter(Context context, List<SceneAction> actions) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.actions.clear();
        this.actions.addAll(buildActions(actions));
    }

    /**
     * Replaces every row with a fresh build from the given actions and tells the attached view to
     * redraw; a null list throws in the loop in buildActions.
     */
    public void updateActions(List<SceneAction> actions) {
        this.actions.clear();
        this.actions.addAll(buildActions(actions));
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return actions == null ? 0 : actions.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return position < actions.size() ? actions.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A new row is inflated once and its holder is stored as the view tag; a recycled row
        // reuses that holder instead of finding its child views again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_action_list_item, null);
            currentHolder = new ActionViewHolder(convertView, context);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (ActionViewHolder) convertView.getTag();
        }
        ActionItem item = actions.get(position);
        int iconId = DeviceManager.getDeviceIcon(item.device.dev_type, item.device.ctl_type, 1);
        currentHolder.iconView.setBackgroundResource(iconId);
        // The invalid-device marker is hidden on every row, including recycled ones.
        currentHolder.invalidIcon.setVisibility(View.GONE);
        currentHolder.nameView.setText(item.device.dev_name);
        // Control data is looked up by the action's device id, not by the paired device record,
        // and describeAction uses it to word the action text.
        LedModeList deviceControl = DeviceCache.getDevice(item.action.dev_id);
        String stateDesc = DeviceActionUtil.describeAction(item.action, deviceControl);
        currentHolder.actionNameView.setText(stateDesc);
        return convertView;
    }

    /**
     * Holder of the row being bound; it is reassigned on each getView call and only means
     * something during that call.
     */
    private ActionViewHolder currentHolder;

    /**
     * Caches the child views of one inflated row so they are found only once.
     */
    public class ActionViewHolder {
        private ImageView iconView;
        private ImageView invalidIcon;
        private TextView nameView;
        private TextView actionNameView;
        private RelativeLayout itemLayout;
        private View rootView;

        public ActionViewHolder(View rootView, Context context) {
            this.rootView = rootView;
            findViews();
        }

        private void findViews() {
            iconView = (ImageView) rootView.findViewById(R.id.img_device_type_icon);
            invalidIcon = (ImageView) rootView.findViewById(R.id.img_invalid_icon);
            nameView = (TextView) rootView.findViewById(R.id.txt_device_name);
            actionNameView = (TextView) rootView.findViewById(R.id.txt_action_name);
            itemLayout = (RelativeLayout) rootView.findViewById(R.id.rl_scenelist_item);
        }
    }

    /**
     * One row: the resolved or newly built device plus the action it performs. buildActions in the
     * enclosing class sets the private fields directly.
     */
    public static class ActionItem {
        private DumbDevice device;
        private SceneAction action;
    }

    /**
     * Resolves devices in a fixed order: cmd_type "mobile" or "security" first, then central
     * device types through WiseDeviceManager, then everything else through DeviceManager with a
     * WiseDeviceManager fallback. cmd_type must be non-null because equals is called on it. For
     * example, an action with cmd_type "mobile" becomes a row whose device has type 20002 and is
     * marked available, with no device lookup. Surviving actions keep their input order.
     */
    public static List<ActionItem> buildActions(List<SceneAction> actions) {
        List<ActionItem> list = new ArrayList<ActionItem>();
        for (SceneAction action : actions) {
            ActionItem item = new ActionItem();
            // Mobile-notification and security actions have no stored device, so a new record is
            // built with only a name, a type and the available flag set.
            if (action.cmd_type.equals("mobile")) {
                DumbDevice mobileDevice = new DumbDevice();
                mobileDevice.dev_name = "手机通知";
                mobileDevice.dev_type = 20002;
                mobileDevice.b_available = true;
                item.device = mobileDevice;
                item.action = action;
                list.add(item);
            } else if (action.cmd_type.equals("security")) {
                DumbDevice defence = new DumbDevice();
                defence.dev_name = "安保";
                defence.dev_type = 20003;
                defence.b_available = true;
                item.device = defence;
                item.action = action;
                list.add(item);
            } else if (DeviceTypes.isCentralDeviceType(action.dev_type)) {
                // Central devices are looked up by string id; if none is found the action is
                // dropped.
                DeviceInfo info = WiseDeviceManager.getDeviceById(String.valueOf(action.dev_id));
                if (info != null) {
                    DumbDevice device = new DumbDevice();
                    try {
                        // If the id is not numeric, the error is logged, dev_id keeps its default
                        // value and the row is still added.
                        device.dev_id = Integer.parseInt(info.dev_id);
                    } catch (Exception e) {
                        LogManager.error("SceneActionAdapter", "getActionableDevice() 智能设备id转int失败：" + e);
                    }
                    device.dev_type = info.dev_type;
                    device.dev_name = info.dev_name;
                    device.addr_str = info.addr_str;
                    device.dev_locate = info.dev_locate;
                    device.b_available = info.b_available;
                    item.device = device;
                    item.action = action;
                    list.add(item);
                }
            } else {
                // The local lookup comes first. The WiseDeviceManager fallback is used only when
                // the action's dev_type is 10001; otherwise an unknown device drops the action.
                DumbDevice device = DeviceManager.getDeviceById(action.dev_id);
                if (device == null) {
                    DeviceInfo info = WiseDeviceManager.getDeviceById(String.valueOf(action.dev_id));
                    if (info != null && action.dev_type == 10001) {
                        DumbDevice tmp = new DumbDevice();
                        tmp.dev_type = info.dev_type;
                        tmp.dev_name = info.dev_name;
                        tmp.addr_str = info.addr_str;
                        tmp.dev_locate = info.dev_locate;
                        tmp.b_available = info.b_available;
                        // A device type of 100 is replaced by the result of resolveVirtualType
                        // with an empty control type.
                        if (info.dev_type == 100) {
                            tmp.dev_type = DeviceManager.resolveVirtualType(info.dev_type, "");
                        }
                        item.action = action;
                        item.device = tmp;
                        list.add(item);
                    }
                } else {
                    // A device whose control type is the TV value and that lacks open-TV support
                    // produces no row; ctl_type must be non-null here.
                    if (device.ctl_type.equals("电视") && !device.can_support_open_tv_service) {
                        continue;
                    }
                    // dev_type is rewritten on the clone, not on the instance getDeviceById
                    // returned.
                    DumbDevice dumb = (DumbDevice) device.clone();
                    // The displayed type is derived from both the stored type and the control
                    // type.
                    dumb.dev_type = DeviceManager.resolveVirtualType(device.dev_type, device.ctl_type);
                    item.action = action;
                    item.device = dumb;
                    list.add(item);
                }
            }
        }
        return list;
    }
}
