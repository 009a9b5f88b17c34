/*
 * Runs the whole feedback flow on a new background thread and reports the outcome to the given
 * Handler as one Message. It checks for a logged-in account, uploads any images through
 * FeedbackApi, optionally uploads today's logs, then submits the text with the resulting image and
 * log locations. Each branch that finishes sends one message, with what set to 1010, 6002 or 6001.
 */
package com.brametra.mobile.ui.feedback;

import android.os.Handler;
import android.os.Message;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.helper.ThreadUtil;

import java.util.List;

import org.app.base.log.LogManager;

/**
 * 功能描述：提交反馈问题
 *
 */
public class FeedbackSubmitter {

    /**
     * 提交反馈(先上传图片到服务器，然后提交反馈)
     *
     * @param image_path 反馈图片的本地路径
     */
    public static void submitFeedback(final Handler handler, String content, List<String> image_path,
                                       boolean callbackAble, boolean isUploadLog) {
        // Final copies let the anonymous Thread read the arguments.
        final List<String> images = image_path;
        final String desc = content;
        final boolean uploadLog = isUploadLog;
        final boolean needCallback = callbackAble;
        new Thread() {
            @Override
            public void run() {
                ThreadUtil.setBackgroundThreadPriority();
                // The single Message is taken from the handler up front and filled in by whichever
                // branch finishes.
                Message msg = handler.obtainMessage();
                AccountInfo user = UserManager.getUserInfo();
                // Without an account nothing is uploaded, and what 1010 goes back at once.
                if (user == null) {
                    LogManager.error("HelpAndFeedbackBiz", "submitFeedback() " +
                            "当前登录用户为空");
                    msg.what = 1010;
                    msg.obj = ErrorCodes.formatError(
                            msg.what, "用户还没有登录");
                    handler.sendMessage(msg);
                    return;
                }
                /**-----------------------------上传反馈图片开始-----------------------------**/
                List<String> imageUris = null;
                // An image upload failure aborts before logs or feedback are sent, reporting 6002
                // with the upload's code; with no images imageUris stays null, so the submit omits
                // the img_url keys.
                if (images != null && images.size() > 0) {
                    ApiResult result = FeedbackApi.uploadFeedbackImages(user, images);
                    if (!result.isSuccess()) {
                        msg.what = 6002;
                        msg.obj = ErrorCodes.formatError(
                                result.code, "上传反馈问题图片异常");
                        handler.sendMessage(msg);
                        return;
                    }
                    imageUris = (List<String>) result.data;
                }
                /**-----------------------------上传反馈图片结束-----------------------------**/
                /**-----------------------------上传日志文件开始-----------------------------**/
                //上传今天的日志文件
                List<String> logs = null;
                // Log upload is best effort: on failure logs stays null and the feedback is still
                // submitted with an empty log_list.
                if (uploadLog) {
                    ApiResult logResult = FeedbackApi.uploadLogFiles(AppRuntime.getInstance().context);
                    if (logResult.isSuccess()) {
                        logs = (List<String>) logResult.data;
                    }
                }
                /**-----------------------------上传日志文件结束-----------------------------**/

                ApiResult result = FeedbackApi.submitFeedback(AppRuntime.getInstance().context, user, desc,
                        imageUris, logs, needCallback);
                // 6002 carries the submit's code through ErrorCodes.formatError, while 6001
                // carries a fixed success text.
                if (!result.isSuccess()) {
                    msg.what = 6002;
                    msg.obj = ErrorCodes.formatError(
                            result.code, "提交反馈问题异常，请稍候再试");
                    handler.sendMessage(msg);
                } else {
                    msg.what = 6001;
                    msg.obj = "提交反馈问题成功！";
                    handler.sendMessage(msg);
                }

            }
        }.start();
    }

}
