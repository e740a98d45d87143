/*
 * Draws a dial: a background bitmap, a center image with the current value as text, and a gradient
 * arc masked by a full-dial bitmap whose sweep grows with currentValue out of maxValue. The
 * constructor decodes the three source bitmaps and keeps mutable copies. onSizeChanged rescales
 * those copies to fit the padded view, then derives center, text size, arc stroke width, arc
 * bounds and the sweep gradient from them, so onDraw relies on it having run first. setTargetValue
 * clamps the target and drives a Handler that steps currentValue toward it by 9 every 16 ms,
 * redrawing on each step.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.content.res.Resources;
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
import android.view.View;

import com.melvaren.app.jinchuhuo.R;

import java.lang.ref.WeakReference;

/**
 * 刻度盘
 */
public class DashBoardView extends View {

    /** 当前显示值 */
    int currentValue = 0;
    /** 目标值 */
    int targetValue = 0;
    /** 刻度盘最大值 */
    private int maxValue = 1000;
    /** view内边距 */
    private float padding = 0;

    /** 每次动画步进的值，用来控制刻度盘的改变速度 */
    private static final int offsetValue = 9;

    /** 转盘 */
    private Bitmap panBackground,panFull,panCenter;
    /** 实际显示的转盘图片 */
    private Bitmap scaledBackground,scaledFull,scaledCenter;
    /** 转盘中心位置和中心小图半径 */
    private int center,centerOffset;

    // 画笔
    private Paint backgroundPaint,centerPaint,arcPaint,textPaint;
    private Xfermode xfermode;

    /**
     * Starts empty, so the first setTargetValue creates the Handler; later calls reuse it while it
     * is still reachable.
     */
    private WeakReference<Handler> handlerRef = new WeakReference<>(null);

    /** 用来画text的边框值，用于居中显示文本 */
    private Rect textBounds;

    /** 混合图层 */
    private int layerWidth,layerHeight;
    /** 底部圆弧 */
    private RectF arcRect;

    /** 渐变 */
    private SweepGradient sweepGradient;

    public DashBoardView(Context context) {
        this(context, null);
    }

    public DashBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();

        float density = resources.getDisplayMetrics().density;
        // Two density-independent pixels, rounded up. At density 3 this is 6.5, so the layer ends
        // up 13 pixels smaller than the view in each direction.
        padding = 2 * density + 0.5f;
        loadBitmaps();
        initPaints();
        // Starts the step loop with the initial target 0. Since currentValue is also 0, the first
        // message only stops the loop and redraws.
        setTargetValue(targetValue);
    }

    private void loadBitmaps() {
        if (panBackground == null) {
            panBackground = BitmapFactory.decodeResource(getResources(), R.drawable.pan_bg);
            // A mutable copy, so the scaled bitmap can later be recycled and replaced while the
            // decoded original stays intact.
            scaledBackground = panBackground.copy(panBackground.getConfig(), true);
        }
        if (panFull == null) {
            panFull = BitmapFactory.decodeResource(getResources(), R.drawable.pan_full);
            scaledFull = panFull.copy(panFull.getConfig(), true);
        }
        if (panCenter == null) {
            panCenter = BitmapFactory.decodeResource(getResources(), R.drawable.pan_o);
            scaledCenter = panCenter.copy(panCenter.getConfig(), true);
        }
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        centerPaint = new Paint();
        arcPaint = new Paint();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcRect = new RectF();
        textBounds = new Rect();

        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // sweepGradient is still null here; onDraw assigns the gradient built in onSizeChanged on
        // every frame.
        arcPaint.setShader(sweepGradient);
        textPaint.setColor(Color.rgb(255,115,114));

        // 取交集模式
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Offsets that center the scaled background in the view. All later drawing uses
        // coordinates relative to the bitmap's top-left corner.
        float backgroundWidth = (getWidth() - scaledBackground.getWidth()) / 2f;
        float backgroundHeight = (getHeight() - scaledBackground.getHeight()) / 2f;

        // 保存当前canvas状态
        canvas.save();
        canvas.translate(backgroundWidth, backgroundHeight);
        // 画背景
        canvas.drawBitmap(scaledBackground, 0, 0, backgroundPaint);
        // 画中心小图片
        canvas.drawBitmap(scaledCenter, center - centerOffset, center - centerOffset, centerPaint);
        // 画中心text
        String textValue = String.valueOf(currentValue);
        textPaint.getTextBounds(textValue,0,textValue.length(),textBounds);
        // x is moved left by half the measured text width and the baseline down by half its
        // height, so the digits sit around the dial center.
        canvas.drawText(textValue,center-textBounds.width()/2,center + textBounds.height()/2,textPaint);
        // 画渐变圆弧
        canvas.saveLayer(0,0,layerWidth,layerHeight,null,Canvas.ALL_SAVE_FLAG);
        // 绘图模式改变后除的xfermode设为null
        arcPaint.setXfermode(null);
        // The xfermode must be cleared because the previous frame left SRC_IN on this paint, and
        // the arc itself has to be drawn normally.
        arcPaint.setShader(sweepGradient);
        // 当前绘制角度
        float sweepAngle = (float) currentValue / maxValue *270;
        // The sweep is currentValue/maxValue of 270 degrees, starting at 140 degrees; for example,
        // 500 of 1000 gives 135 degrees. The arc is drawn into the offscreen layer so the SRC_IN
        // bitmap below can use it as a mask.
        canvas.drawArc(arcRect,140,sweepAngle,false,arcPaint);
        // 设置绘图模式
        arcPaint.setXfermode(xfermode);
        // With SRC_IN, the full-dial bitmap is kept only where the arc was drawn in this layer.
        canvas.drawBitmap(scaledFull,0,0,arcPaint);
        // 画完后恢复canvas
        canvas.restore();
        // The first restore composites the layer back onto the canvas; the second undoes the
        // translate.
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        loadBitmaps();

        // view的宽高
        layerWidth = (int) (w-padding*2);
        layerHeight = (int) (h-padding*2);

        // 背景转盘
        int backgroundWidth = panBackground.getWidth();
        int backgroundHeight = panBackground.getHeight();
        // 背景转盘中间小图
        int centerWidth = panCenter.getWidth();
        int centerHeight = panCenter.getHeight();

        // 计算图片与view的宽度比例
        float widthRatio = backgroundWidth * 1.0f / layerWidth;
        float heightRatio = backgroundHeight * 1.0f / layerHeight;
        float baseRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
        // The larger of the width and height ratios is used, so the bitmap fits both ways; a zero
        // ratio falls back to 1. For example, a 600x600 background in a 500x500 layer gives 1.2.
        float ratio = baseRatio == 0f ? 1.0f: baseRatio;

        float widthCenterRatio = centerWidth *1.0f / layerWidth;
        float heightCenterRatio = centerHeight * 1.0f / layerHeight;
        float baseCenterRatio = widthCenterRatio > heightCenterRatio ? widthCenterRatio : heightCenterRatio;

        // 取转盘和中心图标两者中较大的比例
        float centerRatio = baseCenterRatio == 0f ? 1.0f : baseCenterRatio;
        // The center image's ratio is compared as well and the larger wins, so neither image is
        // left bigger than the layer.
        ratio = ratio > centerRatio ? ratio : centerRatio;

        // For example, a ratio of 1.2 scales all three bitmaps by 1/1.2, while 0.9 keeps the
        // original sizes.
        if (0.98 <= ratio || ratio <= 0.83) {
            // 比例不在(0.83, 0.98)内需要重新调整图片大小，并回收内存
            // 缩放转盘图片
            Matrix matrix = new Matrix();
            matrix.postScale(1/ratio,1/ratio);
            // 背景图片缩放
            scaledBackground.recycle();
            // All three bitmaps share one matrix, so the center image and the full-dial mask stay
            // aligned with the background.
            scaledBackground = Bitmap.createBitmap(panBackground,0,0,panBackground.getWidth(),panBackground.getHeight(),matrix,true);
            // view符号渐变转盘
            scaledFull.recycle();
            scaledFull = Bitmap.createBitmap(panFull,0,0,panFull.getWidth(),panFull.getHeight(),matrix,true);
            // view符号背景
            scaledCenter.recycle();
            scaledCenter = Bitmap.createBitmap(panCenter,0,0,panCenter.getWidth(),panCenter.getHeight(),matrix,true);
        } else {
            // 不需要缩放转盘
            // 原始图片
            if (scaledBackground.getWidth() != panBackground.getWidth()) {
                // 之前缩放过的图片回收，恢复为原始图片
                scaledBackground.recycle();
                scaledBackground =panBackground.copy(panBackground.getConfig(),true);
                scaledFull.recycle();
                scaledFull = panFull.copy(panFull.getConfig(),true);
                scaledCenter.recycle();
                scaledCenter = panCenter.copy(panCenter.getConfig(),true);
            }
        }

        // 上面缩放图片，这里相应缩放笔
        // 背景转盘中央
        center = scaledBackground.getWidth()/2;
        centerOffset = scaledCenter.getWidth()/2;
        // Text size follows the scaled center image, so the digits shrink and grow with the dial.
        textPaint.setTextSize(centerOffset * 0.7f);

        // 笔宽度按图片尺寸比例计算(是根据图片大小计算的，图片不变请参数不变)
        float arcWidth = (float) (center * 0.14074074074074075);
        // The stroke width is a fixed fraction of the dial radius; for example, center 200 gives
        // about 28.1 pixels.
        arcPaint.setStrokeWidth(arcWidth);

        // Insetting the bounds by half the stroke keeps the whole stroke inside the 0 to 2*center
        // square of the bitmaps.
        arcRect.left = arcWidth/2;
        arcRect.top = arcWidth/2;
        arcRect.right = center*2 - arcWidth/2;
        arcRect.bottom = center*2 - arcWidth/2;

        // 渐变
        int[] mColors = new int[]{Color.BLACK, 0xFF808080, 0xFF800000, 0xFF808000, 0xFF008000};
        sweepGradient = new SweepGradient(center,center,mColors,null);
        Matrix gradientMatrix = new Matrix();
        // Rotating the gradient 125 degrees about the center shifts where its colors begin
        // relative to the arc's 140 degree start.
        gradientMatrix.setRotate(125,center,center);
        sweepGradient.setLocalMatrix(gradientMatrix);
    }

    /**
     * Jumps straight to the value with no animation. Setting targetValue as well makes any running
     * step loop stop at its next message.
     */
    public void setCurrentValue(int value) {
        this.currentValue = value;
        this.targetValue = value;
        invalidate();
    }

    public void setTargetValue(float targetValue) {
        // Rounds half up for non-negative values, so 12.5 becomes 13.
        setTargetValue((int) (targetValue+0.5));
    }

    /**
     * 设置刻度表的值
     */
    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
        // Only the upper bound is clamped; values below zero pass through unchanged.
        if (this.targetValue > maxValue) {
            // 设置的值不能超过最大值
            this.targetValue = maxValue;
        }
        // 逐步把currentValue改变到targetValue
        Handler handler = handlerRef.get();
        if (handler == null) {
            handler = new Handler(){

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Each message moves currentValue 9 toward the target and clamps it so it
                    // never overshoots, then schedules the next message in 16 ms; once the two are
                    // equal the loop stops. For example, going from 0 to 20 shows 9, 18, then 20.
                    if (currentValue < DashBoardView.this.targetValue) {
                        currentValue+=offsetValue;
                        currentValue = currentValue > DashBoardView.this.targetValue ? DashBoardView.this.targetValue : currentValue;
                        sendEmptyMessageDelayed(0,16);
                    } else if (currentValue > DashBoardView.this.targetValue) {
                        currentValue-=offsetValue;
                        currentValue = currentValue < DashBoardView.this.targetValue ? DashBoardView.this.targetValue : currentValue;
                        sendEmptyMessageDelayed(0,16);
                    } else {
                        removeMessages(0);
                    }
                    invalidate();
                }
            };
            handlerRef = new WeakReference<>(handler);
        }else {
            // The pending step is dropped so that only one message chain runs after a retarget.
            handler.removeMessages(0);
        }
        handler.sendEmptyMessage(0);
    }
}
