package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMConfigManager;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * EMM插件的常用方法
 */
public class EMMUtils {

    // 应用商店插件监听的广播
    public static final String ACTION_WIDGET_UPDATE = "org.sytavik.emm.widgetupdate.event.action";

    /**
     * 应用图标和名称
     */
    public static class AppInfo {
        public Drawable appIcon;
        public String appName;
    }

    /**
     * 从PackageManager取应用图标和名称
     */
    public static AppInfo getAppInfo(Context context) {
        AppInfo appInfo = new AppInfo();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();
        appInfo.appIcon = info.loadIcon(pm);
        appInfo.appName = info.loadLabel(pm).toString();
        return appInfo;
    }

    /**
     * 登录名对应的CA证书路径（EMMThread.saveCaCert保存），没有时返回""
     */
    public static String getCertPathByLoginName(Context context, String loginName) {
        return SharedPrefUtils.getString(context, "cert_infor",
                MD5Encryption.getMD5Code(loginName), "");
    }

    /**
     * EMM服务器地址，取自插件配置
     */
    public static String getEMMHost(Context context) {
        EMMConfigVO config = EMMAgent.getEMMConfig();
        if (config == null) {
            config = EMMConfigManager.getEMMConfigByXML(context);
        }
        return config.emmHost;
    }

    /**
     * 失败回调数据：{"status":"fail","info":{"errorCode":N,"errorInfo":"..."}}
     */
    public static String getErrorCallbackMsg(int errorCode, String errorInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "fail");
            JSONObject info = new JSONObject();
            info.put("errorCode", errorCode);
            info.put("errorInfo", errorInfo);
            json.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    /**
     * 应用的位置（IPLocation保存的"纬度,经度"），没有时返回""
     */
    public static String getReportAddress(Context context, String appId) {
        return SharedPrefUtils.getString(context, "app", "location_" + appId, "");
    }

    public static String getTenantAccount(Context context) {
        return SharedPrefUtils.getString(context, "app", "tenantAccount", "");
    }

    public static void saveTenantAccount(Context context, String tenantAccount, boolean isFirstStart) {
        SharedPrefUtils.putString(context, "app", "tenantAccount", tenantAccount);
        SharedPrefUtils.putBoolean(context, "app", "isFirstStart", isFirstStart);
    }

    /**
     * 还没有保存租户帐号时为首次启动
     */
    public static boolean isAppFirstStart(String tenantAccount) {
        return TextUtils.isEmpty(tenantAccount);
    }

    public static String getWidgetReportResult(Context context, EMMWWidgetData wData) {
        return SharedPrefUtils.getString(context, getWidgetSpName(wData), "widgetReportResult", "");
    }

    public static void saveWidgetReportResult(Context context, EMMWWidgetData wData, String result) {
        SharedPrefUtils.putString(context, getWidgetSpName(wData), "widgetReportResult", result);
    }

    /**
     * 上报接口返回码为0表示成功
     */
    public static boolean isWidgetStartReportSuccess(int code) {
        return code == 0;
    }

    /**
     * 换行转为<br>，供Html.fromHtml显示
     */
    public static String replaceReturn(String text) {
        return text.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
    }

    public static void saveMainAppId(Context context, String appId) {
        SharedPrefUtils.putString(context, "app", "mainAppId", appId);
    }

    /**
     * 保存widgetStatus及上报请求的数据和地址
     */
    public static void saveWidgetStatus(Context context, EMMStartReportResVO emmStatus,
                                        String baseMsg, String url, EMMWWidgetData wData) {
        String spName = getWidgetSpName(wData);
        SharedPrefUtils.putString(context, spName, "widgetStatus", emmStatus.widgetStatus);
        SharedPrefUtils.putString(context, spName, "reportMsg", baseMsg);
        SharedPrefUtils.putString(context, spName, "reportUrl", url);
    }

    /**
     * 是否有应用商店插件监听widget更新广播
     */
    public static boolean isAppStorePluginExist(Context context) {
        Intent intent = new Intent(ACTION_WIDGET_UPDATE).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return receivers != null && !receivers.isEmpty();
    }

    // widget的sharedpreference文件名：主widget为saveData，子widget为saveData+appId
    public static String getWidgetSpName(EMMWWidgetData wData) {
        String spName = "saveData";
        if (wData.m_wgtType != 0) {
            spName += wData.m_appId;
        }
        return spName;
    }
}
