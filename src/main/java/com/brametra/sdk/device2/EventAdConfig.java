/*
 * Holds the event-image and ad schedule setup: a version, two hosts, delay and time strings, and
 * two lists of UrlSchedule entries. The helpers read those lists. They join the urls with ';',
 * return the first event or the first ad's delay, or pick the highest-rank entry whose start/end
 * window contains the current time, checked with DateUtils.isNowBetween. toJson writes out the
 * version, the server host and both lists.
 */
package com.brametra.sdk.device2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.app.date.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAdConfig implements Serializable{
	private static final long serialVersionUID = -2457465723470313721L;
	
	public String ver = "";
	public String server_host ="";
	public String bak_host ="";
	public String event_url = "";//事件图片地址基础地址
	public String event_delay_second= ""; //事件延时
	public String event_start_time= "";//事件起始时间
	public String event_end_time= "";//事件结束时间
	public String ad_delay_second= "";//广告延时
	public String ad_url1 = "";// 请求广告的地址1
	public String ad_url2 = "";// 请求广告的地址2
	public String ad_url3 = "";// 请求广告的地址3
	public List<UrlSchedule> event_list = new ArrayList<UrlSchedule>();
	public List<UrlSchedule> ad_list = new ArrayList<UrlSchedule>();
	
	//返回第一个event事件图片
	public UrlSchedule getFirstEventPic(){
		UrlSchedule urlSchedule =null;
		if(event_list == null || event_list.size() == 0)
			return urlSchedule;		
		return event_list.get(0);
	}
	//所有的事件地址转存储到字符串用‘;’分开。
	public String getEventUrls(){
		String event_urls="";
		if(event_list == null || event_list.size() == 0)
			return event_urls;
		for(int i=0;i<event_list.size();i++){
			event_urls = event_urls + event_list.get(i).url + ";";
		}
		// Each url is followed by ';', so the last one is dropped: urls "a" and "b" build "a;b;"
		// and return "a;b".
		return event_urls.substring(0, event_urls.length()-1);
	}
	//所有的广告地址转存储到字符串用‘;’分开。
		public String getAdUrls(){
			//地址1;地址2;地址3 
			String ad_urls = "";
			if(ad_list == null || ad_list.size() == 0)
				return ad_urls;
			for(int i=0;i<ad_list.size();i++){
				ad_urls = ad_urls + ad_list.get(i).url + ";";
			}
			if (ad_urls.length() > 0)
				ad_urls = ad_urls.substring(0, ad_urls.length()-1);
			return ad_urls;
		}
   //返回广告的延时时间 秒
	public String getAdDelaySecond(){
		// Only the first ad's delaySecond is reported, as text; an empty or null ad_list gives
		// "0".
		if(ad_list == null || ad_list.size() == 0)
			return "0";
		else{
			return String.valueOf(ad_list.get(0).delaySecond);
		}
	}
	//在当前时间有效的event图片中取优先级最高的一个
	public UrlSchedule getEventPicInfo(){
		if(event_list == null || event_list.size() == 0)
			return null;
		int index = -1;
		// A rank of 0 means nothing is chosen yet. While rank is still 0, each entry in its window
		// takes the slot, so among rank-0 entries the last one wins. After that only a strictly
		// higher rank replaces it: in-window ranks 3, 7, 7 pick the first 7.
		int rank  = 0;
		for(int i=0;i<event_list.size();i++)
		{
			UrlSchedule us = event_list.get(i);
			if(DateUtils.isNowBetween(us.startTime, us.endTime))
			{
				if(rank == 0)
				{
					index = i;
					rank = us.rank;
				} else {
					if(rank < us.rank)
					{
						rank = us.rank;
						index = i;
					}
				}
			}
		}
		
		return index == -1 ? null : event_list.get(index);
	}
   //在当前时间有效的广告图片中取优先级最高的一个
	public UrlSchedule getAdPicInfo(){
		if(ad_list == null || ad_list.size() == 0)
			return null;
		
		// Same selection as getEventPicInfo: -1 means no ad is inside its window, and a null is
		// returned for it.
		int index=-1;
		int rank=0; //优先级
		for(int i=0;i<ad_list.size();i++){
			UrlSchedule us = ad_list.get(i);
			if(DateUtils.isNowBetween(us.startTime, us.endTime)){
				if(rank == 0){//第一个
					index = i;
					rank  = us.rank;
				}else {
					if(rank < us.rank){
						rank = us.rank;
						index = i;
					}
				}
			}
		}
		return index==-1?null:ad_list.get(index);
	}
	 /**
	  * Only ver, server_host and the two lists are written; the url, delay and time strings are
	  * not. A null list becomes an empty array. If a JSONException occurs, it is printed and the
	  * object is returned with the keys already put.
	  */
	 public JSONObject toJson(){
	    	JSONObject json = new JSONObject();
	    	try {
				json.put("ver", ver);
				json.put("server_host", server_host);
				
				JSONArray event_json_array = new JSONArray();
				if(event_list != null){
					for(int i=0;i<event_list.size();i++){
						JSONObject url_json = event_list.get(i).toJson();
						event_json_array.put(url_json);
					}
				}
				
				JSONArray ad_json_array = new JSONArray();
				if(ad_list != null){
					for(int i=0;i<ad_list.size();i++){
					        JSONObject url_json = ad_list.get(i).toJson();
					        ad_json_array.put(url_json);
					}
				}
				json.put("event", event_json_array);
				json.put("ad", ad_json_array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	return json;
	    }
	
}
