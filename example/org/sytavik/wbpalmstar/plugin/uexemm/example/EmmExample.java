/*
 * The example: plays the widget engine under Robolectric. It starts an Activity, points EUExUtil at
 * it, creates EUExEMM for the main widget, then makes the calls of a calls file (system property
 * "calls"), one a line:
 *   method {json}        a page call (a second JSON after a tab or " | " is the method's second argument)
 *   type <text>          enters that text into the text field of the dialog on screen
 *   press <button text>  presses a button of the dialog on screen
 *   wait <ms>            lets the main looper run that long
 *   network off|on       the device loses or gets back its (Wi-Fi) network
 *   open <appId>         the next calls come from a sub widget with that appId
 * It prints each callback, return value and dialog. Not a test: run it through example/run.sh.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;

@RunWith(RobolectricTestRunner.class)
public class EmmExample {

    public static final String APP_ID = "10057";
    public static final String APP_KEY = "a1b2c3d4-10057";
    public static final String CHANNEL = "0001";

    private Activity activity;
    private EUExEMM emm;
    private String lastShown;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "example/calls.txt");
        activity = startEngine();
        emm = createPlugin(activity, APP_ID);
        try {
            settle(8000);
            for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                step(line);
            }
        } catch (AppEnded e) {
            System.out.println("[engine] the app's process was ended");
        }
        emm.clean();
    }

    /** Starts an Activity on a device with a storage card and the permissions a user grants at install, and points EUExUtil at it. */
    public static Activity startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EUExUtil.init(activity);
        return activity;
    }

    /** Creates the plug-in as the engine does for a main widget. */
    public static EUExEMM createPlugin(Activity activity, String appId) {
        File widgetPath = new File(activity.getFilesDir(), "widget");
        widgetPath.mkdirs();
        return new EUExEMM(activity, appId, APP_KEY, CHANNEL, "1.0", "EMM示例", widgetPath.getAbsolutePath(), 0);
    }

    /** A connected Wi-Fi network, or a disconnected one (never none, which would send NetworkUtils off this machine). */
    public static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Thrown when the plug-in ends the app's process. */
    static class AppEnded extends RuntimeException {
    }

    private void step(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String word = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : "";
        if ("type".equals(word)) {
            Dialog dialog = showing();
            EditText field = dialog == null ? null : (EditText) find(dialog.getWindow().getDecorView(),
                    view -> view instanceof EditText);
            if (field != null) {
                field.setText(rest);
            }
            System.out.println(field != null ? "typed " + rest : "no text field");
        } else if ("press".equals(word)) {
            System.out.println(press(rest) ? "pressed " + rest : "no button " + rest);
            settle(5000);
        } else if ("wait".equals(word)) {
            idleFor(Long.parseLong(rest));
        } else if ("network".equals(word)) {
            setNetwork("on".equals(rest));
        } else if ("open".equals(word)) {
            File path = new File(activity.getFilesDir(), "widgets/" + rest);
            path.mkdirs();
            emm.setCurrentWidget(rest, APP_KEY, CHANNEL, "1.0", "sub" + rest, path.getAbsolutePath(), 1);
        } else {
            String[] args = rest.isEmpty() ? new String[0] : rest.split("\t|\\s\\|\\s");
            Method method = EUExEMM.class.getMethod(word, String[].class);
            Object ret = method.invoke(emm, (Object) args);
            if (method.getReturnType() == String.class) {
                System.out.println("return " + word + ": " + ret);
            } else {
                settle(8000);
            }
        }
    }

    /** Runs the main looper until something new comes (or maxMs pass), then until it is quiet. */
    private void settle(long maxMs) throws InterruptedException {
        int seen = EUExBase.sDeliveredScripts.size();
        long end = System.currentTimeMillis() + maxMs;
        long quietUntil = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, quietUntil)) {
            idleFor(100);
            int now = EUExBase.sDeliveredScripts.size();
            if (now != seen || printDialog()) {
                seen = now;
                quietUntil = System.currentTimeMillis() + 800;
            }
        }
        printDialog();
    }

    private void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                throw new AppEnded();
            }
        } while (System.currentTimeMillis() < end);
    }

    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints the dialog on screen when it shows something new, and the activities the app started. */
    private boolean printDialog() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("[engine] started " + intent.getAction() + " " + intent.getData());
        }
        Dialog dialog = showing();
        if (dialog == null) {
            return false;
        }
        List<String> texts = new ArrayList<String>();
        List<String> buttons = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts, buttons);
        String shown = "[dialog] " + texts + " buttons " + buttons;
        if (shown.equals(lastShown)) {
            return false;
        }
        lastShown = shown;
        System.out.println(shown);
        return true;
    }

    private static void collect(View view, List<String> texts, List<String> buttons) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            buttons.add(((Button) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, buttons);
            }
        }
    }

    /** Presses the button with that text in the dialog on screen. */
    public static boolean press(String text) {
        Dialog dialog = showing();
        if (dialog == null) {
            return false;
        }
        View button = find(dialog.getWindow().getDecorView(),
                view -> view instanceof Button && text.equals(((Button) view).getText().toString()));
        return button != null && button.performClick();
    }

    /** The first visible view, in layout order, that matches. */
    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
