package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    private static final String PREFS_SUFFIX = ".xml";

    /**
     * 擦除主应用数据：所有SharedPreferences、files、cache、databases以及widget目录下的内容
     */
    public static void eraseMainAppData(Context context, String widgetPath) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        // SharedPreferences有内存缓存，逐个通过editor清空
        String[] prefFiles = new File(dataDir, "shared_prefs").list();
        if (prefFiles != null) {
            for (String fileName : prefFiles) {
                if (fileName.endsWith(PREFS_SUFFIX)) {
                    String name = fileName.substring(0, fileName.length() - PREFS_SUFFIX.length());
                    clearSharedPreferences(context, name);
                }
            }
        }
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        deleteContents(new File(dataDir, "databases"));
        if (!TextUtils.isEmpty(widgetPath)) {
            deleteContents(new File(widgetPath));
        }
    }

    /**
     * 擦除子应用数据：它的SharedPreferences和widget目录
     */
    public static void eraseSubAppData(Context context, String appId) {
        clearSharedPreferences(context, "saveData" + appId);
        deleteFile(new File(context.getFilesDir(), "widgets/" + appId));
    }

    /**
     * 取url或路径最后一段的扩展名（忽略查询串和锚点），没有时返回默认值
     */
    public static String getFileExtension(String urlOrPath, String defaultExt) {
        if (TextUtils.isEmpty(urlOrPath)) {
            return defaultExt;
        }
        String path = urlOrPath;
        int index = path.indexOf('#');
        if (index >= 0) {
            path = path.substring(0, index);
        }
        index = path.indexOf('?');
        if (index >= 0) {
            path = path.substring(0, index);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return defaultExt;
        }
        return name.substring(dot + 1);
    }

    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    private static void clearSharedPreferences(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS).edit().clear().commit();
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }

    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            deleteContents(file);
        }
        file.delete();
    }
}
