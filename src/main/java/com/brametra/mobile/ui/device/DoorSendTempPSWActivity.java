/*
 * Sends a door lock's temporary password by SMS to a typed mobile number and to contacts picked in
 * a list. Search input, invite button and contact list come from the InviteHomeMemberActivity
 * base; ContactSelectAdapter adds a per-row selection mark stored in selectedContacts by number.
 * Sending runs on a worker thread: it joins the chosen numbers with "|", queries the lock's
 * temporary password, formats a message with its remaining uses and expiry, and posts it to the
 * send.sms endpoint. handleBack and setupOverlay show and hide the progress view around that work.
 */
package com.brametra.mobile.ui.device;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.duer.sdk.R;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.home.InviteHomeMemberActivity;
import com.brametra.mobile.ui.home.InviteMemberAdapter;
import com.brametra.mobile.ui.security.LockState;
import com.brametra.mobile.ui.security.SecurityBiz;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.helper.StringUtil;
import com.brametra.sdk.helper.ThreadUtil;
import org.app.core.net.http.HttpUtils;
import org.app.util.codec.base64.Base64Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorSendTempPSWActivity extends InviteHomeMemberActivity{

    private View progressView;
    private int deviceId;
    /**
     * Maps a phone number to the contact names selected under it. Each number the adapter displays
     * gets an entry, possibly an empty list. inviteMember sends only numbers whose list is
     * non-empty.
     */
    private HashMap<String, ArrayList<String>> selectedContacts = new HashMap<>();

    public static void start(Context ctx, int devid) {
        Intent intent = new Intent(ctx, DoorSendTempPSWActivity.class);
        // Stored as an int, which matches getIntExtra in onCreate, where -1 means no id was given.
        intent.putExtra("dev_id", devid);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = findViewById(R.id.progress);

        ((TextView)findViewById(com.cy_life.mobile.woxi.R.id.tv_title)).setText("发送门锁密码");
        findViewById(com.cy_life.mobile.woxi.R.id.tv_send).setVisibility(View.VISIBLE);
        findViewById(com.cy_life.mobile.woxi.R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The searched mobile is included only if it still equals the text in the search
                // box. Otherwise only the selected contacts get the message.
                if (!TextUtils.isEmpty(searchedMobile) && searchedMobile.equals(searchInput.getEditableText().toString())) {
                    inviteMember(searchedMobile);
                } else {
                    inviteMember("");
                }
            }
        });
        deviceId = getIntent().getIntExtra("dev_id", -1);
        inviteButton.setText("发送");
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteMember(searchedMobile);
            }
        });
    }

    @Override
    protected InviteMemberAdapter createAdapter() {
        return new ContactSelectAdapter(this, contacts);
    }

    private void inviteMember(final String mobile) {
        handleBack();
        // The worker iterates a copy of the map, so row clicks that add or remove map entries
        // while it runs don't change the key set being walked.
        final HashMap<String, ArrayList<String>> contactsSnapshot = new HashMap<>(selectedContacts);
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String sub1 = "";
                if (!TextUtils.isEmpty(mobile))
                    sub1 = mobile + "|";
                // Builds "a|b|c|" and trims the trailing separator below. For example, mobile "A"
                // plus selected numbers "B" and "C" gives "A|B|C".
                for (String key : contactsSnapshot.keySet()) {
                    if (contactsSnapshot.get(key) == null || contactsSnapshot.get(key).size() == 0)
                        continue;
                    sub1 = sub1 + key + "|";
                }
                // An empty result means nothing was chosen: a toast is shown, the progress view is
                // hidden, and the screen stays open.
                if (TextUtils.isEmpty(sub1)) {
                    ToastUtil2.show("需要选中要发送的联系人哦");
                    setupOverlay();
                } else {
                    sub1 = sub1.substring(0, sub1.length() - 1);

                    DumbDevice deviceInfo = DeviceManager.getDeviceByIdStr(String.valueOf(deviceId));
                    if (deviceInfo == null) {
                        ToastUtil2.show("没有获取到门锁设备信息");
                        setupOverlay();
                    } else {
                        ApiResult rs = SecurityBiz.queryTempPassword(deviceInfo);
                        LockState state = (LockState) rs.data;

                        // The password is used only when the query succeeded, the password is
                        // non-empty, minutes left are zero or more, and at least one use remains.
                        if (rs.isSuccess() && !TextUtils.isEmpty(state.getPassword())
                                && state.getLeftMinutes() >= 0
                                && state.getLeftCount() > 0) {

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            int sm = calendar.get(Calendar.MONTH);
                            int sd = calendar.get(Calendar.DAY_OF_MONTH);

                            // Adding the minutes left to now gives the expiry. For example, 22:00
                            // on March 5 plus 180 minutes gives month 2 (zero-based), day 6, 1:00,
                            // so the text reads "3月6日 " at 1:00.
                            calendar.add(Calendar.MINUTE, state.getLeftMinutes());
                            int em = calendar.get(Calendar.MONTH);
                            int ed = calendar.get(Calendar.DAY_OF_MONTH);
                            int eh = calendar.get(Calendar.HOUR_OF_DAY);
                            int emi = calendar.get(Calendar.MINUTE);
                            String timeStr = (em + 1) + "月" + ed + "日 ";
                            // When the expiry falls on the same month and day as now, the date
                            // text is replaced by the word for today.
                            if (sm == em && ed == sd) {
                                timeStr = "今天 ";
                            }
                            // Format arguments in order: uses left, date text, hour, minute, the
                            // password wrapped as "10" + password + "#", home name, and the device
                            // location.
                            String psw = getString(com.cy_life.mobile.woxi.R.string.door_send_psw_text,
                                    state.getLeftCount(), timeStr, eh, emi,
                                    "10" + state.getPassword() + "#",
                                    UserManager.getUserInfo().home_name,
                                    deviceInfo.dev_locate);

                            ApiResult r = searchMobile(sub1, psw);
                            if (r.isSuccess()) {
                                ToastUtil2.show("发送成功");
                            } else {
                                ToastUtil2.show("发送失败," + "(" + r.code + ")");
                            }

                            // The activity closes whether or not the send succeeded. A failure
                            // toast includes the result code.
                            finish();
                            setupOverlay();
                        } else {
                            // error
                            ToastUtil2.show("门锁临时密码不可用，请重新设置");
                            setupOverlay();
                            finish();
                        }
                    }
                }
            }
        });
    }


    /**
     * Session fields go in the query string, and the body carries the joined numbers and the
     * Base64-encoded message text. The HttpUtils result is returned as is.
     */
    private ApiResult searchMobile(String mobile, String text) {
        String sub = AppConfig.USER_REG_URL + "?eventID=send.sms"
                + "&MOBILE=" + UserManager.getUserInfo().mobile
                + "&APP_ID=" + UserManager.getUserInfo().app_id
                + "&SID=" + UserManager.getUserInfo().session_id;
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile",mobile);
            obj.put("sms", Base64Util.encodeBase64(text));
        } catch (JSONException e) {
        }
        return HttpUtils.postBizRet(sub, obj);
    }

    private void handleBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private class ContactSelectAdapter extends InviteMemberAdapter {

        public ContactSelectAdapter(Context context, List<ContentValues> data) {
            super(context, data);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the base row, hides its add-friend text and shows the selection mark instead.
            convertView = super.getView(position, convertView, parent);
            convertView.findViewById(com.cy_life.mobile.woxi.R.id.add_friend_text).setVisibility(View.GONE);
            final View selectV = convertView.findViewById(com.cy_life.mobile.woxi.R.id.iv_select);
            selectV.setVisibility(View.VISIBLE);

            // The characters after the sort key give the row's index into contacts, so the entry
            // "X12" of key "X" reads contact 12.
            int index = StringUtil.toInt(sortKeys[position].substring(letters[position].length()));
            ContentValues cv = this.contacts.get(index);
            final String name = cv.getAsString("name");
            final String number = cv.getAsString("number");

            // The first display of a number stores an empty list for it, so later clicks always
            // have a list to change.
            ArrayList<String> usersForNumber = selectedContacts.get(number);
            if (usersForNumber == null) {
                usersForNumber = new ArrayList<>();
                selectedContacts.put(number, usersForNumber);
            }


            // The mark is set from the model on every bind, so a recycled row shows this contact's
            // state and not its previous one.
            selectV.setSelected(usersForNumber != null && usersForNumber.contains(name));


            final ArrayList<String> finalUsersForNumber = usersForNumber;
            convertView.findViewById(com.cy_life.mobile.woxi.R.id.add_friend_Layout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click toggles both the mark and the name's presence in the list
                            // for this number. Putting the list back stores the same instance.
                            if (selectV.isSelected()) {
                                // 处于选中状态
                                selectV.setSelected(false);
                                finalUsersForNumber.remove(name);
                            } else {
                                // 处于未选中状态
                                selectV.setSelected(true);
                                finalUsersForNumber.add(name);
                            }
                            selectedContacts.put(number, finalUsersForNumber);
                        }
                    });
            return convertView;
        }
    }
}
