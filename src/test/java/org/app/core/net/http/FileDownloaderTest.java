/*
 * Checks FileDownloader against a local JDK HttpServer that serves a fixed block of random bytes
 * at one path and honours byte ranges. The listener records the finished path, or the error
 * reason, and releases a latch. The test then requires the reported path to be the target and the
 * file on disk to equal the served bytes.
 */
package org.app.core.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** APK download (UpdateService/DownService): three ranged threads rebuild the served file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDownloaderTest {

    private final byte[] apk = new byte[10001];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The fixed seed 7 makes every run serve the same 10001 bytes.
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk/woxi.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = apk.length - 1;
            int status = 200;
            if (range != null) {
                // Only the form bytes=FROM-TO with both ends given matches; an open range such as
                // bytes=5000- fails the assertion in the handler.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
                assertTrue(m.matches());
                from = Integer.parseInt(m.group(1));
                to = Integer.parseInt(m.group(2));
                status = 206;
            }
            // The declared length is exactly the number of bytes written; for example,
            // bytes=0-3332 gives 206 with 3333 bytes, and no Range header gives 200 with all
            // 10001.
            ex.sendResponseHeaders(status, to - from + 1);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(apk, from, to - from + 1);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsWholeFileInThreeBlocks() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apk");
        // Robolectric's StatFs shadow reports 10000 total, free and available blocks for the apk
        // directory path, which is given with a trailing slash.
        ShadowStatFs.registerStats(dir.getAbsolutePath() + "/", 10000, 10000, 10000);
        final File target = new File(dir, "woxi.apk");
        final CountDownLatch done = new CountDownLatch(1);
        // The one-slot array lets the anonymous listener store a result. The latch's countDown and
        // await make that write visible to the test thread.
        final String[] result = new String[1];

        FileDownloader downloader = new FileDownloader(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/woxi.apk", target.getAbsolutePath());
        downloader.setListener(new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int downloadedBytes, int totalBytes) {
            }

            @Override
            public void onComplete(String filePath) {
                result[0] = filePath;
                done.countDown();
            }

            @Override
            public void onError(String reason) {
                result[0] = "error: " + reason;
                done.countDown();
            }

            @Override
            public void onCancelled() {
            }
        });
        downloader.start();

        // A timeout means neither onComplete nor onError arrived. An error stores "error: " plus
        // the reason, which then fails the path comparison.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(target.getAbsolutePath(), result[0]);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }
}
