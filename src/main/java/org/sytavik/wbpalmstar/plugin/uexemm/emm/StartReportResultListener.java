package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

/**
 * start report结果中被禁用的插件和窗口的处理
 */
public interface StartReportResultListener {

    void disablePlugins(Context context, int wgtType, String widgetPlugins, String spName);

    void disableWindows(Context context, int wgtType, String widgetWnds, String spName);
}
