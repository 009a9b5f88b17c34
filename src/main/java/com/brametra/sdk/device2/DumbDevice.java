/*
 * Models one device as public fields covering its address and chip id, its type, brand and model
 * ids, its display names, its switch and LED state, its readings, and its air-conditioner and
 * air-cleaner settings. set_dev fills the identity fields from a raw protocol frame and then
 * derives the display strings through DeviceTypes, DeviceCatalog and AddressFormatter. toJson and
 * toLuaJson export two different subsets of the fields.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import android.annotation.SuppressLint;

import com.brametra.sdk.protocol.constant.ProtocolConstants;
import com.brametra.sdk.devicecatalog.AddressFormatter;
import com.brametra.sdk.devicecatalog.DeviceCatalog;
import com.brametra.sdk.devicetype.DeviceTypes;

public class DumbDevice implements Serializable, Cloneable {
	private static final long serialVersionUID = 3604742135070075034L;

	/**
	 * Switch states used by switchStatus, status2str and the status key of toJson; switch_status
	 * starts at the OFF value.
	 */
	public static final int DUMB_DEVICE_STATUS_OFF = 0;

	public static final int DUMB_DEVICE_STATUS_ON = 1;

	public static final int DUMB_DEVICE_STATUS_UNKNOWN = 2;

	/**
	 * Five-byte address and seven-byte chip id buffers; set_dev copies into these arrays in place
	 * rather than replacing them.
	 */
	public byte[] addr = new byte[] { 0, 0, 0, 0, 0 };

	public String addr_str = "";

	public byte[] chip_id = new byte[] { 0, 0, 0, 0, 0, 0, 0 };

	public String chip_id_str = "";

	public int dev_id = 0;

	public String dev_id_str = "";

	public String dev_pic_url;

	public int dev_type = 0;

	public String dev_type_str = "";

	public String dev_name = "";

	public String dev_locate = "";

	public boolean can_support_open_tv_service;

	public String product_name = "";

	public int product_code;

	public int dev_factory_id = 0;

	public int dev_model_id = 0;

	public String dev_ver = "";

	public boolean b_transit = false;

	public boolean b_scripting = false;

	public boolean b_lower_power = false;

	public boolean b_ping_test = true;

	/**
	 * toJson reports status from this flag, not from switch_status.
	 */
	public boolean b_available = true;

	public int switch_status = 0;
	public int led_w = 0;
	public int led_r;
	public int led_g;
	public int led_b;
	public int led_temp;
	
	public int sample_interval;

	public int led_mode_index = 0;

	public float meter_vol = 0;

	public float meter_gal = 0;

	public float meter_power = 0;

	public long meter_quantity_curr = 0;

	public Date sensor_sample_time;

	public Date status_date;

	public String dev_factory;

	public String dev_model;

	public String ctl_type = "";

	public String ctl_factory;

	public String ctl_model;

	public int ctl_factory_id = 0;

	public int ctl_model_id = 0;

	public String ctl_rc_model = "";

	public String ir_id = "";

	public int route_type = 0;

	/**
	 * These nested objects are created per instance, and clone shares them with the copy rather
	 * than duplicating them.
	 */
	public DeviceVolumeInfo vol_info = new DeviceVolumeInfo();

	public SensorTempDeviceInfo sensor = new SensorTempDeviceInfo();

	/**
	 * toJson rounds this to at most two decimals when writing it.
	 */
	public double vol = 0.0f;

	public int vol_percent;
	
	
	public int signal_strength = 5;

	public int sample_type;

	public float temp = 0;

	public float humidity = 0;

	public int lumen;

	public int box_hdmi;

	public int stb_hdmi;
	
	
	//空调相关属性
	public static final int AC_COLD = 1;
	public static final int AC_DEHUMIDI = 2; 
	public static final int AC_WIND = 3;
	public static final int AC_HOT = 4;
	/**
	 * These temperature and wind-speed bounds are only declared; no method in this class checks
	 * ac_curr_temp or ac_curr_wind_speed against them.
	 */
	public static final int AC_TEMP_MAX = 30;
	public static final int AC_TEMP_MIN = 16;
	public static final int AC_WIND_SPEED_MIN = 0;
	public static final int AC_WIND_SPEED_MAX = 3;
	
	public int ac_mode = AC_COLD;
	public int ac_curr_temp = 26;
	public int ac_curr_wind_speed;
	public int ac_curr_wind_dir;
	
	//空气净化器相关属性
	public int air_cleaner_mode=1;//模式
	public int air_cleaner_lock=0;//童锁状态
	public int air_cleaner_uv=0;//紫外灯
	public int air_cleaner_anion=0;//负离子状态
	public int air_cleaner_ozone=0;//臭氧状态
	public int air_cleaner_speed=1;//风速
	public int air_cleaner_shut_time=1;//定时关闭
	public int air_cleaner_quality=0;//空气质量
	public int air_cleaner_pm25=0;//PM2.5
	public int air_cleaner_filter_life=0;//滤芯寿命
	
	public int power_target = 0;
	public int temp_target = 0;
	public int power_current = 0;
	public int temp_current = 0;
	public int statues_air = 0;
	public int statues_fan = 0;
	public int statues_light = 0;

	public DumbDevice() {

	}

	public boolean isTransitDev () {
		// device type 42 always counts as a transit device
		if( b_transit || dev_type == 42 ) {
			return true;
		} else
			return false;
	}

	/**
	 * Toggles between OFF and ON. UNKNOWN or any other value becomes ON, so a device in an unclear
	 * state is switched on by the first toggle.
	 */
	public void switchStatus() {
		switch (switch_status) {
		case DUMB_DEVICE_STATUS_OFF:
			switch_status = DUMB_DEVICE_STATUS_ON;
			break;
		case DUMB_DEVICE_STATUS_ON:
			switch_status = DUMB_DEVICE_STATUS_OFF;
			break;
		default:
			switch_status = DUMB_DEVICE_STATUS_ON;
		}
	}

	// Fills the device fields from a raw protocol frame
	public void set_dev(byte[] rs_data) {

		// For a 0x60 command the frame must reach at least DEV_INFO_OFFSET + 20 bytes, since that
		// branch copies seven bytes from offset +13; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(rs_data, ProtocolConstants.ADDR_OFFSET, addr, 0,
				ProtocolConstants.ADDR_LENGTH);

		// Each id is a big-endian 16-bit value, and masking with 0xFF stops sign extension. For
		// example, bytes 0x01 and 0xF4 give 1 * 256 + 244 = 500 rather than a negative number.
		dev_type = (rs_data[ProtocolConstants.DEV_INFO_OFFSET] & 0xFF) * 256
				+ (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 1] & 0xFF);
		dev_factory_id = (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 2] & 0xFF) * 256
				+ (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 3] & 0xFF);
		dev_model_id = (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 4] & 0xFF) * 256
				+ (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 5] & 0xFF);
		// The version is two unsigned bytes joined by a dot, so bytes 2 and 10 give "2.10".
		dev_ver = (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 6] & 0xFF) + "."
				+ (rs_data[ProtocolConstants.DEV_INFO_OFFSET + 7] & 0xFF);

		// the chip id sits at a different offset depending on the frame's command byte
		if (rs_data[ProtocolConstants.CMD_INDEX] == 0x34) {
			System.arraycopy(rs_data, ProtocolConstants.DEV_INFO_OFFSET + 8, chip_id,
					0, 7);
		} else if (rs_data[ProtocolConstants.CMD_INDEX] == 0x60) {
			System.arraycopy(rs_data, ProtocolConstants.DEV_INFO_OFFSET + 13, chip_id,
					0, 7);
		}

		// With a command byte other than 0x34 or 0x60, chip_id keeps its previous bytes and
		// chip_id_str is built from those. These names come from the ids just parsed, so they go
		// stale if the ids are changed later without calling set_dev again.
		dev_type_str = DeviceTypes.getDeviceTypeName(dev_type);
		dev_model = DeviceCatalog.getSubTypeName(dev_factory_id, dev_model_id);
		dev_factory = DeviceCatalog.getBrandName(dev_factory_id);
		addr_str = AddressFormatter.formatAddress(addr);
		chip_id_str = AddressFormatter.formatChipId(chip_id);

		// The flag is only ever raised here, never cleared, so a reused object stays true after
		// parsing a frame of an unlisted type.
		if (DeviceTypes.isKnownDeviceType(dev_type))
			b_lower_power = true;

	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares addr, chip_id, vol_info, sensor and
	 * the Date fields with the original. If cloning fails, the stack trace is printed and null is
	 * returned.
	 */
	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * A failing put stops the export at that point; the trace is printed and the fields added so
	 * far are returned.
	 */
	@SuppressLint("SimpleDateFormat")
	public JSONObject toJson() {
		JSONObject dev_json = new JSONObject();
		try {
			dev_json.put("dev_id", this.dev_id);
			dev_json.put("dev_name", this.dev_name);
			dev_json.put("addr", this.addr_str);
			dev_json.put("chip_id", this.chip_id_str);
			dev_json.put("dev_type", this.dev_type);
			dev_json.put("dev_locate", this.dev_locate);
			dev_json.put("ctl_type", this.ctl_type);
			dev_json.put("ctl_factory", this.ctl_factory);
			dev_json.put("ctl_model", this.ctl_model);
			dev_json.put("box_hdmi", this.box_hdmi);
			dev_json.put("stb_hdmi", this.stb_hdmi);
			dev_json.put("sample_interval", this.sample_interval);

			if (b_available)
				dev_json.put("status", DUMB_DEVICE_STATUS_ON);
			else
				dev_json.put("status", DUMB_DEVICE_STATUS_OFF);

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			if (status_date != null)
				dev_json.put("status_date", sdf.format(this.status_date));
			else
				dev_json.put("status_date", "");

			dev_json.put("signal", signal_strength);
			// The format-then-parse round trip rounds vol to at most two decimals: 3.14159 becomes
			// "3.14" and is then stored as the number 3.14.
			DecimalFormat df = new DecimalFormat("#.##");
			String vol_str = df.format(vol);
			dev_json.put("vol", df.parse(vol_str).doubleValue());

			dev_json.put("vol_percent", vol_percent);
			dev_json.put("switch_status", switch_status);

			// meter_quantity_curr is a long, so this pattern yields plain digits such as "1234",
			// and the value is stored as a string, not a number.
			df = new DecimalFormat("###.###");
			dev_json.put("quantity_curr", df.format(meter_quantity_curr));
			dev_json.put("led_r", led_r);
			dev_json.put("led_g", led_g);
			dev_json.put("led_b", led_b);
			dev_json.put("led_w", led_w);
			dev_json.put("led_temp", led_temp);

			dev_json.put("led_mode_index", led_mode_index);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dev_json;
	}

	/**
	 * Exports the identity and catalog fields plus product_code, with the three boolean flags
	 * written as 1 or 0. It omits the state and reading fields that toJson includes.
	 */
	public JSONObject toLuaJson() {
		JSONObject dev_json = new JSONObject();
		try {
			dev_json.put("dev_id", this.dev_id);
			dev_json.put("dev_name", this.dev_name);
			dev_json.put("addr", this.addr_str);
			dev_json.put("chip_id", this.chip_id_str);
			dev_json.put("dev_type", this.dev_type);
			dev_json.put("dev_locate", this.dev_locate);
			dev_json.put("product_code", this.product_code);
			dev_json.put("ctl_type", this.ctl_type);
			dev_json.put("ctl_factory", this.ctl_factory);
			dev_json.put("ctl_model", this.ctl_model);
			if (b_transit) {
				dev_json.put("transit", 1);
			} else {
				dev_json.put("transit", 0);
			}
			if (b_scripting) {
				dev_json.put("scripting", 1);
			} else {
				dev_json.put("scripting", 0);
			}
			if (b_lower_power) {
				dev_json.put("lower_power", 1);
			} else {
				dev_json.put("lower_power", 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dev_json;
	}

	/**
	 * Maps ON and OFF to their labels; every other value, including DUMB_DEVICE_STATUS_UNKNOWN,
	 * keeps the default label.
	 */
	public static String status2str(int status) {
		String str = "未知";
		switch (status) {
		case DUMB_DEVICE_STATUS_ON:
			str = "开";
			break;
		case DUMB_DEVICE_STATUS_OFF:
			str = "关";
			break;
		}
		return str;
	}

	public String toString() {
		String output = "DumbDev [";

		output += "name = " + dev_name + ", ";
		output += "id =" + dev_id + ", ";
		output += "locate =" + dev_locate + ", ";
		output += "dev_type =" + dev_type + ", ";
		output += "addr = " + addr_str + ", ";
		output += "chip_id = " + chip_id_str + ", ";
		output += "status = " + switch_status + ", ";
		output += "bright = " + led_w + ", ";
		output += "dev_factory = " + dev_factory + ", ";
		output += "dev_model = " + dev_model + ", ";
		output += "product_code = " + product_code + ", ";
		output += "ctl_type = " + ctl_type + ", ";
		output += "ctl_factory = " + ctl_factory + ", ";
		output += "ctl_model= " + ctl_model + ", ";
		output += "ctl_rc_model=" + ctl_rc_model + ", ";
		output += "b_lower_power = " + b_lower_power;

		// ctl_type is dereferenced here, so it must not be null; it starts as the empty string.
		if (ctl_type.equals("电视")) {
			output += ", stb_hdmi = " + stb_hdmi;
			output += ", box_hdmi = " + box_hdmi;
		}

		output += " ]";
		return output;
	}

}
