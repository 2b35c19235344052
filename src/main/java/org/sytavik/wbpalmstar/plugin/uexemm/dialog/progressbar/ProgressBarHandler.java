package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;

/**
 * 升级对话框中下载进度的显示方式，各子类对应一种进度样式
 */
public abstract class ProgressBarHandler {

    /**
     * 在对话框布局中找到本样式的进度view并返回
     */
    public abstract View getProgressBar(Context context, View dialogView);

    public abstract int getMaxProgress(View progressBar);

    public abstract void setProgress(View progressBar, int progress);

    /**
     * 开始下载：隐藏提示和按钮，显示进度
     */
    public void downloadNewAppBegin(AppUpgradeDialogViewVO vo) {
        vo.getTvMsg().setVisibility(View.GONE);
        vo.getLeftBtn().setVisibility(View.GONE);
        vo.getRightBtn().setVisibility(View.GONE);
        vo.getCenterBtn().setVisibility(View.GONE);
        View progressBar = vo.getProgressBar();
        setProgress(progressBar, 0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 下载结束（完成或失败）：隐藏进度，显示提示和左右按钮
     */
    public void downloadNewAppFinish(AppUpgradeDialogViewVO vo, String msg,
                                     View.OnClickListener leftListener, String leftText,
                                     View.OnClickListener rightListener, String rightText) {
        vo.getProgressBar().setVisibility(View.GONE);
        vo.getTvMsg().setText(msg);
        vo.getTvMsg().setVisibility(View.VISIBLE);
        vo.getCenterBtn().setVisibility(View.GONE);
        showButton(vo.getLeftBtn(), leftText, leftListener);
        showButton(vo.getRightBtn(), rightText, rightListener);
    }

    private void showButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    protected View findView(View parent, String idName) {
        return parent.findViewById(EUExUtil.getResIdID(idName));
    }
}
