/*
 * Builds an InviteMemberAdapter straight from twelve ContentValues contacts and checks that rows 5
 * and 11 each show their own name rather than a recycled one.
 */
package com.brametra.mobile.ui.home;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brametra.mobile.AppRuntime;
import com.cy_life.mobile.woxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** 邀请家庭成员：通讯录每一行显示自己的联系人。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class InviteMemberAdapterTest {

    @Test
    public void eachRowShowsItsOwnContact() {
        List<ContentValues> contacts = new ArrayList<>();
        // The numbers repeat with i % 10, so rows 1 and 11 share a number and only the name tells
        // them apart.
        for (int i = 0; i < 12; i++) {
            ContentValues cv = new ContentValues();
            cv.put("name", "联系人" + i);
            cv.put("number", "1380000000" + (i % 10));
            cv.put("sort_key", "");
            contacts.add(cv);
        }
        InviteMemberAdapter adapter = new InviteMemberAdapter(RuntimeEnvironment.getApplication(), contacts);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A null convertView makes each call inflate a fresh row, so each result depends only on
        // its position.
        View row5 = adapter.getView(5, null, parent);
        View row11 = adapter.getView(11, null, parent);

        assertEquals("联系人5", ((TextView) row5.findViewById(R.id.name)).getText().toString());
        assertEquals("联系人11", ((TextView) row11.findViewById(R.id.name)).getText().toString());
    }
}
