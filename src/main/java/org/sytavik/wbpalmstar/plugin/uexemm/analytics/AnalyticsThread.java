package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.HashMap;

import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 主widget的统计上报线程，上报循环与子widget相同
 */
public class AnalyticsThread extends SubWidgetAnalyticsThread {

    /**
     * 每个appId的事件表，key 为事件id（计时事件为 事件id;key）
     */
    public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();

    public AnalyticsThread(Context context, EMMWWidgetData data, int strategy) {
        super(data, context, strategy);
        setName("EMM-AnalyticsThread");
    }
}
