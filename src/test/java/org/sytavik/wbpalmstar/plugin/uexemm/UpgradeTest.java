package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.example.EmmExample;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

import emmstandin.EmmServer;

public class UpgradeTest extends EmmTestCase {

    private static final String UPDATE_NOW = "立即更新";
    private static final String LATER = "以后再说";
    private static final String INSTALL = "立即安装";
    private static final String INSTALL_LATER = "稍后安装";
    private static final String EXIT = "退出应用";

    private final File apk = new File("example/server/files/app-2.0.apk");

    @Before
    public void setUpDevice() throws Exception {
        saveTenant("t1");
    }

    private void serve(String name, File file) throws Exception {
        apps.getJSONObject("files").put(name, file.getAbsolutePath());
        writeApps();
    }

    private void offer(String pkgType, String file, String force, String confirm, String strategyId) throws Exception {
        mainApp.put("newAppUrl", host() + "/files/" + file).put("pkgType", pkgType).put("forceUpdate", force)
                .put("needConfirm", confirm).put("version", "2.0").put("strategyId", strategyId);
        writeApps();
    }

    private static View showing(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : dialog.getWindow().getDecorView().findViewById(EUExUtil.getResIdID(idName));
    }

    private static boolean offers(String text) {
        for (String id : new String[] {"plugin_uexemm_new_app_dailog_left_btn", "plugin_uexemm_new_app_dailog_right_btn"}) {
            View button = showing(id);
            if (button instanceof Button && button.isShown() && text.contentEquals(((Button) button).getText())) {
                return true;
            }
        }
        return false;
    }

    private View awaitDialog(String idName) throws Exception {
        await("dialog with " + idName, () -> showing(idName) != null);
        return showing(idName);
    }

    private JSONObject strategyRecord(EmmServer server, String id) {
        for (JSONObject record : server.getStrategyRecords()) {
            if (id.equals(record.optString("id"))) {
                return record;
            }
        }
        return null;
    }

    private JSONObject awaitStrategy(String id) throws Exception {
        EmmServer server = server();
        await("strategy record " + id, () -> strategyRecord(server, id) != null);
        return strategyRecord(server, id);
    }

    private String graySaved(String key) {
        return SharedPrefUtils.getString(activity, "grayRelease", key + "_" + APP_ID, "");
    }

    private static String status(String callbackData) throws Exception {
        return new JSONObject(callbackData).optString("status");
    }

    @Test
    public void upgradeOfferDownloadsWithProgressAndSendsTheInstallIntent() throws Exception {
        offer("upgrade", "app-2.0.apk", "false", "true", "ut-install");
        createPlugin();
        awaitDialog("plugin_uexemm_new_app_rly");
        assertEquals("ut-install", graySaved("strategyId"));
        assertEquals("2.0", graySaved("version"));

        press(UPDATE_NOW);
        await("install offered", () -> offers(INSTALL));
        ProgressBar bar = (ProgressBar) showing("plugin_uexemm_new_app_roll_pb");
        assertEquals(bar.getMax(), bar.getProgress());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        press(INSTALL);
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(intent.getData().getPath()).toPath()));

        press(INSTALL_LATER);
        assertEquals("ok", status(awaitCallback("onStartReport")));
    }

    /**
     * Records a download of name stopped after done bytes, and serves a copy whose first bytes differ:
     * only a ranged request for the rest ends with the whole file.
     */
    private File interrupted(String pkgType, String name, byte[] whole, int done) throws Exception {
        File partial = new File(activity.getCacheDir(), "partial-" + name);
        Files.write(partial.toPath(), Arrays.copyOf(whole, done));
        byte[] served = whole.clone();
        Arrays.fill(served, 0, done, (byte) 0);
        File servedFile = File.createTempFile("served", name);
        servedFile.deleteOnExit();
        Files.write(servedFile.toPath(), served);
        serve(name, servedFile);
        EMMUpgradeUtils.updateUpdateVO(activity, partial.getAbsolutePath(), pkgType, host() + "/files/" + name,
                whole.length, done);
        return partial;
    }

    @Test
    public void interruptedUpgradeDownloadResumesWithRange() throws Exception {
        byte[] whole = Files.readAllBytes(apk.toPath());
        File partial = interrupted("upgrade", "resume.apk", whole, 60);
        offer("upgrade", "resume.apk", "false", "true", "");
        createPlugin();
        press(UPDATE_NOW);
        press(INSTALL);
        assertArrayEquals(whole, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void interruptedPatchDownloadResumesWithRange() throws Exception {
        byte[] zip;
        try (InputStream in = new URL(host() + "/files/patch.zip").openStream()) {
            zip = in.readAllBytes();
        }
        interrupted("patch", "resume.zip", zip, 40);
        offer("patch", "resume.zip", "true", "false", "");
        createPlugin();
        awaitCallback("onWidgetPatchUpdate");
        assertArrayEquals(Files.readAllBytes(new File("example/server/files/patch/js/patch.js").toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "widget/js/patch.js").toPath()));
    }

    @Test
    public void laterOrAFailedDownloadFreesTheGrayReleaseAndAForcedUpdateEndsTheApp() throws Exception {
        offer("upgrade", "app-2.0.apk", "false", "true", "ut-later");
        createPlugin();
        press(LATER);
        assertEquals("ok", status(awaitCallback("onStartReport")));
        JSONObject freed = awaitStrategy("ut-later");
        assertEquals("free", freed.getString("action"));
        assertEquals("2.0", freed.getString("version"));
        await("strategy removed", () -> graySaved("strategyId").isEmpty());

        offer("upgrade", "missing.apk", "false", "true", "ut-fail");
        emm.widgetStartup(args("{\"tenantAccount\":\"t1\"}"));
        press(UPDATE_NOW);
        assertEquals("free", awaitStrategy("ut-fail").getString("action"));
        press(INSTALL_LATER);
        assertEquals("ok", status(awaitCallback("cbWidgetStartup")));

        offer("upgrade", "app-2.0.apk", "true", "false", "");
        emm.widgetStartup(args("{\"tenantAccount\":\"t1\"}"));
        awaitDialog("plugin_uexemm_new_app_rly");
        assertFalse(EmmExample.press(LATER));
        press(EXIT);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void startReportTellsTheServerWhenTheGrayVersionIsInstalled() throws Exception {
        SharedPrefUtils.putString(activity, "grayRelease", "strategyId_" + APP_ID, "ut-newer");
        SharedPrefUtils.putString(activity, "grayRelease", "version_" + APP_ID, "2.0");
        createPlugin();
        assertEquals("ok", status(awaitCallback("onStartReport")));
        assertEquals("ut-newer", graySaved("strategyId"));

        SharedPrefUtils.putString(activity, "grayRelease", "strategyId_" + APP_ID, "ut-running");
        SharedPrefUtils.putString(activity, "grayRelease", "version_" + APP_ID, "1.0");
        emm.widgetStartup(args("{\"tenantAccount\":\"t1\"}"));
        JSONObject installed = awaitStrategy("ut-running");
        assertEquals("installed", installed.getString("action"));
        assertEquals("1.0", installed.getString("version"));
        await("strategy removed", () -> graySaved("strategyId").isEmpty());
        assertNull(strategyRecord(server(), "ut-newer"));
    }

    @Test
    public void widgetPatchIsUnzippedIntoTheWidgetFolderForcedOrConfirmed() throws Exception {
        File widget = new File(activity.getFilesDir(), "widget");
        File page = new File(widget, "index.html");
        File script = new File(widget, "js/patch.js");
        offer("patch", "patch.zip", "true", "false", "");
        createPlugin();
        JSONObject forced = new JSONObject(awaitCallback("onWidgetPatchUpdate"));
        assertEquals("ok", forced.getString("status"));
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(Files.readAllBytes(new File("example/server/files/patch/js/patch.js").toPath()),
                Files.readAllBytes(script.toPath()));
        assertEquals("ok", status(awaitCallback("onStartReport")));

        assertTrue(page.delete() && script.delete());
        offer("patch", "patch.zip", "false", "true", "");
        emm.widgetStartup(args("{\"tenantAccount\":\"t1\"}"));
        press(UPDATE_NOW);
        assertTrue(new JSONObject(awaitCallback("onWidgetPatchUpdate")).getBoolean("needConfirm"));
        assertArrayEquals(Files.readAllBytes(new File("example/server/files/patch/index.html").toPath()),
                Files.readAllBytes(page.toPath()));
        assertTrue(script.isFile());
        assertEquals("ok", status(awaitCallback("cbWidgetStartup")));
    }

    @Test
    public void caLoginAsksTheCheckCodeDownloadsTheCertificateAndLogsIn() throws Exception {
        createPlugin();
        awaitCallback("onStartReport");
        emm.regist(args("{\"loginName\":\"ca-user\",\"password\":\"pw1\"}"));
        assertEquals("ok", status(awaitCallback("cbRegist")));
        String login = "{\"loginName\":\"ca-user\",\"password\":\"pw1\",\"domainName\":\"t1\"}";
        String ca = "{\"isCertificate\":true,\"certPwd\":\"emmcert\",\"caurl\":\"" + host() + "\"}";

        Thread[] certThread = new Thread[1];
        emm.cbHandler = emm.new EMMHandler() {
            @Override
            public void send2Callback(String data, int what) {
                if (what == 21) {
                    certThread[0] = Thread.currentThread();
                }
                super.send2Callback(data, what);
            }
        };
        emm.login(args(login, ca));
        EditText code = (EditText) awaitDialog("plugin_uexemm_query_ueser_cert_check_code_et");
        code.setText("246810");
        assertTrue(showing("plugin_uexemm_query_ueser_cert_btn").performClick());
        JSONObject cert = new JSONObject(awaitCallback("cbQueryUserCert"));
        assertEquals("ok", cert.getString("status"));
        assertTrue(new File(cert.getJSONObject("info").getString("certPath")).isFile());
        assertNotSame("certificate downloaded on the UI thread", Looper.getMainLooper().getThread(), certThread[0]);
        JSONObject result = new JSONObject(awaitCallback("cbLogin"));
        assertEquals("ok", result.getString("status"));

        Dialog certDialog = ShadowDialog.getLatestDialog();
        emm.login(args(login, ca));
        assertEquals("ok", status(awaitCallback("cbLogin")));
        assertSame(certDialog, ShadowDialog.getLatestDialog());
    }
}
