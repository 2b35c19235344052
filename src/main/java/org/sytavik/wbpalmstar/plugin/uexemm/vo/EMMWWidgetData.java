package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * 当前widget的信息
 */
public class EMMWWidgetData {
    public String m_appId;
    public String m_appkey;
    public String m_channelCode;
    public String m_ver;
    public String m_widgetName;
    public String m_widgetPath;
    // 0: 主widget，其他: 子widget
    public int m_wgtType;
}
