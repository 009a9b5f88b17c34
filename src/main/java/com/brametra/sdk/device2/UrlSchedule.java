/*
 * Describes a URL with a rank, start and end times and a delay in seconds, and exports them as
 * JSON with snake_case keys. A JSONException is printed and the partial object is returned.
 */
package com.brametra.sdk.device2;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlSchedule {

	public int rank;

	public String startTime;

	public String endTime;

	public int delaySecond;

	public String url;

	public JSONObject toJson() {

		JSONObject json = new JSONObject();

		try {
			json.put("url", url);
			json.put("start_time", startTime);
			json.put("end_time", endTime);
			json.put("delay_second", delaySecond);
			json.put("rank", this.rank);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
