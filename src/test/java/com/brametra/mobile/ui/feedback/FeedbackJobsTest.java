/*
 * Signs in and opens settings, then help and feedback, and checks the first FAQ's detail. It then
 * fills the feedback form with text, both check boxes and one picture, submits it, and compares
 * the feedback the server stored before and after. The feedback helper copies the first home's
 * list under the store's lock.
 */
package com.brametra.mobile.ui.feedback;

import static com.cy_life.mobile.woxi.dev.Device.find;
import static com.cy_life.mobile.woxi.dev.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brametra.mobile.ui.newmain.SettingsActivity;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.cloud.Store;

/** 设置 → 帮助反馈：常见问题详情；意见反馈带图片与日志提交到服务器。 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    static List<Map<String, Object>> feedback() {
        synchronized (StandIns.server.store) {
            Store.Home h = StandIns.server.store.homes.values().iterator().next();
            // The list is copied while locked, so a count taken before the submit is not changed
            // by later store updates.
            return new ArrayList<>(h.feedback);
        }
    }

    @Test
    public void faqAndFeedbackWithPictureAndLogs() throws Exception {
        Device device = new Device();
        device.signIn();
        device.click(com.brametra.sdk.R.id.rl_menu);
        Activity settings = device.waitFor(SettingsActivity.class, 3000);
        tap(device, settings.getWindow().getDecorView(), "帮助反馈");
        Activity help = device.waitFor(HelpAndFeedbackActivity.class, 3000);

        // 常见问题 → 详情
        ListView faq = (ListView) help.findViewById(R.id.lv_helps);
        // A click on the first FAQ row opens its detail screen.
        faq.performItemClick(faq.getChildAt(0), 0, 0);
        Activity detail = device.waitFor(HelpDetailActivity.class, 3000);
        // The first question's text starts with "1、", and its answer must not be empty.
        assertTrue(((TextView) detail.findViewById(R.id.txt_question)).getText().toString().startsWith("1、"));
        assertTrue(((TextView) detail.findViewById(R.id.txt_answer)).getText().length() > 0);
        detail.onBackPressed();
        device.step(300);

        // 意见反馈：文字、一张图片（图库返回 paths）、允许联系与上传日志
        device.click(R.id.layout_btn_right);
        Activity form = device.waitFor(FeedbackActivity.class, 3000);
        ((EditText) form.findViewById(R.id.edt_feedback)).setText("场景执行后窗帘没有动");
        // The 10 characters typed leave 246, so the counter counts down from 256.
        assertEquals("还可以输入246个字符", ((TextView) form.findViewById(R.id.txt_tip)).getText().toString());
        ((CheckBox) form.findViewById(R.id.cb_allow_contact)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.cb_allow_upload)).setChecked(true);
        device.click(R.id.btn_add_attachment);
        Activity gallery = device.top();
        assertEquals("MediaGalleryActivity", gallery.getClass().getSimpleName());
        // The form asks the gallery for at most 3 pictures.
        assertEquals(3, gallery.getIntent().getIntExtra("select_max", 0));
        // Writes a real 40×30 JPEG into the gallery's cache so the form has a readable file to
        // attach.
        File pic = new File(gallery.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(pic.getAbsolutePath());
        gallery.setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        gallery.finish();
        device.step(100);
        // The result is delivered to the form directly, with the gallery's own intent as the
        // request and the paths list as the data.
        shadowOf(form).receiveResult(gallery.getIntent(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("paths", paths));
        // One picture adds one view to the attachment container.
        assertEquals(1, ((LinearLayout) form.findViewById(R.id.layout_attachment_container)).getChildCount());

        int before = feedback().size();
        device.click(R.id.btn_feedback_submit);
        // Polls in 200 ms steps for at most 10 s until the form finishes after the submit.
        for (int t = 0; t < 10000 && !form.isFinishing(); t += 200) device.step(200);
        assertTrue(form.isFinishing());
        assertEquals("提交反馈问题成功！", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> all = feedback();
        assertEquals(before + 1, all.size());
        // The newest entry is the last one in the list.
        Map<String, Object> sent = all.get(all.size() - 1);
        assertEquals("场景执行后窗帘没有动", sent.get("content"));
        assertTrue(sent.toString(), String.valueOf(sent.get("img_url1")).length() > 0);
        // callback_able "1" comes from the ticked contact box.
        assertEquals("1", sent.get("callback_able"));
        // The ticked upload box makes the log list name files under app_log/.
        assertTrue(sent.toString(), String.valueOf(sent.get("log_list")).contains("app_log/"));
    }
}
