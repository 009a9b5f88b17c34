/*
 * Drives the scene screens on a simulated device and checks outcomes in the Store of the server
 * held by StandIns, not only in the UI. Some static helpers read that store under its lock: home,
 * dumb, sceneNamed, relationOf, str and script. Others locate views by their text: inRow, listRow,
 * popup and finishChild. The main test signs in once and runs two flows in order on the same scene
 * list activity, so the second flow sees what the first left behind. The Crontab test needs no
 * device.
 */
package com.brametra.mobile.ui.newscene;

import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static com.cy_life.mobile.woxi.dev.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brametra.mobile.ui.newscene.action.ActionEditActivity;
import com.brametra.mobile.ui.newscene.action.ActionSelectListActivity;
import com.brametra.mobile.view.PickerView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.cloud.Store;

/** 场景：我的→场景 网格、执行；添加/编辑/删除；动作选择与编辑。结果以替身服务器的状态为准。 */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING) // 登录的测试先跑（同一 JVM 里前一测试留下的静态状态会妨碍登录）
public class SceneJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once for the class, before any Device is built.
        StandIns.start();
    }

    /**
     * Returns the first home in the store, read under the store's lock. With no homes, next()
     * throws NoSuchElementException.
     */
    static Store.Home home() {
        Store store = StandIns.server.store;
        synchronized (store) {
            return store.homes.values().iterator().next();
        }
    }

    static Map<String, Object> dumb(String name) {
        // A linear search by dev_name over the home's dumb devices, where the first match wins. It
        // throws AssertionError when no name matches, so a missing device fails the test at once.
        for (Map<String, Object> d : home().dumb.values()) if (name.equals(d.get("dev_name"))) return d;
        throw new AssertionError("no device " + name);
    }

    /** 我的 tab → 服务网格“场景” */
    static Activity openScenes(Device device) throws Exception {
        try {
            device.signIn();
        } catch (AssertionError e) {
            // a later test of the same JVM: the start finds the user still signed in
            device.waitFor(com.brametra.mobile.ui.newmain.MainActivity.class, 30000);
        }
        // Waits until the app's dumb device list is non-empty, so the later scene screens have
        // devices to list.
        waitUntil(device, () -> !com.brametra.mobile.device.DeviceManager.getDumpDeviceList().isEmpty(), 10000);
        device.click(R.id.rl_tabItemEhome);
        device.step(1000);
        // The cell is found by its text, and its position is taken from the view. performItemClick
        // then fires the grid's item listener the way a tap would.
        GridView grid = (GridView) device.top().findViewById(R.id.gv_modules);
        View cell = find(grid, "场景");
        int pos = grid.getPositionForView(cell);
        grid.performItemClick(cell, pos, pos);
        device.waitFor(SceneMainActivity.class, 5000);
        // Waits until "添加场景" is rendered, then steps one more second before returning the top
        // activity.
        waitUntil(device, () -> find(device.top().getWindow().getDecorView(), "添加场景") != null, 10000);
        device.step(1000);
        return device.top();
    }

    /** Along one sign-in: the scene grid and run, SOS add, add/edit/delete with actions and timer. */
    @Test
    public void sceneGridRunAddEditDelete() throws Exception {
        // Added under the store lock before the Device signs in, so both devices already exist in
        // the store when the app starts.
        synchronized (StandIns.server.store) { // 一个两键的超键（演示家里的键都已关联）
            StandIns.server.store.newDumb(home(), 3, "双键超键", "书房", 0);
            StandIns.server.store.newDumb(home(), 27, "书房音箱", "书房", 0); // Wi-Fi 音箱：动作没有编辑页
        }
        Device device = new Device();
        // Both flows below receive this same scenes activity and check device.top() against it.
        Activity scenes = openScenes(device);
        gridRunsASceneAndAddsSos(device, scenes);
        addEditDeleteSceneWithActionsAndTimer(device, scenes);
    }

    private void gridRunsASceneAndAddsSos(Device device, Activity scenes) throws Exception {
        List<String> texts = new ArrayList<>();
        device.screen(null, texts);
        // The collected texts are the assertion message, so a failure prints what was on screen.
        assertTrue(texts.toString(), texts.contains("回家") && texts.contains("睡眠") && texts.contains("添加场景"));

        Map<String, Object> light = dumb("彩灯");
        View cell = find(scenes.findViewById(R.id.list_my_scene), "回家");
        // Climbs from the text view to the first ancestor holding img_scene_icon. Tapping that
        // icon runs the scene, and after 3 s the server must show status 1 for the light.
        View item = (View) cell.getParent();
        while (item.findViewById(R.id.img_scene_icon) == null) item = (View) item.getParent();
        item.findViewById(R.id.img_scene_icon).performClick();
        device.step(3000);
        assertEquals(1, ((Number) home().state.get(light.get("id")).get("status")).intValue());

        // 一键SOS：不选动作也能保存，紧急联系人（本人）交给服务器
        tap(device, scenes.findViewById(R.id.list_my_scene), "添加场景");
        Activity edit = device.waitFor(SceneEditActivity.class, 3000);
        // The test delivers focus itself. The first focus opens the icon popup that popup() then
        // reads.
        edit.onWindowFocusChanged(true);
        popup().findViewById(R.id.ll_scene_sos).performClick();
        device.step(300);
        // Choosing the SOS icon must reveal the contact row.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_contact).getVisibility());
        ((EditText) edit.findViewById(R.id.edit_new_scene_name)).setText("求助测试");
        device.click(R.id.rl_save);
        // Waits for both conditions: the scene exists on the server, and the edit screen has
        // closed back to the scene list.
        waitUntil(device, () -> sceneNamed("求助测试") != null && device.top() == scenes, 5000);
        Map<String, Object> sos = sceneNamed("求助测试");
        assertNotNull(sos);
        // Store fields are JSON values, so str compares them as plain text, not quoted JSON.
        assertEquals("3", str(sos.get("scene_logo")));
        assertEquals("2", str(sos.get("template_type")));
        assertTrue(script(sos), script(sos).contains("\"cmd\":\"sos\""));
        // The first sosNotify entry must be the demo user's own mobile.
        assertEquals(CloudServerMobile(), String.valueOf(home().sosNotify.get(0).get("mobile")));
        sosContactAndSuperKey(device, scenes);
    }

    /** 编辑一键SOS：紧急联系人页勾选小美，服务器记下；超键对话框关联一个超键的 1 号键，服务器记下 */
    private void sosContactAndSuperKey(Device device, Activity scenes) throws Exception {
        // The scene id is captured before editing, because the key relation is later looked up by
        // this id.
        String sceneId = str(sceneNamed("求助测试").get("scene_id"));
        tap(device, scenes.findViewById(R.id.list_my_scene), "求助测试");
        Activity edit = device.waitFor(SceneEditActivity.class, 3000);
        edit.onWindowFocusChanged(true);
        TextView contact = (TextView) edit.findViewById(R.id.tv_contact);
        device.click(R.id.rl_contact);
        Activity contacts = device.waitFor(ActionEditActivity.class, 3000);
        android.widget.ListView people = (android.widget.ListView) contacts.findViewById(R.id.listview);
        // Waits until the contact list has rows before checking that the first row starts
        // unchecked.
        waitUntil(device, () -> people.getCount() > 0, 5000);
        assertFalse(people.isItemChecked(0));
        tap(device, people, "小美  13900139000");
        assertTrue(people.isItemChecked(0));
        // Finishing from the title logo returns the selection. The wait then needs both the server
        // script to hold the second contact's number and the contact text to list both names.
        finishChild(device, R.id.sub_title_bar_logo);
        waitUntil(device, () -> script(sceneNamed("求助测试")).contains("13900139000")
                && "演示用户,小美".equals(contact.getText().toString()), 5000);
        assertEquals("演示用户,小美", contact.getText().toString());
        // The last sosNotify entry reflects the most recent save.
        assertEquals("13900139000", String.valueOf(home().sosNotify.get(home().sosNotify.size() - 1).get("mobile")));

        device.click(R.id.rl_super_key_control);
        Dialog keys = ShadowDialog.getLatestDialog();
        android.widget.ListView list = (android.widget.ListView) keys.findViewById(R.id.listview);
        int key = -1;
        // Scans rows for the super key's header row. key is set to i + 1, the row right after it,
        // which is expected to be its first key, "1号键".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("双键超键".equals(((TextView) row.findViewById(R.id.home_name)).getText().toString())) key = i + 1;
        }
        View keyRow = list.getAdapter().getView(key, null, list);
        assertEquals("1号键", ((TextView) keyRow.findViewById(R.id.item_name)).getText().toString());
        // Selecting the row and pressing the positive button sends the relation. The server must
        // then hold it with dev_channel "1".
        list.performItemClick(keyRow, key, key);
        keys.findViewById(R.id.positive_button).performClick();
        String keyId = String.valueOf(dumb("双键超键").get("id"));
        waitUntil(device, () -> relationOf(sceneId, keyId) != null, 5000);
        assertEquals("1", String.valueOf(relationOf(sceneId, keyId).get("dev_channel")));
        device.click(R.id.rl_back);
        device.waitFor(SceneMainActivity.class, 3000);
        // the relations push (cr.bulkupd) reached the app: opened again, the scene names its key
        device.step(1000);
        tap(device, scenes.findViewById(R.id.list_my_scene), "求助测试");
        TextView keyText = (TextView) device.waitFor(SceneEditActivity.class, 3000).findViewById(R.id.txt_relative_super_key);
        assertEquals("双键超键 1号键", keyText.getText().toString());
        device.click(R.id.rl_back);
        device.waitFor(SceneMainActivity.class, 3000);
    }

    /**
     * Matches uc_scene_id and dev_id as strings under the store lock. It returns null when nothing
     * matches, which the waitUntil callers treat as not yet present.
     */
    static Map<String, Object> relationOf(String sceneId, String devId) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> r : home().relations)
                if (sceneId.equals(String.valueOf(r.get("uc_scene_id"))) && devId.equals(String.valueOf(r.get("dev_id")))) return r;
        }
        return null;
    }

    static String CloudServerMobile() {
        // The demo user's mobile, expected as the first SOS contact.
        return stub.cloud.CloudServer.DEMO_MOBILE;
    }

    /** 定时的 cron 串：读出标签与时间，非法串取 18:00 每天 */
    @Test
    public void rulesCrontabReadsAndWritesTheRepeatCode() {
        // "30 7 * * * holiday" reads as minute 30 and hour 7, which gives 07:30 with the label
        // 仅节假日. Here setRepeatType(1) rewrites the tag to workday and keeps the time.
        Crontab c = new Crontab("30 7 * * * holiday");
        assertEquals("仅节假日 07:30", c.getRepeatTypeLabel() + " " + c.getTimeText());
        c.setRepeatType(1);
        assertEquals("30 7 * * * workday", c.toCronExpression());
        // The label from one invalid string and the time from another are joined in one assertion.
        // The invalid minute "0-5" also drops the workday tag, so the label reads 每天.
        assertEquals("每天 18:00", new Crontab("0-5 7 * * * workday").getRepeatTypeLabel() + " "
                + new Crontab("bad").getTimeText());
    }

    /** The row (list item) that shows the text: its view with the given id. */
    static View inRow(View root, String text, int id) {
        // Finds the text, then climbs parents until an ancestor contains the id, and returns that
        // view. It throws AssertionError if the text is not shown.
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" shown");
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /** Scrolls the list until a row shows the text; returns that row's view with the id. */
    static View listRow(Device device, android.widget.ListView list, String text, int id) throws Exception {
        // Each pass first checks for the text, then moves the selection to i and steps 50 ms so
        // new rows get laid out. After getCount passes, inRow fails if the text is still unseen.
        for (int i = 0; i < list.getCount(); i++) {
            if (find(list, text) != null) break;
            list.setSelection(i);
            device.step(50);
        }
        return inRow(list, text, id);
    }

    static View popup() {
        // Takes the most recent popup window from Robolectric's shadow of the application.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView();
    }

    /** The child finishes with a result (its view clicked); the test device hands it to the parent. */
    static void finishChild(Device device, int id) throws Exception {
        // The top activity is captured before the click. It must be finishing afterwards, and 500
        // ms of steps let its result reach the parent.
        Activity child = device.top();
        child.findViewById(id).performClick();
        assertTrue(child.isFinishing());
        device.step(500);
    }

    /**
     * Returns the first scene whose scene_name equals the name, read under the lock, or null when
     * none matches.
     */
    static Map<String, Object> sceneNamed(String name) {
        synchronized (StandIns.server.store) {
            for (Map<String, Object> s : home().scenes.values()) if (name.equals(str(s.get("scene_name")))) return s;
        }
        return null;
    }

    /** 替身服务器把 set.svc 的字段原样存为 JSON 值 */
    static String str(Object o) {
        // A JsonPrimitive's toString keeps JSON quotes, so "3" would read as "\"3\"", while
        // getAsString gives 3. Any other value goes through String.valueOf, so null becomes
        // "null".
        return o instanceof com.google.gson.JsonPrimitive ? ((com.google.gson.JsonPrimitive) o).getAsString() : String.valueOf(o);
    }

    static String script(Map<String, Object> scene) {
        // Decodes scene_script with Store.unb64 so the checks can search its text.
        return Store.unb64(str(scene.get("scene_script")));
    }

    private void addEditDeleteSceneWithActionsAndTimer(Device device, Activity scenes) throws Exception {
        tap(device, scenes.findViewById(R.id.list_my_scene), "添加场景");
        Activity edit = device.waitFor(SceneEditActivity.class, 3000);
        edit.onWindowFocusChanged(true); // 系统在窗口显示后给焦点（Device 不做）
        // 首次获得焦点：选择图标（回家）
        popup().findViewById(R.id.ll_scene_backHome).performClick();
        device.step(300);
        ((EditText) edit.findViewById(R.id.edit_new_scene_name)).setText("测试场景");

        // 定时：07:30 仅工作日
        device.click(R.id.rl_time_control);
        Dialog timer = ShadowDialog.getLatestDialog();
        ((PickerView) timer.findViewById(R.id.start_time_hour)).setSelectItem("07");
        ((PickerView) timer.findViewById(R.id.start_time_mins)).setSelectItem("30");
        // The timer dialog is set to hour 07 and minute 30 with 仅工作日. After confirming, the edit
        // screen shows the label followed by the time.
        tap(device, timer.getWindow().getDecorView(), "仅工作日");
        timer.findViewById(R.id.positive_button).performClick();
        assertEquals("仅工作日 07:30", ((TextView) edit.findViewById(R.id.txt_auto_run_time)).getText().toString());

        // 没有动作时不能保存
        device.click(R.id.rl_save);
        // Saving with no actions is refused with this toast, and no scene is created.
        assertEquals("动作列表不能为空", ShadowToast.getTextOfLatestToast());

        // 动作：插座（开关类，原地切换）与窗帘（编辑页：开到 40%）
        device.click(R.id.add_scene_action);
        Activity select = device.waitFor(ActionSelectListActivity.class, 3000);
        android.widget.ListView list = (android.widget.ListView) select.findViewById(R.id.list_scene_action_select);
        // 音箱的动作没有编辑页：编辑页自行关闭，回到动作列表
        listRow(device, list, "书房音箱", R.id.rl_scenelist_item).performClick();
        device.step(500);
        // The speaker's edit page closes itself, so the select list is still on top.
        assertEquals(select, device.top());
        // Tapping the select icon adds the switch-type action in place, with no edit page.
        listRow(device, list, "插座", R.id.rl_device_select_icon).performClick();
        // LED 编辑页：首次打开（模式未缓存）取回模式后选“浪漫”
        listRow(device, list, "彩灯", R.id.rl_scenelist_item).performClick();
        device.step(200);
        Activity led = device.waitFor(ActionEditActivity.class, 3000);
        PickerView modes = (PickerView) led.findViewById(R.id.wheel_view_led_color_mode);
        // Waits until the mode picker holds exactly two entries before choosing 浪漫.
        waitUntil(device, () -> modes.getSelectCount() == 2, 5000);
        led.findViewById(R.id.rb_adjust).performClick();
        modes.setSelectItem("浪漫");
        finishChild(device, R.id.sub_title_bar_logo);
        // The list is read again from the top activity after each child returns, instead of
        // reusing the earlier reference.
        list = (android.widget.ListView) device.top().findViewById(R.id.list_scene_action_select);
        listRow(device, list, "彩灯", R.id.rl_device_select_icon).performClick();
        listRow(device, list, "窗帘", R.id.rl_scenelist_item).performClick();
        device.step(200);
        Activity actionEdit = device.waitFor(ActionEditActivity.class, 3000);
        actionEdit.findViewById(R.id.rb_curtain_special_proportion).performClick();
        SeekBar bar = (SeekBar) actionEdit.findViewById(R.id.proportion_seekBar);
        // Drives the seek bar's listener in the order a drag delivers: start, progress 40 with
        // fromUser true, then stop. The saved script must then hold "adjust:40".
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 40, true);
        drag.onStopTrackingTouch(bar);
        finishChild(device, R.id.sub_title_bar_logo);
        list = (android.widget.ListView) device.top().findViewById(R.id.list_scene_action_select);
        listRow(device, list, "窗帘", R.id.rl_device_select_icon).performClick();
        finishChild(device, R.id.sub_title_bar_logo);
        // Three actions must reach the edit screen: socket, LED and curtain. The speaker row was
        // opened but not selected.
        assertEquals(3, ((android.widget.ListView) edit.findViewById(R.id.list_scene_actions)).getAdapter().getCount());

        device.click(R.id.rl_save);
        waitUntil(device, () -> sceneNamed("测试场景") != null && device.top() == scenes, 5000);
        Map<String, Object> added = sceneNamed("测试场景");
        // The failure message dumps the scenes, the last toast and the top activity.
        assertNotNull(home().scenes.values() + " " + ShadowToast.getTextOfLatestToast() + " " + device.top(), added);
        String sceneId = str(added.get("scene_id"));
        String script = script(added);
        // The trailing comma keeps an id such as 12 from matching 123.
        assertTrue(script, script.contains("\"dev_id\":" + dumb("插座").get("id") + ","));
        assertTrue(script, script.contains("\"cmd_content\":\"adjust:40\""));
        assertTrue(script, script.contains("\"cmd_content\":\"255,60,120,0\""));
        // Every timer is visited, and the last one for this scene decides timerSet.
        boolean timerSet = false;
        for (Map<String, Object> t : home().timers)
            if (sceneId.equals(String.valueOf(t.get("uc_scene_id")))) timerSet = "30 7 * * * workday".equals(t.get("cron_tab"));
        assertTrue(home().timers.toString(), timerSet);
        assertNotNull(find(scenes.findViewById(R.id.list_my_scene), "测试场景"));

        // 执行新场景：窗帘开到 40%
        inRow(scenes.findViewById(R.id.list_my_scene), "测试场景", R.id.img_scene_icon).performClick();
        final Map<String, Object> curtainState = home().state.get(dumb("窗帘").get("id"));
        // Polls the curtain's adjust value in the server state until it equals 40.
        waitUntil(device, () -> Integer.valueOf(40).equals(((Number) curtainState.get("adjust")).intValue()), 5000);
        assertEquals(40, ((Number) curtainState.get("adjust")).intValue());

        // 编辑：改名
        tap(device, scenes.findViewById(R.id.list_my_scene), "测试场景");
        device.waitFor(SceneEditActivity.class, 3000).onWindowFocusChanged(true);
        device.click(R.id.rl_more);
        tap(device, popup(), "编辑场景名");
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_content)).setText("改名场景");
        input.findViewById(R.id.btn_ok).performClick();
        waitUntil(device, () -> sceneNamed("改名场景") != null, 5000);
        // The rename keeps the same scene_id, so it updated the scene rather than adding a new
        // one.
        assertEquals(sceneId, str(sceneNamed("改名场景").get("scene_id")));

        // 删除
        device.click(R.id.rl_more);
        tap(device, popup(), "删除场景");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Deletion must remove the scene id from the server and return to the scene list.
        waitUntil(device, () -> !home().scenes.containsKey(sceneId) && device.top() == scenes, 5000);
        assertFalse(home().scenes.containsKey(sceneId));
        assertEquals(scenes, device.top());
    }
}
