/*
 * Keeps the resume state of an upgrade download in shared preferences and builds paths for new
 * download files. Patch packages use the store "updateInfo" and any other package type uses
 * "updateInfoFull", so a patch download and a full download each keep their own record.
 * updateUpdateVO writes the URL, file path and byte counts; getUpdateVO reads them back and
 * decides whether the recorded download can be continued for a given URL.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade;

import android.content.Context;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class EMMUpgradeUtils {

    /**
     * Sets isContinue to true only when the stored URL equals inUrl, the stored file still exists,
     * and both stored counts are nonzero. For example, a record of 3000 of 8000 bytes for the same
     * URL gives isContinue true with those counts. Any other URL gives false, with only url set.
     */
    public static UpdateVO getUpdateVO(Context mContext, String pkgType, String inUrl) {
        String spName;
        if("patch".equals(pkgType)) {
            spName = "updateInfo";
        }else {
            spName = "updateInfoFull";
        }
        UpdateVO updateInfo = new UpdateVO();
        String url = SharedPrefUtils.getString(mContext, spName, "url", "");
        updateInfo.url = inUrl;
        if (!url.equals(inUrl)) {
            updateInfo.isContinue = false;
        } else {
            String filePath = SharedPrefUtils.getString(mContext, spName, "filePath", "");
            updateInfo.filePath = filePath;
            File file = new File(filePath);
            if (!file.exists()) {
                updateInfo.isContinue = false;
            } else {
                int totalSize = SharedPrefUtils.getInt(mContext, spName, "totalSize", 0);
                int downloaded = SharedPrefUtils.getInt(mContext, spName, "downloaded", 0);
                if (totalSize == 0 || downloaded == 0) {
                    updateInfo.isContinue = false;
                } else {
                    updateInfo.isContinue = true;
                    updateInfo.downloaded = downloaded;
                    updateInfo.totalSize = totalSize;
                }
            }
        }
        return updateInfo;
    }

    public static void updateUpdateVO(Context context, String tmpFile, String pkgType,
            String url, int totalSize, int downloaded) {
        String spName;
        if("patch".equals(pkgType)) {
            spName = "updateInfo";
        }else {
            spName = "updateInfoFull";
        }
        LogUtils.logDebugO(true, "saveUpdateInfo: " + url + " totalSize: " + totalSize + " downloaded: " + downloaded);
        String[] skeyArray = { "url", "filePath"};
        String[] svalArray = { url, tmpFile};
        String[] ikeyArray = { "totalSize", "downloaded"};
        int[] ivalArray = { totalSize, downloaded};

        SharedPrefUtils.putStringArray(context, spName, skeyArray, svalArray);
        SharedPrefUtils.putIntArray(context, spName, ikeyArray, ivalArray);
    }

    public static String getUpgradeTempFileName(Context context){
        File file = FileUtils.getExternalCacheDir(context);
        if(!file.exists()){
            file.mkdirs();
        }
        // Names the file after the current time in milliseconds, with no extension, so callers
        // append their own.
        return file.getAbsolutePath() + (File.separator+ System.currentTimeMillis());
    }



    public static class UpdateVO {
        public boolean isContinue = false;
        public int downloaded = 0;
        public int totalSize = 0;
        public String url = "";
        public String filePath = "";
    }
}
