package com.cy_life.mobile.woxi.dev;

import com.brametra.sdk.devicetype.ServerConfig;

import stub.cloud.CloudServer;

/** Starts the stand-in cloud server (stubs/server) once per JVM and points ServerConfig at it. */
public final class StandIns {
    private StandIns() {}

    /** The running stand-in (null in a sandbox other than the one that started it). */
    public static CloudServer server;

    public static void start() throws Exception {
        // system properties outlive Robolectric's sandboxes: one server per JVM
        if (System.getProperty("woxi.server.port") == null) {
            server = new CloudServer().start(0, 0, 0, 0, true);
            System.setProperty("woxi.server.port", String.valueOf(server.httpPort()));
            System.setProperty("woxi.conn.port", String.valueOf(server.connPort()));
        }
        ServerConfig.use(System.getProperty("woxi.server.host", "127.0.0.1"),
                Integer.getInteger("woxi.server.port"), Integer.getInteger("woxi.conn.port"));
    }
}
