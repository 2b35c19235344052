package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 灰度发布：服务器按策略ID向部分用户提供新版本。
 * 保存策略ID和新版本号，拒绝更新时释放该版本，安装后通知服务器。
 */
public class GrayRelease {

    private static final String SP_NAME = "grayRelease";
    private static final String ACTION_FREE = "free";
    private static final String ACTION_INSTALLED = "installed";

    /**
     * 有策略ID时保存策略ID和新版本号
     */
    public static void saveGrayReleaseStrategyId(Context context, EMMStartReportResVO emmStatus,
                                                 String appId) {
        if (!TextUtils.isEmpty(emmStatus.strategyId)) {
            SharedPrefUtils.putString(context, SP_NAME, "strategyId_" + appId, emmStatus.strategyId);
            SharedPrefUtils.putString(context, SP_NAME, "version_" + appId, emmStatus.newVersion);
            LogUtils.logDebug(true, "saveGrayReleaseStrategyId: " + emmStatus.strategyId
                    + " version: " + emmStatus.newVersion);
        }
    }

    /**
     * 拒绝或更新失败时释放灰度版本
     */
    public static void freeGrayReleaseVersion(Context context, EMMWWidgetData wData,
                                              EMMStartReportResVO emmStatus) {
        String strategyId = getStrategyId(context, wData.m_appId);
        if (TextUtils.isEmpty(strategyId)) {
            return;
        }
        updateStrategy(context, wData, strategyId, getVersion(context, wData.m_appId), ACTION_FREE);
    }

    /**
     * 启动时检查：当前版本就是灰度提供的版本时通知服务器已安装
     */
    public static void checkGrayReleaseNewVersion(Context context, EMMWWidgetData rootWgt) {
        String strategyId = getStrategyId(context, rootWgt.m_appId);
        if (TextUtils.isEmpty(strategyId)) {
            return;
        }
        String version = getVersion(context, rootWgt.m_appId);
        if (!TextUtils.isEmpty(version) && version.equals(rootWgt.m_ver)) {
            updateStrategy(context, rootWgt, strategyId, version, ACTION_INSTALLED);
        }
    }

    private static String getStrategyId(Context context, String appId) {
        return SharedPrefUtils.getString(context, SP_NAME, "strategyId_" + appId, "");
    }

    private static String getVersion(Context context, String appId) {
        return SharedPrefUtils.getString(context, SP_NAME, "version_" + appId, "");
    }

    private static void removeStrategy(Context context, String appId) {
        SharedPrefUtils.remove(context, SP_NAME, "strategyId_" + appId);
        SharedPrefUtils.remove(context, SP_NAME, "version_" + appId);
    }

    /**
     * 在后台线程通知服务器，返回ret为0时删除保存的策略
     */
    private static void updateStrategy(final Context context, final EMMWWidgetData wData,
                                       final String strategyId, final String version,
                                       final String action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(EMMURLMgr.getUrlUpdateStrategy())) {
                    EMMURLMgr.initUrl(EMMUtils.getEMMHost(context));
                }
                String url = EMMURLMgr.getUrlUpdateStrategy().replace("{strategyId}", strategyId);
                try {
                    JSONObject json = new JSONObject();
                    json.put("appId", wData.m_appId);
                    json.put("strategyId", strategyId);
                    json.put("version", version);
                    json.put("action", action);
                    String result = EMMHttpURLConnection.sendPostRequestByForm(context, wData, url,
                            EMMDataMgr.putDataToJsonObj(json), false).getResult();
                    LogUtils.logDebug(true, "updateStrategy " + action + ": " + result);
                    if (!TextUtils.isEmpty(result) && new JSONObject(result).optInt("ret", -1) == 0) {
                        removeStrategy(context, wData.m_appId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.oe("updateStrategy", e);
                }
            }
        }).start();
    }
}
