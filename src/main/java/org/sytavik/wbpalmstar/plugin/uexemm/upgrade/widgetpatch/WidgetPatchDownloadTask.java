/*
 * Downloads a widget patch on a background thread, resuming from a byte offset through an HTTP
 * Range request and writing into a random-access file. Progress reaches the upgrade dialog only
 * when confirmation is required. onPostExecute saves the resume state through EMMUpgradeUtils. On
 * success it wakes the waiting EMMThread, installs the patch by reflection and sends a JSON
 * callback. On failure it shows an error state in the dialog and releases the gray-release
 * version.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchDownloadTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Result codes carried in DownloadRes.resCode from doInBackground to onPostExecute.
     */
    private static final int UNKNOWN_ERROR = -1;
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 1;
    private EMMThread mEMMThread;
    private Context mContext;
    /**
     * Byte counts written on the background thread and read in onPostExecute to save the resume
     * state.
     */
    private int mTotalSize = 0;
    private int mDownloaded = 0;
    private String url = null;
    private boolean forceUpdate = true;
    private boolean needConfirm = true;
    private AppUpgradeDialog mAppUpgradeDialog;

    private EMMStartReportResVO emmStatus;


    /**
     * Boolean.valueOf yields true only for the text "true", ignoring case, so any other value of
     * forceUpdate or needConfirm becomes false.
     */
    public WidgetPatchDownloadTask(Context context, EMMStartReportResVO inEmmStatus, EMMThread emmThread,
                                   AppUpgradeDialog appUpgradeDialog, EMMWWidgetData widgetData) {
        mContext = context;
        mEMMThread = emmThread;
        forceUpdate = Boolean.valueOf(inEmmStatus.forceUpdate);
        needConfirm = Boolean.valueOf(inEmmStatus.needConfirm);
        mAppUpgradeDialog = appUpgradeDialog;
        emmStatus = inEmmStatus;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object... params) {
        DownloadRes downloadRes = new DownloadRes();
        InputStream inputStream = null;
        RandomAccessFile raf = null;
        url = (String) params[0];
        if (params.length == 3) {
            mDownloaded = (Integer) params[1];
            mTotalSize = (Integer) params[2];
        }
        // getUpdateVO fills filePath only when the stored URL matches, so a different URL leaves
        // recordedFile empty.
        String recordedFile = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, url).filePath;
        // A finished earlier download, such as 5000 of 5000 bytes, skips the network and returns
        // the recorded file as a success.
        if (mDownloaded == mTotalSize && mDownloaded != 0) {
            downloadRes.resCode = SUCCESS;
            downloadRes.tempFilePath = recordedFile;
        } else {
            try {
                // The do-while(false) runs the body once as a single block.
                do {
                    LogUtils.logDebugO(true, "updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
                    HttpURLConnection httpConnection = EMMHttpURLConnection.getHttpURLConnection(mContext, url, 40 * 1000, false);
                    HttpURLConnection.setFollowRedirects(true);
                    httpConnection.setRequestMethod("GET");
                    // Asks for bytes from the current offset onward; an offset of 0 asks for the
                    // whole file.
                    httpConnection.addRequestProperty("RANGE", "bytes=" + mDownloaded + "-");
                    httpConnection.connect();
                    int responseCode = httpConnection.getResponseCode();
                    LogUtils.logDebugO(true, "updatePatch responseCode: " + responseCode);
                    if (responseCode >= 200 && responseCode < 300) {
                        String contentRange = "";

                        if (206 == responseCode) {
                            contentRange = httpConnection.getHeaderField("Content-Range");
                        }
                        // Only a 206 response with a Content-Range header counts as a resumed
                        // transfer. Otherwise the offset is reset to 0, so the full body is
                        // written from the start of the file.
                        if (TextUtils.isEmpty(contentRange)) {
                            mDownloaded = 0;
                            LogUtils.logDebugO(true, "Server doesn't support Resuming Broken Transfer!");
                        } else {
                            LogUtils.logDebugO(true, "Content-Range = " + contentRange);
                        }
                        String tempFilePath = "";
                        // the detected extension is not used; the patch is always stored as a zip
                        FileUtils.getFileExtension(url, "zip");
                        String fileExtension = "zip";
                        String upgradeTempFileName = EMMUpgradeUtils.getUpgradeTempFileName(mContext);
                        // Reuses the recorded file only when resuming; a fresh download gets a new
                        // time-named path ending in ".zip".
                        tempFilePath = mDownloaded > 0 && !TextUtils.isEmpty(recordedFile)
                                ? recordedFile : upgradeTempFileName + "." + fileExtension;
                        downloadRes.tempFilePath = tempFilePath;
                        raf = new RandomAccessFile(tempFilePath, "rw");
                        try {
                            final long fileSize = httpConnection.getContentLength();
                            boolean countable = fileSize > 0;
                            // The content length is the remaining byte count, so the total is that
                            // plus the offset: resuming at 1000 with 4000 remaining gives 5000.
                            // When the length is unknown, getContentLength returns -1 and
                            // countable is false.
                            mTotalSize = (int) fileSize + mDownloaded;
                            LogUtils.logDebugO(true, "updatePatch mTotalSize: " + mTotalSize);
                            inputStream = httpConnection.getInputStream();
                            long downloaded = mDownloaded;
                            byte[] buffer = new byte[4096];
                            // Seeking to the offset appends new bytes after the ones already on
                            // disk.
                            raf.seek(downloaded);
                            int len = -1;
                            while (!isCancelled()
                                    && (len = inputStream.read(buffer)) != -1
                                    && !isCancelled()) {
                                raf.write(buffer, 0, len);
                                // With an unknown length, the byte count does not advance and no
                                // progress is published.
                                if (countable) {
                                    downloaded += len;
                                    mDownloaded = (int) downloaded;
                                    // For example, 2500 of 5000 gives 50. The value is capped at
                                    // 99 so that 100 is shown only after install, in
                                    // onPostExecute.
                                    int cur = (int) (mDownloaded / (float) mTotalSize * 100);
                                    publishProgress(cur == 100 ? 99 : cur);
                                }
                            }
                            LogUtils.logDebugO(true, "updatePatch downloaded: " + downloaded);
                            // AsyncTask does not call onPostExecute for a cancelled task, so the
                            // resume state must be saved here.
                            if (isCancelled()) {
                                EMMUpgradeUtils.updateUpdateVO(mContext, tempFilePath, emmStatus.pkgType, url, mTotalSize, mDownloaded);
                            } else {
                                downloadRes.resCode = SUCCESS;
                            }
                        } catch (OutOfMemoryError outOfMemoryError) {
                            outOfMemoryError.printStackTrace();
                            downloadRes.resCode = UNKNOWN_ERROR;
                        }
                    } else {
                        downloadRes.resCode = NETWORK_ERROR;
                    }
                } while (false);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("updatePatchPkg", e);
                downloadRes.resCode = UNKNOWN_ERROR;
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }
        return downloadRes;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The dialog exists for progress only when confirmation is required.
        if (needConfirm) {
            mAppUpgradeDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onCancelled(Object o) {
        if (o != null && isCancelled()) {
            LogUtils.logDebugO(true, "on user cancelled download patch");
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        if (o != null) {
            DownloadRes res = (DownloadRes) o;
            // Saves the URL, file and counts whatever the result. A later run can then resume, or
            // detect a finished file when the downloaded count equals the total.
            EMMUpgradeUtils.updateUpdateVO(mContext, res.tempFilePath, emmStatus.pkgType, url, mTotalSize, mDownloaded);
            if (isCancelled()) {
                LogUtils.logDebugO(true, "user cancelled download patch");
                return;
            }
            try {
                if (res.resCode == SUCCESS) {
                    if (mEMMThread != null) {
                        // notify requires holding the thread's monitor, hence the synchronized
                        // block.
                        synchronized (mEMMThread) {
                            mEMMThread.notify();
                        }
                    }
                    LogUtils.logDebugO(true, "download patch completed");
                    // Without real-time patch update the install runs with type 2. With it, type 3
                    // is used and the returned patch version replaces the root widget's version
                    // when it is not empty.
                    if (!EMMAgent.getEMMConfig().isRealTimePatchUpdate) {
                        LogUtils.logDebugO(true, "start installWidgetPatch plugin");
                        installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 2);
                    } else {
                        LogUtils.logDebugO(true, "start installWidgetPatch all");
                        String patchVer = installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 3);
                        if (!TextUtils.isEmpty(patchVer)) {
                            EMMAgent.s_rootWgt.m_ver = patchVer;
                        }
                        LogUtils.logDebugO(true, "installWidgetPatch all completed");
                    }
                    if (needConfirm) {
                        // Called directly on the UI thread to show 100 once the install step has
                        // run.
                        onProgressUpdate(100);
                    }
                    LogUtils.logDebugO(true, "WidgetPatchUpdate completed");
                    JSONStringer jsonStringer = new JSONStringer();
                    // Produces, for example,
                    // {"status":"ok","msg":"","forceUpdate":true,"needConfirm":true}, sent with
                    // callback code 20.
                    jsonStringer.object().key("status").value("ok").key("msg").value("")
                            .key("forceUpdate").value(forceUpdate).key("needConfirm").value(needConfirm).endObject();
                    EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(jsonStringer.toString(), 20);
                    if (needConfirm) {
                        mAppUpgradeDialog.dismiss();
                    }
                } else {
                    if (needConfirm) {
                        AppUpgradeDialog.UpdateDialogUIConfig uiConfig = new AppUpgradeDialog.UpdateDialogUIConfig();
                        uiConfig.forceUpdate = forceUpdate;
                        uiConfig.msg = EUExUtil.getString("plugin_uexemm_problems_msg");
                        uiConfig.pkgType = "patch";
                        // Switches the dialog to state 2 with the problems message for a patch
                        // package.
                        mAppUpgradeDialog.updateDialogUI(mContext, 2, uiConfig);
                    }
                    GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("UpdateWidgetAsyncTask", e);
            }
        }
    }

    /**
     * Calls installWidgetPatch(Context, String, int) on BUtility by reflection and returns its
     * string result, or "" when the call does not complete. For type 3, if the call fails,
     * WidgetPatchUpgradeMgr installs the patch instead. Any Throwable not caught earlier triggers
     * the same fallback and is then rethrown to the caller.
     */
    private String installWidgetPatch(Context mContext, String appId, int type){
        String patchVer = "";
        boolean result = false;
        try{
            Class<?> utilClz = Class.forName("org.sytavik.wbpalmstar.base.BUtility");
            Method method = utilClz.getMethod("installWidgetPatch", Context.class, String.class, int.class);
            try {
                patchVer = (String) method.invoke(this, mContext, appId, type);
                result = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // result stays false only when invoke threw; with type 2 nothing else runs and "" is
            // returned.
            if(3 == type && !result){
                LogUtils.logErrorO("App can not support dynamic loading plugins！");
                WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(mContext);
                wPatchUpgradeMgr.installWidgetPatch(mContext);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if(3 == type && !result){
                LogUtils.logErrorO("App can not support dynamic loading plugins！");
                WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(mContext);
                wPatchUpgradeMgr.installWidgetPatch(mContext);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            if(3 == type && !result){
                LogUtils.logErrorO("App can not support dynamic loading plugins！");
                WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(mContext);
                wPatchUpgradeMgr.installWidgetPatch(mContext);
            }
        } catch (Throwable e){
            //app不支持动态加载插件
            if(3 == type && !result){
                LogUtils.logErrorO("App can not support dynamic loading plugins！");
                WidgetPatchUpgradeMgr wPatchUpgradeMgr = new WidgetPatchUpgradeMgr(mContext);
                wPatchUpgradeMgr.installWidgetPatch(mContext);
            }
            throw e;
        }
        return patchVer;
    }

    /**
     * Defaults to UNKNOWN_ERROR and an empty path, so any path that sets no code is reported as a
     * failure.
     */
    class DownloadRes {

        int resCode = UNKNOWN_ERROR;
        String tempFilePath = "";
    }
}
