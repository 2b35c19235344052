package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

/**
 * 默认样式：百分比数字向上滚动，下面一条细进度条
 */
public class RollProgressBarHandler extends ProgressBarHandler {

    private static final long ROLL_DURATION = 150;

    @Override
    public View getProgressBar(Context context, View dialogView) {
        View rollView = findView(dialogView, "plugin_uexemm_new_app_roll_lly");
        TextSwitcher switcher = (TextSwitcher) findView(rollView, "plugin_uexemm_new_app_roll_ts");
        // 新数字从下方进入，旧数字向上移出
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(ROLL_DURATION);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(ROLL_DURATION);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
        ((ProgressBar) findView(rollView, "plugin_uexemm_new_app_roll_pb")).setMax(100);
        return rollView;
    }

    @Override
    public int getMaxProgress(View progressBar) {
        return ((ProgressBar) findView(progressBar, "plugin_uexemm_new_app_roll_pb")).getMax();
    }

    @Override
    public void setProgress(View progressBar, int progress) {
        ((ProgressBar) findView(progressBar, "plugin_uexemm_new_app_roll_pb")).setProgress(progress);
        TextSwitcher switcher = (TextSwitcher) findView(progressBar, "plugin_uexemm_new_app_roll_ts");
        String text = progress + "%";
        // 数字变了才滚动
        if (!text.contentEquals(((TextView) switcher.getCurrentView()).getText())) {
            switcher.setText(text);
        }
    }
}
