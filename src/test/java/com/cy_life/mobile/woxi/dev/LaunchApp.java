package com.cy_life.mobile.woxi.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: brings up the app as a user would (Application, the launcher Activity, sign-in,
 * the main screen) inside a Robolectric sandbox, with the stand-in server running, and prints what
 * each screen shows; with -Dlaunch.dir=DIR it saves a PNG of each.
 *
 *   mvn -q test-compile exec:exec@launch
 *
 * JUnit is only the vehicle that sets up the sandbox (RobolectricTestRunner); no report is written.
 */
public final class LaunchApp {
    private LaunchApp() {}

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(LaunchScreen.class, "launch"));
        for (Failure f : r.getFailures()) {
            System.err.println("LAUNCH FAILED: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1); // app threads are not daemons
    }
}
