/*
 * Tests the health module. A blood-sugar record placed in the store for user 13900139000 must show
 * on the second member page and be deleted from there. The weight history opens an eight-row
 * detail, and the profile popup refuses out-of-range age and height before reporting the member.
 * Weight values must still read correctly when the default locale writes decimals with a comma.
 * The helpers has and page read a store record list and find the attached health fragment for a
 * pager position.
 */
package com.brametra.mobile.ui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brametra.mobile.ui.slidelistview.SlideMenuListView;
import com.brametra.sdk.device2.FamilyMemberInfo;
import com.brametra.sdk.device2.SimpleRecord;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.Store;

/** “我的”→“健康”：成员档案、历史记录、体重详情、删除某成员的记录；完善档案信息的范围。 */
@RunWith(RobolectricTestRunner.class)
public class HealthJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Returns true if any record's id equals the given id. The list is read under the store's lock
     * because the app's delete changes it.
     */
    private static boolean has(List<Map<String, Object>> records, String id) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> r : records) if (id.equals(r.get("id"))) return true;
            return false;
        }
    }

    @Test
    public void healthGridShowsRecordsDetailsAndDeletesAMembersBloodSugar() throws Exception {
        Store store = StandIns.server.store;
        Store.User wife;
        String bloodId;
        synchronized (store) {
            wife = store.users.get("13900139000");
            // store.next() gives a fresh id, kept as a string so it can be compared with the list
            // item's name later.
            bloodId = String.valueOf(store.next());
            // Adds a blood-sugar record with value 6.8 and result "0", so this user has exactly
            // one entry to delete.
            wife.blood.add(Store.m("id", bloodId, "blood", 6.8, "result", "0", "measure_time", Store.ago(90)));
        }
        Device device = new Device();
        device.signIn();
        device.click(R.id.rl_tabItemEhome);
        device.step(500);
        ((GridView) device.top().findViewById(R.id.gv_modules)).performItemClick(null, 3, 0);
        HealthRecordActivity record = (HealthRecordActivity) device.waitFor(HealthRecordActivity.class, 5000);
        // The 2 s step lets the member pages and their latest values load before the screen is
        // read.
        device.step(2000);
        List<String> texts = new ArrayList<>();
        device.screen(null, texts);
        assertTrue(texts.toString(), texts.contains("演示用户") && texts.contains("68.5kg"));

        // 体重历史 → 点一行 → 体重详情 8 项
        Fragment own = page(record, 0);
        own.getView().findViewById(R.id.llayout_enter_weight).performClick();
        HealthHistoryDataActivity history = (HealthHistoryDataActivity) device.waitFor(HealthHistoryDataActivity.class, 5000);
        SlideMenuListView list = (SlideMenuListView) history.findViewById(R.id.list_health_data);
        // Waits up to 50 rounds of 100 ms for the list to get its adapter.
        for (int t = 0; t < 50 && list.getAdapter() == null; t++) device.step(100);
        // The signed-in data holds one weight record.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        HealthDetailsActivity details = (HealthDetailsActivity) device.waitFor(HealthDetailsActivity.class, 3000);
        // The weight detail shows eight value rows.
        assertEquals(8, ((LinearLayout) details.findViewById(R.id.llayout_datas)).getChildCount());
        details.finish();
        device.step(200);
        // The title bar logo closes the history and returns to the record screen.
        history.findViewById(R.id.sub_title_bar_logo).performClick();
        device.waitFor(HealthRecordActivity.class, 3000);

        // 翻到小美的页，进血糖历史，左滑删除第一条：删的是小美的记录
        ((ViewPager) record.findViewById(R.id.vp_health_info)).setCurrentItem(1);
        // page() needs a fragment whose view exists, so the pager is given 1.5 s to build the
        // second page.
        device.step(1500);
        page(record, 1).getView().findViewById(R.id.layout_enter_bloodsugar).performClick();
        history = (HealthHistoryDataActivity) device.waitFor(HealthHistoryDataActivity.class, 5000);
        list = (SlideMenuListView) history.findViewById(R.id.list_health_data);
        for (int t = 0; t < 50 && list.getAdapter() == null; t++) device.step(100);
        assertEquals("血糖数据", ((TextView) history.findViewById(R.id.sub_title_bar_title)).getText().toString());
        // Each list item's name field holds the record id, so the first row must be the record
        // added above.
        assertEquals(bloodId, ((SimpleRecord) list.getAdapter().getItem(0)).name);
        // The first row's second child is its swipe menu, and that menu's first child is clicked
        // directly as the delete action.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        menu.getChildAt(0).performClick();
        device.step(1500);
        assertFalse(has(wife.blood, bloodId));
        // 删的是最后一条：列表清空，只显示“没有数据”
        SlideMenuListView rows = list;
        // Waits up to 5000 ms for the list to drop to zero rows.
        com.cy_life.mobile.woxi.dev.Device.waitUntil(device, () -> rows.getCount() == 0, 5000);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.ll_empty_view_layout).getVisibility());
    }

    @Test
    public void completeProfileRefusesAgeOrHeightOutOfRangeThenReportsTheMember() {
        // A bare activity is enough to host the popup, so no app screen is opened.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FamilyMemberInfo member = new FamilyMemberInfo();
        member.sign_name = "小美";
        // A one-element array lets the callback lambda hand the reported member back to the test.
        final FamilyMemberInfo[] got = {null};
        new CompleteUserInfoPopWin(activity, member, info -> got[0] = info);
        // The constructor shows the popup, and the application's shadow returns the last popup
        // window shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals("完善小美档案信息", ((TextView) content.findViewById(R.id.txt_title)).getText().toString());

        ((EditText) content.findViewById(R.id.edt_age)).setText("121");
        ((EditText) content.findViewById(R.id.edt_height)).setText("172");
        content.findViewById(R.id.btn_modify_home_ok).performClick();
        // Age 121 is refused, since the allowed range is 0 to 120.
        assertEquals("请输入正确年龄，范围（0-120）。", ShadowToast.getTextOfLatestToast());
        ((EditText) content.findViewById(R.id.edt_age)).setText("35");
        ((EditText) content.findViewById(R.id.edt_height)).setText("19");
        content.findViewById(R.id.btn_modify_home_ok).performClick();
        // Height 19 is refused, since the allowed range is 20 to 300.
        assertEquals("请输入正确的身高，范围（20-300）。", ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the callback.
        assertNull(got[0]);

        ((EditText) content.findViewById(R.id.edt_height)).setText("172");
        // Age 35 is still in its field, so with a height of 172 both values are now valid.
        content.findViewById(R.id.btn_modify_home_ok).performClick();
        assertEquals(35, got[0].age);
        assertEquals(172, got[0].height);
        // A valid save reports the member with 35 and 172 and closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void weightHistoryAndDetailsOpenOnAPhoneWithDecimalCommas() throws Exception {
        // The default locale is saved so the finally block can restore it for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // 小数点是逗号的手机：68,5
        try {
            Device device = new Device();
            device.signIn();
            device.click(R.id.rl_tabItemEhome);
            device.step(500);
            ((GridView) device.top().findViewById(R.id.gv_modules)).performItemClick(null, 3, 0);
            HealthRecordActivity record = (HealthRecordActivity) device.waitFor(HealthRecordActivity.class, 5000);
            device.step(2000);
            page(record, 0).getView().findViewById(R.id.llayout_enter_weight).performClick();
            HealthHistoryDataActivity history = (HealthHistoryDataActivity) device.waitFor(HealthHistoryDataActivity.class, 5000);
            SlideMenuListView list = (SlideMenuListView) history.findViewById(R.id.list_health_data);
            for (int t = 0; t < 50 && list.getAdapter() == null; t++) device.step(100);
            device.step(200);
            // Even under a comma locale, the fat rate must read 18.5 with a dot.
            assertEquals("18.5", ((TextView) list.getChildAt(0).findViewById(R.id.txt_fat_rate)).getText().toString());
            list.performItemClick(null, 0, 0);
            HealthDetailsActivity details = (HealthDetailsActivity) device.waitFor(HealthDetailsActivity.class, 3000);
            LinearLayout rows = (LinearLayout) details.findViewById(R.id.llayout_datas);
            assertEquals("68.5kg", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_value)).getText().toString());
            // The detail's first two rows are weight and fat rate, each with its unit.
            assertEquals("18.5%", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_value)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    private static Fragment page(HealthRecordActivity record, int pos) {
        // Looks for a HealthFragment whose pos argument matches and whose view exists; pages still
        // being built have no view.
        for (Fragment f : record.getSupportFragmentManager().getFragments())
            if (f instanceof HealthFragment && f.getArguments().getInt("pos") == pos && f.getView() != null) return f;
        // Reached when no attached page matches the position.
        throw new AssertionError("no page " + pos);
    }
}
