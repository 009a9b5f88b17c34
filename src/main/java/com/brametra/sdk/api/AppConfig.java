/*
 * Holds process-wide app settings and server endpoint URLs in static fields that any caller can
 * read. init records the version, package name, device model, a channel id taken from the device
 * key, the app id, and the environment with its display name. initUrl then builds each endpoint by
 * appending a fixed path to one of the ServerConfig base addresses, and finally marks the set as
 * ready. initUrl reads app_env, so init must run first, and ServerConfig must already hold its
 * base addresses. Callers can check isInitUrLComplete, because the URL fields stay empty strings
 * until then.
 */
package com.brametra.sdk.api;

import android.content.Context;
import android.os.Build;

import java.io.Serializable;

import com.brametra.sdk.devicetype.ServerConfig;
import org.app.base.AppInfo;
import org.app.base.log.LogManager;

public class AppConfig implements Serializable {
    
    private static final long serialVersionUID = 7551154676269629926L;

    public static String MAIN_ACTIVITY_CLASS_NAME = "com.brametra.mobile.ui.newmain.MainActivity";


    public static int m_app_id;
    /**
     * Starts empty. init fills it with the device key or, when no usable key is found, a fixed
     * fallback string.
     */
    public static String m_channel_id = "";
    public static String m_channel_type = "1";
    public static int ver_code;
    public static String ver_name;
    /**
     * The environment key passed to init. Only dev, test and product get a display name, and
     * initUrl uses this key to choose the audio APK path.
     */
    public static String app_env;
    public static String app_env_name;
    public static String model = "";

    public static String package_name;

    
    /**
     * pEnv must not be null, because equals is called on it. A later call overwrites every field
     * set here.
     */
    public static void init(Context context, int appId,
                                                      String pEnv) {
       
        ver_name = AppInfo.getVersionName(context);
        ver_code = AppInfo.getVersionCode(context);
        package_name = context.getPackageName();
        model = Build.MODEL;
        // resolveChannelId also writes m_channel_id itself, so this assignment stores the same
        // value again.
        m_channel_id=resolveChannelId(context);
        
        AppConfig.m_app_id = appId;

        AppConfig.app_env = pEnv;
        // Any other environment leaves app_env_name at its earlier value, which is null on a first
        // call.
        if (AppConfig.app_env.equals("dev")) {
            app_env_name = "开发版";
        } else if (AppConfig.app_env.equals("test")) {
            app_env_name = "测试版";
        } else if (AppConfig.app_env.equals("product")) {
            app_env_name = "正式版";
        }
    }

    /**
     * Uses the device key when it is longer than four characters. A null key, a key of four
     * characters or fewer, or any exception from the lookup gives a fixed fallback string instead.
     * The result is written to m_channel_id as a side effect and also returned.
     */
    private static String resolveChannelId(Context context)
    {
    	try {
			String device_id = AppInfo.getDeviceKey(context, "");
			if(device_id != null && device_id.length()> 4)
			{
				m_channel_id = device_id;
			}
			else
			{
		        m_channel_id = "00:00:00:00:00:00";
			}
			
    	}
    	catch (Exception ex)
    	{
	        m_channel_id = "00:00:00:00:00:00";
    	}
        return m_channel_id;
    }
    
    /**
     * Set only at the very end of initUrl, after every URL field has been assigned, and never
     * reset.
     */
    private static boolean urlsReady = false;

    /**
     * Returns false until initUrl has finished at least once, and true from then on.
     */
    public static boolean isInitUrLComplete() {
    	return urlsReady;
    }
    
    /**
     * Each URL field from here on stays an empty string until initUrl assigns it.
     */
    public static String MALL_URL = "";
    public static String CAMERA_SECRETKEY_URL = "";
    public static String CAMERA_APP_LIST_URL = "";
    public static String LEJIA_CAMERA_LIST_URL = "";
    public static String USER_CONTROL = "";

    public static String SVR_ICON_PATH = "";
    public static String MOBILE_UPLOAD_URL = "";
    public static String MOBILE_FACEIMAGE_UPLOAD_URL = "";
    public static String MOBILE_UPLOAD_FILE_URL = "";

    public static String LOCAL_VIDEO_URL = "";
    public static String VIDEO_CHANNEL_URL_QQ = "";
    public static String VIDEO_CHANNEL_URL_QQ_2 = "";
    public static String VIDEO_CHANNEL_URL = "";
    public static String AUDIO_APK_URL = "";
    public static String CAMERA_APK_URL = "";
    public static String TV_LOGO_URL = "";
    public static String CP_LOGO_URL = "";
    public static String CLIENT_SYNC_LOGIN_PICTURES_URL_NEW = "";
    public static String SERVICE_SOS_URL = "";//紧急通话
    public static String SYS_QUERY_URL = "";
    public static String HOME_WEATHER_URL = "";

    public static String SENSOR_CONTROL_URL = "";
    

    public static String SYNC_VER_URL = "";
    public static String SYNC_WINDOW_SLIDING = "";

    public static String MOBILE_CMD_URL = "";
    public static String MOBILE_CMD_URL_IRC = "";
    public static String MOBILE_CMD_URL_DEV = "";
    public static String MOBILE_CMD_URL_SCENE = "";
    public static String MOBILE_LED_URL = "";
    public static String MOBILE_USER_URL = "";
    public static String MOBILE_USER_CONTROL_URL = "";
    public static String MOBILE_INVITE_URL = "";
    public static String MOBILE_QUERY_URL = "";
    public static String USER_QUERY_URL = "";

    public static String USER_REG_URL = "";

    public static String USER_REG_NEW_URL = "";
    public static String HUB_CONNECT_ANONYMOUS = "";

    public static String USER_BIND_URL = "";

    public static String USER_UNBIND_URL = "";
    public static String USER_STATUS_URL = "";
    public static String MOBILE_CTL_URL = "";
    public static String SERVICE_URL = "";
    public static String DUMP_DEV_URL = "";
    public static String WISE_DEV_URL = "";
    public static String NEW_DEV_URL = "";
    public static String NEW_WISE_DEV_URL = "";
    public static String CAMERA_MGR_URL = "";
    public static String MULTI_SWITCH_URL = "";


    public static String SCENE_URL = "";

    public static String SECURITY_URL = "";
    public static String HEALTH_QUERY_URL = "";

    public static String HEALTH_INFO_URL = "";
    public static String SVC_EAR_TEMP_URL = "";
    public static String SVC_SMART_LOCK_URL = "";
    public static String LOCATION_URL = "";
    public static String LOG_URL = "";
    public static String TV_IRC_URL = "";

    public static String ROOM_INFO_URL = "";

    public static String CHECK_VERSION_URL_NEW = "";

    public static String USER_CONTROL_URL = "";

    public static String HEALTH_DEV_DING_URL = "";//智能健康设备绑定与解绑

    public static String HEALTH_BLOOD_SUGAR_URL = "";

    public static String USER_FEEDBACK_URL = "";

    public static String VO_SPEAKER_URL = "";
    public static String VO_SPEAKER_VOICE_ORDER = "";

    /**
     * Each URL is a ServerConfig base followed by a fixed path. resServer is used for uploads,
     * icons and logos, videoServer for video services, updateServer for APK downloads, omsServer
     * for LOG_URL, and appServer for the rest. Plain concatenation adds no separator, so the base
     * value decides whether a slash comes before the path. Calling initUrl again rebuilds every
     * URL from the current bases.
     */
    public static void initUrl() {
        SVR_ICON_PATH = ServerConfig.resServer + "img_upload/";

        MOBILE_FACEIMAGE_UPLOAD_URL = ServerConfig.resServer + "upload_face_image.php";
        MOBILE_UPLOAD_URL = ServerConfig.resServer + "mobile_upload.php";
        MOBILE_UPLOAD_FILE_URL = ServerConfig.resServer + "upload_file.php";

        // Points at the same endpoint as CHECK_VERSION_URL_NEW. Each field is assigned separately,
        // so changing one path leaves the other unchanged.
        CLIENT_SYNC_LOGIN_PICTURES_URL_NEW = ServerConfig.appServer
                + "app_om.php";
        TV_LOGO_URL = ServerConfig.resServer
                + "download/logo/";
        CP_LOGO_URL = ServerConfig.resServer
                + "cp_logo/";

        LOCAL_VIDEO_URL = ServerConfig.videoServer
                + "video/svc_vod.php";
        VIDEO_CHANNEL_URL = ServerConfig.videoServer
                + "video/svc_video.php";

        VIDEO_CHANNEL_URL_QQ = ServerConfig.videoServer
                + "video/qq/svc_mobile.php";
        VIDEO_CHANNEL_URL_QQ_2 = ServerConfig.videoServer
                + "video/qq_110/svc_mobile.php";

        // test gets the apk/test/ path, while dev, product and any other value get the plain apk/
        // path. app_env must be non-null here, which is why init has to run before this method.
        if (app_env.equals("dev")) {
            AUDIO_APK_URL = ServerConfig.updateServer
                    + "apk/e_life_audio.apk";
        } else if (app_env.equals("test")) {
            AUDIO_APK_URL = ServerConfig.updateServer
                    + "apk/test/e_life_audio.apk";
        } else {
            AUDIO_APK_URL = ServerConfig.updateServer
                    + "apk/e_life_audio.apk";
        }
        CAMERA_APK_URL = ServerConfig.updateServer + "apk/CaiYi-P2PCamLive.apk";

        SERVICE_SOS_URL = ServerConfig.appServer + "service_sos.php";
        SYS_QUERY_URL = ServerConfig.appServer + "sys_query.php";
        HOME_WEATHER_URL = ServerConfig.appServer + "svc_weather.php";


        SENSOR_CONTROL_URL = ServerConfig.appServer + "sensor_control.php";


        SYNC_VER_URL = ServerConfig.appServer + "sync_ver.php";


        MOBILE_CMD_URL = ServerConfig.appServer + "mobile_cmd.php";
        MOBILE_CMD_URL_DEV = ServerConfig.appServer + "app/v3/dev_cmd.php";
        MOBILE_CMD_URL_IRC = ServerConfig.appServer + "app/v3/irc_cmd.php";
        MOBILE_CMD_URL_SCENE = ServerConfig.appServer + "app/v3/scene_cmd.php";
        SYNC_WINDOW_SLIDING = ServerConfig.appServer + "app/v2/svc_window_slide.php";
        MOBILE_LED_URL = ServerConfig.appServer + "svc_led.php";
        // MOBILE_USER_URL, USER_CONTROL and USER_CONTROL_URL all point at user_control.php, and
        // each must be edited on its own.
        MOBILE_USER_URL = ServerConfig.appServer + "user_control.php";

        MOBILE_INVITE_URL = ServerConfig.appServer + "app/v2/svc_user_invite.php";
        MOBILE_USER_CONTROL_URL = ServerConfig.appServer
                + "app/v2/svc_user_control.php";

        MOBILE_QUERY_URL = ServerConfig.appServer + "mobile_query.php";
        USER_QUERY_URL = ServerConfig.appServer + "user_query.php";

        USER_REG_URL = ServerConfig.appServer + "app/v3/svc_user_reg_4_baidu.php";
        USER_REG_NEW_URL = ServerConfig.appServer + "du_v1/reg/user_reg.php";
        HUB_CONNECT_ANONYMOUS = ServerConfig.appServer + "du_v1/wise_status/anonymous.php";
        USER_BIND_URL = ServerConfig.appServer + "du_v1/reg/rebind.php";
        USER_UNBIND_URL = ServerConfig.appServer + "du_v1/reg/unbind.php";
        USER_STATUS_URL = ServerConfig.appServer + "sync_user_status.php";

        // MOBILE_CTL_URL and SERVICE_URL name the same endpoint.
        MOBILE_CTL_URL = ServerConfig.appServer + "mobile_control.php";
        SERVICE_URL = ServerConfig.appServer + "mobile_control.php";


        DUMP_DEV_URL = ServerConfig.appServer + "wise/v5/dump_dev.php";
        WISE_DEV_URL = ServerConfig.appServer + "wise/v5/wise_dev.php";

        NEW_DEV_URL = ServerConfig.appServer + "wise/v5/new_dev_confirm.php";
        NEW_WISE_DEV_URL = ServerConfig.appServer + "wise/v5/new_wise_dev_confirm.php";

        SCENE_URL = ServerConfig.appServer + "wise/v5/home_scene.php";

        SECURITY_URL = ServerConfig.appServer + "app/v3/security_cmd.php";

        HEALTH_QUERY_URL = ServerConfig.appServer + "health/health_query.php";

        HEALTH_INFO_URL = ServerConfig.appServer + "health/home_health.php";
        SVC_EAR_TEMP_URL = ServerConfig.appServer + "health/svc_ear_temperature.php";
        SVC_SMART_LOCK_URL = ServerConfig.appServer
                + "app/v2/svc_smart_lock.php";
        LOCATION_URL = ServerConfig.appServer + "user_lbs.php";
        // CAMERA_MGR_URL and CAMERA_APP_LIST_URL both point at camera_manage.php.
        CAMERA_MGR_URL = ServerConfig.appServer + "camera_manage.php";
        MULTI_SWITCH_URL = ServerConfig.appServer + "app/v4/svc_multi_switch.php";
        LOG_URL = ServerConfig.omsServer + "oms/da_probe_svc.php";

        TV_IRC_URL = ServerConfig.appServer + "svc_irc.php";

        ROOM_INFO_URL = ServerConfig.appServer + "user_control2.php";

        MALL_URL = ServerConfig.appServer + "svc_mall_query.php";
        CAMERA_SECRETKEY_URL = ServerConfig.appServer + "svc_camera.php";
        CAMERA_APP_LIST_URL = ServerConfig.appServer + "camera_manage.php";
        LEJIA_CAMERA_LIST_URL = ServerConfig.appServer + "svc_9an_camera4.php";
        USER_CONTROL = ServerConfig.appServer + "user_control.php";


        CHECK_VERSION_URL_NEW = ServerConfig.appServer + "app_om.php";

        USER_CONTROL_URL = ServerConfig.appServer + "user_control.php";

        HEALTH_DEV_DING_URL = ServerConfig.appServer + "health/svc_dev_user_bind.php";
        HEALTH_BLOOD_SUGAR_URL = ServerConfig.appServer + "health/svc_blood_meter.php";

        USER_FEEDBACK_URL = ServerConfig.appServer + "svc_customer_feedback.php";

        VO_SPEAKER_URL = ServerConfig.appServer + "app/v2/svc_vo_speaker.php";
        VO_SPEAKER_VOICE_ORDER = ServerConfig.appServer + "app/v2/svc_voice_help.php";

        // Logs the base addresses once all URLs are built. These calls only read ServerConfig and
        // change no field.
        LogManager.info("com.brametra.sdk.model.common.AppEnv", "config server ok");
        LogManager.info("com.brametra.sdk.model.common.AppEnv",
                "conn server = " + ServerConfig.connHost + ":" + ServerConfig.connPort);
        LogManager.info("com.brametra.sdk.model.common.AppEnv", "app server = "
                + ServerConfig.appServer);
        LogManager.info("com.brametra.sdk.model.common.AppEnv", "res server = "
                + ServerConfig.resServer);
        LogManager.info("com.brametra.sdk.model.common.AppEnv", "video server = "
                + ServerConfig.videoServer);
        LogManager.info("com.brametra.sdk.model.common.AppEnv", "update server = "
                + ServerConfig.updateServer);
        LogManager.info("com.brametra.sdk.model.common.AppEnv", "oms server = "
                + ServerConfig.omsServer);

    	LogManager.info("com.brametra.sdk.model.common.AppEnv", "mall url = "
    	                + ServerConfig.mallUrl);
		// Set last so that isInitUrLComplete turns true only after every URL above has been
		// assigned.
		urlsReady = true;
    }
}
