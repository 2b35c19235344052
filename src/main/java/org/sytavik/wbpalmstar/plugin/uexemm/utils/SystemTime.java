package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {

    /**
     * 当前时间，格式为new Date(String)能解析的"yyyy/MM/dd HH:mm:ss"
     */
    public static String getNowTime() {
        return getSpecialFormatTime("yyyy/MM/dd HH:mm:ss");
    }

    public static String getSpecialFormatTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
