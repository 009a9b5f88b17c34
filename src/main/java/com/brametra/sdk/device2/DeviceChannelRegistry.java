/*
 * Keeps one process-wide list of DeviceChannel objects keyed by channel id. Both methods are
 * synchronized on the class, so lookups and inserts do not interleave.
 */
package com.brametra.sdk.device2;

import java.util.ArrayList;
import java.util.List;

public class DeviceChannelRegistry {

	private static List<DeviceChannel> mlist = new ArrayList<DeviceChannel>();

	public synchronized static void updateValue(int channelId, int slot,
			String value) {

		boolean isFound = false;
		for (DeviceChannel deviceChannel: mlist) {
			if (deviceChannel.getChannelId() == channelId) {
				deviceChannel.setValue(slot, value);
				isFound = true;
			}
		}

		if (!isFound) {
			DeviceChannel channel = new DeviceChannel();
			channel.setChannelId(channelId);
			channel.setValue(slot, value);
			mlist.add(channel);
		}

	}

	/**
	 * On a miss, a new channel with default slots is added, so reading an unknown id registers it
	 * and returns that slot's preset text.
	 */
	public synchronized static String getValue(int channelId, int slot) {
		for (DeviceChannel deviceChannel : mlist) {
			if (deviceChannel.getChannelId() == channelId) {
				return deviceChannel.getValue(slot);
			}
		}
		DeviceChannel newChannel = new DeviceChannel();
		newChannel.setChannelId(channelId);
		mlist.add(newChannel);
		return newChannel.getValue(slot);
	}
}
