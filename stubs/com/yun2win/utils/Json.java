// Stand-in for the yun2win SDK's JSON helper (com.yun2win.utils.Json), which can't be had here.
// It does the real work on org.json: a JSON object read by key, where a missing key reads as empty.
package com.yun2win.utils;

import org.json.JSONObject;

public class Json {

    private JSONObject object;

    /**
     * Parses a JSON object. Text that is not a JSON object gives an empty one.
     */
    public Json(String text) {
        try {
            object = new JSONObject(text);
        } catch (Exception e) {
            object = new JSONObject();
        }
    }

    /**
     * The value under name as text: "" when missing or null, the JSON text for an object or array.
     */
    public String getStr(String name) {
        Object value = object.opt(name);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    /**
     * The value under name as a boolean (true, false, "true" or "false"); false when missing.
     */
    public boolean getBool(String name) {
        return object.optBoolean(name, false);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
