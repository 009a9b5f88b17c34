/*
 * Keeps a process-wide map from each device id, held as a decimal string, to that device's LED
 * mode list, and keeps the map in step with the server through LEDBiz. The sync methods replace
 * either the whole map or a single entry, and only when the call succeeds. The remote add and
 * delete methods call the server first, then refresh or edit the local copy. The mutating helpers
 * are synchronized on the class, while getDevice reads the concurrent map without taking the lock.
 */
package com.brametra.sdk.cache;

import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.LEDBiz;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.devicecatalog.LedMode;
import com.brametra.sdk.devicecatalog.LedModeList;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCache extends DeviceCacheBase {
	private static ConcurrentHashMap<String, LedModeList> devices=new ConcurrentHashMap<String, LedModeList>();

	/**
	 * Keys each entry by its own dev_id, so when two lists share an id the later one wins.
	 * getDevice does not take the lock, so it can see the map partway through the clear and
	 * refill.
	 */
	private synchronized static void replaceDevices(List<LedModeList> listLedModeList ) {
		devices.clear();
        for (LedModeList ledModeList : listLedModeList) {
        	devices.put(String.valueOf(ledModeList.dev_id),ledModeList);
		}
	}

	public synchronized static void clearDevices() {
		devices.clear();
	}
	
	public static LedModeList getDevice(int dev_id) {
		return devices.get(String.valueOf(dev_id));
	}

	/**
	 * Compares names with equals, so matching is case-sensitive. A device missing from the map
	 * gives false.
	 */
	public synchronized static boolean hasLedMode(int dev_id, String mode_name) {
		LedModeList ledModeList = getDevice(dev_id);
		if(ledModeList==null)
		{
			return false;
		}
		for (LedMode mode : ledModeList.led_mode_list) {
			if (mode.name.equals(mode_name)) {
				return true;
			}
		}
		return false;
		
	}

	public synchronized static void putDevice(int dev_id, LedModeList item) {
		devices.put(String.valueOf(dev_id), item);
	}

	public synchronized static void removeLedMode(int dev_id, int mode_id) {
		LedModeList ledModeList = devices.get(String.valueOf(dev_id));
		if(ledModeList==null)
		{
			return;
		}
        for (int i = 0;i < ledModeList.led_mode_list.size(); i++) {
        	LedMode ledMode = ledModeList.led_mode_list.get(i);
        	// Default modes are skipped, so a default mode with a matching id is never removed.
        	// Only the first non-default match is removed.
        	if(ledMode.isDefault())
        	{
        		continue;
        	}
            if(ledMode.mode_id == mode_id)
            {
            	ledModeList.led_mode_list.remove(i);
            	break;
            }
		}
	}

	public synchronized static void putLedMode(int dev_id, LedMode ledMode) {
		LedModeList ledModeList = devices.get(String.valueOf(dev_id));
		if(ledModeList==null)
		{
			ledModeList=new LedModeList();
		}
		// replaces an existing mode with the same id in place, otherwise appends
		int idx = ledModeList.led_mode_list.size();
        for (int i = 0;i < ledModeList.led_mode_list.size(); i++) {
            if(ledModeList.led_mode_list.get(i).mode_id == ledMode.mode_id)
            {
            	ledModeList.led_mode_list.remove(i);
            	idx = i;
            	break;
            }
		}
        // With mode ids 3, 5 and 7 and an incoming id of 5, the old entry at index 1 is removed
        // and the new one is inserted there. An incoming id of 9 keeps idx at 3 and is appended.
        ledModeList.led_mode_list.add(idx, ledMode);
        devices.put(String.valueOf(dev_id),ledModeList);
	}
	
	/*在线同步服务器数据到本地中*/
	public static ApiResult syncDevices(AccountInfo account) {
	  
		ApiResult resp=LEDBiz.qryLEDModes(account);
		if(resp.isSuccess())
		{
			// On success the payload is cast to a list of LedModeList and replaces the whole map,
			// which drops any device the server did not return. On failure the cache is left as it
			// was.
			List<LedModeList> listLedModeList=(List<LedModeList>)resp.data;			
			replaceDevices(listLedModeList);		    
		}
		return resp;
	}
	public static ApiResult syncDevice(AccountInfo account,int dev_id) {
		ApiResult resp=LEDBiz.qrySingleLEDModes(account,dev_id);
		if(resp.isSuccess())
		{
			LedModeList mList=(LedModeList)resp.data;	
			putDevice(dev_id,mList);
		}
		return resp;
	}
    
    public static ApiResult saveLedModeRemote(AccountInfo account,int dev_id,LedMode item)
    {
    	ApiResult resp=LEDBiz.addLEDMode(account,dev_id,item);
    	if(resp.isSuccess())
    	{
    		// Re-syncs at most three times while the result is retryable. The caller then gets the
    		// last sync result, not the add result.
    		for(int attempts=1;;attempts++)
    		{
    			resp=syncDevice(account,dev_id);
    			if(resp.isRetryable() && attempts<3)
    			{
    				continue;
    			}
    			break;
    		}
    		
    	}
    	return resp;  
    }

    
    public static ApiResult removeLedModeRemote(AccountInfo account,int dev_id,int mode_id)
    {
    	ApiResult resp=LEDBiz.deleteLEDMode(account,dev_id,mode_id);
    	if(resp.isSuccess())
    	{	
    		// The local copy is edited only after the server confirms the delete, and it follows
    		// removeLedMode's rule of skipping default modes.
    		removeLedMode(dev_id,mode_id);
    	}
    	return resp;
    }
}
