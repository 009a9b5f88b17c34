// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.smartmate.duerlink.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * 局域网监听：记下正在发现的管理对象，反初始化时全部停止。
 */
public class DuerlinkLanListenManager {
    private static final DuerlinkLanListenManager INSTANCE = new DuerlinkLanListenManager();

    private final List<DuerlinkDiscoveryManager> running = new ArrayList<DuerlinkDiscoveryManager>();

    public static DuerlinkLanListenManager getInstance() {
        return INSTANCE;
    }

    synchronized void add(DuerlinkDiscoveryManager manager) {
        if (!running.contains(manager)) {
            running.add(manager);
        }
    }

    synchronized void remove(DuerlinkDiscoveryManager manager) {
        running.remove(manager);
    }

    public void uninitialize() {
        List<DuerlinkDiscoveryManager> copy;
        synchronized (this) {
            copy = new ArrayList<DuerlinkDiscoveryManager>(running);
        }
        for (DuerlinkDiscoveryManager manager : copy) {
            manager.stopLanDiscovery();
        }
    }
}
