/*
 * Runs the invite-family-member screen end to end on Robolectric, reached from the health-record
 * page. The contacts authority is served by one of two in-test providers that return fixed rows,
 * so each test knows the exact list the screen should build. The first test invites a contact row,
 * then searches three numbers against the server store and invites a user from another home. The
 * second checks that rows with a null name or null number do not stop the search box from
 * filtering. The searched helper waits for the progress layer to hide before it reads the result.
 */
package com.brametra.mobile.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.ui.health.HealthRecordActivity;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 邀请家庭成员（从健康档案的成员页进入）：通讯录列出联系人，成员标“已添加”，点“邀请”或按号码向服务器查找后邀请，向服务器发出 user.invite。 */
@RunWith(RobolectricTestRunner.class)
public class InviteHomeMemberJobTest {

    /** 手机通讯录（系统的联系人提供者） */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored, so every query returns the same rows.
         * Each row carries four values, so the caller's projection must have exactly four columns
         * in id, name, number, sort-key order, or MatrixCursor.addRow throws
         * IllegalArgumentException.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1, "张三", "13800138001", "zhang san"});
            c.addRow(new Object[] {2, "李四", "13800138002", "li si"});
            c.addRow(new Object[] {3, "老婆", "139-0013-9000", "lao po"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** 通讯录里另有一个没有名字的联系人和一个没有号码的联系人 */
    public static class ContactsWithBlanks extends Contacts {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cast holds because the parent query always builds a MatrixCursor, so two more
            // rows can be added to the three it returns.
            MatrixCursor c = (MatrixCursor) super.query(uri, projection, selection, args, order);
            c.addRow(new Object[] {4, null, "13800138004", ""});
            c.addRow(new Object[] {5, "王五", null, "wang wu"});
            return c;
        }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void contactRowInvitesThatNumber() throws Exception {
        // Registering under the "com.android.contacts" authority sends the app's contact queries
        // to this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Device device = new Device();
        Activity main = device.signIn();
        // 成员在哪里显示就从哪里邀请：“我的” → 健康（家庭成员的健康档案）→ 邀请
        device.click(R.id.rl_tabItemEhome);
        GridView grid = main.findViewById(R.id.gv_modules);
        Device.tap(device, grid, "健康");
        device.waitFor(HealthRecordActivity.class, 3000);
        Device.tap(device, device.top().getWindow().getDecorView(), "邀请");
        device.waitFor(InviteHomeMemberActivity.class, 3000);
        device.step(500);
        ListView list = device.top().findViewById(R.id.list_view);
        // The three provider rows produce three list items, so nothing is dropped or merged.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("张三", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
        // 登录时载入了家庭成员：已是成员的号码不再给“邀请”
        assertEquals("已添加", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.add_friend_text)).getText().toString());
        // Row 1 is 李四, who is not a member, so its invite control is live.
        android.view.View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.add_friend_Layout).performClick();
        // Polls up to 50 steps of 100 ms, about five seconds, until the confirmation toast
        // appears.
        for (int i = 0; i < 50 && !"邀请已发出".equals(ShadowToast.getTextOfLatestToast()); i++) device.step(100);
        assertEquals("邀请已发出", ShadowToast.getTextOfLatestToast());

        // 输入手机号向服务器查找：成员显示“已是家庭成员”，别家的注册用户与未注册的号码可邀请
        synchronized (StandIns.server.store) {
            StandIns.server.store.newHome(StandIns.server.store.newUser("13700137000", "老王"), "老王家");
        }
        EditText input = device.top().findViewById(R.id.edt_search_mobile);
        input.setText("13900139000");
        assertEquals("已注册的用户", searched(device));
        // 13900139000 is already a member, so the already-member button shows instead of an invite
        // button.
        assertTrue(device.top().findViewById(R.id.btn_already_home_member).isShown());
        input.setText("13600136000");
        assertEquals("未注册的用户", searched(device));
        input.setText("13700137000");
        assertEquals("已注册的用户", searched(device));
        assertEquals("13700137000", ((TextView) device.top().findViewById(R.id.search_user_mobile)).getText().toString());
        assertTrue(device.top().findViewById(R.id.btn_invite_register).isShown());
        device.click(R.id.btn_invite_register);
        // Waits for the progress layer to hide, which marks the end of the invite request.
        for (int i = 0; i < 50 && device.top().findViewById(com.baidu.duer.sdk.R.id.progress).isShown(); i++) device.step(100);
        assertEquals("邀请已发出", ShadowToast.getTextOfLatestToast());
    }

    /** 没有名字或没有号码的联系人不妨碍在搜索框里按姓名、号码筛选 */
    @Test
    public void searchFiltersPastContactsWithoutNameOrNumber() throws Exception {
        Robolectric.setupContentProvider(ContactsWithBlanks.class, "com.android.contacts");
        Device device = new Device();
        Activity main = device.signIn();
        device.click(R.id.rl_tabItemEhome);
        Device.tap(device, main.findViewById(R.id.gv_modules), "健康");
        device.waitFor(HealthRecordActivity.class, 3000);
        Device.tap(device, device.top().getWindow().getDecorView(), "邀请");
        device.waitFor(InviteHomeMemberActivity.class, 3000);
        device.step(500);
        ListView list = device.top().findViewById(R.id.list_view);
        // Five rows means the contacts with a null name and a null number are still listed.
        assertEquals(5, list.getAdapter().getCount());
        EditText input = device.top().findViewById(R.id.edt_search_mobile);
        input.setText("张");
        device.step(300);
        // Only 张三 contains "张".
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("张三", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
        // The prefix matches 13800138001, 13800138002 and 13800138004, which gives 3. The dashed
        // number does not match, and 王五 has no number.
        input.setText("1380013800");
        device.step(300);
        assertEquals(3, list.getAdapter().getCount());
    }

    /** 等查找结束（进度层隐去），返回结果页显示的用户状态 */
    private static String searched(Device device) throws Exception {
        // The first step lets the search start, so the progress check below does not pass before
        // the layer appears.
        device.step(300);
        for (int i = 0; i < 50 && device.top().findViewById(com.baidu.duer.sdk.R.id.progress).isShown(); i++) device.step(100);
        assertFalse(device.top().findViewById(com.baidu.duer.sdk.R.id.progress).isShown());
        return ((TextView) device.top().findViewById(R.id.search_user_name)).getText().toString();
    }
}
