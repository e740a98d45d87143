/*
 * ImageView that covers part of itself with a gray bitmap, where the gray area's left edge follows
 * a 0-to-1 linear ValueAnimator. Each animator update invalidates the view. onDraw clips to the
 * right of width × fraction, draws the gray bitmap stretched into rect, then clips to the left
 * strip before the normal image is drawn. rect tracks the measured size in onMeasure.
 */
package com.melvaren.app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * 滑动变灰。
 */
public class SweepImageView extends ImageView implements ValueAnimator.AnimatorUpdateListener {

    private ValueAnimator animator;

    private Bitmap grayBitmap;

    private RectF rect;

    public SweepImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SweepImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        animator = ValueAnimator.ofFloat(0f, 1f);

        initAnimator();
    }

    private void initAnimator() {
        rect = new RectF(0, 0, 0, 0);

        animator.addUpdateListener(this);

        LinearInterpolator interpolator = new LinearInterpolator();
        animator.setInterpolator(interpolator);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (grayBitmap != null) {

            canvas.save();

            int measuredWidth = getMeasuredWidth();
            float animatedValue = (float) animator.getAnimatedValue();
            // E.g. width 200 and fraction 0.25 give left = 50: gray covers 50–200.
            int left = (int) (measuredWidth * animatedValue);
            canvas.clipRect(left, 0, measuredWidth, getMeasuredHeight());
            canvas.drawBitmap(grayBitmap, null, rect, null);
            canvas.restore();
            // Set after restore, so the normal image drawn by super.onDraw appears only in 0–left.
            canvas.clipRect(0, 0, left, getMeasuredHeight());
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps rect equal to the measured size, so the gray bitmap is stretched to fill the whole
        // view.
        rect.left = 0;
        rect.right = getMeasuredWidth();
        rect.top = 0;
        rect.bottom = getMeasuredHeight();
    }

    public void setGrayBitmap(Bitmap grayBitmap) {
        // A null argument is ignored and the previous gray bitmap stays.
        if (grayBitmap != null) {
            this.grayBitmap = grayBitmap;
            invalidate();
        }
    }
}
