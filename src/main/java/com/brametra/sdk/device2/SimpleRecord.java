/*
 * Holds a name, a vol value, a code and a note, all set together by the one constructor.
 */
package com.brametra.sdk.device2;

public class SimpleRecord {
	public String name;
	public float vol;
	public String code;
	public String note;
	
	public SimpleRecord(String name, float vol, String code,
			String note) {
		super();
		this.name = name;
		this.vol = vol;
		this.code = code;
		this.note = note;
	}
}
