package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpMatchUtils {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*[A-Za-z0-9\\-_~/#=&%+@]");

    /**
     * 按出现顺序取出文本中的http/https地址
     */
    public static LinkedList<String> getUrlFromString(String text) {
        LinkedList<String> urls = new LinkedList<String>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }
}
