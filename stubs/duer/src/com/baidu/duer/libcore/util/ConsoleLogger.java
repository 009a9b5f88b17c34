// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.baidu.duer.libcore.util;

import android.util.Log;

public class ConsoleLogger {
    public static void printInfo(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), String.valueOf(msg));
    }
}
