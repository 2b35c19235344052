/*
 * Decides how to act on a widget patch update described by an EMM start response. It first looks
 * for config.xml directly in the app's files/widget directory, but a missing file only produces a
 * debug log. When a new app URL is present, a forced update without confirmation either clears the
 * waiting flag on emmThread or starts a patch download on the UI thread. Otherwise, a needConfirm
 * of "true" shows a confirmation dialog on the UI thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.NoViewProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchUpdate {
    /**
     * 检查是否存在有效的config.xml，该方法的执行用在widget补丁升级，例如在“updateWidget”方法执行前调用，以检测当前引擎是否支持widget补丁升级。
     * @param context
     */
    public static boolean checkWidgetUpdateFiles(Context context){
        // Only a file named exactly config.xml at the top level of the widget directory counts,
        // because subdirectories are not searched.
        boolean isExistConfigFile = false;
        String strWidgetDir = context.getFilesDir().getAbsolutePath() + File.separator
                + "widget";
        File fileWidget = new File(strWidgetDir);
        // listFiles returns null when the directory is missing or is not a directory, so the null
        // check below yields false rather than throwing.
        File[] configFiles = fileWidget.listFiles();
        try {
            if (configFiles != null) {
                for (int i = 0; i < configFiles.length; i++) {
                    if ("config.xml".equals(configFiles[i].getName())) {
                        isExistConfigFile = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isExistConfigFile;
    }

    public static void updateWidget(final Context context, final EMMStartReportResVO emmStatus, final EMMThread emmThread, EUExEMM.EMMHandler mHandler, final EMMWWidgetData mCurWData) {
        try {
            // The result only produces a log line, and the update decision below runs whether or
            // not config.xml exists.
            if (!checkWidgetUpdateFiles(context)){
                LogUtils.logDebugO(true, "checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
            }
        }catch (Exception e){
            LogUtils.logDebugO(true, "checkWidgetUpdateFiles Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // When newAppUrl is null or empty, no branch runs and emmThread is left unchanged.
        if (!TextUtils.isEmpty(emmStatus.newAppUrl)){
            // The flags arrive as strings, and only "true" in any letter case counts, so null or
            // any other value reads as false.
            boolean isForceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
            boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);
            if (isForceUpdate && !needConfirm) {//强制更新下载
                if (EMMAgent.getAppStatus().widgetStatus && "000".equals(emmStatus.widgetStatus)) {//widget版本没有变化则直接跳过该步骤，进入应用检测流程
                    // Clearing the waiting flag lets emmThread continue without a download.
                    emmThread.setIsWaitingForUpdate(false);
                }else{
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUpgradeDialog mDialog = new AppUpgradeDialog(context, new NoViewProgressBarHandler());
                            mDialog.downloadPatchPkg(context, emmStatus, mCurWData, emmThread, null);
                        }
                    });
                }
            }else if (needConfirm) {//需要确认更新弹框
                // A context that is not an Activity gets no dialog, and the waiting flag is not
                // touched.
                if (context instanceof Activity) {//需要在UI线程中弹框
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // emmThread is passed on, so on this path this method itself never
                            // clears its waiting flag.
                            EmmDialog.showNewAppDialog(context, emmStatus, emmThread, mCurWData);
                        }
                    });
                }
            }
        }
    }
}
