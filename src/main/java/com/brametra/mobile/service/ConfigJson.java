/*
 * Builds and applies JSON views of the logging switches and of the current user's profile.
 * getLogConfig reports whether three LogManager targets are enabled, plus LogSettings.forcePhp.
 * setLogConfig applies each of those keys that is present, both to the running LogManager and to
 * persisted AppSettings. getUserInfo copies the fields of UserManager.getUserInfo() into a flat
 * object. Each method catches its own exceptions, so a failure gives the caller a partial object
 * or an error code rather than a throw.
 */
package com.brametra.mobile.service;

import com.brametra.logging.LogSettings;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.AppSettings;
import com.brametra.mobile.sync.UserManager;

import org.app.base.log.LogManager;
import org.app.base.log.LogTarget;
import org.json.JSONObject;

public class ConfigJson
{
    public static JSONObject getLogConfig()
    {
        JSONObject jResult = new JSONObject();
        try
        {
            // "ret" is put as the string "0", not as a number, so readers of this object see a
            // string value.
            jResult.put("ret", "0");
            jResult.put("log_cat", LogManager.isEnabled(LogTarget.LOGCAT));
            jResult.put("log_file", LogManager.isEnabled(LogTarget.FILE));
            jResult.put("log_report", LogManager.isEnabled(LogTarget.NETWORK));
            // The reported key is "force_tcp" but its value is LogSettings.forcePhp, and
            // setLogConfig persists it under "force_php", so the JSON name and the stored name
            // differ.
            jResult.put("force_tcp", LogSettings.forcePhp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return jResult;
    }

    /**
     * Returns 0 when every present key is applied and 130 if any read fails; keys are handled in
     * order, so earlier ones stay applied. For example, a valid log_cat with a non-boolean
     * log_file enables LogCat, then returns 130.
     */
    public static int setLogConfig(JSONObject json)
    {
        int result = 0;
        try
        {
            if (json.has("log_cat"))
            {
                boolean enabled = json.getBoolean("log_cat");
                // The runtime switch is changed first and then persisted, so the choice still
                // holds after the settings are reloaded.
                LogManager.setEnabled(LogTarget.LOGCAT, enabled);
                AppSettings.setBoolean("log_cat", enabled);
            }
            if (json.has("log_file"))
            {
                boolean enabled = json.getBoolean("log_file");
                LogManager.setEnabled(LogTarget.FILE, enabled);
                AppSettings.setBoolean("log_file", enabled);
            }
            if (json.has("log_report"))
            {
                boolean enabled = json.getBoolean("log_report");
                LogManager.setEnabled(LogTarget.NETWORK, enabled);
                AppSettings.setBoolean("log_report", enabled);
            }
            if (json.has("force_tcp"))
            {
                boolean enabled = json.getBoolean("force_tcp");
                LogSettings.forcePhp = enabled;
                AppSettings.setBoolean("force_php", enabled);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = 130;
        }
        return result;
    }


    public static JSONObject getUserInfo(AppRuntime runtime)
    {
		JSONObject object = new JSONObject();
		 try
         {
			 // getUserInfo() is fetched again for each field; if it returns null the first put
			 // throws, which is caught, and an empty object is returned.
			 object.put("user_id", UserManager.getUserInfo().user_id);
	         object.put("mobile", UserManager.getUserInfo().mobile);
	         object.put("name", UserManager.getUserInfo().name);
	         object.put("sign", UserManager.getUserInfo().sign);
	         object.put("user_type", UserManager.getUserInfo().user_type);
	         object.put("icon_path", UserManager.getUserInfo().icon_path);
	         
	         object.put("gender", UserManager.getUserInfo().gender);
	         object.put("height", UserManager.getUserInfo().height);
	         object.put("sport_level", UserManager.getUserInfo().sport_level);
	         object.put("age_range", UserManager.getUserInfo().age_range);
	         object.put("age", UserManager.getUserInfo().age);
	         object.put("home_id", UserManager.getUserInfo().home_id);
	         object.put("home_name", UserManager.getUserInfo().home_name);
	         object.put("home_sign", UserManager.getUserInfo().home_sign);
	         object.put("home_icon", UserManager.getUserInfo().home_icon);
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }
         return object;
    }
}
