package com.brametra.mobile.ui.home;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 邀请家庭成员：通讯录列出联系人，点某一行的“邀请”向服务器发出 user.invite。 */
@RunWith(RobolectricTestRunner.class)
public class InviteHomeMemberJobTest {

    /** 手机通讯录（系统的联系人提供者） */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1, "张三", "13800138001", "zhang san"});
            c.addRow(new Object[] {2, "李四", "13800138002", "li si"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void contactRowInvitesThatNumber() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Device device = new Device();
        device.signIn();
        device.top().startActivity(new Intent(device.top(), InviteHomeMemberActivity.class));
        device.waitFor(InviteHomeMemberActivity.class, 3000);
        device.step(500);
        ListView list = device.top().findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("张三", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.add_friend_Layout).performClick();
        for (int i = 0; i < 50 && !"邀请已发出".equals(ShadowToast.getTextOfLatestToast()); i++) device.step(100);
        assertEquals("邀请已发出", ShadowToast.getTextOfLatestToast());
    }
}
