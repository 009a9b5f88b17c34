/*
 * Lets the user pick a contact or type a mobile number, then sends a home-member invitation for
 * it. onCreate starts an asynchronous contacts query. ContactQueryHandler parses the rows into
 * contactData and hands them to the adapter, and each keystroke then filters that table through
 * filterContacts. When the trimmed input reaches 11 characters, searchMobile picks one number and
 * startInviting looks it up on a worker thread. The lookup posts message 1005 or 1006 to handler,
 * and 1005 switches to the result panel. inviteMember, reached from the result panel's button or
 * from a list row, sends the invitation and reports the outcome by toast.
 */
package com.brametra.mobile.ui.home;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.common.VerifyUtils;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.view.LetterListView;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.device.HomeApi;
import com.brametra.sdk.helper.StringUtil;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.app.base.log.LogManager;
import org.json.JSONObject;

@SuppressLint({"DefaultLocale", "InflateParams"})
public class InviteHomeMemberActivity extends BaseActivity implements View.OnCreateContextMenuListener {
    // Any user_type from the server other than this value counts as registered in updateUserState.
    public static int TYPE_UNREGISTERED = 0;
    // STATE_SEARCH shows the contact list and STATE_RESULT shows the looked-up user; switchPanel
    // ignores any other value, and currentState decides what back does.
    public static int STATE_SEARCH = 1;
    public static int STATE_RESULT = 2;
    private final String TAG = "InviteHomeMemberActivity";
    protected EditText searchInput;
    protected Button inviteButton;
    private RelativeLayout errorLayout;   //错误的View
    private TextView errorMessage;
    private ListView listView;
    private LetterListView letterListView;
    private WindowManager windowManager;
    private TextView letterOverlay; //显示字母快速定位
    private HideOverlayTask hideOverlayTask;
    private InviteMemberAdapter adapter;
    private AsyncQueryHandler queryHandler;
    // Rows of [name, number, sort key] built from the contacts query. It stays null until the
    // query returns rows, and onTextChanged skips filtering while it is null.
    private String[][] contactData = null;  // 用来存放通讯录数据
    private RelativeLayout progressLayout;  //loading
    private RelativeLayout contactLayout;
    private LinearLayout findUserLayout;
    private TextView userNameView; //搜索到的用户名
    private TextView userMobileView; // 搜素到的用户手机号
    private Button alreadyMemberButton;
    // The adapter keeps the list object passed to it in createAdapter and copies new data into
    // that object, so reassigning this field later does not change the object the adapter holds.
    protected List<ContentValues> contacts = new ArrayList<ContentValues>();
    private int userType = TYPE_UNREGISTERED;
    // Number from the last successful lookup; the result panel's invite button sends the
    // invitation to this number.
    protected String searchedMobile = "";
    private int currentState = STATE_SEARCH;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1005: // 搜索手机号成功
                    handleSearchResult(msg);
                    break;

                case 1006: // 搜索手机号失败

                    hideProgress();
                    // msg.obj is the message from the failed lookup result; when it is empty, the
                    // progress is hidden and no toast is shown.
                    String err = (String) msg.obj;
                    if (!TextUtils.isEmpty(err)) {
                        Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;

            }
        }

    };

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            inviteMember(searchedMobile);
        }
    };

    // Protected so a subclass can supply its own adapter; each row's invite action routes back
    // into inviteMember with that row's number.
    protected InviteMemberAdapter createAdapter() {
        InviteMemberAdapter adapter = new InviteMemberAdapter(this, contacts);
        adapter.setOnInviteListener(new InviteMemberAdapter.OnInviteListener() {
            @Override
            public void onInvite(String mobile) {
                inviteMember(mobile);
            }
        });
        return adapter;
    }

    // Shows progress, calls the invite API off the UI thread, then posts the toast back to the UI
    // thread. A retryable result is reported as a network error before the success check, so it
    // never reaches the plain failure toast. hideProgress posts its own UI runnable after the
    // toast runnable.
    private void inviteMember(final String mobile) {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            public void run() {
                final ApiResult result = HomeApi.inviteHomeMember(UserManager.getUserInfo(), mobile);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isRetryable()) {
                            Toast.makeText(context, "网络异常(" + result.code + "),请稍后再试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!result.isSuccess()) {
                            Toast.makeText(context, "邀请失败(" + result.code + ")", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, "邀请已发出", Toast.LENGTH_SHORT).show();
                    }
                });
                hideProgress();
            }
        });
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit returns to the list panel, so typing after a lookup leaves the result view.
            switchPanel(STATE_SEARCH);

            errorLayout.setVisibility(View.GONE); // 隐藏错误提示

            String serchStr = "";

            if (s != null) {
                serchStr = s.toString().trim(); // 用户输入框中用户输入的内容
            }

            int length = serchStr.length();
            LogManager.debug(TAG, "onTextChanged() 用户输入内容=" + serchStr);

            // Filtering runs before the length check, so searchMobile sees the adapter count for
            // the current input.
            if (contactData != null) {
                filterContacts(serchStr);
            }

            // Only input that is exactly 11 characters after trimming triggers a lookup; typing
            // the 11th digit of a number starts one, and typing a 12th does not.
            if (length == 11) {
                searchMobile(serchStr, "");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_member_list);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("添加家庭成员");

        hideOverlayTask = new HideOverlayTask();
        searchInput = (EditText) findViewById(R.id.edt_search_mobile);
        searchInput.addTextChangedListener(searchTextWatcher);
        contactLayout = (RelativeLayout) findViewById(R.id.contactlist);
        adapter = createAdapter();
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        letterListView = (LetterListView) findViewById(R.id.letter_list_view);
        findUserLayout = (LinearLayout) findViewById(R.id.find_user_layout);
        inviteButton = (Button) findViewById(R.id.btn_invite_register);
        inviteButton.setOnClickListener(inviteClickListener);
        alreadyMemberButton = (Button) findViewById(R.id.btn_already_home_member);
        userNameView = (TextView) findViewById(R.id.search_user_name);
        userMobileView = (TextView) findViewById(R.id.search_user_mobile);
        errorLayout = (RelativeLayout) findViewById(R.id.layout_err_view);
        errorMessage = (TextView) findViewById(R.id.txt_err_msg);
        errorMessage.setText("通讯录中没有匹配的联系人");
        progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
        setupOverlay();
        // The result arrives later in ContactQueryHandler.onQueryComplete. The projection order
        // puts the display name at column 1 and the number at column 2, and parseContacts reads
        // them by those indexes.
        queryHandler = new ContactQueryHandler(getContentResolver());
        Uri uri = Uri.parse("content://com.android.contacts/data/phones");
        String[] projection = {ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                "sort_key"};
        // Rows come back sorted by sort_key in ascending localized collation; the callback does
        // not read token 0 or the null cookie.
        queryHandler.startQuery(0, null, uri, projection, null, null,
                "sort_key COLLATE LOCALIZED asc");
    }

    // Decides which number to look up for the input. A numeric string that passes
    // VerifyUtils.isMobileNumber is looked up directly. Otherwise the filtered list decides: no
    // match gives an error toast, several matches ask the user to choose, and exactly one looks up
    // that contact's number. Non-numeric input, such as part of a name, goes straight to these
    // list rules.
    private void searchMobile(String serchStr, String contactName) {

        String mobile = "";

        if (TextUtils.isEmpty(serchStr)) {

            LogManager.error(TAG, "search_mobile_status() 输入内容为空");

        } else if (StringUtil.isNumeric(serchStr)) { // 输入内容是数字
            mobile = serchStr;
            String name = contactName;

            if (VerifyUtils.isMobileNumber(mobile)) {
                startInviting(mobile, name);
            } else {

                // The counts here reflect the filtering that onTextChanged ran just before this
                // call.
                if (adapter.getCount() == 0) {
                    Toast.makeText(context, "输入的手机号格式不正确！", Toast.LENGTH_SHORT).show();
                } else if (adapter.getCount() > 1) {
                    Toast.makeText(context, "请选择要邀请的联系人！", Toast.LENGTH_SHORT).show();
                } else if (adapter.getCount() == 1) {
                    ContentValues cv = (ContentValues) adapter.getItem(0);
                    if (cv != null) {
                        String realMobile = (String) cv.get("number");
                        String realName = cv.getAsString("name");
                        startInviting(realMobile, realName);
                    }
                }
            }
        } else {
            if (adapter.getCount() == 0) {
                Toast.makeText(context, "通讯录中没有匹配的联系人！", Toast.LENGTH_SHORT).show();
            } else if (adapter.getCount() > 1) {
                Toast.makeText(context, "请选择要邀请的联系人！", Toast.LENGTH_SHORT).show();
            } else if (adapter.getCount() == 1) {
                ContentValues cv = (ContentValues) adapter.getItem(0);
                if (cv != null) {
                    String realMobile = (String) cv.get("number");
                    String realName = cv.getAsString("name");
                    startInviting(realMobile, realName);
                }
            }
        }
    }

    // Looks the number up on a worker thread and reports through handler. On success, message 1005
    // carries the mobile and the server's user_type in its data bundle; otherwise message 1006
    // carries the result message in obj.
    private void startInviting(final String mobile, String name) {
        showProgress();
        ThreadUtil.execute(new Runnable() {
            public void run() {
                ApiResult result = HomeApi.queryUser(UserManager.getUserInfo(), mobile);
                if (result.isSuccess()) {
                    Message msg = handler.obtainMessage(1005);
                    msg.getData().putString("mobile", mobile);
                    // result.data is read as a JSONObject; optInt yields 0 when user_type is
                    // missing, and 0 counts as unregistered.
                    msg.getData().putInt("user_type", ((JSONObject) result.data).optInt("user_type"));
                    msg.sendToTarget();
                } else {
                    handler.obtainMessage(1006, result.message).sendToTarget();
                }
            }
        });
    }

    // From the result panel, back clears the input instead of closing. setText fires the text
    // watcher, whose empty filter restores the full contact list.
    private void handleBack() {
        if (currentState == STATE_RESULT) {
            searchInput.setText("");
            switchPanel(STATE_SEARCH);
        } else {
            closeActivity();
        }
    }

    // The letter overlay is added straight to the WindowManager rather than to the layout. It
    // starts invisible and neither takes focus nor receives touches, so gestures on the letter bar
    // pass through to the views below. closeActivity, or onDestroy when the activity ends
    // otherwise, removes it again.
    private void setupOverlay() {
        // Inflated with no parent because the overlay is attached to the window manager, not to
        // the layout.
        LayoutInflater inflater = LayoutInflater.from(this);
        letterOverlay = (TextView) inflater.inflate(R.layout.letter_overlay, null);
        letterOverlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(letterOverlay, lp);
    }

    // Posted with a delay after each letter touch; GONE hides the overlay until the next touch
    // makes it visible again.
    private class HideOverlayTask implements Runnable {
        @Override
        public void run() {
            ViewUtil.setVisibilityIfChanged(letterOverlay, View.GONE);
        }
    }

    @SuppressLint("HandlerLeak")
    private class ContactQueryHandler extends AsyncQueryHandler {
        public ContactQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie,
                                       Cursor cursor) {
            // A null cursor or zero rows shows the empty view and leaves contactData null.
            if (cursor != null && cursor.getCount() >= 1) {/*如果能查到通讯录*/
                contacts = new ArrayList<ContentValues>();
                contactData = new String[cursor.getCount()][3]; //为contactData申请内存空间，3代表获取三项数据
                Map<String, Object> resultMap = parseContacts(cursor);
                // The arrays allocated just above are replaced at once by the parsed results.
                contacts = (List<ContentValues>) resultMap.get("contentValues");
                contactData = (String[][]) resultMap.get("mobile_list");
                refreshContactList();
            } else {/*不能查到通讯录*/
                showEmptyView(true);
                LogManager.error(TAG, "onQueryComplete() 无法获取当前手机的通讯录信息");
            }
            // The cursor is closed on both paths, after parsing has copied everything out of it.
            if (cursor != null) {
                cursor.close();
            }
        }

        /*解析通讯录Curson*/
        private Map<String, Object> parseContacts(Cursor cursor) {
            // Reads the name and number of each row by column index and builds three forms of the
            // same data: ContentValues for the adapter, a [name, number, sort key] table for
            // filtering, and a comma-joined string of numbers.
            cursor.moveToFirst();
            String[][] mobile_list = new String[cursor.getCount()][3];
            String mobile_list_str = "";
            List<ContentValues> contacts = new ArrayList<ContentValues>();
            // Matches optional leading zeros, an optional plus sign, 86 and optional spaces, then
            // captures 11 digits.
            Pattern pattern = Pattern.compile("(?:0*\\+?86\\s*)?(\\d{11})");
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ContentValues cv = new ContentValues();
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                // Spaces and dashes are removed first so grouped numbers match. For example, +86
                // 131-2345-6789 becomes +8613123456789, and group 1 yields 13123456789. A number
                // with no 11-digit run is kept in its stripped form, and a null number stays null.
                if (number != null) {
                    number = number.replaceAll(" ", "").trim();
                    number = number.replaceAll("-", "").trim();
                    Matcher m = pattern.matcher(number);
                    if (m.find()) {
                        number = m.group(1);
                    }
                }
                String sortKey = "";
                cv.put("name", name);
                cv.put("number", number);
                cv.put("sort_key", sortKey);
                contacts.add(cv);
                mobile_list[i][0] = name;
                mobile_list[i][1] = number;
                mobile_list[i][2] = sortKey;
                mobile_list_str += number + ",";
            }

            // Drops the trailing comma; with no rows the string is left as it was.
            if (mobile_list_str.length() > 1) {
                mobile_list_str = mobile_list_str.substring(0,
                        mobile_list_str.length() - 1);
            }

            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("contentValues", contacts);
            resultMap.put("mobile_list", mobile_list);
            resultMap.put("mobile_list_data", mobile_list_str);
            return resultMap;
        }
    }

    // Rebuilds the adapter's rows from contactData, keeping each row whose number or name contains
    // the input as a substring; empty input keeps every row. For example, input 131 keeps
    // 13123456789 and drops 13800000000. The error layout shows exactly when nothing matches. Call
    // this only after contactData is set.
    private List<ContentValues> filterContacts(String input) {
        List<ContentValues> filteredList = new ArrayList<ContentValues>();
        String name;
        for (int i = 0; i < contactData.length; i++) {
            name = contactData[i][0];
            if ((contactData[i][1] != null && contactData[i][1].contains(input))
                    || (name != null && name.contains(input))
                    || TextUtils.isEmpty(input)) { /*号码或姓名包含输入内容*/
                ContentValues cv = new ContentValues();
                cv.put("name", contactData[i][0]);
                cv.put("number", contactData[i][1]);
                cv.put("sort_key", contactData[i][2]);
                filteredList.add(cv);
            }
        }

        if (adapter != null) {
            adapter.setContacts(filteredList);
        }

        if (filteredList.size() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
        }
        return filteredList;
    }

    private class LetterSelectListener implements
            LetterListView.OnTouchingLetterChangedListener {

        private HashMap<String, Integer> letterIndex;

        public LetterSelectListener(HashMap<String, Integer> letterIndex) {
            this.letterIndex = letterIndex;
        }

        /**
         * Both branches show the letter and restart the 1500 ms hide timer, so the overlay
         * disappears 1.5 seconds after the last letter change. Only a letter found in the index
         * scrolls the list to its first row.
         */
        @Override
        public void onLetterChanged(String letter) {
            if (letterIndex.get(letter) != null) {
                int position = letterIndex.get(letter);
                listView.setSelection(position);
                letterOverlay.setText(letter);
                letterOverlay.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideOverlayTask);
                handler.postDelayed(hideOverlayTask, 1500);
            } else {
                letterOverlay.setText(letter);
                letterOverlay.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideOverlayTask);
                handler.postDelayed(hideOverlayTask, 1500);
            }
        }
    }

    // Runs on the UI thread for message 1005. Stores the looked-up mobile and user type for the
    // invite button and shows the result panel.
    private void handleSearchResult(Message msg) {

        Bundle bundle = msg.getData();

        searchedMobile = bundle.getString("mobile");
        userType = bundle.getInt("user_type");

        hideProgress();
        errorLayout.setVisibility(View.GONE);
        switchPanel(STATE_RESULT); //展示添加 非好友的UI界面
        if (!TextUtils.isEmpty(searchedMobile)) {

            userMobileView.setText(searchedMobile); // 展示 查询到的 联系人手机号
        }
        updateUserState(userType);
    }

    // Sets the result panel's label and buttons. An unregistered user always gets the invite
    // button. A registered user gets the invite button only when the home member lookup by
    // searchedMobile returns null; otherwise the already-member button shows.
    private void updateUserState(int userType) {
        if (userType != TYPE_UNREGISTERED) { // 已注册用户

            userNameView.setText("已注册的用户");

            if (HomeDataMgr.getHomeMemberByMobile(searchedMobile) != null) {
                // 已经是家庭成员
                ViewUtil.setVisibilityIfChanged(inviteButton, View.GONE);
                ViewUtil.setVisibilityIfChanged(alreadyMemberButton, View.VISIBLE);
            } else {
                // 不是家庭成员
                ViewUtil.setVisibilityIfChanged(inviteButton, View.VISIBLE);
                ViewUtil.setVisibilityIfChanged(alreadyMemberButton, View.GONE);
            }
        } else { // 不是注册用户
            userNameView.setText("未注册的用户");
            ViewUtil.setVisibilityIfChanged(inviteButton, View.VISIBLE);
            ViewUtil.setVisibilityIfChanged(alreadyMemberButton, View.GONE);
        }
    }

    // Runs after a successful query; the letter listener receives the adapter's index map as it
    // exists at this moment.
    private void refreshContactList() {
        if (contacts.size() > 0) {
            adapter.setContacts(contacts);
            letterListView
                    .setOnTouchingLetterChangedListener(new LetterSelectListener(adapter.getLetterIndex()));
            showEmptyView(false);
        } else {
            showEmptyView(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only back key presses are handled here; every other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleBack();
            handled = true;
        }
        return handled;
    }

    protected void showEmptyView(boolean isShow) {
        if (isShow) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
        }
    }

    private void switchPanel(int state) {

        if (state == STATE_SEARCH) {
            ViewUtil.setVisibilityIfChanged(contactLayout, View.VISIBLE);
            ViewUtil.setVisibilityIfChanged(findUserLayout, View.GONE);
            currentState = STATE_SEARCH;
        } else if (state == STATE_RESULT) {
            ViewUtil.setVisibilityIfChanged(contactLayout, View.GONE);
            ViewUtil.setVisibilityIfChanged(findUserLayout, View.VISIBLE);
            currentState = STATE_RESULT;
        }
    }

    // Removes the overlay before finishing, so it is not left attached to the window manager.
    private void closeActivity() {
        if (windowManager != null) {
            if (letterOverlay != null) {
                windowManager.removeView(letterOverlay);
            }
        }
        InviteHomeMemberActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        // getParent checks that the overlay is still attached, because closeActivity may already
        // have removed it.
        if (windowManager != null && letterOverlay != null && letterOverlay.getParent() != null) {
            windowManager.removeView(letterOverlay);
        }
        super.onDestroy();
    }


    // Goes through runOnUiThread so worker threads can call this method and hideProgress.
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressLayout, View.VISIBLE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
            }
        });
    }

}
