// Stand-in for the yun2win UI kit's speech-result parser (com.y2w.uikit.utils.JsonParser), which
// can't be had here. It does the real work: joins the words of an iFlytek dictation result.
package com.y2w.uikit.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

    /**
     * A dictation result is {"sn":..,"ws":[{"cw":[{"w":"word"},..]},..]}: the text is the first
     * candidate word of every ws entry, in order. Text that does not parse gives "".
     */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONObject result = new JSONObject(json);
            JSONArray words = result.optJSONArray("ws");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    JSONArray candidates = words.getJSONObject(i).optJSONArray("cw");
                    if (candidates != null && candidates.length() > 0) {
                        text.append(candidates.getJSONObject(0).optString("w"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
