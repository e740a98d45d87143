/*
 * Custom view that draws a five-axis radar chart: a pentagon outline, spokes with an icon and
 * label beyond each vertex, a centre number, and a filled polygon scaled by values. onSizeChanged
 * derives the centre, radius and text sizes from the view size. onDraw paints the parts in a fixed
 * order, and drawAxesAndLabels records each icon anchor for touch hit-testing. setData copies new
 * values in. playAnimation ramps animationProgress from 0 to 1 over 1.2 s to grow the polygon, and
 * a tap moving under 30 px near an anchor reports that axis to the SideClickListener.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvaren.app.resource.common.R;

/**
 * PackageName:com.melvaren.app.widget
 */

public class RadarView extends View {

    /**
     * 雷达图形每个角的弧度
     */
    private float angleStep = (float) (2 * Math.PI / 5);

    /**
     * 开始角度
     */
    private float startAngle = (float) (Math.PI / -2);

    /**
     * 雷达图形最外圈圆半径(默认值)
     */
    private float radius = 500;

    /**
     * 一组数据的值
     */
    private float[] values;

    /**
     * 拐点文字
     */
    private String[] labels;

    // 中心点坐标
    private int centerX;
    /**
     * The centre is set only in onSizeChanged, so it stays 0,0 until the first layout.
     */
    private int centerY;

    /**
     * 中心显示的值
     */
    private int centerValue = 888;

    // 用于构建外部轮廓的轨迹
    private Path outlinePath;
    // 备用轨迹
    private Path scratchPath;
    // 数值图形的轨迹
    private Path valuePath;

    // 分别为外部轮廓画笔、轴画笔，值画笔、中心文字画笔、拐点文字画笔
    private Paint outlinePaint;
    private Paint axisPaint;
    private Paint valuePaint;
    private Paint centerTextPaint;
    private Paint labelPaint;

    /**
     * 动画执行进度0-1
     */
    private float animationProgress;
    /**
     * playAnimation replaces this with a new instance on each call.
     */
    private ProgressAnimation progressAnimation;

    /**
     * 图片对象
     */
    private Bitmap[] iconBitmaps;
    /**
     * 图片宽高
     */
    private int iconWidth;
    /**
     * The size is taken from the first icon only; all five icons are positioned and hit-tested
     * with it.
     */
    private int iconHeight;

    // 按下的点
    private float downX;
    /**
     * Position of the last ACTION_DOWN. ACTION_UP uses it both for the tap-distance check and for
     * the hit test.
     */
    private float downY;

    /**
     * 点击监听
     */
    private SideClickListener sideClickListener;

    /**
     * 文字的x,y坐标
     */
    private float[] labelX;
    /**
     * Filled by drawAxesAndLabels. They stay 0 until the first draw, so hit-testing only matches
     * real icons after the view has been drawn.
     */
    private float[] labelY;

    /**
     * Delegates with null attributes so both constructors run init.
     */
    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order sets the stacking: the semi-transparent value polygon is drawn last, on top of
        // the outline, spokes, icons and centre number.
        drawOutline(canvas);
        drawAxesAndLabels(canvas);
        drawCenterValue(canvas);
        drawValueShape(canvas);
    }

    /**
     * 初始化
     */
    private void init() {
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(1);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(1);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // White with partial alpha, so whatever is drawn beneath shows through the polygon.
        valuePaint.setColor(Color.parseColor("#99ffffff"));
        valuePaint.setStrokeWidth(1);
        centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerTextPaint.setColor(Color.WHITE);
        // onSizeChanged replaces both text sizes with values scaled to the radius.
        centerTextPaint.setTextSize(80);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(30);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        outlinePath = new Path();
        scratchPath = new Path();
        valuePath = new Path();

        // Five icons, labels and values match the literal 5 in every loop and angleStep of 2π/5.
        iconBitmaps = new Bitmap[5];
        Resources res = getResources();
        iconBitmaps[0] = BitmapFactory.decodeResource(res, R.mipmap.ic_analysis_radar_1);
        iconBitmaps[1] = BitmapFactory.decodeResource(res, R.mipmap.ic_analysis_radar_2);
        iconBitmaps[2] = BitmapFactory.decodeResource(res, R.mipmap.ic_analysis_radar_3);
        iconBitmaps[3] = BitmapFactory.decodeResource(res, R.mipmap.ic_analysis_radar_4);
        iconBitmaps[4] = BitmapFactory.decodeResource(res, R.mipmap.ic_analysis_radar_5);

        labels = new String[5];
        labels[0] = "资产效率";
        labels[1] = "负债能力";
        labels[2] = "盈利能力";
        labels[3] = "现金获取";
        labels[4] = "开单水平";

        // 默认全是0
        values = new float[]{0f, 0f, 0f, 0f, 0f};

        labelX = new float[5];
        labelY = new float[5];

        iconWidth = iconBitmaps[0].getWidth();
        iconHeight = iconBitmaps[0].getHeight();
    }

    /**
     * 绘制多边形轴心到其外围顶点线段和位于多边形顶点的图片与文字
     */
    private void drawAxesAndLabels(Canvas canvas) {
        // 绘制多边形轴心到其外围顶点线段
        for (int i = 0; i < 5; i++) {
            // 以下两个参数为线段外围尖端的点
            float x = (float) (centerX + Math.cos(startAngle + angleStep * i) * radius);
            float y = (float) (centerY + Math.sin(startAngle + angleStep * i) * radius);
            // Spoke i points at angle startAngle + i·angleStep. startAngle −π/2 points straight up
            // because screen y grows downward, so axis 0 is at the top and later axes go
            // clockwise.
            canvas.drawLine(centerX, centerY, x, y, axisPaint);
            // Icons and labels sit at 1.4× the radius, outside the outline. For example, radius
            // 100 and centre (200,200) put axis 0's anchor at (200,60).
            float x1 = (float) (centerX + Math.cos(startAngle + angleStep * i) * radius * 1.4);
            float y1 = (float) (centerY + Math.sin(startAngle + angleStep * i) * radius * 1.4);
            // 为了使画出来的位图是中心点在拐点,需要进行位移
            canvas.drawBitmap(iconBitmaps[i], x1 - 1F * iconWidth / 2, y1 - iconHeight, null);
            // 为了文字在拐点下面,需要计算文字高度
            Rect rect = new Rect();
            // Measures characters 0 to 4, so every label needs at least four characters; each
            // label set in init has exactly four.
            labelPaint.getTextBounds(labels[i], 0, 4, rect);
            int labelHeight = rect.bottom - rect.top;
            // The label baseline goes 1.4 text heights below the anchor, which keeps it under the
            // icon whose bottom edge sits on the anchor.
            canvas.drawText(labels[i], x1, y1 + labelHeight * 1.4F, labelPaint);

            // These bottom-centre anchors are what onTouchEvent compares taps against.
            labelX[i] = x1;
            labelY[i] = y1;
        }
    }

    /**
     * 画外轮廓多边形
     */
    private void drawOutline(Canvas canvas) {
        //画外轮廓五边形
        outlinePath.moveTo(centerX, centerY - radius);
        // The path starts at the top vertex (centerX, centerY − radius), which is axis 0, then
        // adds vertices 1 to 4. It is reset after drawing so the next frame starts empty.
        for (int i = 1; i < 5; i++) {
            float x = (float) (centerX + Math.cos(startAngle + angleStep * i) * radius);
            float y = (float) (centerY + Math.sin(startAngle + angleStep * i) * radius);
            outlinePath.lineTo(x, y);
        }
        outlinePath.close();
        canvas.drawPath(outlinePath, outlinePaint);
        outlinePath.reset();
    }

    /**
     * Text is centred horizontally, and the baseline drops by half the glyph height so the number
     * looks vertically centred. Integer division applies: a height of 41 gives an offset of 20.
     */
    private void drawCenterValue(Canvas canvas) {
        Rect rect = new Rect();
        String v = String.valueOf(centerValue);
        centerTextPaint.getTextBounds(v, 0, v.length(), rect);
        int titleHeight = rect.bottom - rect.top;
        canvas.drawText(v, centerX, centerY + titleHeight / 2, centerTextPaint);
    }

    /**
     * Vertex i lies at values[i] × animationProgress × radius along axis i, so at full progress a
     * value of 1 touches the outline and 0.5 sits halfway. For axis 0 the cosine is 0, which is
     * why moveTo uses centerX directly.
     */
    private void drawValueShape(Canvas canvas) {
        for (int i = 0; i < 5; i++) {
            float x = (float) (Math.cos(startAngle + angleStep * i) * radius * values[i] * animationProgress);
            float y = (float) (Math.sin(startAngle + angleStep * i) * radius * values[i] * animationProgress);
            if (i == 0) {
                valuePath.moveTo(centerX, y + centerY);
            } else {
                valuePath.lineTo(x + centerX, y + centerY);
            }
        }
        valuePath.close();
        canvas.drawPath(valuePath, valuePaint);
        valuePath.reset();
    }

    public void playAnimation() {
        // Resetting to 0 collapses the polygon to the centre before the animation grows it again.
        animationProgress = 0;
        progressAnimation = new ProgressAnimation();
        // 动画时长1.2秒
        progressAnimation.setDuration(1200);
        progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(progressAnimation);
    }

    /**
     * Copies exactly the first five entries into the existing array, so the argument must hold at
     * least five or arraycopy throws. Nothing here requests a redraw; playAnimation does.
     */
    public void setData(int center, float[] values) {
        centerValue = center;
        System.arraycopy(values, 0, this.values, 0, 5);
    }

    /**
     * 用于进行动画的类
     */
    private class ProgressAnimation extends Animation {

        public ProgressAnimation() {
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Clamps to 1 at the end so the last frame draws the full shape, and requests a redraw
            // on every animation step.
            if (interpolatedTime < 1.0f) {
                animationProgress = interpolatedTime;
            } else {
                animationProgress = 1.0f;
            }
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 初始化坐标点
        centerX = w / 2;
        centerY = h / 2;
        // The radius depends only on height: a height of 680 gives centerY 340 and radius 200, so
        // icons at 1.4× sit 280 from the centre. Width is not considered.
        radius = centerY / 1.7F;
        // Text sizes scale with the radius: radius 200 gives 80 for the centre number and about
        // 28.6 for labels.
        centerTextPaint.setTextSize(radius / 2.5F);
        labelPaint.setTextSize(radius / 7F);
    }

    /**
     * 点击监听器
     */
    public interface SideClickListener {
        /**
         * 点击
         *
         * @param index 拐点
         */
        void onSideClick(int index);
    }

    public void setOnSideClickListener(SideClickListener sideClickListener) {
        this.sideClickListener = sideClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener set, touches go straight to View's default handling.
        if (sideClickListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // Returning true on down claims the gesture, so the matching up event reaches
                    // this method.
                    return true;
                case MotionEvent.ACTION_UP:
                    float deltaX = downX - event.getX();
                    float deltaY = downY - event.getY();
                    // Straight-line distance between the down and up positions; only moves under
                    // 30 px count as a tap.
                    float d = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    // 每次down 和 up判断下,主要是为了如果移动的话按照手势走 而不是会回调
                    if (d < 30F) {
                        for (int i = 0; i < 5; i++) {
                            // 判断与图片的距离是否小于宽高
                            if (Math.abs(downX - labelX[i]) <= iconWidth && Math.abs(downY - labelY[i]) <= iconHeight) {
                                sideClickListener.onSideClick(i);
                                break;
                            }
                        }
                    }
                    // After a handled up event, control still falls through to super.onTouchEvent.
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
