package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * 应用分析：记录页面访问与事件，由统计线程收集上报
 */
public class AnalyticsAgent {

    public static HashMap<String, ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
    public static ArrayList<String[]> startViewList = new ArrayList<String[]>();
    public static ArrayList<String[]> endViewList = new ArrayList<String[]>();
    public static AnalyticsThread analyticsThread;
    public static SubWidgetAnalyticsThread subWidgetReportThread;

    /**
     * 已开始未结束的计时事件，结束时才放入 AnalyticsThread.sEventMap，
     * 这样中途的收集上报不会丢掉开始时间
     */
    private static HashMap<String, HashMap<String, Event>> sBeginEventMap = new HashMap<String, HashMap<String, Event>>();

    /**
     * 计数事件：点击一次
     */
    public static void setEvent(String appId, String eventId, String attri) {
        HashMap<String, Event> eventMap = getAppEventMap(AnalyticsThread.sEventMap, appId);
        String dict = getDict(attri);
        synchronized (eventMap) {
            Event event = eventMap.get(eventId);
            if (event == null) {
                event = new Event(1);
                eventMap.put(eventId, event);
            }
            event.m_clickNum++;
            if (!TextUtils.isEmpty(dict)) {
                event.m_dict = dict;
            }
        }
        LogUtils.logDebug(true, "setEvent " + appId + " " + eventId);
    }

    /**
     * 计时事件开始
     */
    public static void beginEvent(String appId, String eventId, String key, String attri) {
        HashMap<String, Event> beginMap = getAppEventMap(sBeginEventMap, appId);
        Event event = new Event(2);
        event.m_dict = getDict(attri);
        event.m_beginTime = System.currentTimeMillis();
        synchronized (beginMap) {
            beginMap.put(eventId + ";" + key, event);
        }
        LogUtils.logDebug(true, "beginEvent " + appId + " " + eventId + ";" + key);
    }

    /**
     * 计时事件结束：累加时长，计数一次
     */
    public static void endEvent(String appId, String eventId, String key) {
        String name = eventId + ";" + key;
        HashMap<String, Event> beginMap = getAppEventMap(sBeginEventMap, appId);
        Event begin;
        synchronized (beginMap) {
            begin = beginMap.remove(name);
        }
        if (begin == null) {
            LogUtils.logDebug(true, "endEvent without beginEvent: " + name);
            return;
        }
        long elapsed = System.currentTimeMillis() - begin.m_beginTime;
        HashMap<String, Event> eventMap = getAppEventMap(AnalyticsThread.sEventMap, appId);
        synchronized (eventMap) {
            Event event = eventMap.get(name);
            if (event == null) {
                event = new Event(2);
                eventMap.put(name, event);
            }
            event.m_totalTime += elapsed;
            event.m_clickNum++;
            if (!TextUtils.isEmpty(begin.m_dict)) {
                event.m_dict = begin.m_dict;
            }
        }
        LogUtils.logDebug(true, "endEvent " + appId + " " + name + " " + elapsed + "ms");
    }

    /**
     * @return 缓存的错误报告，没有时为 ""
     */
    public static String getError(Context context) {
        return SharedPrefUtils.getString(context, "app", "errorReport", "");
    }

    private static HashMap<String, Event> getAppEventMap(HashMap<String, HashMap<String, Event>> map,
                                                         String appId) {
        synchronized (map) {
            HashMap<String, Event> eventMap = map.get(appId);
            if (eventMap == null) {
                eventMap = new HashMap<String, Event>();
                map.put(appId, eventMap);
            }
            return eventMap;
        }
    }

    /**
     * JSON对象转为 "k:v,k:v"，非JSON文本原样保留
     */
    private static String getDict(String attri) {
        if (TextUtils.isEmpty(attri)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(attri);
            LinkedHashMap<String, Object> dict = new LinkedHashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                dict.put(k, json.get(k));
            }
            return AnalyticsUtility.getMapToString(dict);
        } catch (JSONException e) {
            return attri;
        }
    }
}
