package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;

import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * 不显示进度：强制补丁更新时在后台下载，不弹对话框
 */
public class NoViewProgressBarHandler extends ProgressBarHandler {

    @Override
    public View getProgressBar(Context context, View dialogView) {
        return null;
    }

    @Override
    public int getMaxProgress(View progressBar) {
        return 100;
    }

    @Override
    public void setProgress(View progressBar, int progress) {
        // 没有进度view
    }

    @Override
    public void downloadNewAppBegin(AppUpgradeDialogViewVO vo) {
        // 没有对话框
    }

    @Override
    public void downloadNewAppFinish(AppUpgradeDialogViewVO vo, String msg,
                                     View.OnClickListener leftListener, String leftText,
                                     View.OnClickListener rightListener, String rightText) {
        // 没有对话框
    }
}
