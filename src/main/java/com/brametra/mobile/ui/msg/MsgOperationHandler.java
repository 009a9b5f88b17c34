/*
 * Reacts to accept, ignore, cancel and confirm actions from the message list adapter and turns
 * them into Handler messages or background work. Each action finds its ShareMsg by list position
 * in the adapter. Ignore and cancel only post a record message carrying the message id. Accept
 * actions join a home on a worker thread, pick a family member for health data through a popup, or
 * confirm an SOS. Network outcomes come back through the Handler, so the owning screen chooses
 * what to display.
 */
package com.brametra.mobile.ui.msg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brametra.mobile.common.CodeCallback;
import com.brametra.mobile.common.ResultCallback;
import com.brametra.mobile.device.DeviceControlUtil;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.health.CompleteUserInfoPopWin;
import com.brametra.mobile.view.HomeMemberPopup;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.HomeApi;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.ShareMsg;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;
import org.json.JSONArray;

/**
 * 作用 : 消息的处理(接受、忽略)。
 */
public class MsgOperationHandler implements MsgAdapter.MessageActionListener
{
    private Context context = null;
    private Handler handler = null;

    /**
     * The positions passed to every callback index this adapter's current list, so they must still
     * be valid when the callback runs.
     */
    private MsgAdapter msgList = null;

	/**
	 * The handler receives 1003 (waiting dialog), 1050 (failure text), 1051 (confirmed, with the
	 * position and message), 1063 (record, with the message id) and 1064 (home joined, with the message).
	 */
	public MsgOperationHandler(Context context, Handler handler, MsgAdapter adapter)
    {
		this.context = context;
        this.handler = handler;
        this.msgList = adapter;
    }

	@Override
	public void onInviteIgnore(int position)
	{
		// Ignoring only records the action: sendRecordMessage posts 1063 with arg2 set to 0.
		sendRecordMessage(position, 0);
	}

	@Override
	public void onInviteAccept(int position)
	{
		// Nothing happens when the adapter list is empty.
		if (msgList.hasMessages()) {
			if (!UserManager.isLoggedIn()) { //用户不在线。
				Toast.makeText(context, "用户不在线！", Toast.LENGTH_SHORT).show();
			} else { //用户在线。
				// The message is fetched on the UI thread before the worker starts, so the worker
				// uses this object even if the list changes later.
				final ShareMsg msg = msgList.getMessages().get(position);
				// The waiting message is posted first, so it is already queued while joinHome
				// blocks on the worker thread.
				handler.sendEmptyMessage(1003);
				ThreadUtil.execute(new Runnable() {
					public void run() {
						ApiResult result = HomeApi.joinHome(UserManager.getUserInfo(), msg.src_home_id);
						if (result.isSuccess()) {
							// Results go back through the handler instead of touching any view
							// from the worker thread.
							handler.sendMessage(handler.obtainMessage(1064, msg));
						} else {
							// The failure text includes the server code; code 500, for example,
							// gives "加入家庭失败(500)".
							MsgBiz.sendMessageWithText(handler, 1050, "加入家庭失败(" + result.code + ")");
						}
					}
				});
			}
		}
	}

    @Override
    public void onDeviceCancel(int position)
    {
        sendRecordMessage(position, 0);
    }

    @Override
    public void onBpAccept(int position)
    {
	    // Each accept passes its mode number, which dispatchHealthAction maps to the matching
	    // MsgBiz confirm call.
	    this.joinHealthArchive(position, 1);
    }

    @Override
    public void onBpIgnore(int position) {
        sendRecordMessage(position, 0);
    }

    @Override
    public void onWeightAccept(int position)
    {
        this.joinHealthArchive(position, 2);
    }

    @Override
    public void onWeightIgnore(int position) {
        sendRecordMessage(position, 0);
    }

	@Override
	public void onTempAccept(int position)
	{
		this.joinHealthArchive(position, 3);
	}

	@Override
	public void onTempIgnore(int position) {
        sendRecordMessage(position, 0);
	}

	@Override
	public void onBloodAccept(int position)
	{
		this.joinHealthArchive(position, 4);
	}

	@Override
	public void onBloodIgnore(int position) {
        sendRecordMessage(position, 0);
	}

    @Override
    public void onDeviceConfirm(int position) {
	    if (msgList.hasMessages()) {
            // Both a logged-in user and an online central device are required; otherwise the main
            // activity is refreshed and a toast is shown.
            if (UserManager.isLoggedIn() && WiseDeviceManager.isCenterOnline()) {
                final ShareMsg msg = msgList.getMessages().get(position);

                //显示等待对话框。
                handler.sendEmptyMessage(1003);

                // This callback runs only when sendCommand is used below. Success posts 1051 with
                // the position in arg1, and failure posts 1050 with the server message appended.
                DeviceControlUtil controlUtil = new DeviceControlUtil(new DeviceControlUtil.CommandCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result.isSuccess()) { // 接收求助信息成功.
                            Message message = handler.obtainMessage(1051, position, 0, msg);
                            handler.sendMessage(message);
                            LogManager.debug("MsgOperationHandler", "onHttpCompleted() 确认SOS成功, msg.msg_type=" + msg.type);
                        } else {
                            // 接收确认失败。
                            Message msg_dialog = handler.obtainMessage();
                            msg_dialog.what = 1050;
                            msg_dialog.obj = "确认SOS失败!" + result.message;
                            handler.sendMessage(msg_dialog);
                            LogManager.error("MsgOperationHandler", "接收确认失败：" + result.message);
                        }
                    }
                });
                try {
                    // Only trigger type "4" needs extra work. A missing address (null, empty or
                    // the text "null") or an array with several entries sends the
                    // "superkey"/"beeps" command. A one-entry array, such as [{"dev_addr":"X"}],
                    // is confirmed through MsgBiz.confirmSos instead. Any other trigger type posts
                    // 1051 at once, with no request.
                    if (msg.trigger_type.equals(String.valueOf(4))) {
                        if ((msg.dev_addr == null) || msg.dev_addr.equals("") || msg.dev_addr.equals("null")) {
                            controlUtil.sendCommand("superkey", "beeps", msg.dev_addr, "00:00:00:00:00", "", 0);
                        } else {
                            JSONArray jsonArray = new JSONArray(msg.dev_addr);
                            if (jsonArray.length() == 1) {
                                MsgBiz.confirmSos(handler, position, msg);
                            } else {
                                controlUtil.sendCommand("superkey", "beeps", msg.dev_addr, "00:00:00:00:00", "", 0);
                            }
                        }
                    } else {
                        Message message = handler.obtainMessage(1051, position, 0, msg);
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    // Any exception in this block, including dev_addr that is not valid JSON, is
                    // logged and reported as 1050 with a fixed text.
                    e.printStackTrace();
                    LogManager.errorWithException("MsgOperationHandler", e);
                    MsgBiz.sendMessageWithText(handler, 1050, "SOS接收确认出错了");
                }

                LogManager.debug("MsgOperationHandler", "onSosConfirm() 确认SOS求助信息，求助消息触发类型=" + msg.trigger_type);
            } else { //用户不在线或主机不在线。
                WiseDeviceManager.refreshMainActivity();
                Toast.makeText(context, "用户不在线或主机不在线！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //----------------------------------------------------------------------------------
    /**
     * 加入体重血压健康档案。
     * @param position 消息位置
     * @param mode 1:血压, 2:体重,3:体温,4:血糖
     */
    private void joinHealthArchive(int position, int mode)
    {
        // An empty list does nothing, and so does a logged-out user or an offline central device,
        // apart from the refresh and toast below.
        if(msgList.hasMessages()) {
            if (UserManager.isLoggedIn() && WiseDeviceManager.isCenterOnline()) {
                //选择加入到指定用户的体重血压档案中。
                new HomeMemberPopup(this.context, "加入指定用户的健康档案", position, new CodeCallback<FamilyMemberInfo>() {
                    @Override
                    public void onResult(int param, final FamilyMemberInfo obj) {
                        // The popup hands back the position it was built with as param, so the
                        // message is looked up again in the adapter at the moment a member is
                        // chosen.
                        final ShareMsg msg = msgList.getMessages().get(param);
						// A message with no user_comment ends the action here; a null message
						// still goes on to dispatch.
						if (msg != null && msg.user_comment == null) {
							return;
						}
						// needSave is true only after the member has gone through the completion
						// popup, and confirmBpData does not take that flag.
						boolean miss = needsProfileCompletion(obj);
						if (miss) {
							new CompleteUserInfoPopWin(context, obj, new ResultCallback<FamilyMemberInfo>() {
								@Override
								public void onResult(FamilyMemberInfo member) {
									dispatchHealthAction(mode, param, member, msg, true);
								}
							});
						} else {
							dispatchHealthAction(mode, param, obj, msg, false);
						}
                    }
                });
            } else { //用户不在线或主机不在线。
                WiseDeviceManager.refreshMainActivity();
                Toast.makeText(context, "用户不在线或主机不在线！", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void dispatchHealthAction(int mode, int position, FamilyMemberInfo info, ShareMsg msg, boolean needSave)
    {
	    // 1003 with empty text is posted before the MsgBiz call; a mode outside 1 to 4 leaves only
	    // this message posted.
	    MsgBiz.sendMessageWithText(handler, 1003, "");
	    if (mode == 1) {
		    MsgBiz.confirmBpData(handler, info, msg);
	    } else if (mode == 2) {
		    MsgBiz.confirmWeight(handler, info, msg, needSave);
	    } else if (mode == 3) {
		    MsgBiz.confirmEarTempData(handler, info, msg, needSave);
	    } else if (mode == 4) {
		    MsgBiz.confirmGlucoseData(handler, info, msg, needSave);
	    }
    }

    /**
     * Returns true when age or height is 0, and this is checked only for the logged-in user's own
     * entry or for a member who is a manager. For example, a manager with age 30 and height 0
     * returns true, while the same values on a non-manager member return false.
     */
    private static boolean needsProfileCompletion(FamilyMemberInfo info)
    {
	    boolean isNeed = false;
	    if (info.user_id.equals(UserManager.getUserInfo().user_id)){
		    if (info.age == 0 || info.height == 0) {
			    isNeed = true;
		    }
	    } else {
		    if (info.isManager()) {
			    if (info.age == 0 || info.height == 0) {
				    isNeed = true;
			    }
		    }
	    }
	    return isNeed;
    }

    private void sendRecordMessage(int position, int what)
    {
        Message message = this.handler.obtainMessage();
        message.what = 1063;
        // _id must parse as an int. arg1 carries it, and arg2 carries the action code, which is 0
        // from every caller here.
        message.arg1 = Integer.parseInt(msgList.getMessages().get(position)._id);
        message.arg2 = what;
        this.handler.sendMessage(message);
    }
}
