package com.brametra.mobile.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.sync.UserManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * J11：安保推送 "alarm" 交给监听者，设备记为已触发并可按名称排序（名称缺省时为空串）。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class SecurityMgrTest {

    private final List<SecurityDevInfo> alarms = new ArrayList<SecurityDevInfo>();
    private final SecurityMgr.SecurityListener listener = new SecurityMgr.SecurityListener() {
        public void onClearAll() {}
        public void onDevAlarm(SecurityDevInfo info) { alarms.add(info); }
        public void onDevCleared(String devId) {}
        public void onSecurityState(boolean isOpen) {}
    };

    @After
    public void tearDown() {
        SecurityMgr.removeListener(listener);
        SecurityMgr.alarmDevices.clear();
    }

    @Test
    public void alarmPushReachesListeners() throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication());
        SecurityMgr.addListener(listener);
        JSONObject push = new JSONObject("{\"cmd\":\"alarm\",\"ios_msg_content\":\"门锁告警\","
                + "\"cmd_content\":{\"dev_id\":\"46\",\"dev_type\":\"46\",\"send_time\":\"20261216101112123\"}}");

        SecurityMgr.handleCommand(push);

        assertEquals(1, alarms.size());
        SecurityDevInfo info = alarms.get(0);
        assertEquals(46, info.dev_id);
        assertEquals(1, info.dev_trigger);
        assertNotNull(info.dev_name);
        assertNotNull(info.last_time);
        assertEquals(info, SecurityMgr.alarmDevices.get(46));
    }
}
