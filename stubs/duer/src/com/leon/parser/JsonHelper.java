// Stand-in for the speaker SDK (stubs/duer): only what the app code calls.
package com.leon.parser;

import com.google.gson.Gson;

/**
 * JSON 解析，交给 Gson。
 */
public class JsonHelper {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
