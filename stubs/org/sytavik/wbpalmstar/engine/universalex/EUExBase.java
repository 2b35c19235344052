/*
 * Stand-in for the widget engine's plug-in base class. It holds the Context and the identity of the
 * widget whose page is calling (set by the engine, or by the example and tests that play it),
 * delivers JavaScript to the page (printed and recorded here), keeps cookies through the
 * CookieManager and records the sub widgets it is asked to close.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EUExBase {

    /** Every script delivered to a page, in order. */
    public static final List<String> sDeliveredScripts = Collections.synchronizedList(new ArrayList<String>());
    /** The appIds of the sub widgets closed through finishWidget, in order. */
    public static final List<String> sFinishedWidgets = Collections.synchronizedList(new ArrayList<String>());

    protected Context mContext;

    protected String mAppId;
    protected String mAppKey;
    protected String mChannelCode;
    protected String mVersion;
    protected String mWidgetName;
    protected String mWidgetPath;
    /** 0 is the main widget, any other value a sub widget. */
    protected int mWidgetType;

    public EUExBase(Context context, String appId, String appKey, String channelCode, String version,
                    String widgetName, String widgetPath, int widgetType) {
        mContext = context;
        setCurrentWidget(appId, appKey, channelCode, version, widgetName, widgetPath, widgetType);
    }

    /** Called by the engine when a page of another widget calls the plug-in. */
    public void setCurrentWidget(String appId, String appKey, String channelCode, String version,
                                 String widgetName, String widgetPath, int widgetType) {
        mAppId = appId;
        mAppKey = appKey;
        mChannelCode = channelCode;
        mVersion = version;
        mWidgetName = widgetName;
        mWidgetPath = widgetPath;
        mWidgetType = widgetType;
    }

    public Context getContext() {
        return mContext;
    }

    /** Delivers a script to the page. */
    public void onCallback(String script) {
        System.out.println("[page] " + script);
        sDeliveredScripts.add(script);
    }

    public void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public void finishWidget(String resultInfo, String appId, boolean animation) {
        System.out.println("[engine] finishWidget " + appId + ": " + resultInfo);
        sFinishedWidgets.add(appId);
    }

    /** Called by the engine when it destroys the plug-in. */
    public abstract boolean clean();
}
