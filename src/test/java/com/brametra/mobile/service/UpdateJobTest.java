package com.brametra.mobile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.brametra.mobile.biz2.ServerVersionBiz;
import com.brametra.sdk.api.AppConfig;
import com.cy_life.mobile.woxi.R;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The main screen's version check offers a newer version; "立即下载" downloads it whole and asks to install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void newerVersionIsOfferedDownloadedWholeAndInstalled() throws Exception {
        // 300 * 1024 + 17 = 307217 bytes, so the length is not a multiple of 1 KiB; seed 7 gives
        // the same content on every run.
        byte[] apk = new byte[300 * 1024 + 17];
        new Random(7).nextBytes(apk);
        // size must equal apk.length and down_url must point at the path just put in files.
        synchronized (StandIns.server.store) {
            StandIns.server.store.files.put("/app/woxi-9.9.9.apk", apk);
            StandIns.server.store.appVersion.put("app_ver", "9.9.9");
            StandIns.server.store.appVersion.put("upd_flag", "2");
            StandIns.server.store.appVersion.put("tip_flag", "1");
            StandIns.server.store.appVersion.put("size", String.valueOf(apk.length));
            StandIns.server.store.appVersion.put("down_url", StandIns.server.baseUrl() + "/app/woxi-9.9.9.apk");
        }
        // 手机有 SD 卡且空间足够
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = Environment.getExternalStorageDirectory() + "/Android/data/" + AppConfig.package_name + "/cache/app";
        // Stats are registered for the path both with and without a trailing slash, so a lookup in
        // either form finds free space.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        ShadowStatFs.registerStats(dir + "/", 100000, 100000, 100000);
        Device device = new Device();
        device.signIn();
        Dialog dialog = null;
        // Advances the device clock in 100 ms steps, at most 10 s, until a dialog exists.
        for (int t = 0; t < 10000 && (dialog = ShadowDialog.getLatestDialog()) == null; t += 100) device.step(100);
        assertNotNull("no update dialog", dialog);
        assertTrue(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().contains("9.9.9"));
        // The test finds the download button by its text, which btn_negative carries here.
        Button download = (Button) dialog.findViewById(R.id.btn_negative);
        assertEquals("立即下载", download.getText().toString());
        download.performClick();

        // UpdateService 下载 (FileDownloader 分段 Range 请求) 后发出安装意图
        Application app = RuntimeEnvironment.getApplication();
        // Each round idles 100 ms of main-looper time and sleeps 20 ms for the real network
        // download, for at most 150 rounds; getNextStartedActivity consumes what it returns, so
        // activities that are not ACTION_VIEW are skipped.
        device.step(100);
        Intent install = null;
        for (int t = 0; t < 15000 && install == null; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install = next;
        }
        assertNotNull("no install intent", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file path comes from the intent's data, and the file is expected to be e_life_tv.apk
        // in the cache/app folder.
        File file = new File(install.getData().getPath());
        assertTrue(file.getPath().endsWith("/Android/data/" + AppConfig.package_name + "/cache/app/e_life_tv.apk"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    /** With the version server out of reach, the check gives up after a few tries and reports failure (3). */
    @Test
    public void versionCheckWithTheServerOutOfReachEndsInFailure() throws Exception {
        new Device().signIn();
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so connecting is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        List<Integer> reported = new ArrayList<>();
        // Records each message's what on the main looper; the callback returns add's result, true,
        // so the message counts as handled.
        Handler handler = new Handler(Looper.getMainLooper(), m -> reported.add(m.what));
        String url = AppConfig.CHECK_VERSION_URL_NEW;
        // The static URL is changed for this test only; finally puts it back even when an
        // assertion fails.
        AppConfig.CHECK_VERSION_URL_NEW = "http://127.0.0.1:" + closedPort + "/app_om.php";
        try {
            // The check runs on its own thread and is joined for up to 20 s; if it is still alive,
            // it has not given up.
            Thread check = new Thread(() -> ServerVersionBiz.checkAppVersion(handler));
            check.start();
            check.join(20000);
            assertFalse("still asking", check.isAlive());
        } finally {
            AppConfig.CHECK_VERSION_URL_NEW = url;
        }
        // Messages posted to the handler are only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(3), reported);
    }
}
