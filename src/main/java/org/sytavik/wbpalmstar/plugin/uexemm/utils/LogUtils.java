package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 插件日志：输出到logcat，同时在内存中保留最近的日志行，供outputLogcatInfo写入文件
 */
public class LogUtils {

    private static final int MAX_LINES = 2000;

    private static final String LOG_FILE_NAME = "uexemm_log.txt";

    private static String sTag = "uexEMM";

    private static final LinkedList<String> sLines = new LinkedList<String>();

    public static void setPackageName(String packageName) {
        sTag = "uexEMM[" + packageName + "]";
    }

    public static void logDebug(boolean isDebug, String msg) {
        if (isDebug) {
            Log.d(sTag, msg);
            keepLine("D", msg);
        }
    }

    public static void logDebugO(boolean isDebug, String msg) {
        logDebug(isDebug, msg);
    }

    public static void logError(String msg) {
        Log.e(sTag, msg);
        keepLine("E", msg);
    }

    public static void logErrorO(String msg) {
        logError(msg);
    }

    public static void oe(String msg, Throwable e) {
        Log.e(sTag, msg, e);
        keepLine("E", msg + " " + Log.getStackTraceString(e));
    }

    /**
     * 把内存中的插件日志写到文件（覆盖原文件）
     */
    public static void outputLogcatInfo(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, LOG_FILE_NAME);
        List<String> lines;
        synchronized (sLines) {
            lines = new ArrayList<String>(sLines);
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
            writer.flush();
            Log.d(sTag, "log output to " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(sTag, "outputLogcatInfo", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void keepLine(String level, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level + "/" + sTag + ": " + msg;
        synchronized (sLines) {
            sLines.add(line);
            while (sLines.size() > MAX_LINES) {
                sLines.removeFirst();
            }
        }
    }
}
