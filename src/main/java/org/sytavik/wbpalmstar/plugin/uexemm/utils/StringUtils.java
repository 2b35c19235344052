package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    /**
     * 在json字符串中加入key=value；json为空时从空对象开始，无法解析时原样返回
     */
    public static String putString(String json, String key, String value) {
        try {
            JSONObject jsonObject = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            jsonObject.put(key, value);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        }
    }
}
