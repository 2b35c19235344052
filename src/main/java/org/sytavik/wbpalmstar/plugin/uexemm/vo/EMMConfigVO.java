package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * 插件配置，由配置XML读出
 */
public class EMMConfigVO {
    public boolean isShowUpgradeAuto = true;
    public boolean isShowUpgradeManual = true;
    public boolean isExitApp = true;
    public boolean isRealTimePatchUpdate = true;
    // EMM服务器地址
    public String emmHost = "";
}
