package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * 一个统计事件：m_type 1 为计数事件，2 为计时事件
 */
public class Event {
    public int m_type;
    public int m_clickNum;
    // 计时事件累计的毫秒数
    public long m_totalTime;
    // 事件属性，"k:v,k:v" 形式
    public String m_dict = "";
    // 计时事件开始的时间（毫秒），0 表示未开始
    public long m_beginTime;

    public Event(int type) {
        m_type = type;
    }
}
