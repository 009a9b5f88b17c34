// Stand-in for the cloud server (and hub), not the real service: the in-memory state it answers from.
package stub.cloud;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 内存中的全部状态：用户、家庭、设备、关联、定时、场景、健康记录、消息等。访问时锁住本对象。 */
public class Store {

    public static class User {
        /** password：当前密码的 MD5（小写十六进制），App 修改密码时发来的正是这一形式 */
        public String mobile, password, userId, name, sign = "", icon = "", homeId, userType = "1";
        public int gender = 1, height = 170, age = 30, step;
        public double healthIndex = 80;
        public final List<Map<String, Object>> weight = new ArrayList<>(), bp = new ArrayList<>(),
                temp = new ArrayList<>(), blood = new ArrayList<>();
    }

    public static class Home {
        public String id, name, sign = "", type = "1", icon = "";
        public final List<String> members = new ArrayList<>();
        public final List<Map<String, Object>> rooms = new ArrayList<>();
        public final LinkedHashMap<Integer, Map<String, Object>> dumb = new LinkedHashMap<>();
        public final Map<Integer, Map<String, Object>> state = new HashMap<>();
        public final LinkedHashMap<String, Map<String, Object>> wise = new LinkedHashMap<>();
        public final List<Map<String, Object>> relations = new ArrayList<>(), timers = new ArrayList<>();
        public final LinkedHashMap<String, Map<String, Object>> scenes = new LinkedHashMap<>();
        public final Map<Integer, List<Map<String, Object>>> led = new LinkedHashMap<>();
        public final Map<String, String> switchNames = new HashMap<>();
        public final List<Map<String, Object>> udr = new ArrayList<>(), smartRc = new ArrayList<>();
        public final Map<String, String> healthBind = new LinkedHashMap<>();
        public final List<Map<String, Object>> alarms = new ArrayList<>();
        public final Map<String, List<Map<String, Object>>> openDoor = new HashMap<>(), doorAlarm = new HashMap<>(),
                doorWays = new HashMap<>();
        public final List<Map<String, Object>> msgs = new ArrayList<>(), sysMsgs = new ArrayList<>(),
                feedback = new ArrayList<>(), sosNotify = new ArrayList<>();
        public final Map<String, Map<String, Object>> pendingMeasures = new HashMap<>();
        /** 已邀请加入本家、尚未接受的手机号 */
        public final Set<String> invited = new LinkedHashSet<>();
        public Map<String, Object> position;
        public int devVer = 1, memberVer = 1, friendVer = 1, dumpDevVer = 1;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Home> homes = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();
    /** 网关已发现、尚未确认入网的设备：chip_id -> 设备记录 */
    public final Map<String, Map<String, Object>> pendingDumb = new LinkedHashMap<>(), pendingWise = new LinkedHashMap<>();
    /** 红外品牌，按 qry.irc_model 的 TYPE：1 电视，2 空调，3 风扇 */
    public final Map<String, List<Map<String, Object>>> brands = new HashMap<>();
    public final List<Map<String, Object>> irFiles = new ArrayList<>();
    /** 启动图（qry.om_cfg 的 event / ad 列表：url、start_time、end_time、delay_second、rank），图片在 files 中 */
    public final List<Map<String, Object>> events = new ArrayList<>(), ads = new ArrayList<>();
    public final Map<String, Object> appVersion = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<Map<String, Object>> sms = new ArrayList<>(), verified = new ArrayList<>();
    public int tvBrandVer = 1, condBrandVer = 1, cfgVer = 1;
    private int seq = 1000;
    public String host = "127.0.0.1";

    public synchronized int next() {
        return ++seq;
    }

    public static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    public static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String unb64(String s) {
        if (s == null || s.isEmpty()) return "";
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String ago(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    public Home homeOf(String mobile) {
        User u = users.get(mobile);
        return u == null ? null : homes.get(u.homeId);
    }

    public User userById(String userId) {
        for (User u : users.values()) if (u.userId.equals(userId)) return u;
        return null;
    }

    public User newUser(String mobile, String name) {
        User u = new User();
        u.mobile = mobile;
        u.userId = String.valueOf(next());
        u.name = name;
        users.put(mobile, u);
        return u;
    }

    public Home newHome(User admin, String name) {
        Home h = new Home();
        h.id = String.valueOf(next());
        h.name = name;
        h.members.add(admin.mobile);
        admin.homeId = h.id;
        admin.userType = "1";
        homes.put(h.id, h);
        return h;
    }

    public static String hex(int value, int bytes) {
        return String.format("%0" + (bytes * 2) + "X", (long) value);
    }

    /** 新的傻瓜设备记录（home_device.query 的字段） */
    public Map<String, Object> newDumb(Home h, int type, String name, String locate, int productCode) {
        int id = next();
        Map<String, Object> d = m("id", id, "dev_name", name, "dev_type", type, "dev_model", "", "dev_factory", "",
                "dev_locate", locate, "dev_addr", hex(id, 5), "ctl_type", "99", "ctl_factory", "", "ctl_model", "",
                "ctl_rc_model", "", "sample_interval", 60, "box_hdmi_no", 0, "stb_hdmi_no", 1,
                "product_code", String.valueOf(productCode), "chip_id", hex(id, 7), "b_transit", 0, "b_scripting", 0,
                "lower_power", 0, "vol_percent", 100, "signal_strength", 90, "status", "1", "flag", 0,
                "dev_pic_url", "");
        h.dumb.put(id, d);
        h.state.put(id, initialState(type));
        return d;
    }

    /** 各类设备查询时回报的状态字段 */
    public static Map<String, Object> initialState(int type) {
        switch (type) {
            case 9: return m("status", 0, "adjust", 0);
            case 16: return m("temp", "26", "hum", "55");
            case 23: case 44: return m("status", 0, "vol", 220, "current", 0, "power", 0, "quantity", 12);
            case 24: return m("status", 0, "w", 128, "ww", 128);
            case 26: return m("status", 0, "r", 255, "g", 200, "b", 120, "w", 0);
            case 38: return m("status", 0, "w", 128);
            case 39: return m("status", 0, "w", 128, "ww", 128);
            case 43: return m("status_1", 0, "status_2", 0, "status_3", 0);
            case 50: return m("status_1", 0, "status_2", 0);
            case 51: return m("status", 0, "mode", 1, "lock", 0, "uv", 0, "anion", 0, "ozone", 0, "speed", 1,
                    "shut_time", 1, "air_quality", 1, "pm2.5", 35, "filter_life", 90);
            case 55: return m("status", 1, "statues_air", 0, "statues_fan", 0, "statues_light", 0);
            case 56: return m("status", 0, "power_target", 0, "power_current", 0, "temp_target", 0, "temp_current", 25);
            case 46: return m("status", 0, "battery_per", 80, "left_time", 0, "left_count", 0, "pwd", "");
            case 57: return m("status", 1, "TDS", 30, "filter_1_life", 90, "filter_2_life", 80, "filter_3_life", 70);
            default: return m("status", 0);
        }
    }

    public Map<String, Object> newWise(Home h, String type, String name, String locate, boolean center, String productCode,
                                       String desc) {
        int id = next();
        Map<String, Object> w = m("dev_id", String.valueOf(id), "dev_type", type, "dev_addr", hex(id, 5),
                "chip_id", hex(id, 7), "usability_status", "1", "dev_desc", desc, "center_control", center ? "1" : "0",
                "support_ir", 1, "dev_name", name, "dev_model", "", "dev_factory", "", "dev_locate", locate,
                "status", "0", "dev_pic_url", "", "online", "1", "session_id", "hub-" + id, "internal_ip", host,
                "serverip", host, "same_ip_flag", "1", "power_status", "1", "lan_mac", "", "wlan_mac", "",
                "product_code", productCode, "ctl_type", "", "ctl_factory", "", "ctl_model", "", "ctl_rc_model", "");
        h.wise.put(String.valueOf(id), w);
        return w;
    }

    public Map<String, Object> newScene(Home h, String name, int type, String logo, int status, String script,
                                        List<Map<String, Object>> depends) {
        String id = String.valueOf(next());
        Map<String, Object> s = m("scene_id", id, "scene_name", name, "scene_type", String.valueOf(type),
                "scene_logo", logo, "scene_status", String.valueOf(status), "template_type", "1", "is_default", "0",
                "exec_mode", "0", "notify_url", "", "depend_dev_list", depends, "scene_script", b64(script));
        h.scenes.put(id, s);
        return s;
    }

    public static String action(Map<String, Object> d, String cmd, String content, int index) {
        return "{\"addr\":\"" + d.get("dev_addr") + "\",\"cmd\":\"" + cmd + "\",\"cmd_content\":\"" + content
                + "\",\"cmd_type\":\"general\",\"dev_id\":\"" + d.get("id") + "\",\"dev_type\":\"" + d.get("dev_type")
                + "\",\"index\":" + index + ",\"product_code\":" + d.get("product_code") + "}";
    }

    /** 演示用的家：一个帐号（另有一位成员）、房间、傻瓜与智能设备、关联、定时、场景、安防、健康、消息、LED模式、红外品牌、版本信息 */
    public void seedDemo(String mobile) {
        User admin = newUser(mobile, "演示用户");
        Home h = newHome(admin, "我的家");
        User wife = newUser("13900139000", "小美");
        wife.gender = 2;
        wife.height = 162;
        wife.age = 28;
        wife.userType = "0";
        wife.homeId = h.id;
        h.members.add(wife.mobile);
        String[] rooms = {"客厅", "卧室", "厨房", "书房"};
        for (String r : rooms) h.rooms.add(m("room_id", next(), "room_name", r));

        Map<String, Object> hub = newWise(h, "107", "小度音箱", "客厅", true, "63059", CloudServer.DEMO_SPEAKER_ID);
        hub.put("status", "1");
        Map<String, Object> light = newDumb(h, 26, "彩灯", "客厅", 1553);
        Map<String, Object> white = newDumb(h, 24, "吸顶灯", "卧室", 0);
        Map<String, Object> curtain = newDumb(h, 9, "窗帘", "卧室", 0);
        Map<String, Object> socket = newDumb(h, 23, "插座", "客厅", 0);
        Map<String, Object> th = newDumb(h, 16, "温湿度计", "客厅", 0);
        Map<String, Object> touch = newDumb(h, 43, "触摸开关", "客厅", 1588);
        Map<String, Object> key = newDumb(h, 2, "超级按键", "客厅", 0);
        Map<String, Object> pir = newDumb(h, 15, "人体感应", "客厅", 0);
        Map<String, Object> door = newDumb(h, 37, "门磁", "客厅", 0);
        Map<String, Object> bpm = newDumb(h, 18, "血压计", "卧室", 1583);
        Map<String, Object> ac = newDumb(h, 13, "空调", "卧室", 0);
        ac.put("ctl_type", "空调");
        ac.put("dev_addr", hub.get("dev_addr"));
        ac.put("ctl_factory", "Gree");
        ac.put("ctl_model", "格力");
        Map<String, Object> tv = newDumb(h, 11, "电视", "客厅", 0);
        tv.put("ctl_type", "电视");
        tv.put("dev_addr", hub.get("dev_addr"));
        tv.put("ctl_factory", "Sony");
        tv.put("ctl_model", "KDL-40");
        Map<String, Object> lock = newDumb(h, 46, "智能门锁", "客厅", 1581);
        newDumb(h, 51, "空气净化器", "卧室", 0);
        newDumb(h, 57, "净水器", "厨房", 0);
        newDumb(h, 38, "书房调光灯", "书房", 0);
        newWise(h, "100", "智能电视", "客厅", false, "0", "").put("status", "1");
        // 设备页各屏（色温灯、电磁炉、烟灶、感应电源、手势面板、感应开关、体脂秤、风扇、走廊感应）
        newDumb(h, 39, "色温灯", "书房", 0);
        newDumb(h, 56, "电磁炉", "厨房", 0);
        newDumb(h, 55, "烟灶", "厨房", 0);
        newDumb(h, 54, "感应电源", "书房", 0);
        newDumb(h, 29, "手势面板", "书房", 0);
        Map<String, Object> sensorSwitch = newDumb(h, 30, "感应开关", "书房", 0);
        newDumb(h, 19, "体脂秤", "卧室", 0);
        newDumb(h, 11, "风扇", "卧室", 0).put("ctl_type", "风扇");
        newDumb(h, 15, "走廊感应", "书房", 0);
        // 设置页（智能面板、距离传感器、智能遥控）
        Map<String, Object> panel = newDumb(h, 50, "卧室面板", "卧室", 0);
        Map<String, Object> distance = newDumb(h, 34, "近身感应", "客厅", 0);
        Map<String, Object> rc = newDumb(h, 41, "床头遥控", "卧室", 0);

        h.switchNames.put(touch.get("id") + "/1", "客厅灯");
        List<Map<String, Object>> modes = new ArrayList<>();
        modes.add(m("name", "阅读", "mode_id", next(), "is_default", 1, "img_url", "",
                "content", b64("{\"r\":255,\"g\":240,\"b\":200,\"w\":200,\"ww\":100}")));
        modes.add(m("name", "浪漫", "mode_id", next(), "is_default", 0, "img_url", "",
                "content", b64("{\"r\":255,\"g\":60,\"b\":120,\"w\":0,\"ww\":0}")));
        h.led.put((Integer) light.get("id"), modes);

        List<Map<String, Object>> deps = new ArrayList<>();
        deps.add(m("dev_id", String.valueOf(light.get("id")), "main_flag", "0"));
        deps.add(m("dev_id", String.valueOf(curtain.get("id")), "main_flag", "0"));
        Map<String, Object> home = newScene(h, "回家", 1, "6", 0, "{\"reverse\":0,\"action_count\":2,\"actions\":["
                + action(light, "open", "", 0) + "," + action(curtain, "open", "", 1) + "]}", deps);
        home.put("is_default", "1");
        List<Map<String, Object>> deps2 = new ArrayList<>();
        deps2.add(m("dev_id", String.valueOf(white.get("id")), "main_flag", "0"));
        newScene(h, "睡眠", 1, "1", 0, "{\"reverse\":0,\"action_count\":1,\"actions\":["
                + action(white, "close", "", 0) + "]}", deps2);
        List<Map<String, Object>> deps3 = new ArrayList<>();
        // 家庭天气：客厅里网关的恒温恒湿（dev_type 13，ctl_type 99，与空调同一地址）
        Map<String, Object> ir = newDumb(h, 13, "恒温恒湿", "客厅", 0);
        ir.put("dev_addr", hub.get("dev_addr"));
        h.state.put((Integer) ir.get("id"), m("status", 0, "temp", "30", "hum", "55"));
        deps3.add(m("dev_id", String.valueOf(ir.get("id")), "main_flag", "1"));
        Map<String, Object> climate = newScene(h, "客厅温湿度", 3, "1", 1, "{\"module\":{\"dev_addr\":\""
                + ir.get("dev_addr") + "\",\"dev_id\":\"" + ir.get("id") + "\"},\"scene_content\":{\"temp_low\":\"18\","
                + "\"temp_high\":\"28\",\"humi_low\":\"30\",\"humi_high\":\"70\"}}", deps3);
        climate.remove("template_type");
        Map<String, Object> security = newScene(h, "安防", 9, "9", 0, "", new ArrayList<>());
        security.put("scene_script", "");

        h.relations.add(relation(h, key, 1, "", String.valueOf(home.get("scene_id")), b64("")));
        h.relations.add(relation(h, key, 2, String.valueOf(white.get("id")), "", b64("")));
        h.relations.add(relation(h, sensorSwitch, 1, String.valueOf(white.get("id")), "", b64("")));
        h.relations.add(relation(h, panel, 1, "", String.valueOf(home.get("scene_id")), b64("")));
        h.relations.add(relation(h, distance, 1, "", String.valueOf(home.get("scene_id")), b64("")));
        h.timers.add(m("timer_id", String.valueOf(next()), "cron_tab", "30 7 * * * workday", "param", b64(""),
                "uc_addr", "", "uc_type", 0, "uc_cate", 2, "uc_cf", "", "uc_cm", "", "uc_ct", "",
                "uc_id", "回家", "uc_scene_id", home.get("scene_id"), "uc_scene_type", "1"));
        h.udr.add(m("user_id", admin.userId, "dev_id", String.valueOf(bpm.get("id")), "dev_channel", "1"));
        h.healthBind.put(String.valueOf(bpm.get("id")), admin.userId);
        h.smartRc.add(m("dev_id", String.valueOf(rc.get("id")), "mobile", wife.mobile, "product_code", hub.get("product_code")));

        h.alarms.add(m("dev_id", String.valueOf(pir.get("id")), "dev_type", String.valueOf(pir.get("dev_type")),
                "dev_addr", pir.get("dev_addr"), "dev_name", pir.get("dev_name"), "dev_locate", pir.get("dev_locate"),
                "status", 0, "send_time", ago(90)));
        h.alarms.add(m("dev_id", String.valueOf(door.get("id")), "dev_type", String.valueOf(door.get("dev_type")),
                "dev_addr", door.get("dev_addr"), "dev_name", door.get("dev_name"), "dev_locate", door.get("dev_locate"),
                "status", 1, "send_time", ago(30)));
        String lockId = String.valueOf(lock.get("id"));
        h.openDoor.put(lockId, new ArrayList<>(List.of(m("type", "指纹开门", "create_time", ago(120)),
                m("type", "密码开门", "create_time", ago(600)))));
        h.doorAlarm.put(lockId, new ArrayList<>(List.of(m("type", "撬锁告警", "create_time", ago(2000)))));
        List<Map<String, Object>> ways = new ArrayList<>();
        ways.add(m("user_id", admin.userId, "user_name", admin.name, "door_way_count", 1,
                "door_way_list", new ArrayList<>(List.of(m("type", "1", "index", "1")))));
        h.doorWays.put(lockId, ways);

        admin.weight.add(m("rec_id", String.valueOf(next()), "weight", 68.5, "water", 55.0, "musule", 48.2, "bone", 3.1,
                "fat", 18.5, "amr", 2100, "bmr", 1600, "obesity", 0, "measure_time", ago(60 * 24)));
        admin.bp.add(m("rec_id", String.valueOf(next()), "dbp", 78, "sbp", 118, "bpm", 70, "measure_time", ago(60 * 20)));
        admin.temp.add(m("id", String.valueOf(next()), "temp", 36.6, "result", "0", "measure_time", ago(60 * 30)));
        admin.blood.add(m("id", String.valueOf(next()), "blood", 5.4, "result", "0", "measure_time", ago(60 * 26)));
        admin.step = 6800;
        wife.bp.add(m("rec_id", String.valueOf(next()), "dbp", 72, "sbp", 110, "bpm", 68, "measure_time", ago(60 * 5)));

        h.msgs.add(m("msg_id", String.valueOf(next()), "src_mobile", wife.mobile, "src_home_id", h.id,
                "src_home_name", h.name, "src_user_name", wife.name, "src_user_icon", "", "msg_title", "晚上回来吃饭吗",
                "msg_content", "做了你爱吃的菜", "msg_type", "notice", "msg_url", "", "pic_url", "",
                "json_data", b64("{\"cmd_type\":\"notice\",\"cmd\":\"notice\",\"ios_msg_title\":\"晚上回来吃饭吗\","
                        + "\"ios_msg_content\":\"做了你爱吃的菜\"}"), "send_time", ago(45)));

        // 网关刚发现、等待确认入网的一个新设备
        pendingDumb.put("0A0B0C0D0E0F10", m("dev_type", 38, "dev_name", "调光灯", "product_code", 0, "home_id", h.id));

        String[][] tvs = {{"Sony", "索尼", "KDL-40", "RM-ED009"}, {"Samsung", "三星", "UA55", "AA59"},
                {"Hisense", "海信", "LED42", "CN-3A56"}};
        String[][] acs = {{"Gree", "格力", "KFR-35", "YB0F2"}, {"Midea", "美的", "KFR-26", "R51"}};
        String[][] fans = {{"Airmate", "艾美特", "FS40", "AM-R1"}, {"Midea", "美的", "FS35", "FS-R2"}};
        List<Map<String, Object>> tvList = new ArrayList<>(), acList = new ArrayList<>(), fanList = new ArrayList<>();
        brands.put("1", tvList);
        brands.put("2", acList);
        brands.put("3", fanList);
        int rank = 1;
        for (String[] b : tvs) {
            tvList.add(m("brand", b[0], "id", next(), "brand_cn_name", b[1], "brand_rank", rank++, "model", b[2],
                    "rc_model", b[3], "hdmi_num", 2, "model_rank", 1, "can_support_open_tv_service", 1));
            irFiles.add(m("brand", b[0], "cn_brand", b[1], "model", b[2], "rc_model", b[3],
                    "irc_path", "ir/" + b[0] + "_" + b[3] + ".ir", "file_name", b[0] + "_" + b[3] + ".ir", "type", 1));
        }
        rank = 1;
        for (String[] b : acs) {
            acList.add(m("brand", b[0], "id", next(), "brand_cn_name", b[1], "brand_rank", rank++, "model", b[2],
                    "rc_model", b[3], "hdmi_num", 0, "model_rank", 1, "can_support_open_tv_service", 0));
            irFiles.add(m("brand", b[0], "cn_brand", b[1], "model", b[2], "rc_model", b[3],
                    "irc_path", "ir/" + b[0] + "_" + b[3] + ".ir", "file_name", b[0] + "_" + b[3] + ".ir", "type", 2));
        }
        rank = 1;
        for (String[] b : fans)
            fanList.add(m("brand", b[0], "id", next(), "brand_cn_name", b[1], "brand_rank", rank++, "model", b[2],
                    "rc_model", b[3], "hdmi_num", 0, "model_rank", 1, "can_support_open_tv_service", 0));
        // 一张当前有效的活动启动图
        files.put("/pic/event_1.png", png(0x2E7D32));
        events.add(m("url", "/pic/event_1.png", "start_time", ago(60 * 24), "end_time", ago(-60 * 24 * 30),
                "delay_second", 3, "rank", 1));
        appVersion.putAll(m("app_ver", "1.0.0", "upd_flag", "0", "ver_desc", "当前已是最新版本", "down_url", "",
                "size", "0", "digest", "", "tip_flag", "0", "release_time", "2026-01-01 00:00:00"));
    }

    /** 一张纯色 PNG 图片（启动图），不压缩：App 只收 1 KB 以上的图片（PictureDownloader） */
    static byte[] png(int rgb) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(90, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("png").next();
        javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(1.0f);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new javax.imageio.IIOImage(img, null, null), param);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 关联记录（qry.dcr / cr.sync 的字段），由设备与被控对象算出 */
    public Map<String, Object> relation(Home h, Map<String, Object> dev, int channel, String ucId, String sceneId,
                                        String param) {
        Map<String, Object> r = m("dev_id", String.valueOf(dev.get("id")), "dev_addr", dev.get("dev_addr"),
                "dev_type", dev.get("dev_type"), "dev_channel", channel);
        fillTarget(h, r, ucId, sceneId);
        r.put("param", param == null ? "" : param);
        return r;
    }

    public void fillTarget(Home h, Map<String, Object> r, String ucId, String sceneId) {
        ucId = ucId == null ? "" : ucId;
        sceneId = sceneId == null ? "" : sceneId;
        Map<String, Object> target = findDevice(h, ucId);
        Map<String, Object> scene = h.scenes.get(sceneId);
        r.put("uc_cate", !sceneId.isEmpty() ? 2 : target != null ? 1 : 0);
        r.put("uc_id", ucId);
        r.put("uc_addr", target == null ? "" : target.get("dev_addr"));
        r.put("uc_type", target == null ? "" : String.valueOf(target.get("dev_type")));
        r.put("uc_name", target == null ? ucId : target.get("dev_name"));
        r.put("uc_ct", target == null ? "" : String.valueOf(target.getOrDefault("ctl_type", "")));
        r.put("uc_cf", target == null ? "" : String.valueOf(target.getOrDefault("ctl_factory", "")));
        r.put("uc_cm", target == null ? "" : String.valueOf(target.getOrDefault("ctl_model", "")));
        r.put("uc_scene_id", sceneId);
        r.put("uc_scene_name", scene == null ? "" : scene.get("scene_name"));
        r.put("uc_scene_type", scene == null ? "" : scene.get("scene_type"));
    }

    /** 按 id（傻瓜设备的数字 id 或智能设备 dev_id）找设备 */
    public static Map<String, Object> findDevice(Home h, String id) {
        if (id == null || id.isEmpty()) return null;
        if (h.wise.containsKey(id)) return h.wise.get(id);
        try {
            return h.dumb.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Map<String, Object> findByAddr(Home h, String addr) {
        if (addr == null || addr.isEmpty()) return null;
        for (Map<String, Object> d : h.dumb.values()) if (addr.equalsIgnoreCase(String.valueOf(d.get("dev_addr")))) return d;
        for (Map<String, Object> w : h.wise.values()) if (addr.equalsIgnoreCase(String.valueOf(w.get("dev_addr")))) return w;
        return null;
    }

    public Map<String, Object> center(Home h) {
        for (Map<String, Object> w : h.wise.values()) if ("1".equals(w.get("center_control"))) return w;
        return null;
    }
}
