/*
 * Draws a ring-shaped pie chart with colours fixed by index, lets the user tap a slice, and
 * animates the result through PieChartHandler. setData turns values into cumulative start angles
 * and sweeps in degrees and starts a loading sweep. onDraw then draws either that sweep up to
 * sweepProgress or, once it ends, every slice at its current start angle with percentage labels. A
 * tap inside the ring becomes a canvas angle, is matched to a slice, is reported to the listener
 * and sets rotationOffset, which the handler spends turning the slice's centre to the bottom
 * before highlighting it.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.app.jinchuhuo.ResourceIds;
import com.melvaren.app.jinchuhuo.common.util.DensityUtils;
import com.melvaren.app.jinchuhuo.util.NumberFormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 该PieChart各个数据项颜色固定
 */
public class PieChartView extends View {

    // 中间空心部分的半径
    private float ringWidth = DensityUtils.dpToPx(getContext(), 50);
    /**
     * Outer radius of the ring in pixels, set in onSizeChanged.
     */
    private float radius;

    /**
     * getContext() already works in these initializers because they run after View's constructor
     * has stored the context.
     */
    private float padding = DensityUtils.dpToPx(getContext(), 20);
    private float labelWidth = DensityUtils.dpToPx(getContext(), 25);
    private float labelHeight = DensityUtils.dpToPx(getContext(), 5);

    /**
     * Distance from the centre to each percentage label, 5/7 of radius.
     */
    private float labelRadius;


    private List<Integer> colors = new ArrayList<Integer>();
    /**
     * onDraw's finished branch loops over this list's size, so it must match the two angle lists.
     */
    private List<Double> values = new ArrayList<Double>();

    // 绘制
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint();

    private Handler handler = new PieChartHandler(this);

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundColor(Color.TRANSPARENT);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.PieChartView);
        // The first attribute of the styleable array, when set, replaces the 50 dp default.
        ringWidth = typedArray.getDimension(0, ringWidth);
        typedArray.recycle();

        // Every field initializer, including highlightPaint declared further down, has already
        // run, so init() can configure it.
        init();
    }

    /**
     * 将角度转换为0-360度角的起始角度
     * @param degrees 角度字段
     * @return 0-360起始角度
     */
    double normalizeAngle(double degrees) {

        // e.g. -30 becomes 330 and 725 becomes 5; 360 itself maps to 0 because the upper bound is
        // exclusive.
        while (degrees < 0 ) {
            degrees += 360;
        }

        while (degrees >= 360 ) {
            degrees -= 360;
        }

        return degrees;

    }


    /**
     * 计算两点间的距离
     */
    float distance(float x1, float y1, float x2, float y2) {
        return (float)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * 获取内直径大小，内直径比外直径少了ringWidth的损失
     *
     * @param rect 外圆的正方形界限
     * @return 内直径大小
     */
    float getInnerDiameter(RectF rect) {
        // For arcRect this is the ring thickness, e.g. 260 px wide with ringWidth 100 gives (130 -
        // 100) * 2 = 60.
        return ((rect.right - rect.left)/2 - ringWidth) * 2;
    }

    private void init() {
        // Colours are picked by data index, wrapping round these 15 when there are more values.
        colors.clear();
        colors.add(Color.argb(0xFF, 0xFF,0x62,0x62));
        colors.add(Color.argb(0xFF, 0xE7, 0x69, 0x69));
        colors.add(Color.argb(0xFF, 0xE7, 0x69, 0xAA));
        colors.add(Color.argb(0xFF, 0xC5, 0x64, 0xEF));
        colors.add(Color.argb(0xFF, 0xA0, 0x64, 0xEF));
        colors.add(Color.argb(0xFF, 0x75, 0x59, 0xF0));
        colors.add(Color.argb(0xFF, 0x59, 0x7E, 0xF0));
        colors.add(Color.argb(0xFF, 0x52, 0xA9, 0xF7));
        colors.add(Color.argb(0xFF, 0x1F, 0xCC, 0xCB));
        colors.add(Color.argb(0xFF, 0x31, 0xD7, 0x97));
        colors.add(Color.argb(0xFF, 0x6A, 0xDC, 0x7B));
        colors.add(Color.argb(0xFF, 0x89, 0xE3, 0x64));
        colors.add(Color.argb(0xFF, 0xEA, 0xE6, 0x86));
        colors.add(Color.argb(0xFF, 0xEF, 0xCA, 0x86));
        colors.add(Color.argb(0xFF, 0xFF, 0xA7, 0x68));

        arcPaint.setAntiAlias(true);
        // A wide STROKE makes each drawArc a ring segment rather than a filled wedge.
        arcPaint.setStyle(Paint.Style.STROKE);

        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), 10));
    }

    /**
     * 画标签
     */
    private void drawLabel(Canvas canvas, int index) {

        int positionX = 0;
        int positionY = 0;
        // startAngle是0~360度的
        double startAngle = startAngles.get(index);
        double sweepAngle = sweepAngles.get(index);
        // centerAngle是0~360度的
        double centerAngle = normalizeAngle(startAngle + sweepAngle / 2);
        // Each branch folds the angle into 0..90 and restores the signs, so the point is cos and
        // sin of centerAngle times labelRadius around the view centre, with y growing downward as
        // on the canvas.
        if (centerAngle >= 0 && centerAngle < 90) {
            double y = Math.sin(Math.toRadians(centerAngle)) * labelRadius;
            double x = Math.cos(Math.toRadians(centerAngle)) * labelRadius;
            // Half the label size is subtracted; the result is used as the text's left edge and
            // baseline.
            positionX = (int)(x + getMeasuredWidth()/2 - labelWidth / 2);
            positionY = (int) (y + getMeasuredHeight()/2 - labelHeight / 2);

        } else if (centerAngle >= 90 && centerAngle < 180) {
            double y = Math.sin(Math.toRadians(180 - centerAngle)) * labelRadius;
            double x = Math.cos(Math.toRadians(180 - centerAngle)) * labelRadius;
            positionX = (int) (-x + getMeasuredWidth()/2 - labelWidth / 2);
            positionY = (int) (y + getMeasuredHeight()/2 - labelHeight / 2);
        } else if (centerAngle >= 180 && centerAngle < 270) {
            double y = Math.sin(Math.toRadians(centerAngle - 180)) * labelRadius;
            double x = Math.cos(Math.toRadians(centerAngle - 180)) * labelRadius;
            positionX = (int) (-x + getMeasuredWidth()/2 - labelWidth / 2);
            positionY = (int) (-y + getMeasuredHeight()/2 - labelHeight / 2);
        } else {
            double y = Math.sin(Math.toRadians(360 - centerAngle)) * labelRadius;
            double x = Math.cos(Math.toRadians(360 - centerAngle)) * labelRadius;
            positionX = (int) (x + getMeasuredWidth()/2 - labelWidth / 2);
            positionY = (int) (-y + getMeasuredHeight()/2 - labelHeight / 2);
        }

        // This local shadows the values field and holds the slice's percentage.
        double values = getDataPercentList().get(index);
        // Slices of 10 percent or less get no label, e.g. a 36 degree slice is exactly 10 and is
        // skipped.
        if (values > 10) {
            String percentValue = NumberFormatUtil.format(values, 2);
            canvas.drawText(percentValue + "%", positionX, positionY, textPaint);
        }
    }

    public List<Integer> getColorList() {
       // Returns the internal list itself, so callers share the palette onDraw uses.
       return colors;
    }

    /**
     * 获取占比数据
     */
    public List<Double> getDataPercentList() {
        List<Double> result = null;
        if (sweepAngles != null) {
            result = new ArrayList<Double>();
            for (double angle: sweepAngles) {
                // e.g. a 90 degree sweep yields 25.0.
                result.add(angle / 360 * 100);
            }
        }

        return result;
    }

    /**
     * Package-private so PieChartHandler can read and change them; arcRect is the base ring and
     * highlightRect the shifted copy for the selected slice.
     */
    RectF arcRect = new RectF();
    RectF highlightRect = new RectF();
    Paint highlightPaint = new Paint();
    /**
     * One entry per value, in canvas degrees where 0 points right of the centre and angles grow
     * clockwise; startAngles change as the chart rotates.
     */
    List<Double> sweepAngles = new ArrayList<Double>();
    List<Double> startAngles = new ArrayList<Double>();

    boolean highlighting;
    int selectedIndex;
    OnClickItemListener listener;

    double sweepProgress; // 记录当前加载的进度
    /**
     * Degrees of rotation still to apply, positive meaning clockwise; labels are drawn only while
     * it is 0.
     */
    double rotationOffset;
    boolean animating;



    @Override
    protected void onDraw(Canvas canvas) {

        // The sweep runs after setData, while startAngles are still ascending boundaries from 0.
        if (animating) {

            double remainSweepProgress = this.sweepProgress;
            double sum = 0;
            // A single slice has no next boundary, so it is drawn straight from 0 to the progress.
            if (startAngles.size() -1 == 0) {
               if (remainSweepProgress > 0) {
                   arcPaint.setColor(colors.get(0));
                   canvas.drawArc(arcRect, 0, (float) remainSweepProgress, false, arcPaint);
               }
            } else {
                int index = 0;
                // e.g. boundaries 0, 90, 270 at progress 140 draw 0..91 in colour 0, then the loop
                // stops and 90..140 is drawn in colour 1.
                while (sum + remainSweepProgress > startAngles.get(index + 1)) {
                   double sweepAngle = startAngles.get(index + 1) - sum;
                   arcPaint.setColor(colors.get(index % colors.size()));
                   // Whole slices get one extra degree so they overlap the next slice.
                   canvas.drawArc(arcRect, (float)sum, (float)(sweepAngle + 1), false, arcPaint);
                   sum += sweepAngle;
                   remainSweepProgress -= sweepAngle;

                   index++;

                   // The last slice has no boundary after it to read, so its part is drawn here
                   // and the loop left, e.g. progress 300 ends with 270..300.
                   if (index == startAngles.size() - 1 && remainSweepProgress > 0) {
                       arcPaint.setColor(colors.get(index % colors.size()));
                       canvas.drawArc(arcRect, (float)sum, (float)remainSweepProgress, false, arcPaint);
                       remainSweepProgress = 0;
                       break;
                   }
                }
                if (remainSweepProgress > 0) {
                    arcPaint.setColor(colors.get(index % colors.size()));
                    canvas.drawArc(arcRect, (float)sum, (float)remainSweepProgress, false, arcPaint);
                }
            }
        } else {

            for (int count = 0; count < values.size(); count++) {

                arcPaint.setColor(colors.get(count % colors.size()));
                double startAngle = startAngles.get(count);
                double sweepAngle = sweepAngles.get(count);

                if (highlighting) {
                    if (selectedIndex != count) {
                        canvas.drawArc(arcRect, (float)startAngle, (float)(sweepAngle + 1), false, arcPaint);
                    } else {
                        highlightPaint.setColor(colors.get(count % colors.size()));
                        // The handler sets this rectangle's offset and the paint's stroke width.
                        canvas.drawArc(highlightRect, (float)startAngle, (float)(sweepAngle + 1), false, highlightPaint);
                    }
                } else {
                    canvas.drawArc(arcRect, (float)startAngle, (float)(sweepAngle + 1), false, arcPaint);
                }

                if (rotationOffset == 0) {
                    drawLabel(canvas, count);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radius comes from the width alone; the height only sets arcRect's bottom.
        radius = (getMeasuredWidth() - padding * 2) / 2;
        labelRadius = 5 * radius / 7;
        float arcWidth = radius - ringWidth;
        arcPaint.setStrokeWidth(arcWidth);
        // 外矩形
        arcRect.left = arcWidth/2 + padding;
        arcRect.top = arcWidth/2 + padding;
        arcRect.right = this.getMeasuredWidth() - arcWidth/2 - padding;
        arcRect.bottom = this.getMeasuredHeight() - arcWidth/2 - padding;


    }

    /**
     * Set on ACTION_DOWN; ACTION_UP hit-tests this point, not where the finger lifts.
     */
    private float touchDownX, touchDownY;

    /**
     * 处理触屏事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                // 是否在外环区
                float distance = distance(touchDownX, touchDownY, this.getMeasuredWidth() / 2, this.getMeasuredHeight() / 2);
                // Only touches between ringWidth and radius from the centre count.
                if (distance > ringWidth && distance < radius && !startAngles.isEmpty()) {
                    // The triangle joins the centre, the touch and the right-edge midpoint (canvas
                    // 0 degrees), and the law of cosines gives the angle at the centre, e.g. a
                    // touch straight below gives cosine 0, so 90.
                    float z  =this.getMeasuredWidth() / 2;
                    // C边
                    float touchPointDistance = distance(touchDownX, touchDownY, getMeasuredWidth(), this.getMeasuredHeight()/2 );
                    // 余弦定理求夹角的余弦值
                    double value = (Math.pow(distance, 2) + Math.pow(z, 2) - Math.pow(touchPointDistance, 2)) / (distance * 2 * getMeasuredWidth() / 2);
                    // 获取acos反余弦弧度,acos -1 ~ 1之间
                    double acos = Math.acos(value);
                    // 弧度转角度
                    float angle = (float)Math.toDegrees(acos);

                    // acos得到的角度是0 ~ 180,触点在上半部分时转为180 ~ 360
                    if (touchDownY < this.getMeasuredHeight() / 2) {
                        // e.g. a touch straight above gives 90 from acos and becomes 270, the
                        // canvas angle of the top.
                        angle = 360 - angle;
                    }
                    // Each non-last slice spans its start up to the next start; if none matches,
                    // the last iteration picks the last slice.
                    selectedIndex = 0;
                    for (int count = 0; count < startAngles.size(); count++) {
                        double startAngle, endAngle;
                        if (count != startAngles.size() - 1) {

                            startAngle = startAngles.get(count);
                            endAngle = startAngles.get(count + 1);
                            float compareAngle = angle;
                            // A slice crossing 0 degrees ends below its start, so the end and any
                            // touch below it are lifted by 360, e.g. starts 300 then 30 with a
                            // touch at 10 compare 370 with 300..390.
                            if (endAngle < startAngle) {
                                if (compareAngle< endAngle) {
                                    compareAngle = 360+ compareAngle;
                                }
                                endAngle += 360;

                            }
                            if (compareAngle > startAngle && compareAngle < endAngle) {
                                selectedIndex = count;
                                break;
                            }
                        } else {
                            selectedIndex = startAngles.size() - 1;
                        }
                    }

                    Log.d("PieChartView", "点击的索引:" + selectedIndex);

                    if (listener != null) {
                        listener.onItemClick(selectedIndex);
                    }

                    double startAngle = startAngles.get(selectedIndex);
                    double sweepAngle = sweepAngles.get(selectedIndex);
                    double centerAngle = normalizeAngle(startAngle + sweepAngle / 2);
                    // 此时，需要点绕原点在4个象限的处理
                    if (centerAngle < 90) {
                        rotationOffset = 90 - centerAngle;
                    } else if (centerAngle > 270) {
                        rotationOffset = 450 - centerAngle;
                    } else {
                        rotationOffset = 90 - centerAngle;
                    }
                    handler.sendEmptyMessage(3);
                } else {
                    Log.d("PieChartView", "超出边界 : " + distance);
                }
                break;

            default:
                break;
        }
        // Returning true for ACTION_DOWN is what keeps ACTION_UP coming to this view.
        return true;
    }

    /**
     * 设置数据源
     * @param data 要生成饼状图的数据源
     */
    public void setData(Double... data) {
        values.clear();
        sweepAngles.clear();
        startAngles.clear();
        Collections.addAll(values, data);

        // Empty input leaves every list empty and posts no animation.
        if (values.size() > 0) {

            for (int count = 0; count < values.size(); count++) {
                // The lists are cleared above, so add leaves exactly one entry per value.
                sweepAngles.add(count, 0.0);
                startAngles.add(count, 0.0);
            }

            // A float total; if all values sum to 0 every angle is 0.
            float sum = 0;
            for (double num : values) {
                sum += num;
            }
            double currentStartAngle= 0;
            for (int count = 0; count < values.size(); count++) {
                // 计算圆弧圈在占比
                double angle = sum == 0 ? 0 : values.get(count) / sum * 360;
                sweepAngles.set(count, angle);

                startAngles.set(count, currentStartAngle);
                currentStartAngle += angle;
            }

            // The loading sweep ends by rotating and highlighting the slice at 90 degrees.
            handler.sendEmptyMessageDelayed(2, 30);
        }

    }

    /**
     * 设定选中事件
     */
    public void setOnClickItemListener(OnClickItemListener listener) {
        this.listener = listener;
    }

}
