/*
 * Runs a background loop for one widget that gathers its analytics through AnalyticsUtility.
 * Depending on the strategy fixed at construction, each pass either POSTs the text to the
 * event-report URL plus a soft token or caches it in preferences for later. On a failed upload,
 * saveReportData re-caches the text. Each pass then sleeps in wait calls on this object. A
 * broadcast receiver registered in the constructor lets an update event for the same app end the
 * loop through stopSelf, and the loop ends after its current pass whenever stopSelf is called.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class SubWidgetAnalyticsThread extends Thread {
    private EMMWWidgetData mCurWData;
    private boolean isRun = true;
    /**
     * Cleared by stopSelf; the loop tests it only after its closing wait, so stopping takes effect
     * at the end of the current pass.
     */
    private volatile boolean isRunning = true;
    /**
     * Milliseconds each wait sleeps. A pass sleeps one to three intervals in total depending on
     * the branch taken, and since the field is static, changing it affects every instance.
     */
    public static int INTERVAL_TIME = 5000;
    /**
     * Selects the switch branch in run: -2 caches only, 0 start, 1 realtime, 2 daily, 3 wifi; any
     * other value only waits.
     */
    private int mStrategy;
    /**
     * Set after the first pass of strategy 0, so cached data is sent only once per thread.
     */
    private boolean strategyStartReport = false;
    public static boolean dialogStatus = true;
    public static boolean dialogShow = false;
    public Context ctx = null;
    /**
     * Unregistered and nulled either by itself or by stopSelf; the null checks keep the second
     * path from unregistering it again.
     */
    private BroadcastReceiver mReceiver;

    private SubWidgetAnalyticsThread() {

    }

    /**
     * @param data
     * @param con
     * @param strategy 上传统计的策略类型：START(启动时上传)，REALTIME(实时上传)，DAILY(1天上传一次)，WIFI(wifi下上传)
     */
    public SubWidgetAnalyticsThread(EMMWWidgetData data, Context con, int strategy) {
        super("AppCan-SubWidgetAnalyticsThread");
        mCurWData = data;
        ctx = con;
        mStrategy = strategy;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts aimed at this app's own package are handled, so the sender has
                // to set the intent's package.
                if (null != intent && context.getPackageName().equals(intent.getPackage())) {
                    try {
                        String appId = intent.getStringExtra("appId");
                        String type = intent.getStringExtra("type");
                        LogUtils.logDebug(true, "SubWidgetAnalyticsThread OnReceive: "
                                + appId + " " + type);
                        // Events for other widgets are ignored; doUpdateWithConfirm for this
                        // widget stops the loop.
                        if (null != intent && data.m_appId.equals(appId)) {
                            if ("updateCancelled".equals(type)) {
                            }

                            if ("doUpdateWithConfirm".equals(type)) {
                                stopSelf();
                            }
                            // A broadcast for this widget unregisters the receiver, so only the
                            // first one carrying this appId is acted on.
                            if (mReceiver != null) {
                                ctx.unregisterReceiver(mReceiver);
                                mReceiver = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
        // Registered as soon as the object is built, before start; it stays registered until
        // stopSelf or the first matching broadcast removes it.
        ctx.registerReceiver(mReceiver, filter);
    }

    public void stopSelf() {
        if (mReceiver != null) {
            ctx.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        isRunning = false;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ctx has to be an Activity for the cast above. The IP lookup is posted to its UI
                // thread and runs while this loop continues.
                IPLocation.getIPLocation(ctx, mCurWData.m_appId);
            }
        });
        do {
            switch (mStrategy) {
                case -2:
                    // only cache the collected data, never upload
                    AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
                            AnalyticsUtility.collectReportData(mCurWData));
                    break;
                case 0: { // REPORT_STRATEGY_START
                    // The first pass uploads only what earlier runs cached, not data collected
                    // now. getReportData empties the cache, and the four-argument saveReportData
                    // puts the text back unless the reply is success.
                    if (!strategyStartReport) {
                        Log.i("subWidgetReportThread", "REPORT_STRATEGY_START");
                        String reportData = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData)) {
                            try {
                                synchronized (this) {
                                    wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String res = EMMHttpURLConnection
                                    .sendPostRequestByStream(ctx, mCurWData,
                                            EMMURLMgr.getUrlEventReport()
                                                    + EMMTokenUtils.getSoftToken(ctx, mCurWData),
                                            reportData)
                                    .getResult();
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        }
                        strategyStartReport = true;
                    } else {
                        // Later passes only collect and cache, passing a null reply so
                        // saveReportData appends. The text waits in the cache for a later run or
                        // strategy that reads it.
                        String reportData = AnalyticsUtility.collectReportData(mCurWData);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, null);
                    }

                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 1: { // REPORT_STRATEGY_REALTIME
                    LogUtils.logDebug(true, "REPORT_STRATEGY_REALTIME");
                    // New records come first, then cached text. The cache is emptied by
                    // getReportData, and the combined string is re-cached as a whole if the upload
                    // fails.
                    String reportData = AnalyticsUtility.collectReportData(mCurWData);
                    reportData += AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    // With nothing to send, the branch waits and breaks, then waits again at the
                    // loop end: the same total sleep as after an upload.
                    if (reportData != null && reportData.length() != 0) {
                        String res = EMMHttpURLConnection
                                .sendPostRequestByStream(ctx, mCurWData,
                                        EMMURLMgr.getUrlEventReport()
                                                + EMMTokenUtils.getSoftToken(ctx, mCurWData),
                                        reportData)
                                .getResult();
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        LogUtils.logDebug(true, "REPORT_STRATEGY_REALTIME res == " + res);
                    } else {
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 2: { // REPORT_STRATEGY_DAILY
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_DAILY");
                    // Null means no successful daily upload was recorded, so data is sent at once.
                    String time = AnalyticsUtility.getReportTime(ctx, mCurWData.m_appId);

                    String reportData = AnalyticsUtility.collectReportData(mCurWData);
                    reportData += AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    if (reportData != null && reportData.length() != 0) {
                        String res = null;
                        if (time == null) {
                            res = EMMHttpURLConnection
                                    .sendPostRequestByStream(ctx, mCurWData,
                                            EMMURLMgr.getUrlEventReport()
                                                    + EMMTokenUtils.getSoftToken(ctx, mCurWData),
                                            reportData)
                                    .getResult();
                            String status = AnalyticsUtility
                                    .saveReportData(ctx, mCurWData.m_appId, reportData, res);
                            // Only a success reply records the time; otherwise it stays null and
                            // the next pass tries again.
                            if ("success".equals(status)) {
                                AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                            }
                            // This break skips the branch wait below, so a first-time upload pass
                            // sleeps only at the loop end.
                            break;
                        } else {

                            String newTime = SystemTime.getNowTime();
                            // Both strings go through the Date(String) constructor, which only
                            // accepts text Date.parse understands, so SystemTime.getNowTime has to
                            // produce such a format.
                            Date oldDate = new Date(time);
                            Date newDate = new Date(newTime);
                            // 1000*60*60*24 is 86,400,000 ms. E.g. a time stored 25 hours ago
                            // gives 90,000,000 and uploads, while 23 hours ago gives 82,800,000
                            // and the data is only cached.
                            if (newDate.getTime() - oldDate.getTime() > 1000 * 60 * 60 * 24) {
                                res = EMMHttpURLConnection
                                        .sendPostRequestByStream(ctx, mCurWData,
                                                EMMURLMgr.getUrlEventReport()
                                                        + EMMTokenUtils.getSoftToken(ctx, mCurWData),
                                                reportData)
                                        .getResult();
                                String status = AnalyticsUtility
                                        .saveReportData(ctx, mCurWData.m_appId, reportData, res);
                                if ("success".equals(status)) {
                                    AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                                }
                            } else {
                                // Within the day, the combined new and cached text is written back
                                // to the emptied cache, so it builds up until the next upload.
                                AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData);
                            }
                        }
                        LogUtils.logDebug(true, "REPORT_STRATEGY_DAILY res == " + res);
                    } else {
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3: { // REPORT_STRATEGY_WIFI
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_WIFI");
                    // Uploads only when NetworkUtils reports "WIFI"; on any other network,
                    // collected data is cached and sent on a later WIFI pass.
                    String netName = NetworkUtils.getNetName(ctx);
                    if ("WIFI".equals(netName)) {
                        String reportData = AnalyticsUtility.collectReportData(mCurWData);
                        reportData += AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData)) {
                            try {
                                synchronized (this) {
                                    wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        } else {
                            String res = EMMHttpURLConnection
                                    .sendPostRequestByStream(ctx, mCurWData,
                                            EMMURLMgr.getUrlEventReport()
                                                    + EMMTokenUtils.getSoftToken(ctx, mCurWData),
                                            reportData)
                                    .getResult();
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                            LogUtils.logDebug(true, "REPORT_STRATEGY_WIFI res == " + res);
                            // Breaks without a branch wait, so on WIFI a pass sleeps one interval
                            // between uploads.
                            break;
                        }
                    } else {
                        String reportData = AnalyticsUtility.collectReportData(mCurWData);
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, null);
                        try {
                            synchronized (this) {
                                wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // Unknown strategies collect nothing; the thread only sleeps until stopped.
                default:
                    try {
                        synchronized (this) {
                            wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Every pass ends here, so the stop flags are checked only after this wait; waking
            // early needs a notify on this thread object.
            try {
                synchronized (this) {
                    wait(INTERVAL_TIME);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (isRun && isRunning);
    }

}
