/*
 * Draws a scanner overlay on top of a camera preview: a dimmed mask outside a centred framing
 * rectangle, four corner marks, and a net bitmap that grows down from the rectangle's top while
 * fading in. updateFramingRect builds the framing rectangle and the bitmap's source and
 * destination rects. It runs from onSizeChanged and setupViewFinder, and onDraw draws nothing
 * until it has run. A repeating ValueAnimator, started in init and restarted on attach, writes
 * scanProgress from 0 to 1 and invalidates the view, so drawScanNet reads that shared value on
 * each frame. The animator is cancelled on detach so no further update callbacks arrive.
 */
package com.melvaren.app.widget.barcodeview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.res.common.R;

import me.dm7.barcodescanner.core.IViewFinder;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the scan net animation.
 */
public class ViewFinderView extends View implements IViewFinder {

    /**
     * mLaserPaint strokes the corner marks, maskColor fills the four areas around the framing
     * rect, and bitmapPaint carries the per-frame alpha used for the net image.
     */
    protected Paint mLaserPaint;
    protected Paint maskColor;
    protected Paint bitmapPaint;
    /**
     * Pixel size of the decoded net bitmap, read once in init and used to build srcRect in bitmap
     * coordinates.
     */
    private int netWidth, netHeight;
    private Bitmap scanNetBitmap;
    /**
     * Stays null until updateFramingRect runs, which is why onDraw checks it before drawing.
     */
    private Rect framingRect;
    /**
     * srcRect and dstRect are allocated in updateFramingRect, then drawScanNet changes their top
     * and bottom edges in place on every frame.
     */
    private Rect srcRect;
    private Rect dstRect;
    /**
     * Animation position from 0 to 1, eased by the accelerate-decelerate interpolator and written
     * from the animator's update callback.
     */
    private float scanProgress;
    private ValueAnimator animator;

    /**
     * Corner lines are centred 6 px inside the framing edge, half of this 12 px stroke, so each
     * stroke covers the band from the edge to 12 px inside it.
     */
    private final int cornerStroke = 12;
    protected int cornerLength;
    private final int defaultLength = 30;

    /**
     * Field initializers run after the superclass constructor and before init is called, so the
     * resources are available and both colours are resolved before the paints use them.
     */
    private final int maskColorValue = getResources().getColor(R.color.viewfinder_mask);
    private final int laserColor = getResources().getColor(R.color.viewfinder_laser);

    private final int maxAlpha = 255;

    public ViewFinderView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // 设置半透明区域画笔
        maskColor = new Paint();
        maskColor.setColor(maskColorValue);

        // 设置边框画笔
        mLaserPaint = new Paint();
        mLaserPaint.setColor(laserColor);
        mLaserPaint.setStyle(Paint.Style.STROKE);
        mLaserPaint.setStrokeWidth(cornerStroke);

        // 设置bitmap画笔
        bitmapPaint = new Paint();

        // 边框的高
        cornerLength = defaultLength;

        //加速减速插値器
        final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        // 加载扫描线图片
        scanNetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_scan_net);
        // The net bitmap is decoded once, and its size fixes the coordinate space that srcRect
        // slices from.
        netHeight = scanNetBitmap.getHeight();
        netWidth = scanNetBitmap.getWidth();

        // 开始扫描线的平移效果动画制作
        animator = new ValueAnimator();
        // One sweep from 0 to 1 takes 1800 ms and repeats without end, with each repeat starting
        // again at 0.
        animator.setFloatValues(0f, 1f);
        animator.setDuration(1800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 刷新画面
                scanProgress = (Float) animation.getAnimatedValue();
                // Every animation tick requests a redraw, so onDraw runs once per animation frame.
                invalidate();
            }
        });
        // Started here for the first time; onAttachedToWindow starts it again only when it is not
        // already running.
        animator.start();
    }

    /**
     * 更新扫描区域
     */
    public synchronized void updateFramingRect() {
        // 获取屏幕总大小
        Point screenResolution = new Point(getWidth(), getHeight());

        // 扫描区的宽高
        int width = (int) (screenResolution.x / 1.44);
        int height = (int) (screenResolution.y / 1.88);

        // 文字提示绘制的高度
        final int tipHeight = DensityUtils.dpToPx(getContext(), 18f * 2);

        // 计算扫描区域的偏移量，在提示文字下方居中
        final int leftOffset = (screenResolution.x - width) / 2;
        // The rect is centred in the space below the tip band. At 3x density the tip is 108 px, so
        // with the example above top = (1920 - 108 - 1021) / 2 + 108 = 395 + 108 = 503.
        final int topOffset = (screenResolution.y - tipHeight - height) / 2 + tipHeight;

        // 初始化扫描区域
        framingRect = new Rect(
                leftOffset,
                topOffset,
                leftOffset + width,
                topOffset + height
        );

        // Both rects start with zero height: the source sits at the bitmap's bottom edge, and the
        // destination sits at the framing top, inset 5 px on the left and right.
        srcRect = new Rect(0, netHeight, netWidth, netHeight);
        dstRect = new Rect(framingRect.left + 5, framingRect.top, framingRect.right - 5, framingRect.top);
    }

    /**
     * 绘制掩码
     *
     * @param canvas 画布
     */
    public void drawMask(Canvas canvas) {
        // The mask covers the whole canvas except framingRect, using four rects that do not
        // overlap.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 扫描区上方: (0, 0) 到 (width, framingRect.top)
        canvas.drawRect(0, 0, width, framingRect.top, maskColor);

        // 扫描区左侧: (0, framingRect.top) 到 (framingRect.left, framingRect.bottom)
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, maskColor);

        // 扫描区右侧: (framingRect.right, framingRect.top) 到 (width, framingRect.bottom)
        canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, maskColor);

        // 扫描区下方: (0, framingRect.bottom) 到 (width, height)
        canvas.drawRect(0, framingRect.bottom, width, height, maskColor);
    }

    /**
     * 绘制所有角
     *
     * @param canvas 画布
     */
    public void drawCorners(Canvas canvas) {
        // 左上角的竖线
        canvas.drawLine(
                framingRect.left + 6,           // 起点x: 左边向右6
                framingRect.top,                // 起点y: 顶部
                framingRect.left + 6,           // 终点x: 左边向右6
                framingRect.top + cornerLength, // 终点y: 向下cornerLength
                mLaserPaint);

        // 左上角的横线
        canvas.drawLine(
                framingRect.left,                // 起点x: 左边
                framingRect.top + 6,            // 起点y: 顶部向下6
                framingRect.left + cornerLength, // 终点x: 向右cornerLength
                framingRect.top + 6,            // 终点y: 顶部向下6
                mLaserPaint);


        // 左下角的竖线
        canvas.drawLine(
                framingRect.left + 6,         // 起点x: 左边向右6
                framingRect.bottom,           // 起点y: 底部
                framingRect.left + 6,         // 终点x: 左边向右6
                framingRect.bottom - cornerLength, // 终点y: 向上cornerLength
                mLaserPaint);

        // 左下角的横线
        canvas.drawLine(
                framingRect.left,                // 起点x: 左边
                framingRect.bottom - 6,        // 起点y: 底部向上6
                framingRect.left + cornerLength, // 终点x: 向右cornerLength
                framingRect.bottom - 6,        // 终点y: 底部向上6
                mLaserPaint);


        // 右上角的竖线
        canvas.drawLine(
                framingRect.right - 6,   // 起点x: 右边向左6
                framingRect.top,          // 起点y: 顶部
                framingRect.right - 6,   // 终点x: 右边向左6
                framingRect.top + cornerLength, // 终点y: 向下cornerLength
                mLaserPaint);

        // 右上角的横线
        canvas.drawLine(
                framingRect.right,                // 起点x: 右边
                framingRect.top + 6,             // 起点y: 顶部向下6
                framingRect.right - cornerLength, // 终点x: 向左cornerLength
                framingRect.top + 6,             // 终点y: 顶部向下6
                mLaserPaint);


        // 右下角的竖线
        canvas.drawLine(
                framingRect.right - 6,   // 起点x: 右边向左6
                framingRect.bottom,        // 起点y: 底部
                framingRect.right - 6,  // 终点x: 右边向左6
                framingRect.bottom - cornerLength, // 终点y: 向上cornerLength
                mLaserPaint);

        // 右下角的横线
        canvas.drawLine(
                framingRect.right,                // 起点x: 右边
                framingRect.bottom - 6,        // 起点y: 底部向上6
                framingRect.right - cornerLength, // 终点x: 向左cornerLength
                framingRect.bottom - 6,        // 终点y: 底部向上6
                mLaserPaint);
    }

    /**
     * 绘制扫描网
     *
     * @param canvas 画布
     */
    public void drawScanNet(Canvas canvas) {
        // Alpha and revealed height both scale with progress. For example, progress 0.5 with a
        // 1021 px frame gives alpha 127 and imgHeight 510.5.
        int alpha = (int) (maxAlpha * scanProgress);
        float imgHeight = framingRect.height() * scanProgress;
        bitmapPaint.setAlpha(alpha);
        // The bottom imgHeight rows of the bitmap are copied into a band of the same height under
        // the frame top, so the bitmap's lower edge appears to slide down. Only the width is
        // scaled, to the frame width minus 10.
        srcRect.top = netHeight - (int) imgHeight;
        dstRect.bottom = (int) imgHeight + framingRect.top;
        canvas.drawBitmap(scanNetBitmap, srcRect, dstRect, bitmapPaint);
    }

    /**
     * Returns null until the view has been sized or setupViewFinder has been called.
     */
    @Override
    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 如果没有出现扫描区域
        if (framingRect == null) {
            // No frame has been computed yet, so nothing is drawn; the mask, corners and net all
            // read framingRect.
            return;
        }

        // 绘制扫描区外阴影
        drawMask(canvas);

        // 绘制扫描区四个角
        drawCorners(canvas);

        // 绘制扫描动画
        drawScanNet(canvas);
    }

    /**
     * After a detach has cancelled the animator, the scan animation resumes when the view is
     * attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the update callbacks, so a detached view is no longer invalidated on
        // every tick.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The frame is derived from getWidth and getHeight, so it is rebuilt whenever the size
        // changes.
        updateFramingRect();
    }

    /**
     * The scanner entry point builds the frame on demand and then redraws.
     */
    @Override
    public void setupViewFinder() {
        // 实例化扫描区域属性
        updateFramingRect();
        // 重绘并执行onDraw
        invalidate();
    }
}
