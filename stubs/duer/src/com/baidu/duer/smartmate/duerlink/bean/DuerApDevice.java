// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.duerlink.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 待配网的音箱热点；deviceId 是配网成功后该音箱的设备id。
 */
public class DuerApDevice implements Parcelable {
    private final String ssid;
    private final String deviceId;

    public DuerApDevice(String ssid, String deviceId) {
        this.ssid = ssid;
        this.deviceId = deviceId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(deviceId);
    }

    public static final Creator<DuerApDevice> CREATOR = new Creator<DuerApDevice>() {
        @Override
        public DuerApDevice createFromParcel(Parcel in) {
            return new DuerApDevice(in.readString(), in.readString());
        }

        @Override
        public DuerApDevice[] newArray(int size) {
            return new DuerApDevice[size];
        }
    };
}
