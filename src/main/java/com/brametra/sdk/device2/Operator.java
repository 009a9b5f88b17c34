/*
 * Identifies what started an action by an integer type code, a name and an id, plus optionally the
 * scene it ran from. isMobile groups the three mobile connection types, and get_type_str turns the
 * code into a log label. toString combines that label with the name, the id and the scene details.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

public class Operator implements Serializable {

	public static final int OPER_UNKNOWN = 0;
	
	public static final int OPER_TCP_MOBILE = 1;
	
	public static final int OPER_UDP_MOBILE = 2;

	public static final int OPER_LOCAL_TCP_MOBILE = 3;

	public static final int OPER_SUPERKEY = 4;
	
	public static final int OPER_TIMER = 5;

	public static final int OPER_TRIGGER = 6;

	public static final int OPER_GESTURE = 7;
	
	public static final int OPER_SCENE = 8;

	public static final int OPER_DISTANCE_SENSOR = 9;

	public static final int OPER_SUPER_RC = 10;

	public static final int OPER_PROXY_RPT = 11;

	public static final int OPER_CLOUD = 18;

	public static final int OPER_SYSTEM = 19;
	
	public static final int OPER_THIRD_TCL = 20;
	
	static final String TAG = "com.gg.wise.model.Oper";
	
	/**
	 * Defaults to OPER_UNKNOWN, which the no-argument constructor keeps.
	 */
	public int oper_type = OPER_UNKNOWN;
	
	public String oper_name = "";
	
	public String oper_id = "";
	
	public boolean b_scene = false;
	
	public String scene_id = "";
	
	public String scene_name = "";

	public int dev_id;

	public Operator() {}
	
	public Operator( String oper_name, String oper_id, int oper_type ) {
		this.oper_name = oper_name;
		this.oper_id = oper_id;
		this.oper_type = oper_type;
	}
	
	/**
	 * True only for OPER_TCP_MOBILE, OPER_UDP_MOBILE and OPER_LOCAL_TCP_MOBILE.
	 */
	public boolean isMobile() {
		switch( oper_type ) {
		case Operator.OPER_TCP_MOBILE:
		case Operator.OPER_UDP_MOBILE:
		case Operator.OPER_LOCAL_TCP_MOBILE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * OPER_LOCAL_TCP_MOBILE, OPER_PROXY_RPT and OPER_THIRD_TCL have no case here, so they print as
	 * "UNKNOWN", just like an unrecognised code.
	 */
	public String get_type_str() {
		String type = "UNKNOWN";
		switch( oper_type ) {
		case OPER_TCP_MOBILE:
			type = "TCP_MOBILE";
			break;
		case OPER_UDP_MOBILE:
			type = "UDP_MOBILE";
			break;
		case OPER_SUPERKEY:
			type = "SUPERKEY";
			break;
		case OPER_TIMER:
			type = "TIMER";
			break;
		case OPER_TRIGGER:
			type = "TRIGGER";
			break;
		case OPER_GESTURE:
			type = "GESTURE";
			break;
		case OPER_SCENE:
			type = "SCENE";
			break;
		case OPER_CLOUD:
			type = "CLOUD";
			break;
		case OPER_SYSTEM:
			type = "SYSTEM";
			break;
		case OPER_DISTANCE_SENSOR:
			type = "DISTANCE_SENSOR";
			break;
		case OPER_SUPER_RC:
			type = "SUPER_RC";
			break;
		}

		return type;
	}
	
	public String toString() {
		String output = "";

		output += "Operator[ ";
		output += get_type_str() + " ( ";
		output += oper_name + ", ";
		output += oper_id + " ) ";
		// Scene id and name appear only when b_scene is set; when it is false they are left out
		// even if filled.
		if( b_scene )
			output += "( " + scene_id + ", " + scene_name + " ) ";
		output += "]";
		return output;
	}
}
