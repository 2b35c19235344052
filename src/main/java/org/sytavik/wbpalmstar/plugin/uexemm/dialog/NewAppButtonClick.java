/*
 * Handles clicks on the two upgrade-dialog buttons, with btnId telling them apart. Id 0 starts a
 * download: a full package when pkgType equals "upgrade" ignoring case, otherwise a patch. Id 1
 * dismisses, wakes whatever waits on the EMMThread monitor, then kills the process on a forced
 * update or releases any gray-release version.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * 自定义弹出Dialog按钮响应事件
 */
public class NewAppButtonClick implements View.OnClickListener {
    private Context mContext;
    private EMMStartReportResVO emmStatus;
    private AppUpgradeDialog alertDialog;
    private EMMThread mEMMThread;
    private int btnId;
    private EMMWWidgetData mCurWData;

    public NewAppButtonClick(int btnId, Context mContext, EMMWWidgetData mData,EMMStartReportResVO emmStatus,
                             EMMThread thread, AppUpgradeDialog alertDialog) {
        this.btnId = btnId;
        this.mContext = mContext;
        this.mCurWData = mData;
        this.emmStatus = emmStatus;
        this.mEMMThread = thread;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        if (btnId == 0) {
            if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
                alertDialog.initDownloadUpgradePkg(mContext,emmStatus,mCurWData,mEMMThread);
            } else {
                alertDialog.downloadPatchPkg(mContext, emmStatus, mCurWData, mEMMThread, alertDialog);
            }
        } else if (1 == btnId) {
            alertDialog.dismiss();
            // notify must run while holding mEMMThread's monitor, or it throws
            // IllegalMonitorStateException; this wakes one thread waiting on that object.
            synchronized (mEMMThread) {
                mEMMThread.notify();
            }
            // Exact string "true" marks a forced update, so declining it ends the app.
            if ("true".equals(emmStatus.forceUpdate)) {
                mEMMThread.killMyPid();
            } else {
                // 释放灰度更新的版本,如果存在的话
                GrayRelease.freeGrayReleaseVersion(mContext, mCurWData, emmStatus);
            }
        }

    }
}
