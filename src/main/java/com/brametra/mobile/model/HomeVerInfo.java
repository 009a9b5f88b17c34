/*
 * Carries the member, friend, dump device and device version numbers for one home, each starting
 * at 1, with a one-line text form.
 */
package com.brametra.mobile.model;

public class HomeVerInfo {

	public String homeId;

	public int memberVer = 1;

	public int friendVer = 1;

	public int dumpDevVer = 1;
	
	public int devVer = 1;
	
	@Override
	public String toString() {
		String verStr = "HomeVerInfo [home_id : " + homeId + " ,member_ver = " + memberVer + " ,friend_ver = " + friendVer;
			verStr+= ", dump_dev_ver = " + dumpDevVer;
			verStr+= ", dev_ver = " + devVer;
		return verStr;
	}

}
