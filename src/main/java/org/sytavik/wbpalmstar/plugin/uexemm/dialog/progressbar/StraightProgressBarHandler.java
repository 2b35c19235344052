package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * 水平进度条
 */
public class StraightProgressBarHandler extends ProgressBarHandler {

    @Override
    public View getProgressBar(Context context, View dialogView) {
        ProgressBar progressBar = (ProgressBar) findView(dialogView, "plugin_uexemm_new_app_straight_pb");
        progressBar.setMax(100);
        return progressBar;
    }

    @Override
    public int getMaxProgress(View progressBar) {
        return ((ProgressBar) progressBar).getMax();
    }

    @Override
    public void setProgress(View progressBar, int progress) {
        ((ProgressBar) progressBar).setProgress(progress);
    }
}
