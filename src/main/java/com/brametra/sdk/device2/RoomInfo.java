/*
 * Pairs a room id with a room name. The one-argument constructor leaves room_id at 0, and toString
 * prints "room_id=…, room_name=…".
 */
package com.brametra.sdk.device2;

import java.io.Serializable;

public class RoomInfo implements Serializable{

	
	private static final long serialVersionUID = 3064988946243578744L;

	public int room_id;
	public String room_name;

	public RoomInfo(){
		
	}
	
	public RoomInfo(String room_name){
		this.room_name = room_name;
	}
	
	public RoomInfo(int id,String room_name){
		this.room_id = id;
		this.room_name = room_name;
	}
	
	@Override
	public String toString(){
		return 	"room_id="+room_id+", room_name="+room_name;
		
	}
}
