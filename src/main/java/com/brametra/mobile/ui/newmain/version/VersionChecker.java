/*
 * Checks the server for a newer app version and drives the upgrade prompt. queryVersion posts the
 * account, app id and current versionName, then turns a ret of 0 into an UpgradeInfo in
 * ApiResult.data with size in megabytes, or leaves an error code. handleVersionResult takes that
 * info plus a trigger type, where 2 means the user asked, stores the update kind in the static
 * updateFlag and, if shouldShowUpdate agrees, opens a dialog whose buttons read updateFlag when
 * clicked. Cancelling an optional update saves that version through AppSettings, which
 * shouldShowUpdate reads to stay quiet on automatic checks.
 */
package com.brametra.mobile.ui.newmain.version;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.AppSettings;
import com.brametra.mobile.model.UpgradeInfo;
import com.brametra.mobile.service.UpdateService;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.api.StatusResult;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.ui.StyledDialog;

import java.math.BigDecimal;

import org.app.base.log.LogManager;
import org.app.core.net.http.HttpUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测更新
 */
public class VersionChecker {
	/**
	 * Last update kind seen: 0 none, 1 mandatory, 2 optional. The dialog listeners read it at
	 * click time, so a later check can change what an open dialog's buttons do.
	 */
	private static int updateFlag;
	
	/**
	 * 处理版本检测结果
	 */
	public static void handleVersionResult(final Context context, final UpgradeInfo ver_info, final int type) {
		LogManager.debug("VersionUtils", "checkVersion() 查询版本返回结果");

		// 如果版本更新标志为0(不需要更新)，用户主动检查时提示已经是最新版本
		if ("0".equals(ver_info.upd_flag)) {
			LogManager.debug("VersionUtils", "versionUpdate() upd_flag=" + ver_info.upd_flag + ", 不需更新");
			updateFlag = 0;
			// Only a user-started check (type 2) gets the up-to-date toast; automatic checks end
			// silently.
			if (type == 2) {
				Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		// 记录更新类型
		if ("1".equals(ver_info.upd_flag)) {
			updateFlag = 1;
			LogManager.debug("VersionUtils", "versionUpdate() upd_flag=" + ver_info.upd_flag + ", 必须更新");
			
		} else if ("2".equals(ver_info.upd_flag)) {
			updateFlag = 2;
			LogManager.debug("VersionUtils", "versionUpdate() upd_flag=" + ver_info.upd_flag + ", 可选更新");
		}
		
		// 弹出更新版本对话框
		if (shouldShowUpdate(ver_info, type)) {
			// size already holds megabytes from queryVersion, hence the M suffix.
			String title = "最新版本:" + ver_info.app_ver
					+ "\n\n更新内容:\n" + ver_info.digest
					+ "\n\n更新包大小: " + ver_info.size + "M" 
					+ "\n发布日期: " + ver_info.release_time;
			
			showUpdateDialog(context, title, ver_info.down_url, ver_info.down_url, ver_info.app_ver);
		}
	}
	
	/**
	 * 生成是否要弹出版本更新标志
	 */
	private static boolean shouldShowUpdate(UpgradeInfo ver_info, int type) {
		boolean should_update = false;
		boolean cancel_ver = false;
		boolean user_click = false;
	
		//获取用户取消升级时记录的版本
		String ver_name = AppSettings.getVersionName();	
		// A version counts as cancelled only when it exactly equals the name saved when the user
		// cancelled an optional update.
		if (!TextUtils.isEmpty(ver_name) && ver_name.equals(ver_info.app_ver) )	{
			cancel_ver = true;	//取消更新版本
		}

		//用户单击检查版本按钮
		user_click = (type == 2);
		
		// Precedence: tip_flag 0 suppresses the dialog even on a user click; a user click
		// otherwise always shows it, even for a cancelled version; automatic checks show it unless
		// the version was cancelled.
		if (ver_info.tip_flag.equals("0")) {
			LogManager.debug("VersionUtils", "isShowUpdateView() 为不提示版本，tip_flag=" + ver_info.tip_flag);
		}else if(user_click){
			LogManager.debug("VersionUtils", "isShowUpdateView() 用户单击检查版本type=" + type);
			should_update = true;
		}else {	
			LogManager.debug("VersionUtils", "isShowUpdateView() 是否是取消升级版本cancel_ver=" + cancel_ver);	
			if(!cancel_ver){//不是取消版本，提示
				should_update = true;
			}
		}
		
		return should_update;
	}
	
	/**
	 * 版本检测接口
	 */
	public static ApiResult queryVersion() {
		AppRuntime app = AppRuntime.getInstance();
		ApiResult api_result = new ApiResult();
		
        AccountInfo current = UserManager.getUserInfo();
		String urlCheckVer = AppConfig.CHECK_VERSION_URL_NEW + "?eventID=chk.upgrade";
		urlCheckVer += "&MOBILE="  + current.mobile;
        urlCheckVer += "&HOME_ID=" + current.home_id;
		urlCheckVer += "&APP_ID="  + AppConfig.m_app_id;
		urlCheckVer += "&SID="	   + UserManager.getSessionId();
		urlCheckVer += "&CID="	   + AppConfig.m_channel_id;

        JSONObject jsonVersion = new JSONObject();
		try {
			jsonVersion.put("mobile", current.mobile);
			jsonVersion.put("app_id", AppConfig.m_app_id);
			jsonVersion.put("app_ver", app.getVersionInfo().get("versionName"));
			jsonVersion.put("os_type", "A");
		} catch (JSONException e1) {
			e1.printStackTrace();
			LogManager.errorWithException("VersionUtils", e1);
		}

		StatusResult result = HttpUtils.post(urlCheckVer, jsonVersion);
		// 日志中不输出含会话ID的完整URL
		LogManager.debug("VersionUtils", "checkVersion() 请求版本信息URL=" + AppConfig.CHECK_VERSION_URL_NEW + ", 参数=" + jsonVersion.toString());

		// Codes reaching the caller are the HTTP result code on transport failure, 153 for an
		// empty body, the server's ret when non-zero, and 652 when parsing throws.
		if(!result.isOk()){
			LogManager.error("VersionUtils", "checkVersion() 查询版本更新结果ret=" + result.code);
			api_result.code = result.code;
			return api_result;
		}

		String resp = result.message;
		if(TextUtils.isEmpty(resp)){
			LogManager.error("VersionUtils", "checkVersion() 查询版本更新结果为空。");
			api_result.code = 153;
			return api_result;
		} 
		
		LogManager.debug("VersionUtils", "checkVersion() 版本更新请求返回的结果=" + resp);
		
        try {
        	//解析版本更新信息
			JSONObject jsonVerInfo = new JSONObject(resp);	
			int ret = jsonVerInfo.getInt("ret");
			if (ret != 0){
				LogManager.error("VersionUtils", "checkVersion() 查询版本更新结果ret=" + ret);
			    api_result.code=ret;
			    return api_result;
			}

        	//将版本更新信息保存到升级变量
			UpgradeInfo upgradeInfo = new UpgradeInfo();
			// optString yields an empty string for missing keys, so absent fields become empty
			// rather than null.
			upgradeInfo.app_ver = jsonVerInfo.optString("app_ver");	//--	最新版本号
			upgradeInfo.upd_flag = jsonVerInfo.optString("upd_flag");	//--	需要更新：1-必须更新，2-可选更新；不需更新为：0
			upgradeInfo.ver_desc = jsonVerInfo.optString("ver_desc");	//--	新增功能描述
			upgradeInfo.down_url = jsonVerInfo.optString("down_url");
			upgradeInfo.size = jsonVerInfo.optString("size");		//--	升级包字节数：单位是字节
			upgradeInfo.digest = jsonVerInfo.optString("digest");	//--	更新摘要
			upgradeInfo.tip_flag = jsonVerInfo.optString("tip_flag");	//--	提醒提示标志, 0: 不提示
			upgradeInfo.release_time = jsonVerInfo.optString("release_time");	//--	更新包发布时间

			if (!TextUtils.isEmpty(upgradeInfo.size)) {
				// Converts bytes to megabytes rounded half up (mode 4) to two places: "1572864"
				// gives 1.5, and "1000000" gives 0.9536… and then 0.95. A non-integer size or one
				// beyond int range throws and ends in code 652.
				double size = ((double) Integer.valueOf(upgradeInfo.size).intValue()) / 1024 / 1024;
				upgradeInfo.size = String.valueOf(new BigDecimal(size).setScale(2, 4).doubleValue());
			}
			
			api_result.code = ret;
			api_result.data = upgradeInfo;
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException("VersionUtils", e);
			
			api_result.code = 652;
		}
		
		return api_result;
	}
	
    /**
     * 弹出版本升级对话框
     */
    private static void showUpdateDialog(final Context context, String title, final String down_url, final String down_url2, final String version) {
    	LogManager.error("VersionUtils", "alertDialog() 7. 弹出版本升级对话框");
    	
    	String update_name = "取消升级";
    	// A mandatory update turns the dismiss button into an exit button; any other flag keeps
    	// the cancel label.
    	if (updateFlag == 1) {
    		update_name = "退出应用";
    	} else if (updateFlag == 2) {
    		update_name = "取消升级";
    	}
    	String dialog_title = "新版本更新提醒";
    	if (AppConfig.app_env.equals("test")) {
			dialog_title += "(" + AppConfig.app_env_name + ")";
		}
    	
        StyledDialog.Builder builder = new StyledDialog.Builder(context);
        builder.setTitle(dialog_title);
        builder.setMessage(title);					
		builder.setCancelable(false);
		// 退出应用或取消升级
        builder.setPositiveButton(update_name, new StyledDialog.OnButtonClickListener() {
			@Override
			public void onClick(StyledDialog dialog) {
				dialog.dismiss();
				// Exits for a mandatory update, or remembers the version for an optional one so
				// that shouldShowUpdate skips it on automatic checks.
				if (updateFlag == 1) {
					AppRuntime.exitApp(context);
				} else if (updateFlag == 2) {
					AppSettings.setVersionName(version);
				}
			}
		});
		// 立即下载
		builder.setNegativeButton("立即下载", new StyledDialog.OnButtonClickListener() {
			@Override
			public void onClick(StyledDialog dialog) {
				dialog.dismiss();
				// A download starts only when the URL is non-null and no UpdateService is running,
				// and the same condition gates the exit dialog.
				if (down_url != null && !isUpdateServiceRunning(context)) {
					Intent intent=new Intent(context,UpdateService.class);
					intent.putExtra("UPDATE_URL", down_url);
					intent.putExtra("UPDATE_URL2", down_url2);
			        context.startService(intent);
			        if (updateFlag == 1) {
						// For a mandatory update, the user is then held by a non-cancelable dialog
						// whose only wired action is the exit button while the service downloads.
						showExitDialog(context);
					}
				}
			}
		});	
        StyledDialog dialog = builder.create();
        dialog.show();
    }
    
    private static void showExitDialog(final Context context) {
		final View view = View.inflate(context, R.layout.update_apk_layout, null);
		View btn_exit = view.findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppRuntime.exitApp(context);
			}
		});
		StyledDialog.Builder builder = new StyledDialog.Builder(context);
		builder.setContentView(view);
		builder.setCancelable(false);
		StyledDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Check if  update Service is running
	 */
	public static boolean isUpdateServiceRunning(Context context) {		
		// The download button uses this to avoid starting a second UpdateService.
		return AppRuntime.getInstance().isServiceRunning(UpdateService.class);
	}
}
