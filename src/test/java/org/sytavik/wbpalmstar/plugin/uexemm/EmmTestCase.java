package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.example.EmmExample;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

import emmstandin.EmmServer;

/**
 * Plays the engine as the example does: an Activity, EUExUtil pointed at it and EUExEMM created for
 * the main widget, against the EMM stand-in server started on the port of the plug-in's config. Each
 * test writes the apps file the server answers from (re-read for every answer).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EmmTestCase {

    protected static final String APP_ID = EmmExample.APP_ID;

    private static EmmServer sServer;
    private static File sAppsFile;

    protected Activity activity;
    protected EUExEMM emm;

    /** The start-report answer for the main app; tests change it before createPlugin. */
    protected JSONObject mainApp;
    protected JSONObject apps;

    @Before
    public void setUpEngine() throws Exception {
        resetStatics();
        activity = EmmExample.startEngine();
        apps = new JSONObject(new String(Files.readAllBytes(new File("example/server/apps.json").toPath()),
                StandardCharsets.UTF_8));
        apps.put("files", new JSONObject().put("app-2.0.apk", new File("example/server/files/app-2.0.apk").getAbsolutePath())
                .put("patch.zip", new File("example/server/files/patch").getAbsolutePath()));
        mainApp = apps.getJSONObject("apps").getJSONObject(APP_ID);
        server();
    }

    @After
    public void tearDownEngine() {
        if (emm != null) {
            emm.clean();
        }
    }

    /** The stand-in server, started once on the config's port; writes the current apps file. */
    protected EmmServer server() throws Exception {
        if (sServer == null) {
            sAppsFile = File.createTempFile("apps", ".json");
            sAppsFile.deleteOnExit();
            writeApps();
            int port = URI.create(host()).getPort();
            sServer = EmmServer.start(port, sAppsFile);
        }
        writeApps();
        return sServer;
    }

    /** The EMM host of the plug-in's config, where the stand-in server answers. */
    protected String host() {
        return EMMConfigManager.getEMMConfigByXML(activity).emmHost;
    }

    protected void writeApps() throws Exception {
        Files.write(sAppsFile.toPath(), apps.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Saves a tenant account, as an earlier page-called start report does. */
    protected void saveTenant(String tenantAccount) {
        SharedPrefUtils.putString(activity, "app", "tenantAccount", tenantAccount);
    }

    /** Creates the plug-in as the engine does; its automatic start report begins at once. */
    protected EUExEMM createPlugin() throws Exception {
        writeApps();
        emm = EmmExample.createPlugin(activity, APP_ID);
        return emm;
    }

    protected void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the main looper until the page gets uexEMM.name(...), and returns its argument (the data
     * text, or null for a null argument). Callbacks taken once are not returned again.
     */
    protected String awaitCallback(String name) throws Exception {
        String prefix = "uexEMM." + name + "(";
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (EUExBase.sDeliveredScripts) {
                for (int i = 0; i < EUExBase.sDeliveredScripts.size(); i++) {
                    String script = EUExBase.sDeliveredScripts.get(i);
                    if (script.startsWith(prefix)) {
                        EUExBase.sDeliveredScripts.remove(i);
                        String arg = script.substring(prefix.length(), script.length() - 2);
                        return "null".equals(arg) ? null : (String) new JSONObject("{\"v\":" + arg + "}").get("v");
                    }
                }
            }
            idle(50);
        }
        fail("no callback " + name + " in " + EUExBase.sDeliveredScripts);
        return null;
    }

    /** Runs the main looper until condition holds; fails after 15 s naming what was awaited. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met: " + what);
            }
            idle(20);
        }
    }

    /** Waits until the showing dialog has a button with text and it is clicked, then lets the looper run. */
    protected void press(String text) throws Exception {
        await("button " + text, () -> EmmExample.press(text));
        idle(50);
    }

    protected static String[] args(String... values) {
        return values;
    }

    /** Static state of the plug-in outlives a Robolectric test; a new process starts with none. */
    private static void resetStatics() throws Exception {
        setStatic(EMMAgent.class, "mEmmConfig", null);
        setStatic(EMMAgent.class, "mAppStatus", null);
        setStatic(EMMAgent.class, "mStartResultListener", null);
        setStatic(EMMAgent.class, "s_rootWgt", null);
        setStatic(EMMThread.class, "urlHasInit", false);
        Field emm = EMMAgent.class.getDeclaredField("mEMM");
        emm.setAccessible(true);
        emm.set(EMMAgent.getInstance(), null);
        Field logining = EMMAgent.class.getDeclaredField("isLogining");
        logining.setAccessible(true);
        logining.set(EMMAgent.getInstance(), false);
        EUExBase.sDeliveredScripts.clear();
        EUExBase.sFinishedWidgets.clear();
    }

    protected static void setStatic(Class<?> clz, String name, Object value) throws Exception {
        Field field = clz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
