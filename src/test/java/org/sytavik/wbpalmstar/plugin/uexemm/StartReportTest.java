package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.example.EmmExample;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class StartReportTest extends EmmTestCase {

    private static final String WIDGET_UPDATE = "org.sytavik.emm.widgetupdate.event.action";
    private static final String TENANT = "{\"tenantAccount\":\"demo\"}";

    @Test
    public void automaticReportSendsPushSwitchStoresParamsAndAnswersOnStartReport() throws Exception {
        saveTenant("demo");
        createPlugin();
        assertEquals("ok", new JSONObject(awaitCallback("onStartReport")).getString("status"));
        assertEquals(1, pushType());
        assertEquals(mainApp.getString("appParam"), emm.getOnlineParams(null));
        assertEquals("uexCamera", SharedPrefUtils.getString(activity, "saveData", "disablePlugins", ""));
        assertEquals("secret_window", SharedPrefUtils.getString(activity, "saveData", "disableWindows", ""));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closedWidgetOrServerErrorShowsExitDialog() throws Exception {
        String url = host() + "/files/app-2.0.apk";
        mainApp.put("widgetStatus", "000").put("pushMes", "0").put("closeHints", "本应用已停用，新版本见 " + url);
        saveTenant("demo");
        createPlugin();
        awaitCallback("onStartReport");
        assertEquals(0, pushType());
        Dialog exit = awaitDialog("本应用已停用，新版本见 ");
        assertTrue(shows(exit, "退出应用"));
        press("前往新版本");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        mainApp.put("widgetStatus", "1").put("status", "error").put("info", "授权已过期");
        writeApps();
        emm.widgetStartup(args(TENANT));
        awaitCallback("cbWidgetStartup");
        awaitDialog("授权已过期");
        press("退出应用");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void eraseDataEndsProcessOrFinishesSubWidget() throws Exception {
        mainApp.put("eraseData", "true");
        saveTenant("demo");
        createPlugin();
        Dialog erase = awaitDialog("正在擦除应用数据…");
        assertTrue(erase instanceof ProgressDialog);
        awaitErased(28);
        assertFalse(erase.isShowing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(EUExBase.sFinishedWidgets.isEmpty());

        openSubWidget("20002");
        emm.widgetStartup(args(TENANT));
        erase = awaitDialog("正在擦除应用数据…");
        awaitErased(29);
        assertFalse(erase.isShowing());
        assertEquals(List.of("20002"), EUExBase.sFinishedWidgets);
    }

    @Test
    public void noNetworkShowsDialogThatLetsTheUserContinue() throws Exception {
        saveTenant("demo");
        EmmExample.setNetwork(false);
        int reports = server().getReports().size();
        createPlugin();
        Dialog dialog = awaitDialog("网络错误");
        assertTrue(shows(dialog, "退出应用"));
        press("继续");
        assertFalse(dialog.isShowing());
        assertEquals(reports, server().getReports().size());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void failedReportShowsRetryThatReportsAgain() throws Exception {
        setStatic(EMMThread.class, "urlHasInit", true);
        try (ServerSocket closed = new ServerSocket(0)) {
            EMMURLMgr.initUrl("http://localhost:" + closed.getLocalPort());
        }
        apps.getJSONObject("apps").remove(APP_ID);
        saveTenant("demo");
        createPlugin();
        assertEquals("fail", new JSONObject(awaitCallback("onStartReport")).getString("status"));
        awaitDialog("应用启动验证失败");

        EMMURLMgr.initUrl(host());
        int reports = server().getReports().size();
        press("重试");
        JSONObject answer = new JSONObject(awaitCallback("onStartReport"));
        assertEquals("unknown app", answer.getJSONObject("info").getString("errorInfo"));
        assertTrue(shows(awaitDialog("unknown app"), "警告"));

        apps.getJSONObject("apps").put(APP_ID, mainApp);
        writeApps();
        press("重试");
        assertEquals("ok", new JSONObject(awaitCallback("onStartReport")).getString("status"));
        assertEquals(reports + 2, server().getReports().size());
    }

    @Test
    public void pageReportSavesTenantOrAsksForOne() throws Exception {
        createPlugin();
        assertNull(awaitCallback("onNeedTenantAccount"));
        emm.widgetStartup(args("{}"));
        awaitCallback("onNeedTenantAccount");
        emm.widgetStartup(args("{\"tenantAccount\":\"acme\"}"));
        assertEquals("ok", new JSONObject(awaitCallback("cbWidgetStartup")).getString("status"));
        assertEquals("acme", emm.getTenantAccount(null));
        List<JSONObject> reports = server().getReports();
        assertEquals("acme", reports.get(reports.size() - 1).getString("tenantAccount"));
    }

    @Test
    public void subWidgetReportGoesToAppStoreOrItsOwnStatusCheck() throws Exception {
        saveTenant("demo");
        createPlugin();
        awaitCallback("onStartReport");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName store = new ComponentName(activity.getPackageName(), "AppStoreReceiver");
        pm.addReceiverIfNotPresent(store);
        pm.addIntentFilterForReceiver(store, new IntentFilter(WIDGET_UPDATE));
        openSubWidget("20001");
        emm.widgetStartup(args(TENANT));
        await("widget update broadcast", () -> updateBroadcast() != null);
        Intent update = updateBroadcast();
        assertEquals("20001", update.getStringExtra("updateAppId"));
        assertTrue(update.getBooleanExtra("isCheckAppStatus", false));
        assertEquals("000", new JSONObject(update.getStringExtra("updateInfo")).getString("widgetStatus"));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        pm.removeReceiver(store);
        emm.widgetStartup(args(TENANT));
        awaitDialog("该应用已停用，请下载新版本 ");
        press("退出子应用");
        assertEquals(List.of("20001"), EUExBase.sFinishedWidgets);
    }

    private void openSubWidget(String appId) {
        emm.setCurrentWidget(appId, EmmExample.APP_KEY, EmmExample.CHANNEL, "1.0", "sub" + appId,
                activity.getFilesDir() + "/widgets/" + appId, 1);
    }

    private int pushType() {
        Intent push = shadowOf(activity).getNextStartedService();
        assertEquals(new ComponentName("org.sytavik.wbpalmstar.platform.push",
                "org.sytavik.wbpalmstar.platform.push.PushService"), push.getComponent());
        return push.getIntExtra("type", -1);
    }

    private Intent updateBroadcast() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WIDGET_UPDATE.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void awaitErased(int what) throws Exception {
        await("erase message " + what, () -> emm.cbHandler.hasMessages(what));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitCallback("onEraseData");
    }

    private Dialog awaitDialog(String text) throws Exception {
        await("dialog " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && shows(dialog, text);
        });
        return ShadowDialog.getLatestDialog();
    }

    private static boolean shows(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.getVisibility() == View.VISIBLE;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
