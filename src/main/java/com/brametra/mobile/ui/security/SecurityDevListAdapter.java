/*
 * Feeds a GridView with security device tiles from a list sorted by name. setDevices sorts and
 * copies the list in. getView then draws one of two things: a full-width placeholder (dev_id -1),
 * which switches the grid to one column, or a tile. A tile's icon reflects login, availability and
 * security state, and its background animates while the device is triggered. Tapping a tile opens
 * SecurityDevHistoryActivity for that device.
 */
package com.brametra.mobile.ui.security;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.customview.ActiveRoundBg;
import com.brametra.sdk.device2.DumbDevice;
import org.app.date.DateUtils;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SecurityDevListAdapter extends BaseAdapter {

    private final static String TAG = "SecurityDevListAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Owned by the adapter: setDevices copies the caller's elements into it, so later edits to the
     * caller's list don't show until setDevices runs again.
     */
    private List<SecurityDevInfo> devices;
    /**
     * Set once a placeholder has been drawn so that real tiles afterwards restore three columns;
     * nothing resets it to false.
     */
    private boolean hasEmptyItem = false;
    private AnimationSet blinkAnimation;
    private OnDataEmptyListener emptyListener;


    /**
     * Receives true when the list has no entries, false otherwise; called from getCount on every
     * count query, so the same value can arrive many times.
     */
    public interface OnDataEmptyListener {
        public void onEmptyChanged(boolean empty);
    }

    public SecurityDevListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.devices = new ArrayList<SecurityDevInfo>();

        blinkAnimation = new AnimationSet(true);
        AlphaAnimation alphaAnimaion = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimaion.setRepeatCount(Animation.INFINITE);
        alphaAnimaion.setDuration(1000);
        blinkAnimation.addAnimation(alphaAnimaion);
    }

    @Override
    public int getCount() {
        if (emptyListener != null) {
            emptyListener.onEmptyChanged(devices.size() == 0);
        }
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null rather than an exception.
        return (devices != null && position < devices.size()) ? devices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SecurityDevInfo device = devices.get(position);
        ViewHolder holder = null;
        View v = null;

        // The placeholder is inflated fresh on every call instead of using convertView, and its
        // dev_name carries the message text.
        if (device.dev_id == -1) {
            // placeholder entry shown when there are no devices
            v = inflater.inflate(R.layout.v_empty_view_4_security_dev, null);
            TextView tv = ((TextView) v.findViewById(R.id.tv_not_find_new));
            tv.setText(device.dev_name);
            // Full width and 100 dp tall so it fills the single column set below.
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppRuntime.dpToPx(context, 100)));

            // Assumes the parent is a GridView; another parent type throws ClassCastException
            // here.
            GridView gridView = (GridView) parent;
            gridView.setNumColumns(1);
            hasEmptyItem = true;
            return v;
        } else {
            // Restores the three-column layout after a placeholder; because hasEmptyItem stays
            // true, every later tile sets three columns again.
            if (hasEmptyItem) {
                GridView gridView = (GridView) parent;
                gridView.setNumColumns(3);
            }
        }

        // A recycled placeholder view carries no ViewHolder tag, so holder stays null and the tile
        // layout is inflated below.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null || holder.rootLayout == null) {
            convertView = inflater.inflate(R.layout.securty_list_gridview_item, null);
            holder = new ViewHolder();
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_root);
            holder.activeBg = (ActiveRoundBg) convertView.findViewById(R.id.active_bg);
            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
            holder.locationView = (TextView) convertView.findViewById(R.id.device_locate);
            holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
            holder.infoView = (TextView) convertView.findViewById(R.id.device_info);
            convertView.setTag(holder);
        }

        if (device != null) {

            // Rebound on every call so a recycled tile opens the history of the device it now
            // shows.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SecurityDevHistoryActivity.class);
                    intent.putExtra("dev_info", device);
                    context.startActivity(intent);
                }
            });

            // Icon state 0 when the user is offline; when online, 2 if DeviceManager knows the
            // device and marks it unavailable, otherwise 1 while security is on and 0 while off. A
            // device unknown to DeviceManager takes the security branch. The result is written
            // back into device.res_id.
            if (!UserManager.isOnline()) {
                device.res_id = DeviceManager.getDeviceIcon(device.dev_type, null, 0);
            } else {
                DumbDevice d = DeviceManager.getDeviceById(device.dev_id);
                if (d != null && !d.b_available) {
                    device.res_id = DeviceManager.getDeviceIcon(device.dev_type, null, 2);
                } else {
                    if (SecurityMgr.isSecurityOn()) {
                        device.res_id = DeviceManager.getDeviceIcon(device.dev_type, null, 1);
                    } else {
                        device.res_id = DeviceManager.getDeviceIcon(device.dev_type, null, 0);
                    }
                }
            }
            holder.deviceIcon.setImageResource(device.res_id);
            holder.locationView.setText(device.dev_locate);
            holder.nameView.setText(device.dev_name);
            // Clearing the text keeps a recycled tile from showing another device's time.
            if (TextUtils.isEmpty(device.last_time)) {
                holder.infoView.setText("");
            } else {
                // Format 1 matches the one SecurityMgr uses when it fills last_time.
                Date date = DateUtils.parseDate(device.last_time, 1);
                String dayDesc = DateUtils.formatRelativeTime(date);
                holder.infoView.setText(dayDesc);
            }
            LogManager.debug(TAG, "dev trigger=" + holder.infoView.getText() + ", dev_trigger=" + device.dev_trigger + ", isOpen=" + SecurityMgr.isSecurityOn()
                    + ", isSmokeGasDevice=" + SecurityMgr.isSmokeGasType(device.dev_type));
            // A triggered type 46 always animates; other triggered devices animate only while
            // security is on or for smoke or gas types; every other case stops it. Stopping also
            // resets recycled tiles. Example: a triggered type 15 with security off stays still.
            if (device.dev_trigger == 1 && (device.dev_type == 46)) {
                holder.activeBg.setAnimating(true);
            } else if (device.dev_trigger == 1 && (SecurityMgr.isSecurityOn() || SecurityMgr.isSmokeGasType(device.dev_type))) {
                holder.activeBg.setAnimating(true);
            } else {
                holder.activeBg.setAnimating(false);

            }

        }

        return convertView;
    }

    public class ViewHolder {
        LinearLayout rootLayout;
        ImageView deviceIcon;
        TextView locationView;
        TextView nameView;
        TextView infoView;
        ActiveRoundBg activeBg;
    }

    /**
     * Case-sensitive String.compareTo on dev_name, so uppercase sorts before lowercase; a null
     * dev_name throws NullPointerException.
     */
    public static Comparator<SecurityDevInfo> nameComparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByName((SecurityDevInfo) lhs, (SecurityDevInfo) rhs);
        }

        public int compareByName(SecurityDevInfo o1, SecurityDevInfo o2) {
            return o1.dev_name.compareTo(o2.dev_name);
        }
    };

    /**
     * A null list is ignored and the current contents stay. The caller's list is sorted in place,
     * so the caller sees it reordered.
     */
    public void setDevices(List<SecurityDevInfo> list) {

        if (list != null) {

            LogManager.debug(TAG, "addList(), list.size() = " + list.size());
            Collections.sort(list, nameComparator);

            devices.clear();
            devices.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void setOnDataEmptyListener(OnDataEmptyListener l) {
        emptyListener = l;
    }
}
