/*
 * Routes server push JSON to listeners registered per channel key, and sends plain broadcasts
 * through the application instance. Registration and delivery share one map guarded by its own
 * lock. deliver copies the listener list under that lock and then calls the listeners outside it,
 * so a listener can register another listener without deadlock, and a registration made during a
 * delivery does not affect that delivery. Several method names are aliases that forward to
 * register or post.
 */
package com.brametra.mobile.service;

import android.content.Intent;

import com.brametra.mobile.AppRuntime;

import org.app.base.log.LogManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推送消息分发：按消息通道注册监听，TVBoxService收到推送后交给该通道的监听处理.
 */
public class PushDispatcher {

    /** 推送消息监听 */
    public interface PushListener {
        void onReceive(JSONObject json) throws JSONException;
    }

    /**
     * Maps a channel key to its listeners in registration order. A key gets a list only on its
     * first register call, and a listener added twice is called twice.
     */
    private static final Map<String, List<PushListener>> listeners = new HashMap<>();

    /**
     * 注册某个通道的推送监听.
     *
     * @param key      通道名, 如 dev.sync
     * @param listener 监听
     */
    public static void register(String key, PushListener listener) {
        synchronized (listeners) {
            List<PushListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            list.add(listener);
        }
    }

    public static void addListener(String key, PushListener listener) {
        register(key, listener);
    }

    public static void addHandler(String key, PushListener listener) {
        register(key, listener);
    }

    public static void registerListener(String key, PushListener listener) {
        register(key, listener);
    }

    /**
     * 把推送的JSON交给该通道的所有监听.
     *
     * @param key  通道名
     * @param json 推送内容
     * @return 是否有监听处理
     */
    public static boolean deliver(String key, JSONObject json) {
        List<PushListener> list;
        synchronized (listeners) {
            List<PushListener> registered = listeners.get(key);
            if (registered == null || registered.isEmpty()) {
                LogManager.error("PushDispatcher", "deliver() 没有处理该推送的监听, key=" + key);
                return false;
            }
            list = new ArrayList<>(registered);
        }
        for (PushListener listener : list) {
            try {
                listener.onReceive(json);
            } catch (Exception e) {
                LogManager.errorWithException("PushDispatcher", e);
            }
        }
        return true;
    }

    /**
     * 发送广播.
     *
     * @param action 广播action
     */
    public static void post(String action) {
        // With no application instance the broadcast is silently dropped.
        AppRuntime app = AppRuntime.getInstance();
        if (app != null) {
            app.sendBroadcast(new Intent(action));
        }
    }

    public static void broadcast(String action) {
        post(action);
    }

    public static void dispatch(String action) {
        post(action);
    }
}
