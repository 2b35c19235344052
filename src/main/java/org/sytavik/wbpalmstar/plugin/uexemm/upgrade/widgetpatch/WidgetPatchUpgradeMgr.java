package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * 引擎不支持安装补丁时，由插件自己把下载的补丁包解压到主widget目录
 */
public class WidgetPatchUpgradeMgr {

    private static final String SP_NAME = "updateInfo";

    // 下载的补丁包（EMMUpgradeUtils.updateUpdateVO 记录的文件）
    private String mPatchPath;
    // 主widget目录
    private String mWidgetPath;

    public WidgetPatchUpgradeMgr(Context context) {
        mPatchPath = SharedPrefUtils.getString(context, SP_NAME, "filePath", "");
        mWidgetPath = EMMAgent.s_rootWgt.m_widgetPath;
    }

    public void installWidgetPatch(Context context) {
        if (TextUtils.isEmpty(mPatchPath) || !new File(mPatchPath).exists()) {
            LogUtils.logErrorO("installWidgetPatch: no patch file " + mPatchPath);
            return;
        }
        try {
            unzip(new File(mPatchPath), new File(mWidgetPath));
        } catch (IOException e) {
            // 记录保留，下次可以重新安装
            LogUtils.oe("installWidgetPatch", e);
            return;
        }
        String[] keys = {"url", "filePath", "totalSize", "downloaded"};
        for (String key : keys) {
            SharedPrefUtils.remove(context, SP_NAME, key);
        }
        new File(mPatchPath).delete();
        LogUtils.logDebugO(true, "installWidgetPatch: " + mPatchPath + " -> " + mWidgetPath);
    }

    private void unzip(File zipFile, File destDir) throws IOException {
        destDir.mkdirs();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(target);
                    try {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }
}
