/*
 * Records one command with its type, name, content, target address, result code, and originating
 * operator or mobile number, stamped with the time the object was built. The constructors differ
 * only in which of these fields they fill; fields that are not passed keep their defaults, such as
 * an empty mobile or a zero ret. toJson, toDispString and toString render the same record in three
 * formats. The first two cut cmd_content to 30 characters and show the time to the millisecond,
 * while toString keeps the full content with a month-day timestamp.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import android.annotation.SuppressLint;

public class CommandInfo implements Serializable {
	
	private static final long serialVersionUID = -2742694549557789180L;

	/**
	 * Every constructor sets this to the current time, so the formatting methods can format it
	 * without a null check unless a caller clears it.
	 */
	public Date exec_date;
//	mobile number	
	public String mobile = "";				

	public String cmd_type = "";			
										
	public String cmd = "";					
											
	public String cmd_content = "";			
	
	public String dev_addr;
	public Operator oper;
	public int ret;
	public String msg;
	/**
	 * Stays 0 unless a caller assigns it after construction, and toJson is the only output that
	 * includes it.
	 */
	public int cost_time = 0;
	public int signal;
	public int signal_relay;

	public CommandInfo ( String cmd_type, String cmd ) {
		this.cmd_type = cmd_type;
		this.cmd = cmd;
		exec_date = new Date();
	}
	
	public CommandInfo ( String mobile, String cmd_type, String cmd, String cmd_content ) {
		this.mobile = mobile;
		this.cmd_type = cmd_type;
		this.cmd = cmd;
		this.cmd_content = cmd_content;
		exec_date = new Date();
	}
	
	public CommandInfo ( String mobile, String cmd_type, String cmd, String cmd_content, int ret ) {
		this.mobile = mobile;
		this.cmd_type = cmd_type;
		this.cmd = cmd;
		this.cmd_content = cmd_content;
		exec_date = new Date();
		this.ret = ret;
	}

	/**
	 * The only constructor that records an Operator; mobile is left as the empty string here.
	 */
	public CommandInfo ( Operator oper, String cmd_type, String cmd, String cmd_content, String dev_addr, int ret, int signal ) {
		this.oper = oper;
		this.cmd_type = cmd_type;
		this.cmd = cmd;
		this.cmd_content = cmd_content;
		exec_date = new Date();
		this.dev_addr = dev_addr;
		this.ret = ret;
		this.signal = signal;
	}
	
	public CommandInfo ( String mobile, String cmd_type, String cmd, String cmd_content, String dev_addr, int ret ) {
		this.mobile = mobile;
		this.cmd_type = cmd_type;
		this.cmd = cmd;
		this.cmd_content = cmd_content;
		exec_date = new Date();
		this.dev_addr = dev_addr;
		this.ret = ret;
	}

	public CommandInfo ( String mobile, String cmd_type, String cmd, String cmd_content, String dev_addr, int ret, int signal ) {
		this.mobile = mobile;
		this.cmd_type = cmd_type;
		this.cmd = cmd;
		this.cmd_content = cmd_content;
		exec_date = new Date();
		this.dev_addr = dev_addr;
		this.ret = ret;
		this.signal = signal;
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * calls. Any exception from put is printed, and the partly filled object is returned.
	 */
	@SuppressLint("SimpleDateFormat") 
	public JSONObject toJson() {
		JSONObject cmd_json = new JSONObject();
		SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss_SSS");
		
		try {
			cmd_json.put("exec_date", formatter.format(exec_date));
			cmd_json.put("mobile", mobile);
			cmd_json.put("cmd_type", cmd_type);
			cmd_json.put("cmd", cmd);
			if( null != cmd_content && cmd_content.length() >= 1 ) {
				// Content longer than 30 characters is cut, so a 45-character string keeps only
				// characters 0 to 29; null or empty content is written as "".
				if( cmd_content.length() > 30 )
					cmd_json.put("cmd_content", cmd_content.subSequence(0, 30));
				else
					cmd_json.put("cmd_content", cmd_content);
			} else {
				cmd_json.put("cmd_content", "");
			}
			cmd_json.put("ret", ret);
			cmd_json.put("cost_time", cost_time);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cmd_json;
	}

	@SuppressLint("SimpleDateFormat") 
	public String toDispString() {
		String output = "";
		SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss_SSS");

		output += "CMDInfo [ ";
		output += formatter.format(exec_date) + " ";
		output += mobile + " (";
		output += cmd_type + " , ";
		output += cmd;
		if( null != cmd_content && cmd_content.length() > 0 ) {
			if( cmd_content.length() > 30 )
				output += ", " + cmd_content.substring(0, 30);
			else
				output += ", " + cmd_content;
		}
		
		output += ") ";
		
		output += "\n ret = " + ret;
		output += " ]";
		return output;
	}

	@SuppressLint("SimpleDateFormat") 
	public String toString() {
		String output = "";
		SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd HH:mm:ss");

		output += "CMDInfo [";
		output += formatter.format(exec_date) + " ";
		output += mobile + ", ";
		output += "cmd_type =" + cmd_type + ", ";
		output += "cmd =" + cmd + ", ";
		output += "cmd_content =" + cmd_content;
		output += "]";
		return output;
	}
}
