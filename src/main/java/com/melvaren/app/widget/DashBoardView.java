/*
 * Draws an animated dial: a background bitmap, a center overlay bitmap showing the current value
 * as text, and a partial arc that reveals a full-scale bitmap through a SRC_IN layer.
 * onSizeChanged must run before the first onDraw, because it fits the three bitmaps to the view
 * and sets centerX, overlayRadius, the text size, the arc bounds and the sweep gradient that
 * onDraw reads. setTargetValue drives a Handler loop that steps currentValue toward targetValue
 * every 16 ms and invalidates, while setCurrentValue jumps straight to a value. onTouchEvent
 * reports taps inside the overlay circle to an OnCenterClickListener.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.app.res.main.AppResources;

import java.lang.ref.WeakReference;

public class DashBoardView extends View{
    private int currentValue = 0;
    private int targetValue = 0;
    private int maxValue = 1000;
    private float density = 0;                       //图层边距（像素）
    private int layerWidth;
    private int layerHeight;
    private int centerX; // viewGroup长宽肯定一样，所以只取一个
    private int overlayRadius;                        //中心图片圆的半径

    private Bitmap bgBitmap;
    private Bitmap fullBitmap;
    private Bitmap overlayBitmap;
    /**
     * The decoded originals stay untouched; these copies are what onDraw paints, and onSizeChanged
     * recycles and replaces them whenever it rescales.
     */
    private Bitmap bgScaled;
    private Bitmap fullScaled;
    private Bitmap overlayScaled;

    private Paint bgPaint;
    private Paint overlayPaint;
    private Paint arcPaint;
    private Paint textPaint;
    private Xfermode xfermode;
    private RectF arcRect;
    private Rect textBounds;
    private SweepGradient sweepGradient;

    /**
     * The field holds the Handler only weakly, so setTargetValue builds a new one whenever get()
     * returns null.
     */
    private WeakReference<Handler> handlerRef = new WeakReference<Handler>(null);

    private OnCenterClickListener centerClickListener;

    private float downX;
    private float downY;

    public DashBoardView(Context context) {
        this(context, null);
    }

    public DashBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density * 2 + 0.5f;
        loadBitmaps();
        initPaints();
        // Starts the animation loop once with targetValue 0, so the first step finds currentValue
        // equal to the target and the loop stops.
        setTargetValue(targetValue);
    }

    /**
     * Decodes each resource only while its original is null and gives it a mutable copy as the
     * first scaled bitmap, so calling this again from onSizeChanged does not decode again.
     */
    private void loadBitmaps() {
        if (bgBitmap == null) {
            bgBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes2.pan_bg);
            bgScaled = bgBitmap.copy(bgBitmap.getConfig(), true);
        }
        if (fullBitmap == null) {
            fullBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes2.pan_full);
            fullScaled = fullBitmap.copy(fullBitmap.getConfig(), true);
        }
        if (overlayBitmap == null) {
            overlayBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes2.pan_o);
            overlayScaled = overlayBitmap.copy(overlayBitmap.getConfig(), true);
        }

    }



    private void initPaints() {
        bgPaint = new Paint();
        overlayPaint = new Paint();
        arcPaint = new Paint();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        arcRect = new RectF();
        textBounds = new Rect();


        arcPaint.setAntiAlias(true);
        // 空心
        arcPaint.setStyle(Paint.Style.STROKE);
        // 圆弧两端是圆的
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // sweepGradient is still null at this point; onDraw sets the shader again on every frame,
        // after onSizeChanged has built the gradient.
        arcPaint.setShader(sweepGradient);
        textPaint.setColor(Color.rgb(255, 115, 114));

        // SRC_IN keeps source pixels only where the layer already has content, which clips the
        // full-scale bitmap to the drawn arc.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the scaled background in the view; all later coordinates, including centerX used
        // for both axes, are relative to the bitmap's top-left corner.
        float dx = (getWidth() - bgScaled.getWidth()) / 2f;
        float dy = (getHeight() - bgScaled.getHeight()) / 2f;
        canvas.save();
        canvas.translate(dx, dy);

        // 画圆形背景 最底层
        canvas.drawBitmap(bgScaled, 0, 0, bgPaint);
        float left = centerX - overlayRadius;
        float top = centerX - overlayRadius;
        canvas.drawBitmap(overlayScaled, left, top, overlayPaint);

        // 画文字
        String text = String.valueOf(currentValue);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The text is centered horizontally by half its measured width, and vertically by putting
        // the baseline half the bound height below the center.
        canvas.drawText(text, centerX - textBounds.width() / 2, centerX + textBounds.height() / 2, textPaint);

        // 准备短暂的离屏缓冲
        canvas.saveLayer(0, 0, layerWidth, layerHeight, null, Canvas.ALL_SAVE_FLAG);

        // 画弧线
        int startAngle = 140;
        int sweepAngle = 270;
        // The arc pass and the bitmap pass share one paint, so its xfermode must be cleared before
        // the arc is drawn on each frame.
        arcPaint.setXfermode(null);
        arcPaint.setShader(sweepGradient);
        // The sweep is currentValue over maxValue times 270 degrees, starting at 140; for example,
        // 500 of 1000 sweeps 135 degrees.
        float sweepValue = (float) currentValue / maxValue * sweepAngle;
        canvas.drawArc(arcRect, startAngle, sweepValue, false, arcPaint);

        // 画已使用的刻度
        arcPaint.setXfermode(xfermode);
        // Drawn into the same layer, the full bitmap survives only where the arc stroke landed, so
        // the dial looks filled up to the current value.
        canvas.drawBitmap(fullScaled, 0, 0, arcPaint);
        // 合并刚刚画的和之前的
        canvas.restore();
        // The first restore composites the offscreen layer onto the canvas; this second one undoes
        // the save and translate made at the start.
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadBitmaps();

        // The layer is the view minus the inset on both sides; on a density-2.0 screen the inset
        // is 4.5, so a 300 px wide view gives 291.
        layerWidth = (int) (w - 2 * density);
        layerHeight = (int) (h - 2 * density);
        int bgWidth = bgBitmap.getWidth();
        int bgHeight = bgBitmap.getHeight();
        int overlayWidth = overlayBitmap.getWidth();
        int overlayHeight = overlayBitmap.getHeight();

        float bgRatio = bgWidth * 1f / layerWidth;
        float bgRatioH = bgHeight * 1f / layerHeight;
        // Keeping the larger of the width and height ratios makes the bitmap fit inside the layer
        // on both axes.
        bgRatio = bgRatio > bgRatioH ? bgRatio : bgRatioH;
        // A ratio of zero, which comes from a zero-sized bitmap, is replaced with 1 so the 1 /
        // ratio scale below never divides by zero.
        if (bgRatio == 0) {
            bgRatio = 1;
        }

        float overlayRatio = overlayWidth * 1f / layerWidth;
        float overlayRatioH = overlayHeight * 1f / layerHeight;
        overlayRatio = overlayRatio > overlayRatioH ? overlayRatio : overlayRatioH;
        if (overlayRatio == 0) {
            overlayRatio = 1;
        }
        // One shared ratio, the larger of the background and overlay ratios, scales all three
        // bitmaps so that they stay aligned.
        bgRatio = bgRatio > overlayRatio ? bgRatio : overlayRatio;

        // Rescaling happens only when the ratio is at least 0.98 or at most 0.83; between those
        // bounds the original sizes are used. For example, a 600 px background in a 500 px layer
        // gives 1.2 and is scaled to 500 px, while a 450 px one gives 0.9 and stays at 450 px.
        if (0.98 <= bgRatio || bgRatio <= 0.83) {
            Matrix matrix = new Matrix();
            matrix.postScale(1 / bgRatio, 1 / bgRatio);
            // Each previous scaled bitmap is recycled before its replacement is assigned, which
            // frees its pixel memory without waiting for garbage collection.
            bgScaled.recycle();
            bgScaled = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(),
                    matrix, true);
            fullScaled.recycle();
            fullScaled = Bitmap.createBitmap(fullBitmap, 0, 0, fullBitmap.getWidth(), fullBitmap.getHeight(), matrix, true);
            overlayScaled.recycle();
            overlayScaled = Bitmap.createBitmap(overlayBitmap, 0, 0, overlayBitmap.getWidth(),
                    overlayBitmap.getHeight(), matrix, true);
        } else if (bgScaled.getWidth() != bgBitmap.getWidth()) {
            // Inside the band, scaled copies left over from an earlier size change are swapped
            // back to full-size copies; the width comparison detects whether they were rescaled.
            bgScaled.recycle();
            bgScaled = bgBitmap.copy(bgBitmap.getConfig(), true);

            fullScaled.recycle();
            fullScaled = fullBitmap.copy(fullBitmap.getConfig(), true);

            overlayScaled.recycle();
            overlayScaled = overlayBitmap.copy(overlayBitmap.getConfig(), true);
        }

        // 求背景图片的中心
        centerX = bgScaled.getWidth() / 2;
        // centerX is half the scaled background width and serves as both center coordinates; the
        // text size below is 70% of the overlay radius.
        overlayRadius = overlayScaled.getWidth() / 2;
        // 画数字文字
        textPaint.setTextSize(0.7f * overlayRadius);
        // =========画弧线 start ==============
        float arcStrokeWidth = (float) (centerX * 0.14074074074074075);
        // 得到画笔宽度
        arcPaint.setStrokeWidth(arcStrokeWidth);
        // The bounds are inset by half the stroke width, so the outer edge of the stroke meets the
        // edge of the 2 * centerX square instead of spilling past it.
        arcRect.left = arcStrokeWidth / 2;
        arcRect.top = arcStrokeWidth / 2;
        arcRect.right = centerX * 2 - arcStrokeWidth / 2;
        arcRect.bottom = centerX * 2 - arcStrokeWidth / 2;

        int[] colors = {
                Color.BLACK, Color.rgb(128, 128, 128), Color.rgb(128, 0, 0), Color.rgb(128, 128, 0), Color.rgb(0, 128, 0)
        };
        // The gradient is centered on the dial and rotated 125 degrees, so its color ramp begins
        // just before the arc's 140-degree start and runs clockwise with it.
        sweepGradient = new SweepGradient(centerX, centerX, colors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(125, centerX, centerX);
        sweepGradient.setLocalMatrix(matrix);
        // =========画弧线 end ==============
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled here only when a listener is set; otherwise the view falls back to
        // the default View handling.
        if (centerClickListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap counts only if the finger moved less than 10 px between down and up.
                    float x = downX - event.getX();
                    float y = downY - event.getY();
                    // For example, a drift of 6 px by 8 px gives a distance of 10, which does not
                    // count as a tap.
                    double distance = Math.sqrt(x * x + y * y);

                    if (distance < 10) {
                        // The hit test measures from the centre of the drawn bitmap against the
                        // overlay radius.
                        x = downX - ((getWidth() - bgScaled.getWidth()) / 2f + centerX);
                        y = downY - ((getHeight() - bgScaled.getHeight()) / 2f + centerX);
                        distance = Math.sqrt(x * x + y * y);
                        if (distance < overlayRadius) {
                            centerClickListener.onCenterClick();
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // Returning true on the down event is what makes the view receive the matching
                    // up event.
                    return true;
                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setCurrentValue(int value) {
        // Setting targetValue as well means a running animation step finds no difference and stops
        // at this value.
        currentValue = value;
        targetValue = value;
        invalidate();
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        centerClickListener = listener;
    }

    public void setTargetValue(float targetValue) {
        // Rounds half up for positive values: 2.5 becomes 3 and 2.4 becomes 2.
        setTargetValue((int)(targetValue + 0.5));
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
        // Only the upper bound is enforced; a value at or below maxValue is kept as given.
        if (this.targetValue > maxValue) {
            this.targetValue = maxValue;
        }

        Handler handler = handlerRef.get();
        if (handler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so setTargetValue must
            // be called on a thread that has one, normally the UI thread that invalidate also
            // expects.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Each message moves currentValue 9 toward the target, clamped so it never
                    // overshoots, and reposts itself after 16 ms; going from 0 to 20, it steps 9,
                    // 18, 20 and then stops.
                    if (currentValue < DashBoardView.this.targetValue) {
                        currentValue += 9;
                        currentValue = currentValue > DashBoardView.this.targetValue ? DashBoardView.this.targetValue : currentValue;
                        sendEmptyMessageDelayed(0, 16);
                    } else if (currentValue > DashBoardView.this.targetValue) {
                        currentValue -= 9;
                        currentValue = currentValue < DashBoardView.this.targetValue ? DashBoardView.this.targetValue : currentValue;
                        sendEmptyMessageDelayed(0, 16);
                    } else {
                        removeMessages(0);
                    }
                    invalidate();
                }
            };
            handlerRef = new WeakReference<Handler>(handler);
        } else {
            // Dropping queued messages before the new kick-off keeps a single step chain running,
            // so repeated calls do not speed up the animation.
            handler.removeMessages(0);
        }

        handler.sendEmptyMessage(0);
    }

    public interface OnCenterClickListener {
        void onCenterClick();
    }
}
