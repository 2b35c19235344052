package org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 圆形进度条，中间显示百分比
 */
public class CircleProgressBarHandler extends ProgressBarHandler {

    private static final int TRACK_COLOR = 0xFFE0E0E0;
    private static final int PROGRESS_COLOR = 0xFF1E88E5;

    @Override
    public View getProgressBar(Context context, View dialogView) {
        View circleView = findView(dialogView, "plugin_uexemm_new_app_circle_fly");
        ProgressBar progressBar = (ProgressBar) findView(circleView, "plugin_uexemm_new_app_circle_pb");
        float strokeWidth = 4 * context.getResources().getDisplayMetrics().density;
        progressBar.setProgressDrawable(new RingDrawable(strokeWidth));
        progressBar.setMax(100);
        return circleView;
    }

    @Override
    public int getMaxProgress(View progressBar) {
        return ((ProgressBar) findView(progressBar, "plugin_uexemm_new_app_circle_pb")).getMax();
    }

    @Override
    public void setProgress(View progressBar, int progress) {
        ((ProgressBar) findView(progressBar, "plugin_uexemm_new_app_circle_pb")).setProgress(progress);
        ((TextView) findView(progressBar, "plugin_uexemm_new_app_circle_tv")).setText(progress + "%");
    }

    /**
     * 按 level（0~10000）从顶部顺时针画圆弧
     */
    private static class RingDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        private final float mStrokeWidth;

        RingDrawable(float strokeWidth) {
            mStrokeWidth = strokeWidth;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            float size = Math.min(getBounds().width(), getBounds().height());
            float half = mStrokeWidth / 2;
            float left = getBounds().exactCenterX() - size / 2;
            float top = getBounds().exactCenterY() - size / 2;
            mRect.set(left + half, top + half, left + size - half, top + size - half);
            mPaint.setColor(TRACK_COLOR);
            canvas.drawArc(mRect, 0, 360, false, mPaint);
            mPaint.setColor(PROGRESS_COLOR);
            canvas.drawArc(mRect, -90, 360f * getLevel() / 10000, false, mPaint);
        }

        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
