/*
 * Decides how many guide images to show: the count from the show_guide_num string resource, but
 * only while the recorded version differs from AppConfig.ver_name.
 */
package com.brametra.mobile.service;

import android.content.Context;
import android.text.TextUtils;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppSettings;
import com.brametra.sdk.api.AppConfig;

import org.app.base.log.LogManager;

public class GuideShowHandler{

	public static int getShowGuideImageNum(Context context){
		int guideNum = 0;
		// An unparsable value leaves guideNum at 0, which means no guide.
		try{
			guideNum = Integer.parseInt(context.getResources().getString(R.string.show_guide_num));
		} catch(Exception e){
		}
		int result = 0;
		if (guideNum != 0) {
			String recordVersion = AppSettings.getRecordVersion();
			if (TextUtils.isEmpty(recordVersion) || !recordVersion.equals(AppConfig.ver_name)){// 从未记录过，或者记录过版本跟当前版本不一致
				LogManager.debug("GuideShowHandler", "getShowGuideImageNum() ---> 记录的版本不等于当前版本，配置中配置当前版本要显示引导页，显示");
				result = guideNum;
			}else{
				LogManager.debug("GuideShowHandler", "getShowGuideImageNum() ---> 记录的版本等于当前版本，认为已经显示过引导页，不显示");
			}
		}

		return result;
	}

	/**
	 * Once the current version is recorded here, getShowGuideImageNum returns 0 until the version
	 * changes.
	 */
	public static void recordGuideVersion(String versionName){
		AppSettings.setRecordVersion(versionName);
	}
}
