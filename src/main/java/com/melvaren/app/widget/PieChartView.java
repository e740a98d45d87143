/*
 * Draws an animated ring-shaped pie chart and lets taps pick a slice. setData turns values into
 * start and sweep angles, in canvas degrees from 3 o'clock going clockwise, and starts a chain of
 * Handler messages: the circle grows in 7-degree steps, then all start angles rotate until one
 * slice's middle sits at 6 o'clock, then that slice shifts down for a few frames. A tap on the
 * ring finds the slice under the ACTION_DOWN point, tells the listener and runs the same rotation
 * and shift. onDraw reads isSweeping, isAnimating and rotateOffset to choose what to draw, and
 * needs onSizeChanged first for radii, bounds and textBounds.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.app.res.widget.AppResources;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 带过度动画的饼图
 */
public class PieChartView extends View {

    // 内圆透明区域的半径
    private float innerRadius;
    /**
     * Rectangle of the ring's centerline, inset by padding plus half the stroke, so the thick
     * stroke fills exactly the band from innerRadius to outerRadius; set in onSizeChanged.
     */
    private RectF arcBounds = new RectF();
    // 选中部分的边界
    private RectF selectedBounds = new RectF();

    //================扇形属性===========
    private List<Double> sweepAngles = new ArrayList<>();
    /**
     * Start angle of each slice; ascending from 0 after setData, then the rotation shifts every
     * entry and wraps it into [0, 360), so a slice may cross 0.
     */
    private List<Double> startAngles = new ArrayList<>();
    /**
     * Fifteen colors from initView; slice i uses colors.get(i % colors.size()), so a sixteenth
     * slice reuses the first color.
     */
    private List<Integer> colors = new ArrayList<>();

    /**
     * Raw values from setData; its size sets how many slices onDraw draws once the intro sweep
     * ends.
     */
    private List<Double> dataValues = new ArrayList<>();
    // 标签所在位置的半径
    private float labelRadius;
    // 绘图工具
    private Paint arcPaint;
    private Paint textPaint;
    private Paint highlightPaint;

    /**
     * Position of the last ACTION_DOWN; ACTION_UP hit-tests this point, not where the finger
     * lifted.
     */
    private float touchX;
    private float touchY;

    /**
     * Scratch rectangle for measuring label text, created in onSizeChanged, which layout runs
     * before drawing.
     */
    private Rect textBounds;

    // 是否正在过渡动画中
    private boolean isAnimating;
    // 扇形是否正在扫描
    private boolean isSweeping;
    /**
     * Slice picked by a tap or by the end of the intro; the shift animation and the highlighted
     * drawing read it.
     */
    private int selectedIndex;
    /**
     * Set in onSizeChanged; a tap counts only when its distance from the center lies strictly
     * between innerRadius and outerRadius.
     */
    private float outerRadius;
    private OnClickItemListener listener;
    private float padding;
    /**
     * Degrees still to rotate: positive turns slices clockwise, negative counter-clockwise;
     * message 3 uses it up in 5-degree steps, and labels appear only when it is 0.
     */
    private double rotateOffset;
    /**
     * Extent of the growing intro circle, raised by message 2 and reset to 0 when the intro ends.
     */
    private double sweepAngle;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        innerRadius = DensityUtils.dpToPx(getContext(), 50);
        padding = DensityUtils.dpToPx(getContext(), 22);

        setBackgroundColor(Color.TRANSPARENT);

        TypedArray array = context.obtainStyledAttributes(attrs, AppResources.styleable.PieChartView);
        // getDimension returns the default when innerCircleRadius is absent, so the attribute only
        // overrides.
        innerRadius = array.getDimension(AppResources.styleable.PieChartView_innerCircleRadius, innerRadius);
        array.recycle();

        initView();
    }

    /**
     * Wraps by whole turns into [0, 360), e.g. -30 becomes 330 and 725 becomes 5.
     */
    private double normalizeAngle(double angle) {
        double result = angle;
        while (result < 0) {
            result += 360;
        }
        while (result >= 360) {
            result -= 360;
        }
        return result;
    }

    /**
     * 计算距离
     *
     * @param x1 第一个点的X坐标
     * @param y1 第一个点的Y坐标
     * @param x2 第二个点的X坐标
     * @param y2 第二个点的Y坐标
     */
    private float distance(float x1, float y1, float x2, float y2) {
        double pow1 = Math.pow(x1 - x2, 2);
        double pow2 = Math.pow(y1 - y2, 2);
        return (float) Math.sqrt(pow1 + pow2);
    }

    /**
     * 计算圆环的宽度
     *
     * @param bounds 选中部分的边界RectF
     * @return 圆环的画笔粗细度
     */
    private float calcStrokeWidth(RectF bounds) {
        // For a 384-wide arcBounds and innerRadius 150 this gives (192 - 150) * 2 = 84, the ring's
        // thickness; the vertical shifts of selectedBounds leave its width, and so the stroke,
        // unchanged.
        return ((bounds.right - bounds.left) / 2 - innerRadius) * 2;
    }

    /**
     * 初始化配置
     */
    private void initView() {
        colors.clear();
        colors.add(Color.argb(0xff, 0xff, 0x62, 0x62));
        colors.add(Color.argb(0xff, 0xc5, 0x64, 0xef));
        colors.add(Color.argb(0xff, 0x59, 0x7e, 0xf0));
        colors.add(Color.argb(0xff, 0x31, 0xd7, 0x97));
        colors.add(Color.argb(0xff, 0xea, 0xe6, 0x86));

        colors.add(Color.argb(0xff, 0xe7, 0x69, 0x69));
        colors.add(Color.argb(0xff, 0xa0, 0x64, 0xef));
        colors.add(Color.argb(0xff, 0x52, 0xa9, 0xf7));
        colors.add(Color.argb(0xff, 0x6a, 0xdc, 0x7b));
        colors.add(Color.argb(0xff, 0xef, 0xca, 0x86));

        colors.add(Color.argb(0xff, 0xe7, 0x69, 0xaa));
        colors.add(Color.argb(0xff, 0x75, 0x59, 0xf0));
        colors.add(Color.argb(0xff, 0x1f, 0xcc, 0xcb));
        colors.add(Color.argb(0xff, 0x89, 0xe3, 0x64));
        colors.add(Color.argb(0xff, 0xff, 0xa7, 0x68));

        // Slices use stroke style: each slice is a thick arc along the ring's centerline, not a
        // filled wedge.
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtils.dpToPx(getContext(), 10));
        textPaint.setAntiAlias(true);
    }

    /**
     * 绘制标签
     */
    private void drawLabel(Canvas canvas, int index) {

        // The percent comes from the sweep angle, e.g. 90 degrees gives 25; slices of 10 percent
        // or less get no label.
        double data = getDataPercentList().get(index);
        // 如果百分比太小，不显示标签
        if (!(data > 10)) return;

        // 获取偏移量
        double deltaAngle = startAngles.get(index);
        // 计算扇形中间的角度
        double labelAngle = sweepAngles.get(index) / 2 + deltaAngle;
        // Rotated start angles plus half a sweep can pass 360, so the mid-angle is wrapped before
        // picking a quadrant.
        labelAngle = normalizeAngle(labelAngle);
        // 标签文字
        String label = NumberUtils.format(data, 2) + "%";
        // 定位标签位置
        int x;
        int y;

        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        float textW = textBounds.width();
        float textH = textBounds.height();

        // Each branch computes center + labelRadius * (cos, sin) of the mid-angle through a
        // reference angle in 0-90; since screen y grows downward, 0-90 lands lower right and
        // 180-270 upper left. The text box is then centered on that point.
        if (0 <= labelAngle && labelAngle < 90) {
            // 第一象限
            double d1 = labelRadius * Math.sin(Math.toRadians(labelAngle));
            double d2 = labelRadius * Math.cos(Math.toRadians(labelAngle));
            x = (int) (1.0 * getMeasuredWidth() / 2 + 1.0 * d2 - 1.0 * textW / 2);
            y = (int) (1.0 * getMeasuredHeight() / 2 + d1 - 1.0 * textH / 2);
        } else if (90 <= labelAngle && labelAngle < 180) {
            // 第二象限
            double d1 = labelRadius * Math.sin(Math.toRadians(180 - labelAngle));
            double d2 = labelRadius * Math.cos(Math.toRadians(180 - labelAngle));
            x = (int) (1.0 * getMeasuredWidth() / 2 - d2 - 1.0 * textW / 2);
            y = (int) (1.0 * getMeasuredHeight() / 2 + d1 - 1.0 * textH / 2);
        } else if (180 <= labelAngle && labelAngle < 270) {
            // 第三象限
            double d1 = labelRadius * Math.sin(Math.toRadians(labelAngle - 180));
            double d2 = labelRadius * Math.cos(Math.toRadians(labelAngle - 180));
            x = (int) (1.0 * getMeasuredWidth() / 2 - d2 - 1.0 * textW / 2);
            y = (int) (1.0 * getMeasuredHeight() / 2 - d1 - 1.0 * textH / 2);
        } else {
            // 第四象限
            double d1 = labelRadius * Math.sin(Math.toRadians(360 - labelAngle));
            double d2 = labelRadius * Math.cos(Math.toRadians(360 - labelAngle));
            x = (int) (1.0 * getMeasuredWidth() / 2 + 1.0 * d2 - 1.0 * textW / 2);
            y = (int) (1.0 * getMeasuredHeight() / 2 - d1 - 1.0 * textH / 2);
        }
        // drawText takes a baseline, so adding the text height lowers the measured box to start
        // near y, centering the label.
        canvas.drawText(label, x, y + textH, textPaint);
    }

    /**
     * @return 扇形的颜色列表
     */
    public List<Integer> getColorList() {
        // Returns the live palette list, so changes made through it alter the slice colors.
        return colors;
    }

    /**
     * @return 得到百分比的集合
     */
    public List<Double> getDataPercentList() {
        // Builds a new list on every call, each entry being sweep / 360 * 100.
        List<Double> resultList = null;
        if (sweepAngles != null) {
            resultList = new ArrayList<>();
            //百分比；
            double per;
            for (double d : sweepAngles) {
                per = (d / 360) * 100;
                resultList.add(per);
            }

        }
        return resultList;

    }

    @Override
    protected void onDraw(Canvas canvas) {   //绘图处
        // The intro fills slices in order from 0 degrees, which relies on startAngles still
        // ascending from 0 as setData leaves them.
        if (isSweeping) {
            double currentAngle = sweepAngle;
            // A single slice is one arc from 0 to the current extent.
            if (0 == startAngles.size() - 1) {
                if (currentAngle > 0) {
                    arcPaint.setColor(colors.get(0 % colors.size()));
                    canvas.drawArc(arcBounds, (float) 0, (float) currentAngle, false, arcPaint);
                }
            } else {
                double startAngle = 0;
                int i = 0;

                // Each slice the sweep has passed is drawn 1 degree wider to hide seams, and the
                // rest moves on. With starts 0, 90, 180 and extent 133: slice 0 gets 0-91, 43
                // remain, 90 + 43 does not pass 180, so slice 1 gets 43 degrees below.
                while (startAngle + currentAngle > startAngles.get(i + 1)) {
                    double sa = startAngles.get(i + 1) - startAngle;
                    arcPaint.setColor(colors.get(i % colors.size()));
                    canvas.drawArc(arcBounds, (float) startAngle, (float) (sa + 1), false, arcPaint);
                    startAngle += sa;
                    currentAngle -= sa;
                    i++;
                    // The last slice has no next start to compare, so the rest is drawn here and
                    // the loop stops, keeping get(i + 1) inside the list.
                    if (i == startAngles.size() - 1 && currentAngle > 0) {
                        arcPaint.setColor(colors.get(i % colors.size()));
                        canvas.drawArc(arcBounds, (float) startAngle, (float) currentAngle, false, arcPaint);
                        currentAngle = 0;
                        break;
                    }
                }

                if (currentAngle > 0) {
                    arcPaint.setColor(colors.get(i % colors.size()));
                    canvas.drawArc(arcBounds, (float) startAngle, (float) currentAngle, false, arcPaint);
                }
            }
        } else {
            // After the intro every slice is drawn at its current, possibly rotated, start angle.
            for (int i = 0; i < dataValues.size(); i++) {
                arcPaint.setColor(colors.get(i % colors.size()));
                // 获取起始角和扫过的角度
                double curStartAngle = startAngles.get(i);
                double sweep = sweepAngles.get(i);
                if (isAnimating) {
                    // 扫过的角度比边界大一点，防止扇形之间出现空隙
                    if (selectedIndex != i) {
                        canvas.drawArc(arcBounds, (float) curStartAngle, (float) (sweep + 1), false, arcPaint);
                    } else {
                        // 选中部分需要强调，用单独的画笔和边界绘制
                        // 先设置画笔的颜色
                        highlightPaint.setColor(colors.get(i % colors.size()));
                        canvas.drawArc(selectedBounds, (float) curStartAngle, (float) (sweep + 1), false, highlightPaint);
                    }
                } else {
                    canvas.drawArc(arcBounds, (float) curStartAngle, (float) (sweep + 1), false, arcPaint);
                }
                // Labels are skipped while a rotation is still in progress.
                if (rotateOffset == 0) {
                    drawLabel(canvas, i);
                }

            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Unless a side is AT_MOST, the view becomes a square of the larger size, e.g. EXACTLY 600
        // by EXACTLY 400 gives 600 by 600.
        if (widthMode != MeasureSpec.AT_MOST && heightMode != MeasureSpec.AT_MOST) {
            int size = Math.max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(spec, spec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // With width 600, padding 66 and innerRadius 150: outerRadius (600 - 132) / 2 = 234,
        // stroke 84, labelRadius 192, and arcBounds runs 108 to 492, a centerline of radius 192,
        // so labels sit mid-ring.
        outerRadius = (getMeasuredWidth() - 2 * padding) / 2;
        labelRadius = innerRadius + (outerRadius - innerRadius) / 2;

        float strokeWidth = outerRadius - innerRadius;

        arcPaint.setStrokeWidth(strokeWidth);

        // 设置圆所在的矩形区域
        arcBounds.left = strokeWidth / 2 + padding;
        arcBounds.top = strokeWidth / 2 + padding;
        arcBounds.right = getMeasuredWidth() - strokeWidth / 2 - padding;
        // Horizontal bounds come from the width and vertical ones from the height; onMeasure makes
        // these equal unless a side was AT_MOST.
        arcBounds.bottom = getMeasuredHeight() - strokeWidth / 2 - padding;

        if (textBounds == null) {
            textBounds = new Rect();
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录触摸位置
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Taps are ignored while the intro runs or any animation message is pending, so
                // indices and angles stay put during an animation.
                if (isSweeping || handler.hasMessages(1) || handler.hasMessages(2) || handler.hasMessages(3)) {
                    break;
                }
                // 计算触摸点到圆心的距离
                float distance = distance(touchX, touchY, 1f * getMeasuredWidth() / 2, 1f * getMeasuredHeight() / 2);
                // 如果触摸点到圆心的距离在圆环的范围内
                if (distance > innerRadius && distance < outerRadius) {

                    // 先计算触摸点到右节点的距离
                    float distance2Right = distance(touchX, touchY, getMeasuredWidth(), 1f * getMeasuredHeight() / 2);
                    // 套入公式计算弧度
                    double radian = Math.acos(

                            (Math.pow(distance, 2) + Math.pow(getMeasuredWidth() / 2.0, 2) - Math.pow(distance2Right, 2))
                                    / (2.0 * distance * getMeasuredWidth() / 2.0)

                    );
                    // 弧度转为角度
                    float degree = (float) Math.toDegrees(radian);
                    // 如果触摸点在上半圆，那么角度应为 360 - degree
                    if (touchY < getMeasuredHeight() / 2.0) {
                        // The cosine rule on the center, the touch point and the right-edge
                        // midpoint (half the width from the center) gives 0-180 from 3 o'clock;
                        // above the center it becomes 360 - degree, matching clockwise canvas
                        // angles.
                        degree = 360 - degree;
                    }
                    // Finds the slice whose open range (start, next start) holds the angle. If
                    // next < start the slice crosses 0, so next and small touch angles get 360
                    // added: starts 315, 45, 135 and a tap at 10 give 315 < 370 < 405, slice 0.
                    // With no match the loop ends on the last index, which also takes boundary
                    // taps.
                    selectedIndex = 0;
                    for (int i = 0; i < startAngles.size(); i++) {
                        if (i != startAngles.size() - 1) {
                            double curAngle = startAngles.get(i);
                            double nextAngle = startAngles.get(i + 1);
                            float checkDegree = degree;
                            if (nextAngle < curAngle) {
                                if (degree < nextAngle) {
                                    checkDegree = 360 + degree;
                                }
                                nextAngle += 360;
                            }

                            if (checkDegree > curAngle && checkDegree < nextAngle) {
                                selectedIndex = i;
                                break;
                            }
                        } else {
                            selectedIndex = startAngles.size() - 1;
                        }
                    }

                    Log.d("PieChartView", "点击的索引:" + selectedIndex);
                    if (listener != null) {
                        // The listener hears the index before the rotation starts.
                        listener.onItemClick(selectedIndex);
                    }
                    double selectedStart = startAngles.get(selectedIndex);
                    double selectedSweep = sweepAngles.get(selectedIndex);
                    // The rotation moves this mid-angle to 90 degrees the shorter way, at most
                    // 180: a middle at 30 gives +60, at 300 gives 450 - 300 = +150 through 0, at
                    // 200 gives -110.
                    double translate = selectedStart + selectedSweep / 2;
                    translate = normalizeAngle(translate);

                    if (translate < 90 || translate > 270) {
                        if (translate < 90) {
                            rotateOffset = 90 - translate;
                        } else {
                            rotateOffset = 360 + 90 - translate;
                        }
                    } else {
                        rotateOffset = -(translate - 90);
                    }
                    // Message 3 rotates and then starts the shift; a slice already centered at 90
                    // has offset 0 and goes straight to the shift.
                    handler.sendEmptyMessage(3);
                } else {
                    Log.d("PieChartView", "超出边界 : " + distance);
                }

                break;
        }
        // Returning true for every event keeps the gesture here, so ACTION_UP arrives after
        // ACTION_DOWN.
        return true;
    }

    /**
     * 设置扇形区域的数据
     *
     * @param dataList 数据列表
     */
    public void setData(double... dataList) {

        // Pending rotation and shift are cancelled and their state reset before the lists are
        // rebuilt, since both read them by index.
        handler.removeMessages(1);
        handler.removeMessages(3);
        rotateOffset = 0;
        isAnimating = false;
        // 每次调用清空原来的数据列表
        dataValues.clear();
        sweepAngles.clear();
        startAngles.clear();

        for (double d : dataList) {
            dataValues.add(d);
        }
        // An empty call leaves every list empty and starts no animation.
        if (dataValues.size() > 0) {
            for (int i = 0; i < dataValues.size(); i++) {
                sweepAngles.add(i, 0.00d);
                startAngles.add(i, 0.00d);
            }
            // The sum is accumulated in a float, so it loses precision. A sum of zero makes every
            // angle 0.
            float sum = 0;
            for (double value : dataValues) {
                sum += value;
            }

            // Angles build up from 0: values 1, 1, 2 give sum 4, sweeps 90, 90, 180 and starts 0,
            // 90, 180.
            double startAngle = 0;
            for (int i = 0; i < dataValues.size(); i++) {
                // 计算每个扇形所占的角度
                double sweepAngle = sum == 0 ? 0 : (dataValues.get(i) / sum) * 360;
                sweepAngles.set(i, sweepAngle);
                startAngles.set(i, startAngle);
                startAngle += sweepAngle;
            }

            // 并启动动画
            handler.sendEmptyMessageDelayed(2, 30);
        }
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the animations on the looper of the thread that builds the view: 2 grows the circle, 3
     * rotates, 1 shifts the selected slice. Each reposts itself until done, 2 hands off to 3 and 3
     * to 1.
     */
    private Handler handler = new Handler() {
        // Counts frames of the shift animation, reset to 0 after five calls.
        private int step;
        private double arcStart;
        private double arcSweep;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    // 开启过渡动画
                    double sAngle, sweep;
                    RectF bounds;
                    // The first frame starts from arcBounds; later ones build on the previous
                    // selectedBounds.
                    if (step == 0) {
                        bounds = arcBounds;
                        // 起始角和扫描角要处理
                        sAngle = startAngles.get(selectedIndex);
                        sweep = sweepAngles.get(selectedIndex);
                    } else {
                        bounds = selectedBounds;
                        sAngle = arcStart;
                        sweep = arcSweep;
                    }
                    step++;
                    // The width stays the same while the box moves 2.5 down per frame; with the
                    // slice's middle at 6 o'clock after the rotation, this pushes it out of the
                    // ring.
                    selectedBounds.left = bounds.left;
                    selectedBounds.right = bounds.right;
                    selectedBounds.top = bounds.top + 2.5f;
                    selectedBounds.bottom = bounds.bottom + 2.5f;

                    arcStart = sAngle + 0.5;
                    arcSweep = sweep - 1;

                    float strokeWidth = calcStrokeWidth(selectedBounds);
                    highlightPaint.setStrokeWidth(strokeWidth);

                    // Calls one to four each draw a frame, shifted 2.5 to 10; the fifth resets
                    // step and clears isAnimating without invalidate, so the next redraw puts the
                    // slice back in the ring.
                    if (step == 5) {
                        step = 0;
                        isAnimating = false;
                        removeMessages(1);
                    } else {
                        isAnimating = true;
                        invalidate();
                        sendEmptyMessageDelayed(1, 30);
                    }
                    break;
                }
                case 2:
                    // 画圆过程动画
                    if (sweepAngle < 360) {
                        if (!isSweeping) {
                            isSweeping = true;
                        }
                        // 7 degrees every 20 ms; the last frame can reach 364 (357 + 7) before the
                        // check stops it.
                        sweepAngle += 7;
                        invalidate();
                        sendEmptyMessageDelayed(2, 20);
                    } else {
                        isSweeping = false;
                        sweepAngle = 0d;
                        removeMessages(2);

                        // 找到跨过90度的扇形
                        int startIndex = 0;
                        // Picks the first slice with start < 90 <= end, defaulting to 0, and aims
                        // its middle at 90: sweeps 90, 90, 180 pick slice 0, middle 45, offset
                        // +45; a middle past 90 gives a negative offset.
                        for (int i = 0; i < startAngles.size(); i++) {
                            double sAngle = startAngles.get(i);

                            if (sAngle < 90 && (sAngle + sweepAngles.get(i) >= 90)) {
                                startIndex = i;
                                break;
                            }
                        }
                        double endAngle = startAngles.get(startIndex) + sweepAngles.get(startIndex) / 2;
                        rotateOffset = 90 - endAngle;
                        selectedIndex = startIndex;
                        sendEmptyMessage(3);
                        if (listener != null) {
                            listener.onItemClick(startIndex);
                        }
                    }
                    break;
                case 3:
                    // Each tick moves every start angle by at most 5 degrees and wraps it into [0,
                    // 360); an offset of 12 moves 5, 5, then 2.
                    if (rotateOffset > 0) {
                        double offsetAngle;
                        if (rotateOffset > 5) {
                            rotateOffset -= 5;
                            offsetAngle = 5;
                        } else {
                            offsetAngle = rotateOffset;
                            rotateOffset = 0;
                        }

                        for (int i = 0; i < startAngles.size(); i++) {
                            double sAngle = startAngles.get(i) + offsetAngle;
                            sAngle = normalizeAngle(sAngle);
                            startAngles.set(i, sAngle);
                        }

                        invalidate();
                        sendEmptyMessageDelayed(3, 30);
                    } else if (rotateOffset < 0) {
                        double offsetAngle;
                        if (Math.abs(rotateOffset) > 5) {
                            rotateOffset += 5;
                            offsetAngle = 5;
                        } else {
                            offsetAngle = Math.abs(rotateOffset);
                            rotateOffset = 0;
                        }

                        for (int i = 0; i < startAngles.size(); i++) {
                            double sAngle = startAngles.get(i) - offsetAngle;
                            sAngle = normalizeAngle(sAngle);
                            startAngles.set(i, sAngle);
                        }

                        invalidate();
                        sendEmptyMessageDelayed(3, 30);
                    } else {

                        // At zero the rotation is over and the shift starts 30 ms later.
                        if (rotateOffset == 0) {
                            removeMessages(3);
                            sendEmptyMessageDelayed(1, 30);
                        }
                    }

                    break;

            }
        }
    };

    /**
     * 点击扇形后的事件监听
     */
    public interface OnClickItemListener {
        /**
         * 条目监听
         *
         * @param position 当前点击的索引
         */
        void onItemClick(int position);
    }
}
