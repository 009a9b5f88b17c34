package com.brametra.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brametra.mobile.AppRuntime;
import com.cy_life.mobile.woxi.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 选图（意见反馈的调用方式）：最多选 select_max 张，完成时按 request_code 返回所选路径。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class MediaGalleryJobTest {

    /** 系统媒体库中的三张图片 */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored; each row has two values, so the
         * projection must have exactly two columns (id, path), or MatrixCursor.addRow throws
         * IllegalArgumentException.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Rows with ids 1 to 3 and paths /sdcard/DCIM/p1.jpg to p3.jpg.
            for (int i = 1; i <= 3; i++) c.addRow(new Object[] {i, "/sdcard/DCIM/p" + i + ".jpg"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void selectsUpToTheMaxAndReturnsThePaths() throws Exception {
        // "media" is the platform media store's authority, so the gallery's media queries reach
        // this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaGalleryActivity.class);
        intent.putExtra("type", "image");
        intent.putExtra("request_code", 1);
        intent.putExtra("select_type", 2);
        intent.putExtra("select_max", 2);
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.my_media_gridview);
        // At most 50 rounds of a 20 ms real sleep plus 100 ms of main-looper time, until the
        // adapter exists and has all three rows.
        for (int i = 0; i < 50 && (grid.getAdapter() == null || grid.getAdapter().getCount() < 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Each cell is built fresh with a null convertView; tapping its v_mask selects it, and
            // with select_max 2 the third tap is refused.
            View cell = grid.getAdapter().getView(i, null, grid);
            cell.findViewById(R.id.v_mask).performClick();
        }
        assertEquals("最多只能选择2张图片！", ShadowToast.getTextOfLatestToast());
        assertEquals("完成（2/2）", ((TextView) gallery.findViewById(R.id.txt_save)).getText().toString());

        // The expected result code 1 is the request_code put in the intent, so changing one means
        // changing the other.
        gallery.findViewById(R.id.sub_title_bar_txt).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(1, shadowOf(gallery).getResultCode());
        ArrayList<String> paths = shadowOf(gallery).getResultIntent().getStringArrayListExtra("paths");
        assertEquals(Arrays.asList("/sdcard/DCIM/p1.jpg", "/sdcard/DCIM/p2.jpg"), paths);
    }
}
