/*
 * Shows the plugin's alert, progress and upgrade dialogs and wires their buttons to app or widget
 * actions. Each public method that takes a Context only acts when it is an Activity, and then
 * builds its dialog inside a Runnable passed to runOnUiThread, so callers may invoke it from any
 * thread; signatureError instead posts to a main-looper Handler. Exit buttons branch on m_wgtType:
 * 0 kills the whole process, any other value asks EMMAgent to finish only that widget by m_appId.
 * The erase-data spinner is held in one static field, so its show and dismiss calls pair up across
 * the class.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.CircleProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.ProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.RollProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.StraightProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 绘制各种弹出框
 */
public class EmmDialog {

    /**
     * Network-error variant: errorType 0 and a fixed network message with no handler, so the
     * second button only dismisses the dialog and lets the app continue.
     */
    public static void showMAMFail(Context context, EMMWWidgetData wData) {
        showMAMFail(context, wData, 0, EUExUtil.getString("plugin_uexemm_network_error_msg"), null, false);
    }

    /**
     * Generic failure variant: errorType 1 turns the second button into a retry that reruns
     * widgetStartup with the same handler and isAutoReport flag.
     */
    public static void showMAMFail(Context context, String errMsg, EUExEMM.EMMHandler handler, EMMWWidgetData wData, boolean isAutoReport) {
        showMAMFail(context, wData, 1, errMsg, handler, isAutoReport);
    }

    private static void showMAMFail(final Context context, final EMMWWidgetData wData, final int errorType,
                                    final String errMsg, final EUExEMM.EMMHandler handler, final boolean isAutoReport) {
        // A non-Activity context shows nothing and returns silently, because runOnUiThread is only
        // available on an Activity.
        if (context instanceof Activity){
            Activity activity = (Activity)context;
            // 在UI线程中显示对话框
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    String positiveBtnText, negativeBtnText;
                    String title;
                    if (wData.m_wgtType == 0) {
                        positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_app");
                    } else {
                        positiveBtnText = EUExUtil.getString("plugin_uexemm_exit_sub_app");
                    }

                    // errorType picks the second button and title together, for example 0 gives
                    // "continue" with the network-error title and 1 gives "retry" with the warning
                    // title.
                    if (errorType == 0) {
                        negativeBtnText = EUExUtil.getString("plugin_uexemm_continue");
                        title = EUExUtil.getString("plugin_uexemm_network_error_title");
                    } else {
                        negativeBtnText = EUExUtil.getString("plugin_uexemm_retry");
                        title = EUExUtil.getString("plugin_uexemm_warning_title");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String showMsg;
                    // Null or empty errMsg falls back to the default MAM failure text; the chosen
                    // text is also passed to finishWidget as its message.
                    if (!TextUtils.isEmpty(errMsg)) {
                        showMsg = errMsg;
                    } else {
                        showMsg = EUExUtil.getString("plugin_uexemm_mamfail_msg");
                    }
                    builder.setMessage(showMsg)
                            .setTitle(title)
                            .setCancelable(false)
                            .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (wData.m_wgtType == 0) {
                                        // killProcess ends the whole app process, not just the
                                        // current activity.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    } else {
                                        EMMAgent.getInstance().finishWidget(showMsg, wData.m_appId);
                                    }

                                }
                            }).setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // For errorType 0 the click only dismisses, so the app carries on in
                            // its current state.
                            if (1 == errorType) {
                                //重新启动widget
                                EMMAgent.getInstance().widgetStartup(context, wData,
                                        handler, isAutoReport);
                            }

                        }
                    }).show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    public static void showExitAppDialog(Context mContext, EMMWWidgetData data, String errorMsg) {
        showExitAppDialog(mContext, data, errorMsg, "");
    }

    /**
     * An empty or null replaceVerUrl gives a single exit button; a non-empty one adds a second
     * button that opens that URL.
     */
    public static void showExitAppDialog(final Context mContext, final EMMWWidgetData data, final String errorMsg, final String replaceVerUrl) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // 在UI线程中显示对话框
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    String btnName;
                    if (data.m_wgtType == 0) {
                        btnName = EUExUtil.getString("plugin_uexemm_exit_app");
                    } else {
                        btnName = EUExUtil.getString("plugin_uexemm_exit_sub_app");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (data.m_wgtType == 0) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    } else {
                                        EMMAgent.getInstance().finishWidget(errorMsg, data.m_appId);
                                    }
                                }
                            });
                    if(!TextUtils.isEmpty(replaceVerUrl)){
                        builder.setNegativeButton(EUExUtil.getString("plugin_uexemm_goto_replce_ver"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        // The URL string goes straight to Uri.parse and an
                                        // ACTION_VIEW intent, so whichever app handles that scheme
                                        // opens it.
                                        Uri contentUrl = Uri.parse(replaceVerUrl);
                                        intent.setData(contentUrl);
                                        mContext.startActivity(intent);
                                        // AlertDialog dismisses itself after a button click, so
                                        // this builds and shows a fresh dialog from the same
                                        // builder, and the non-cancelable exit prompt reappears
                                        // after the link opens.
                                        builder.show();
                                    }
                                });
                    }
                    builder.show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    /**
     * Holds the most recent erase-data spinner; a second showEraseDataDialog overwrites the
     * reference, so dismissEraseDataDialog only reaches the last one shown.
     */
    private static ProgressDialog eraseDataDialog = null;

    public static void showEraseDataDialog(final Context mContext, final String text) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // 在UI线程中显示对话框
            Runnable showDialog = new Runnable() {
                @Override
                public void run() {
                    // Non-cancelable spinner, so only dismissEraseDataDialog can close it.
                    eraseDataDialog = new ProgressDialog(mContext);
                    eraseDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    eraseDataDialog.setCancelable(false);
                    eraseDataDialog.setMessage(text);
                    eraseDataDialog.show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    public static void dismissEraseDataDialog() {
        // The null and isShowing checks make repeat calls no-ops; the field is cleared only when a
        // showing dialog was dismissed.
        if (eraseDataDialog != null && eraseDataDialog.isShowing()) {
            eraseDataDialog.dismiss();
            eraseDataDialog = null;
        }
    }

    /**
     * 新版本更新
     *
     * @param mContext  上下文
     * @param emmStatus 服务器传过来的参数
     */
    public static void showNewAppDialog(final Context mContext,
                                        final EMMStartReportResVO emmStatus, final EMMThread thread,final EMMWWidgetData mCurWData) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // 在UI线程中显示对话框
            Runnable showDialog = new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Null, empty or whitespace-only updateHints falls back to the default prompt.
                    String updateInfoMsg = emmStatus.updateHints;
                    if (updateInfoMsg == null || updateInfoMsg.trim().length() == 0) {
                        updateInfoMsg = EUExUtil.getString("plugin_uexemm_new_app_default_prompt");
                    }
                    String btnMsg = EUExUtil.getString("plugin_uexemm_update_now");
                    String disbtnMsg = EUExUtil.getString("plugin_uexemm_update_later");
                    // forceUpdate is compared as the exact string "true"; in that case the left
                    // button becomes "exit app", and NewAppButtonClick kills the process for it.
                    if ("true".equals(emmStatus.forceUpdate)) {
                        disbtnMsg = EUExUtil.getString("plugin_uexemm_exit_app");
                    }
                    EMMUtils.AppInfo appInfo = EMMUtils.getAppInfo(mContext);
                    ProgressBarHandler handler = null;
                    // Style 0 is straight, 1 is circle and 2 is roll; any other value leaves
                    // handler null, and that null is passed to AppUpgradeDialog.
                    switch (EMMAgent.UPGRADE_PROGRESS_STYLE) {
                        case 0: {
                            handler = new StraightProgressBarHandler();
                            break;
                        }
                        case 1:{
                            handler = new CircleProgressBarHandler();
                             break;
                        }
                        case 2:{
                            handler = new RollProgressBarHandler();
                            break;
                        }
                    }
                    AppUpgradeDialog dialog = new AppUpgradeDialog(mContext, handler);
                    dialog.setIcon(appInfo.appIcon);
                    dialog.setTitle(appInfo.appName);
                    dialog.setMsg(updateInfoMsg);
                    dialog.setRightButtonText(btnMsg);
                    // Id 0 (right, "update now") starts a download; id 1 (left, "later" or "exit")
                    // dismisses. Both listeners get the dialog so they can drive or close it.
                    dialog.setRightButtonOnClickListener(new NewAppButtonClick(0, mContext, mCurWData, emmStatus, thread, dialog));
                    dialog.setLeftButtonText(disbtnMsg);
                    dialog.setLeftButtonOnClickListener(new NewAppButtonClick(1, mContext, mCurWData, emmStatus, thread, dialog));
                    dialog.show();
                }
            };
            activity.runOnUiThread(showDialog);
        }
    }

    public static void signatureError(final Context context) {
        // Posting to the main looper puts the dialog on the UI thread without needing the context
        // to be an Activity.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder dia = new AlertDialog.Builder(context);
                dia.setTitle(EUExUtil.getString("plugin_uexemm_warning_title"));
                dia.setMessage(EUExUtil.getString("plugin_uexemm_app_sign_error_msg"));
                dia.setCancelable(false);
                dia.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The only button ends the process; with setCancelable(false)
                                // there is no other way out of this dialog.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                dia.create();
                dia.show();

            }
        });

    }
}
