package com.brametra.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.brametra.database.DBManager;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.AppSettings;
import com.brametra.mobile.device.WiseDeviceManager;
import com.cy_life.mobile.woxi.dev.Device;
import com.cy_life.mobile.woxi.dev.StandIns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudServer;
import stub.cloud.Store;

/** The background pieces a signed-in run starts (cell location, time tick, missing messages, notification cleanup, boot). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Scans the broadcasts Robolectric has recorded for the application since the last clear and
     * returns true on the first whose action matches; action must not be null because equals is
     * called on it.
     */
    private static boolean broadcast(Application app, String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void hubOnlineMissingMessagesNotificationCleanupAndBoot() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Permission, operator and cell are in place before signIn, so the cell is already there
        // when the signed-in device starts reporting its position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46000");
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 4301 and cell id 20851; the wait below compares the server's "cellid" as a string
        // with "20851".
        cell.setLacAndCid(4301, 20851);
        shadowOf(tm).setCellLocation(cell);
        Device device = new Device();
        device.signIn();
        final Store.Home home;
        // The home record is looked up once under the lock and then read by the wait conditions.
        synchronized (StandIns.server.store) {
            home = StandIns.server.store.homeOf(CloudServer.DEMO_MOBILE);
        }

        // LocationService (随登录启动): 上报基站位置 rpt.pos
        PushJobsTest.await(device, () -> home.position != null && "20851".equals(String.valueOf(home.position.get("cellid"))));

        // TimeTickBcReceiver (MainActivity): 主机离线时查询 box_status, status 0 → box_online
        WiseDeviceManager.getCenterDev().b_online = false;
        // The tick triggers the check; the wait needs both the flag back to true and the
        // box_online broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        PushJobsTest.await(device, () -> WiseDeviceManager.getCenterDev().b_online && broadcast(app, "com.brametra.notice.box_online"));

        // MissingMsgTask (MissingMsgScheduler 每 300 s): 推送丢失的邀请由 query.msg 补取入库并广播刷新
        String msgId = "lost-" + System.nanoTime();
        // send_time is one minute ahead, in "yyyy-MM-dd HH:mm:ss"; nanoTime makes the id unique to
        // this run, so the lookup below can only find the row this run added.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        synchronized (StandIns.server.store) {
            // src_home_id "h-lost" is the home id the database lookup below uses to find the
            // message.
            home.sysMsgs.add(Store.m("msg_id", msgId, "msg_type", "1", "send_time", later, "msg_content", "邀请你加入家庭",
                    "src_home_id", "h-lost", "src_home_name", "邻居家", "src_home_icon", "", "src_mobile", "13700137009",
                    "src_user_name", "邻居", "src_user_icon", "", "dest_home_id", home.id, "dest_home_name", "",
                    "dest_home_icon", "", "dest_mobile", CloudServer.DEMO_MOBILE, "dest_user_name", "", "dest_user_icon", ""));
        }
        // Clearing recorded broadcasts first means the refresh check can only pass on a broadcast
        // sent by this run of the task.
        shadowOf(app).clearBroadcastIntents();
        // The task is run directly on the test thread instead of waiting for its schedule, so the
        // assertions that follow see its result at once.
        new MissingMsgTask(app, "LoadMissingMsgTask").run();
        assertNotNull(DBManager.getSysMsgByMsgId("h-lost", msgId));
        assertTrue(broadcast(app, "brametra.refresh.msg"));

        // CleanNotifyTask (每次登录成功后每 10 s): 新设备通知 123 超过 3 分钟后清除
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIns.server.announceNewDevice(home.id, "CHIP-BG-1", 20, "背景测试插座", 0);
        // The wait also needs startTime above 0, because the next step subtracts from it.
        PushJobsTest.await(device, () -> shadowOf(nm).getNotification(123) != null && AppRuntime.startTime > 0);
        // Moving startTime back four minutes makes the notification look older than the
        // three-minute limit; the loop then polls every 200 ms for at most 60 rounds (12 s) with
        // real sleeps.
        AppRuntime.startTime -= 4 * 60 * 1000;
        for (int t = 0; t < 12000 && shadowOf(nm).getNotification(123) != null; t += 200) Thread.sleep(200);
        assertNull(shadowOf(nm).getNotification(123));
        // After removing the notification, the cleanup is expected to have reset startTime to 0.
        assertEquals(0, AppRuntime.startTime);

        // BootReceiver: 开机后 (已同意时) 启动 TVBoxService; 未同意时不启动
        AppSettings.setAgreeServiceRun(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver before the check; null means no service
        // was started while the agreement was off.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // getNextStartedService consumes what it returns, so the second check only sees a service
        // started after the agreement was turned on.
        AppSettings.setAgreeServiceRun(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(TVBoxService.class.getName(), started.getComponent().getClassName());
    }
}
