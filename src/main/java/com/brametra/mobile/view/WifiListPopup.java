/*
 * Shows nearby Wi-Fi networks in a dialog and hands the tapped ScanResult to a WifiSelectListener.
 * show reads the current connection's SSID and the last scan results from WifiManager, filters the
 * results, and binds them to WifiAdapter, which highlights the connected network, shows a lock for
 * WPA networks and picks one of four signal icons. Tapping a row dismisses the dialog first and
 * then reports the result; dismiss clears the dialog so repeated calls are harmless.
 */
package com.brametra.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.helper.ViewUtil;
import com.brametra.sdk.ui.StyledDialog;
import org.app.core.net.NetworkUtils;
import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class WifiListPopup {
	private WifiSelectListener selectListener;
	private WifiAdapter adapter;
	private ListView listView;
	private Context context;
	/**
	 * Stored without surrounding quotes so getView can compare it directly with ScanResult.SSID to
	 * highlight the connected network.
	 */
	private String connectedSsid;

	public interface WifiSelectListener {
		void onWifiSelected(ScanResult result);
	}

	public WifiListPopup(Context context, WifiSelectListener selectListener) {
		this.context = context;
		this.selectListener = selectListener;
	}

	private LinearLayout listLayout;
	private View contentView;

	@SuppressLint("InflateParams")
	public void show() {
		contentView = LayoutInflater.from(context).inflate(
				R.layout.get_wifi_list_popwin, null);
		final WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		connectedSsid = manager.getConnectionInfo().getSSID();
		// WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes, so a quoted Home becomes
		// Home.
		connectedSsid = connectedSsid.replaceAll("\"", "");
		// Uses the scan results the system already holds; show doesn't start a new scan.
		List<ScanResult> scanResults = manager.getScanResults();
		List<ScanResult> results = new ArrayList<ScanResult>();
		// keep each named SSID once and skip 5 GHz networks
		for (ScanResult scanResult : scanResults) {
			String ssid = scanResult.SSID;
			if (!TextUtils.isEmpty(ssid)
					&& !containsSsid(ssid, results)
					&& !is5GHz(scanResult.frequency)) {
				results.add(scanResult);
			}
		}
		listLayout = (LinearLayout) contentView
				.findViewById(R.id.wifi_list_layout);
		listLayout.setVisibility(View.VISIBLE);
		adapter = new WifiAdapter(context, results);
		listView = (ListView) contentView.findViewById(R.id.lv_wifi_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		dialog = new StyledDialog.Builder(context)
				.setDimBackground(true)
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.setContentView(contentView)
				.create();
		dialog.show();
	}

	/**
	 * Linear search over the kept list, so filtering n results costs up to n squared comparisons;
	 * for two entries named Cafe only the earlier one in scan order is kept.
	 */
	private boolean containsSsid(String ssid, List<ScanResult> results) {
		for (ScanResult result : results) {
			if (result.SSID.equals(ssid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Frequencies are in MHz and both bounds are exclusive, so 5180 counts as 5 GHz and 2437 does
	 * not.
	 */
	private boolean is5GHz(int freq) {
		return freq > 4900 && freq < 5900;
	}

	private class WifiAdapter extends BaseAdapter {
		private List<ScanResult> results;
		private LayoutInflater inflater;

		@Override
		public Object getItem(int position) {
			return getResult(position);
		}

		public WifiAdapter(Context context, List<ScanResult> list) {
			this.results = list;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list shows as an empty list.
			return results == null ? 0 : results.size();
		}

		public ScanResult getResult(int location) {
			return results.get(location);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			WifiItemHolder holder;
			// Rows are recycled: a new view is inflated with its holder stored as tag, and a
			// reused view gets its holder back from that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.get_wifi_list_item,
						null);
				holder = new WifiItemHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.wifi_name);
				holder.lockView = convertView.findViewById(R.id.view_wifi_has_pwd);
				holder.signalView = (ImageView) convertView
						.findViewById(R.id.wifi_signal);
				convertView.setTag(holder);
			} else {
				holder = (WifiItemHolder) convertView.getTag();
			}
			ScanResult result = results.get(position);
			if (result != null) {
				// Both branches set the colour because a recycled row still carries the previous
				// row's colour.
				if (result.SSID.equals(connectedSsid)) {
					holder.nameView.setText(result.SSID);
					holder.nameView.setTextColor(0xff3389fd);
				} else {
					holder.nameView.setText(result.SSID);
					holder.nameView.setTextColor(0xff1a1a1a);
				}
				// Visibility is set on both branches for the same recycling reason.
				if (NetworkUtils.isWpaEncrypted(result))
					ViewUtil.setVisibilityIfChanged(holder.lockView,
							View.VISIBLE);
				else
					ViewUtil.setVisibilityIfChanged(holder.lockView,
							View.GONE);
				// With 100 levels the result runs from 0 to 99; above 80 picks wifi_signal3, 51 to
				// 80 wifi_signal2, 21 to 50 wifi_signal1, and 20 or less wifi_signal0, so a level
				// of 65 shows wifi_signal2.
				int level = WifiManager.calculateSignalLevel(result.level, 100);
				if (level > 80)
					holder.signalView
							.setBackgroundResource(R.drawable.wifi_signal3);
				else if (level > 50)
					holder.signalView
							.setBackgroundResource(R.drawable.wifi_signal2);
				else if (level > 20)
					holder.signalView
							.setBackgroundResource(R.drawable.wifi_signal1);
				else
					holder.signalView
							.setBackgroundResource(R.drawable.wifi_signal0);
			}
			return convertView;
		}

		protected class WifiItemHolder {
			TextView nameView;
			View lockView;
			ImageView signalView;
		}

	}

	public final int maxItems = 100;
	private StyledDialog dialog;

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogManager.debug("WIFI_List_PopWin", "onItemClick");
			// The lookup still works after dismissing because the adapter field stays set; the
			// position indexes the filtered list, not the raw scan results.
			dismiss();
			ScanResult result = adapter.getResult(position);
			if (result != null && selectListener != null) {
				selectListener.onWifiSelected(result);
			}
		}
	};

}
