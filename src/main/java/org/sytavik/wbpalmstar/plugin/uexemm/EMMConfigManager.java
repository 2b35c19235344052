package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.xmlpull.v1.XmlPullParser;

/**
 * 读取插件配置文件 res/xml/uexemm_config.xml
 */
public class EMMConfigManager {

    private static final String CONFIG_NAME = "uexemm_config";

    /**
     * 解析配置XML，缺少的项保留EMMConfigVO的默认值
     */
    public static EMMConfigVO getEMMConfigByXML(Context context) {
        EMMConfigVO config = new EMMConfigVO();
        int xmlId = context.getResources().getIdentifier(CONFIG_NAME, "xml",
                context.getPackageName());
        if (xmlId == 0) {
            LogUtils.logError("EMMConfigManager: " + CONFIG_NAME + ".xml not found");
            return config;
        }
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("emmHost".equals(name)) {
                        config.emmHost = parser.nextText().trim();
                    } else if ("showUpgradeAuto".equals(name)) {
                        config.isShowUpgradeAuto = Boolean.parseBoolean(parser.nextText().trim());
                    } else if ("showUpgradeManual".equals(name)) {
                        config.isShowUpgradeManual = Boolean.parseBoolean(parser.nextText().trim());
                    } else if ("exitApp".equals(name)) {
                        config.isExitApp = Boolean.parseBoolean(parser.nextText().trim());
                    } else if ("realTimePatchUpdate".equals(name)) {
                        config.isRealTimePatchUpdate = Boolean.parseBoolean(parser.nextText().trim());
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.oe("getEMMConfigByXML", e);
        } finally {
            parser.close();
        }
        LogUtils.logDebug(true, "emmHost: " + config.emmHost);
        return config;
    }
}
