/*
 * Keeps one TCP link to the push server on a background thread, reconnecting after every failure,
 * and carries logins and server pushes over it. A receiver that is not exported, or is guarded by
 * a permission, turns login request broadcasts into login calls on worker threads. Logins are
 * serialized by a lock, sent as request packets, and matched to their replies by sequence number
 * through PushChannel's pending map. A successful login stores the user and session, loads devices
 * and home data, then starts background tasks. Incoming pushes are acknowledged and handed to
 * PushDispatcher by their cmd_type.
 */
package com.brametra.mobile.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.brametra.database.CacheDatabase;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.biz.HealthDeviceBindBiz;
import com.brametra.mobile.biz.RelationTimeBiz;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.device.DumpDevMgr;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.ui.home.HomeDataMgr;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.device.HomeApi;
import com.brametra.sdk.device2.AccountInfo;
import com.brametra.sdk.device2.HomeInfo;
import com.brametra.sdk.devicetype.ServerConfig;
import com.brametra.sdk.packet.BasicPacket;
import com.brametra.sdk.packet.HeartbeatPacket;
import com.brametra.sdk.packet.RegistePacket;

import org.app.base.log.LogManager;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录和推送长连接服务.
 * <p>
 * 与服务器(ServerConfig.connHost:connPort)保持TCP连接, 数据包格式见 com.brametra.sdk.packet.BasicPacket:
 * 0x02 手机登录(注册)请求/0x82 应答, 0x01 心跳/0x81 应答, 0x09 服务器推送/0x89 应答, 0x03 注销.
 * 处理登录请求广播 ServiceActions.LOGIN_ACTION, 登录后广播 ServiceActions.LOGIN_RESULT_ACTION,
 * 收到的推送交给 PushDispatcher.
 */
public class TVBoxService extends Service {
    private static final String TAG = "TVBoxService";

    /** 心跳间隔 */
    private static final int HEARTBEAT_INTERVAL = 30 * 1000;
    /** 连接失败后重连间隔 */
    private static final int RECONNECT_INTERVAL = 5 * 1000;
    /** 等待应答的时间 */
    private static final int RESPONSE_TIMEOUT = 15 * 1000;

    /**
     * Set in onCreate after the receiver is registered and cleared in onDestroy; volatile so other
     * threads see either the current service or null.
     */
    private static volatile TVBoxService instance;

    /**
     * Created once with the service and reused across reconnects; each connect replaces its
     * socket.
     */
    private final PushChannel channel = new PushChannel();
    private LoginReceiver loginReceiver;
    private Thread linkThread;
    /**
     * Cleared only by onDestroy; both linkLoop and readLoop stop once it is false.
     */
    private volatile boolean running = false;
    /** 最近一次登录请求(断线重连后用它重新登录) */
    private volatile AccountInfo lastRequest;
    /** 登录请求依次处理 */
    private final Object loginLock = new Object();

    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static TVBoxService getInstance() {
        return instance;
    }

    public PushChannel getChannel() {
        return channel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by returning null; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.debug(TAG, "onCreate()");
        loginReceiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter(ServiceActions.LOGIN_ACTION);
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it. On older versions, senders must instead hold BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, filter, ServiceActions.BROADCAST_PERMISSION, null);
        }
        instance = this;
        // Also called from onStartCommand; the check in startLink keeps a second link thread from
        // starting.
        startLink();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLink();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the link.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogManager.debug(TAG, "onDestroy()");
        // Cleared first so that linkLoop exits instead of reconnecting once the interrupt and the
        // socket close below break its current sleep or read.
        running = false;
        instance = null;
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
        if (linkThread != null) {
            // Wakes the link thread if it is sleeping between reconnect attempts.
            linkThread.interrupt();
        }
        // Closing the socket makes a blocked read fail and wakes any login that is waiting for a
        // reply.
        channel.close();
        super.onDestroy();
    }

    /** 启动连接线程(已在运行则不重复启动). */
    private synchronized void startLink() {
        // Synchronized so that concurrent onCreate and onStartCommand calls cannot both pass this
        // check; a dead thread or a cleared flag leads to a fresh thread.
        if (running && linkThread != null && linkThread.isAlive()) {
            return;
        }
        running = true;
        linkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                linkLoop();
            }
        }, "TVBoxService-link");
        linkThread.start();
    }

    /** 连接、读包, 断开后重连. */
    private void linkLoop() {
        while (running) {
            try {
                // A failed connect throws into the catch below, so it gets the same close and
                // five-second wait as a dropped link.
                channel.connect();
                LogManager.info(TAG, "linkLoop() 已连接服务器 " + ServerConfig.connHost + ":" + ServerConfig.connPort);
                // 断线重连后, 已登录的用户重新登录
                final AccountInfo relogin = lastRequest;
                if (relogin != null && UserManager.isLoggedIn()) {
                    // The re-login runs on its own thread because it waits for a reply that only
                    // readLoop, started next on this thread, can deliver; its result is not
                    // broadcast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            login(relogin, false);
                        }
                    }).start();
                }
                // Blocks until the link fails or running turns false.
                channel.readLoop();
            } catch (Exception e) {
                LogManager.error(TAG, "linkLoop() 连接中断: " + e);
            }
            // Online state is read before close, so only a session that was actually online is
            // marked offline.
            boolean wasOnline = UserManager.isOnline();
            channel.close();
            if (wasOnline) {
                UserManager.setLogon(false);
            }
            if (!running) {
                break;
            }
            try {
                // Waits five seconds before reconnecting; an interrupt from onDestroy ends the
                // loop instead.
                Thread.sleep(RECONNECT_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * 在长连接上登录.
     *
     * @param request   登录请求(mobile, password, auto_login, rempsw)
     * @param broadcast 是否广播登录结果
     */
    private void login(AccountInfo request, boolean broadcast) {
        // Serializes logins, so a user-triggered login and a reconnect re-login run one after the
        // other rather than at the same time.
        synchronized (loginLock) {
            doLogin(request, broadcast);
        }
    }

    private void doLogin(AccountInfo request, boolean broadcast) {
        boolean success = false;
        String message = "";
        try {
            // Waits up to 15 s for the link thread to connect, so a login sent just after start or
            // during a reconnect does not fail at once.
            if (!channel.waitConnected(RESPONSE_TIMEOUT)) {
                message = "无法连接服务器，请检查网络";
            } else {
                JSONObject req = new JSONObject();
                req.put("mobile", request.mobile);
                req.put("password", request.password == null ? "" : request.password);
                req.put("app_id", String.valueOf(AppConfig.m_app_id));
                req.put("channel_id", AppConfig.m_channel_id);
                req.put("channel_type", AppConfig.m_channel_type);
                req.put("ver_code", AppConfig.ver_code);
                // Sends a command 0x02 request and returns the reply with the same sequence
                // number, or null after the 15 s timeout or a disconnect.
                BasicPacket resp = channel.request((byte) 0x02, req.toString());
                if (resp == null) {
                    message = "登录超时";
                } else {
                    // An empty reply body is treated as an empty object, so the packet-level ret
                    // alone decides the result.
                    JSONObject json = TextUtils.isEmpty(resp.content) ? new JSONObject() : new JSONObject(resp.content);
                    // Fails if either the JSON ret (which falls back to the packet ret) or the
                    // packet ret is nonzero. For example, packet ret 0 with JSON ret 3 fails with
                    // the reply's msg, or with the default text carrying code 3 when msg is
                    // absent.
                    int ret = json.optInt("ret", resp.ret);
                    if (ret != 0 || resp.ret != 0) {
                        message = json.optString("msg", "登录失败(" + (ret != 0 ? ret : resp.ret) + ")");
                    } else {
                        onLoggedIn(request, json);
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception anywhere, including part way through onLoggedIn, leaves success false,
            // so the attempt is reported as a failure.
            LogManager.errorWithException(TAG, e);
            message = "登录失败";
        }

        if (!success) {
            // Every failed attempt, including a reconnect re-login, clears the logged-in flag,
            // even if onLoggedIn had already set it.
            UserManager.setLoggedIn(false);
        }
        LogManager.info(TAG, "login() mobile=" + request.mobile + ", success=" + success + ", message=" + message);
        if (broadcast) {
            Intent intent = new Intent(ServiceActions.LOGIN_RESULT_ACTION);
            // Limited to this app's package, so receivers in other apps do not get the result.
            intent.setPackage(getPackageName());
            intent.putExtra(ServiceActions.EXTRA_LOGIN_SUCCESS, success);
            intent.putExtra(ServiceActions.EXTRA_MESSAGE, message);
            sendBroadcast(intent);
        }
    }

    /** 登录成功：保存用户信息、会话，加载设备，设置在线状态. */
    private void onLoggedIn(AccountInfo request, JSONObject json) {
        // Builds a fresh user from the request's credentials plus profile and home fields from the
        // reply; optString and optInt give empty strings and 0 for missing keys.
        AccountInfo user = new AccountInfo();
        user.mobile = request.mobile;
        user.password = request.password;
        user.auto_login = request.auto_login;
        user.rempsw = request.rempsw;
        user.user_id = json.optString("user_id");
        user.name = json.optString("name");
        user.icon_path = json.optString("icon_path");
        user.sign = json.optString("sign");
        user.user_type = json.optString("user_type");
        user.gender = json.optInt("gender");
        user.height = json.optInt("height");
        user.age = json.optInt("age");
        user.age_range = json.optInt("age_range");
        user.sport_level = json.optInt("sport_level");
        user.home_id = json.optString("home_id");
        user.home_name = json.optString("home_name");
        user.home_sign = json.optString("home_sign");
        user.home_icon = json.optString("home_icon");
        user.app_id = String.valueOf(AppConfig.m_app_id);
        user.channel_id = AppConfig.m_channel_id;

        // 切换了账号
        AccountInfo old = UserManager.getUserInfo();
        // serviceFlag is true when there was no stored user or when the stored user has a
        // different mobile number.
        AppRuntime.serviceFlag = old == null || !request.mobile.equals(old.mobile);

        UserManager.setUserInfo(user);
        UserManager.setSessionId(json.optString("session_id"));
        UserManager.setLoggedIn(true);
        UserManager.saveLoginUser(user, null);
        // Remembered only on success, so a reconnect retries the last account that logged in.
        lastRequest = request;

        // 加载设备列表
        AppRuntime.dataSyncing = true;
        // The device loads run in order on this login thread, and each loaded notice is broadcast
        // only after its list has been refreshed.
        WiseDeviceManager.updateWiseDevice();
        sendBroadcast(new Intent("com.brametra.notice.login_wise_dev_loaded"));
        DumpDevMgr.refreshAllDevices();
        sendBroadcast(new Intent("com.brametra.notice.login_dumb_dev_loaded"));
        // 关联关系、时钟关联、遥控器与健康设备绑定的用户（设备页的设置、场景页要用，同设备页下拉刷新）
        RelationDevMgr.loadRelations();
        DumpDevMgr.loadRcBindUsers();
        ApiResult times = RelationTimeBiz.getRelationTimes(UserManager.getUserInfo());
        if (times.isSuccess()) {
            // Only a successful query replaces the list; on failure the previous list stays.
            AppRuntime.getInstance().deviceList = (List<CronTask>) times.data;
        }
        // The scene list is emptied on every successful login.
        AppRuntime.getInstance().sceneList.clear();
        HealthDeviceBindBiz.loadBindUsers();
        // 家庭成员（联系人与绑定成员的名称、邀请时判断是否已是成员都读取它，同成员弹窗的加载）
        ApiResult home = HomeApi.queryHomeInfo(UserManager.getUserInfo());
        if (home.isSuccess()) {
            HomeDataMgr.initHomeInfo(CacheDatabase.primaryModelInfo, CacheDatabase.secondaryModelInfo,
                    (HomeInfo) home.data, user.home_id);
        }
        // Set only after every load above has run, which is what isDataLoaded reports.
        AppRuntime.dataReady = true;
        AppRuntime.dataSyncing = false;

        // Marked online only after data loading; linkLoop reads this state on disconnect to decide
        // whether to mark the user offline.
        UserManager.setLogon(true);

        // 登录后的后台任务(同 InitActivity 自动登录时)：遗漏消息、清理通知、启动图同步、上报基站位置
        new MissingMsgScheduler(this).startTask();
        new CleanNotifyTask(this).start();
        new LoginPicSyncTask().start(user.mobile);
        startService(new Intent(this, LocationService.class));
    }

    /** 收到服务器推送：推送内容的 cmd_type 为推送通道, 整个JSON交给该通道的监听. */
    private void onPush(BasicPacket packet) {
        try {
            // A body that is not valid JSON is logged and dropped; the 0x89 acknowledgement has
            // already been sent by then.
            JSONObject json = new JSONObject(packet.content);
            String key = json.optString("cmd_type");
            LogManager.debug(TAG, "onPush() cmd_type=" + key);
            // The return value is ignored; with no listener for the key, deliver only logs.
            PushDispatcher.deliver(key, json);
        } catch (Exception e) {
            LogManager.errorWithException(TAG, e);
        }
    }

    /** 登录请求广播接收器. */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ServiceActions.LOGIN_ACTION.equals(intent.getAction())) {
                return;
            }
            // Missing int extras default to 0, and missing string extras are null.
            final AccountInfo request = new AccountInfo();
            request.mobile = intent.getStringExtra(ServiceActions.EXTRA_MOBILE);
            request.password = intent.getStringExtra(ServiceActions.EXTRA_PASSWORD);
            request.auto_login = intent.getIntExtra(ServiceActions.EXTRA_AUTO_LOGIN, 0);
            request.rempsw = intent.getIntExtra(ServiceActions.EXTRA_REMEMBER_PASSWORD, 0);
            // onReceive runs on the main thread, so the blocking login moves to a new thread;
            // concurrent requests then queue on loginLock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    login(request, true);
                }
            }, "TVBoxService-login").start();
        }
    }

    /**
     * 与服务器的TCP连接.
     */
    public class PushChannel {
        /**
         * Guarded by the channel's monitor together with out and lastSend; close sets socket and
         * out to null.
         */
        private Socket socket;
        private OutputStream out;
        /**
         * One counter shared by requests and heartbeats; the first sequence is 1, and the counter
         * is not reset on reconnect.
         */
        private int sequence = 0;
        /**
         * Time of the last successful write, which readLoop uses to decide when a heartbeat is
         * due.
         */
        private long lastSend = 0;
        /** 等待应答的请求: seq -> 应答包 */
        private final Map<Integer, BasicPacket[]> pending = new HashMap<>();

        public synchronized boolean isConnected() {
            // The link counts as connected only between connect and close, since close sets the
            // socket to null.
            return socket != null && socket.isConnected() && !socket.isClosed();
        }

        void connect() throws IOException {
            Socket s = new Socket();
            // The port string is parsed on every connect, so a non-numeric connPort throws into
            // linkLoop's catch; the connect itself times out after 10 s.
            s.connect(new InetSocketAddress(ServerConfig.connHost, Integer.parseInt(ServerConfig.connPort)), 10000);
            // The read timeout equals the heartbeat interval, so on a quiet link readFully throws
            // SocketTimeoutException every 30 s and readLoop sends a heartbeat.
            s.setSoTimeout(HEARTBEAT_INTERVAL);
            // The socket is published under the monitor, and notifyAll wakes any logins blocked in
            // waitConnected.
            synchronized (this) {
                socket = s;
                out = s.getOutputStream();
                lastSend = System.currentTimeMillis();
                notifyAll();
            }
        }

        /**
         * Waits on the channel's monitor, which wait releases so that connect can publish the
         * socket. Returns false once the deadline passes, for example 15000 ms with no connect.
         */
        synchronized boolean waitConnected(long timeout) throws InterruptedException {
            long end = System.currentTimeMillis() + timeout;
            while (!isConnected()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                // The remaining time is recomputed on every pass because a wakeup can be spurious
                // or come before a connection exists.
                wait(left);
            }
            return true;
        }

        void close() {
            synchronized (this) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                socket = null;
                out = null;
            }
            // Wakes every request waiting for a reply; each then sees isConnected as false and
            // returns null.
            synchronized (pending) {
                pending.notifyAll();
            }
        }

        private synchronized int nextSeq() {
            return ++sequence;
        }

        /**
         * Synchronized so that packets written from the read thread and from login threads never
         * interleave on the stream.
         */
        private synchronized void write(byte[] data) throws IOException {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.write(data);
            out.flush();
            lastSend = System.currentTimeMillis();
        }

        /** 发送请求并等待同序号的应答, 超时返回null. */
        BasicPacket request(byte cmd, String payload) throws IOException, InterruptedException {
            int seq = nextSeq();
            // This one-element array is the slot that handlePacket fills with the reply.
            BasicPacket[] slot = new BasicPacket[1];
            synchronized (pending) {
                // The slot is registered before writing, so a fast reply cannot arrive before its
                // slot exists.
                pending.put(seq, slot);
            }
            try {
                write(new RegistePacket().build(cmd, seq, payload));
                long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
                synchronized (pending) {
                    // Stops on a reply, on a disconnect or at the 15 s deadline; without a reply,
                    // slot[0] stays null.
                    while (slot[0] == null && isConnected()) {
                        long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        pending.wait(left);
                    }
                }
                return slot[0];
            } finally {
                synchronized (pending) {
                    // Removed in every case, so a late reply for this seq is dropped by
                    // handlePacket.
                    pending.remove(seq);
                }
            }
        }

        /** 读包直到连接断开. */
        void readLoop() throws IOException {
            // Uses the socket that connect set on this same thread just before readLoop was
            // called.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Every packet starts with a 10-byte header; bytes 7 and 8 hold the body length, high
            // byte first.
            byte[] header = new byte[10];
            while (running) {
                try {
                    in.readFully(header);
                } catch (java.net.SocketTimeoutException e) {
                    sendHeartbeat();
                    continue;
                }
                // For example, header bytes 7 and 8 of 0x01 and 0x2C give a length of 300, so 310
                // bytes are read in total; lengths range from 0 to 65535.
                int length = ((header[7] & 0xFF) << 8) | (header[8] & 0xFF);
                byte[] data = new byte[10 + length];
                System.arraycopy(header, 0, data, 0, 10);
                in.readFully(data, 10, length);
                BasicPacket packet = new BasicPacket();
                // A packet that fails to parse is skipped, and reading continues with the next
                // header.
                if (!packet.parse(data)) {
                    LogManager.error(TAG, "readLoop() 无效的数据包");
                    continue;
                }
                handlePacket(packet);
                // Sends a heartbeat even on a busy link once nothing has been written for 30 s,
                // since the read timeout fires only when nothing arrives.
                if (System.currentTimeMillis() - lastSend >= HEARTBEAT_INTERVAL) {
                    sendHeartbeat();
                }
            }
        }

        private void sendHeartbeat() throws IOException {
            write(new HeartbeatPacket().buildHeartbeat(nextSeq()));
        }

        private void handlePacket(BasicPacket packet) throws IOException {
            // Replies are matched to a waiting request by seq; a reply whose request has timed out
            // or is unknown is dropped.
            if (packet.isResponse()) {
                synchronized (pending) {
                    BasicPacket[] slot = pending.get(packet.seq);
                    if (slot != null) {
                        slot[0] = packet;
                        pending.notifyAll();
                    }
                }
            } else if (packet.cmd == (byte) 0x09) {
                // 推送应答后再分发
                write(new BasicPacket().build((byte) 0x89, packet.seq, null));
                // Dispatch runs on the read thread, so a slow listener delays the reading of
                // further packets.
                onPush(packet);
            } else if (packet.cmd == (byte) 0x01) {
                // Any other command that is not a response is ignored.
                write(new BasicPacket().build((byte) 0x81, packet.seq, null));
            }
        }
    }
}
