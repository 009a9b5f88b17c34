/*
 * Shows temperature and humidity from a sensor. When the content loads, it sends a "general"
 * "query" command. The callback records availability and, on success, the "temp" and "hum" values
 * on device, then switches to the UI thread to redraw the two labels through refreshDevice and
 * hide the progress indicator.
 */
package com.brametra.mobile.ui.device;

import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.sdk.api.ApiResult;

import org.json.JSONObject;

/**
 * 温湿度传感器
 */
public class TempAndHumActivity extends AbsDumbDevActivity {

	private TextView tempText;
	private TextView humText;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_temp_hum;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		tempText = (TextView) findViewById(R.id.tv_temp_num);
		humText = (TextView) findViewById(R.id.tv_hum_num);

		queryTempHum();
	}

	@Override
	public void refreshDevice() {
		super.refreshDevice();
		tempText.setText("温度： " + device.temp);
		humText.setText("湿度： " + device.humidity);
	}

	private void queryTempHum() {
		new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
			@Override
			public void onResult(ApiResult result) {
				if (!result.isSuccess()) {
					device.b_available = false;
				} else {
					device.b_available = true;
					JSONObject data = (JSONObject) result.data;
					// optInt returns 0 for a missing key, so an incomplete reply shows 0 rather
					// than failing.
					device.temp = data.optInt("temp");
					device.humidity = data.optInt("hum");
				}
				// The callback's thread is not assumed, so the view updates go through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshDevice();
						hideProgress();
					}
				});
			}
		}).sendCommand("general", "query", "", device.addr_str, String.valueOf(device.dev_id),
				device.product_code);

		showProgress();
	}
}
