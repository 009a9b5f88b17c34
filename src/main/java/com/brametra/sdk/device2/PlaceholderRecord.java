/*
 * Holds a name, a vol value, a code and a note as public fields.
 */
package com.brametra.sdk.device2;

public class PlaceholderRecord {
	public String name;
	public float vol;
	public String code;
	public String note;
	
	public String toString() {
		return null;
		
	}

}
