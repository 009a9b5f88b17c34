/*
 * Groups one home's id, owner id, name, icon, sign, description and type with its members, devices
 * and scenes.
 */
package com.brametra.sdk.device2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeInfo  {
//  home_id		String		家ID
    public String homeId;
    public String userId;
//  home_name	String		家名称
    public String homeName;

	/**
	 * icon图标地址
	 */
    public String homeIcon;

	/**
	 * sign标签label
	 */
    public String homeSign;

	/**
	 * description 家庭描述信息
	 */
    public String description = "";
    /**
     * The extras map and the three lists start empty rather than null, so callers can add to them
     * straight away.
     */
    public Map<String , Object> extras = new HashMap<>();
    
    public int type; //家庭类型

    /**
     * 家庭成员
     */
    public List<FamilyMemberInfo> members = new ArrayList<>();
    
    public int level;
    public List<DumbDevice> devices = new ArrayList<>();

    public List<RoomInfo> scenes = new ArrayList<>();

}
