/*
 * Feeds HomeWeatherManager one biz.status broadcast and checks the room it reaches. The chain is
 * built by hand. A sensor sits in UserManager's device list and is located in "客厅". Scene s1
 * depends on that sensor's id. A cached room carries the same name. The push names only the scene,
 * so temperature and humidity can reach the room only through that chain.
 */
package com.brametra.mobile.ui.newmain.homeweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.DependDevice;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.newmain.model.UIRoomInfo;
import com.brametra.sdk.device2.DumbDevice;

import org.app.util.codec.base64.Base64Util;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/** 家庭天气：biz.status 推送把温湿度写进对应房间。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRuntime.class)
public class HomeWeatherManagerTest {

    @After
    public void tearDown() {
        // The manager and caches are static, so each is reset after the test to keep receivers,
        // rooms and scenes from leaking into other tests in the same JVM.
        HomeWeatherManager.unregister();
        HomeWeatherManager.tempHumInfos.clear();
        RoomCache.clear();
        SceneCache.clearScenes();
    }

    @Test
    public void bizStatusPushShowsTemperatureAndHumidityInTheRoom() {
        UserManager.init(RuntimeEnvironment.getApplication());
        DumbDevice sensor = new DumbDevice();
        sensor.dev_id = 5;
        sensor.dev_type = 13;
        sensor.ctl_type = "99";
        sensor.dev_locate = "客厅";
        UserManager.getUserInfo().dump_device_list = new ArrayList<>(Collections.singletonList(sensor));

        SceneInfo scene = new SceneInfo();
        scene.scene_id = "s1";
        scene.scene_type = 3;
        DependDevice dep = new DependDevice();
        // The dependency holds the id as the string "5", which matches sensor.dev_id 5 only as
        // text.
        dep.dev_id = "5";
        scene.depend_dev_list.add(dep);
        SceneCache.setScenes(Collections.singletonList(scene));
        RoomCache.setRooms(new ArrayList<>(Collections.singletonList(new UIRoomInfo("客厅", 0))));

        HomeWeatherManager.register(RuntimeEnvironment.getApplication());
        // biz_status carries Base64 of a JSON object with temp 23 and humi 45. The room is
        // expected to show "23℃", "45%" and the feeling label "舒适".
        String biz = Base64Util.encodeBase64("{\"weather_state\":1,\"temp\":\"23\",\"humi\":\"45\"}");
        Intent push = new Intent("com.brametra.data.change");
        push.putExtra("json_str", "{\"cmd\":\"biz.status\",\"cmd_content\":{\"scene_id\":\"s1\",\"biz_status\":\"" + biz + "\"}}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // sendBroadcast only queues delivery on the main looper, and idle() runs it before the
        // room is read.
        shadowOf(Looper.getMainLooper()).idle();

        UIRoomInfo room = RoomCache.getRooms().get(0);
        assertEquals("客厅", room.getName());
        assertEquals("23℃", room.getTemperature());
        assertEquals("45%", room.getHumidity());
        assertEquals("舒适", room.getFeelingState());
    }
}
