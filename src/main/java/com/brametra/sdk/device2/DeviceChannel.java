/*
 * Holds three string slots for one numeric channel id, each starting with its own preset text.
 * Slots are read and written by number, 1 to 3.
 */
package com.brametra.sdk.device2;

public class DeviceChannel {

	private int channelId;

	private String slot1 = "1·";
	private String slot2 = "2·";
	private String slot3 = "3·";

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Slot numbers other than 1, 2 or 3 are ignored on write and read back as "".
	 */
	public void setValue(int slot, String value) {
		if (slot == 1) {
			setSlot1(value);
		} else if (slot == 2) {
			setSlot2(value);
		} else if (slot == 3) {
			setSlot3(value);
		}
	}

	public String getValue(int slot) {
		String value = "";
		if (slot == 1) {
			value = slot1;
		} else if (slot == 2) {
			value = slot2;
		} else if (slot == 3) {
			value = slot3;
		}

		return value;
	}

	public void setSlot1(String slot1) {
		this.slot1 = slot1;
	}

	public void setSlot2(String slot2) {
		this.slot2 = slot2;
	}

	public void setSlot3(String slot3) {
		this.slot3 = slot3;
	}
}
