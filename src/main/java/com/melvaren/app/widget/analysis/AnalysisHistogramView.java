/*
 * Draws a bar chart of per-day amounts from an AnalysisBean, with a draggable vertical cursor that
 * selects one bar and shows that bar's date and label lines in the top-left corner. A new data set
 * or view size goes through refreshData to updateLayout, which works out bar width, gap, value
 * scale and grid spacing, then restarts the grow animation. Three Handlers animate by re-posting
 * message 0 every 20 ms and invalidating: bars grow over progress 0..400, then the text and cursor
 * fade in over 0..600, and after a drag the cursor slides to the nearest bar. onDraw reads the
 * shared progress counters and cursorX, and it indexes data up to barCount - 1.
 */
package com.melvaren.app.widget.analysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.app.res.ids.AppResources;
import com.melvaren.lib.common.io.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * 柱形图
 */

public class AnalysisHistogramView extends View {

    private static final String TAG = AnalysisHistogramView.class.getSimpleName();

    /**
     * Indexed by onDraw from 0 to barCount - 1, and barCount is capped at the length of
     * getBeans().
     */
    private AnalysisBean data;

    private int viewHeight;
    private int viewWidth;

    private int paddingLeft; // 左边距
    private int barCount; // 柱形图数量
    private float barWidth; // 柱形图宽度
    private float chartHeight; // 柱形图高度
    private float barGap; // 柱形图之间间距
    /**
     * Pixel height of one grid step; because valueStep / maxValue is 1 / gridLineCount, this
     * equals chartHeight / 10.
     */
    private float gridUnit; // 每份网格线距离
    private float cursorX; // 游标X坐标
    /**
     * Center X of the bar the cursor is sliding toward during a snap.
     */
    private float cursorTargetX; // 游标目标X位置
    /**
     * At least 10 once laid out, with the leading digit rounded up, for example 2345 becomes 3000.
     */
    private int maxValue; // Y方向数据最大值
    private float valueStep; // Y轴每小格的值

    private Paint bgPaint; // 柱体背景画笔
    private Paint barPaint; // 柱体画笔
    private Paint dateTextPaint; // 日期画笔
    private Paint valueTextPaint; // 数额显示画笔
    private Paint gridPaint; // 网格线画笔
    private Paint cursorPaint; // 游标画笔

    private WeakReference<Handler> growHandlerRef; // 进场动画handler引用
    private WeakReference<Handler> cursorHandlerRef; // 游标动画handler引用
    private WeakReference<Handler> fadeHandlerRef; // 淡入动画handler引用

    /**
     * Runs from 0 to 400 in steps of 20, so the grow takes 20 ticks; each bar is drawn at amount *
     * progress / 400.
     */
    private int barGrowProgress = 0; // 进场动画进度值
    /**
     * Runs from 0 to 600 in steps of 20 (30 ticks) and is mapped to an alpha of 0..255 by
     * lerpByProgress.
     */
    private int fadeProgress = 0; // 转场动画进度值
    /**
     * Caps barCount, so only the first 35 entries are drawn.
     */
    private int maxVisibleBars = 35; // 最大可显示日期数
    /**
     * Widths are computed as if there were at least 10 bars, so a short data set keeps narrow bars
     * and leaves empty space on the right.
     */
    private int minBarCount = 10; // 计算柱宽时使用的最少日期数
    private int gridLineCount = 10; // 网格分格数
    private float lastTouchX; // 上一个Touch事件的x值

    /**
     * @param context context
     */
    public AnalysisHistogramView(Context context) {
        this(context, null);
    }

    /**
     * 传统XML方式的构造方法
     * @param context     context
     * @param attrs       attrs
     */
    public AnalysisHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * 画笔初始化
     */
    private void initPaints() {
        // 背景柱体画笔初始化
        bgPaint = new Paint();
        bgPaint.setColor(resolveColor(AppResources.color.analysis_histogram_bg));

        // 柱体画笔初始化
        barPaint = new Paint();
        barPaint.setColor(resolveColor(AppResources.color.analysis_histogram));

        // 日期画笔初始化
        dateTextPaint = new Paint();
        dateTextPaint.setColor(resolveColor(AppResources.color.analysis_histogram_text));
        dateTextPaint.setTextSize(getResources().getDimensionPixelSize(AppResources.dimen.analysis_histogram_date_padding));
        // 抗锯齿
        dateTextPaint.setAntiAlias(true);

        // 数额画笔初始化
        valueTextPaint = new Paint();
        valueTextPaint.setColor(resolveColor(AppResources.color.analysis_histogram_value));
        valueTextPaint.setTextSize(getResources().getDimensionPixelSize(AppResources.dimen.analysis_histogram_value_text_size));
        // 抗锯齿
        valueTextPaint.setAntiAlias(true);

        // 网格线画笔
        gridPaint = new Paint();
        gridPaint.setColor(resolveColor(AppResources.color.analysis_histogram_bg));
        gridPaint.setStrokeWidth(2);

        // 游标画笔
        cursorPaint = new Paint();
        cursorPaint.setColor(resolveColor(AppResources.color.analysis_histogram_cursor));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStrokeWidth(2);
    }

    /**
     * 参数计算（刷新数据或尺寸时触发）
     */
    private void updateLayout() {
        // 尺寸未确定时不做计算
        if (viewWidth <= 0 || viewHeight <= 0) return;

        // The order matters: barWidth needs barCount, gridUnit needs maxValue, and cursorX is
        // placed only after paddingLeft, barWidth and barGap are set. Example: width 1080, padding
        // 60 and 5 beans give barCount 5 and barWidth = barGap = 960 / 19 ≈ 50.5; with maxValue
        // 3000, valueStep is 300; the cursor starts at index 2.
        barCount = getVisibleCount(data);

        // 获取padding left
        paddingLeft = getResources().getDimensionPixelSize(AppResources.dimen.analysis_histogram_padding);

        // 计算柱形图宽度
        barWidth = computeBarUnit(barCount, paddingLeft);

        // 计算柱形图间距
        barGap = barWidth;

        // 获取柱形图可用的高度
        chartHeight = viewHeight;

        // 获取amount最大值（四舍五入并按最高位向上取整）
        maxValue = Math.max(getRoundedMax(data), 10);

        // 平分格数
        valueStep = (float) maxValue / gridLineCount;

        // 计算每份网格的高度
        gridUnit = valueStep / maxValue * chartHeight;

        // 触发动画效果
        startGrowAnimation();

        // 游标初始化
        cursorX = getBarX(getDefaultCursorPosition());
    }

    /**
     * 获取Y方向最大值（确保值为四舍五入后的整数）
     *
     * @param data 数据集合
     * @return Y方向最大值
     */
    private int getRoundedMax(AnalysisBean data) {

        int maxAmount = 0;
        // Null entries and negative amounts are skipped, so the result stays 0 when nothing is
        // positive; each accepted amount is rounded half up to an int.
        for (AnalysisBean.AnalysisOneDayBean bean : data.getBeans()) {
            if (bean != null && bean.getAmount() > maxAmount) {
                maxAmount = (int) (bean.getAmount() + 0.5);
            }
        }

        // After the loop, powerOfTen is the largest power of ten not above maxAmount and tmpTotal
        // is its leading digit.
        int powerOfTen = 1;
        int tmpTotal = maxAmount;
        while (tmpTotal >= 10) {
            tmpTotal /= 10;
            powerOfTen *= 10;
        }

        // Examples: 2345 gives digit 2, power 1000 and remainder 345, so 3000; 3000 has no
        // remainder and stays 3000; 95 becomes 100; 7 stays 7 and is then raised to 10 by the
        // caller.
        int remainder = maxAmount % powerOfTen;
        return (remainder > 0) ? ((tmpTotal + 1) * powerOfTen) : maxAmount;
    }

    /**
     * 获取柱形图X坐标
     *
     * @param index 数据的位置
     * @return 柱形图中心X坐标
     */
    private float getBarX(int index) {
        // Each slot is barWidth + barGap wide; index 0 is centered at paddingLeft + barWidth / 2.
        return paddingLeft + index * (barWidth + barGap) + barWidth / 2f;
    }

    /**
     * 触发柱形图生长动画
     */
    private void startGrowAnimation() {
        // If the weakly held Handler has been collected, a new one is built; otherwise the
        // existing one is reused.
        if (growHandlerRef == null || growHandlerRef.get() == null) {
            growHandlerRef = new WeakReference<>(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Each tick adds 20, clamps at 400 and re-posts. The tick that finds 400
                    // starts the fade instead, so the fade begins one tick after the bars reach
                    // full height.
                    if (barGrowProgress < 400) {
                        barGrowProgress += 20;
                        if (barGrowProgress > 400) barGrowProgress = 400;
                        sendEmptyMessageDelayed(0, 20);
                    } else {
                        // 进场动画结束后，执行淡入动画
                        startFadeAnimation();

                    }
                    invalidate();
                }
            });
        }
        // Pending fade ticks are dropped and both counters are reset, so any refresh replays grow
        // and then fade from the start. Removing queued messages before sending keeps a single
        // chain of ticks running.
        Handler fadeHandler = fadeHandlerRef != null ? fadeHandlerRef.get() : null;
        if (fadeHandler != null) fadeHandler.removeMessages(0);
        barGrowProgress = 0;
        fadeProgress = 0;
        Handler handler = growHandlerRef.get();
        if (handler != null) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * 距离手指移开的位置最近柱体与游标的位置比较并自动微调切换
     */
    private void snapCursorToBar() {
        int index = getBarIndexAt(cursorX);
        if (index > maxVisibleBars) index = maxVisibleBars;
        cursorTargetX = getBarX(index);
        // The slide covers the distance in about 12 ticks of 20 ms; for example, from 400 to a
        // target of 352 the step is 4.
        final float step = Math.abs(cursorTargetX - cursorX) / 12f;
        // Stops the previous slide before a new Handler is created, so two chains never move
        // cursorX at once.
        if (cursorHandlerRef != null && cursorHandlerRef.get() != null) {
            Handler oldRef = cursorHandlerRef.get();
            if (oldRef != null) oldRef.removeMessages(0);
            cursorHandlerRef.clear();
        }
        cursorHandlerRef = new WeakReference<>(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Moves toward the target and clamps at it to avoid overshoot; once equal, it
                // stops re-posting. A drag can still change cursorX while this runs.
                if (cursorX > cursorTargetX) {
                    cursorX -= step;
                    if (cursorX < cursorTargetX) cursorX = cursorTargetX;
                    sendEmptyMessageDelayed(0, 20);
                } else if (cursorX < cursorTargetX) {
                    cursorX += step;
                    if (cursorX > cursorTargetX) cursorX = cursorTargetX;
                    sendEmptyMessageDelayed(0, 20);
                }
                invalidate();
            }
        });
        Handler newRef= cursorHandlerRef.get();
        if (newRef != null) newRef.sendEmptyMessage(0);
    }

    /**
     * 获取游标所在Bar的背景色深浅
     *
     * @param posX posX
     * @param origin origin
     * @param dest dest
     * @return bg color
     */
    private int interpolateHeight(float posX, int origin, int dest) {
        // posX is an offset from getSlotOffset, where the bar spans barGap/2 to barGap/2 +
        // barWidth. The result ramps linearly from origin to dest up to the bar center and back to
        // origin at its right edge; outside the bar it is origin. Example with width = gap = 40:
        // offset 20 gives origin, 40 gives dest, and 60 gives origin again.
        int result = origin;
        if (posX > barGap / 2f && posX <= barGap / 2f + barWidth / 2f) {
            result = (int) (origin + (2 * posX - barGap) * (dest - origin) / barWidth);
        } else if (posX > barGap / 2 + barWidth / 2 && posX < barGap / 2 + barWidth) {
            result = (int) (origin + (barGap / barWidth + 2 - 2 * posX / barWidth) * (dest - origin));
        }
        return result;
    }

    /**
     * 按动画进度计算过渡值
     * @param progress progress
     * @param origin origin
     * @param dest dest
     * @return result
     */
    private int lerpByProgress(int progress, int origin, int dest) {
        // Integer arithmetic: progress 300 with 0..255 gives 76500 / 600 = 127.
        return (dest - origin) * progress / 600 + origin;
    }

    /**
     * 浮动文字及游标淡入动画
     */
    private void startFadeAnimation() {
        if (fadeHandlerRef == null || fadeHandlerRef.get() == null) {
            fadeHandlerRef = new WeakReference<>(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Adds 20 per tick up to 600, about 600 ms in total, and invalidates on every
                    // tick so the alphas update.
                    if (fadeProgress < 600) {
                        fadeProgress += 20;
                        if (fadeProgress > 600) fadeProgress = 600;
                        sendEmptyMessageDelayed(0, 20);
                    }
                    invalidate();
                }
            });
        }
        Handler handler = fadeHandlerRef.get();
        if (handler != null) handler.sendEmptyMessage(0);
    }

    /**
     * 获取进场动画是否结束
     * @return 是否结束
     */
    private boolean isGrowDone() {
        return barGrowProgress == 400;
    }

    private int getDefaultCursorPosition() {
        // Middle bar: 5 bars give index 2, and 4 bars also give 2.
        return barCount / 2;
    }

    /**
     * 获取淡入动画是否结束
     * @return 是否结束
     */
    private boolean isFadeDone() {
        return fadeProgress == 600;
    }

    /**
     * 获取x坐标上的bar的位置index
     *
     * @param posX x轴坐标
     * @return bar的位置index
     */
    private int getBarIndexAt(float posX) {
        // 适用于barGap == barWidth
        // 最小值越界至index = 0
        int index = (int) ((posX - paddingLeft + barGap / 2) / (barWidth + barGap));
        // The division puts slot boundaries at gap midpoints. With padding 60 and width = gap =
        // 40, posX 119 maps to bar 0 and posX 120 maps to bar 1. The int cast truncates toward
        // zero, so results are clamped to 0..barCount-1; with barCount 0 the result is 0.
        return Math.max(0, Math.min(index, (barCount - 1)));
    }

    /**
     * 获取带间隙的bar位置
     * @param posX x轴坐标
     * @return 在所在bar区间内的偏移
     */
    private float getSlotOffset(float posX) {
        // Float % keeps the sign, so positions left of the first slot give a negative offset,
        // which interpolateHeight treats as outside the bar.
        return (posX - paddingLeft + barGap / 2) % (barWidth + barGap);
    }

    /**
     * 判断x坐标与cursorX差值是否小于视图宽度的1/20
     *
     * @param x x坐标
     * @param y y坐标
     * @return true 触摸上了 false 没触摸上
     */
    private boolean isTouchOnCursor(float x, float y) {
        // With width 1080, a touch within 54 px of cursorX counts. Since chartHeight equals
        // viewHeight, top is 0 and the vertical test spans the whole view.
        float selectRadius = 1f * viewWidth / 20f;
        float top = viewHeight - chartHeight;
        return x > (cursorX - selectRadius) && x < (cursorX + selectRadius) && y > top && y < top + chartHeight;
    }

    /**
     * 根据数据计算柱形图宽度
     * @param barCount 柱形图数量
     * @param dp 左右边距
     * @return 柱形图宽度
     */
    private float computeBarUnit(int barCount, int dp) {
        int visibleCount = (barCount <= minBarCount) ? minBarCount : barCount;
        // With gaps as wide as bars, n bars and n - 1 gaps fill the width between the two
        // paddings, hence the divisor 2n - 1. Returns 0 until the size is known.
        return (viewHeight > 0 && viewWidth > 0) ? ((viewWidth - 2f * dp) / (visibleCount * 2 - 1)) : 0;
    }

    /**
     * 获取数据集合有效长度
     *
     * @param data 数据集合
     * @return 可显示区域有效长度
     */
    private int getVisibleCount(@NonNull AnalysisBean data) {
        // Counts every array entry, null or not, up to maxVisibleBars.
        int validCount = data.getBeans().length;
        return (validCount >= maxVisibleBars) ? maxVisibleBars : validCount;
    }

    /**
     * 颜色资源转换
     *
     * @param resColor resId
     * @return color
     */
    private int resolveColor(int resColor) {
        return getResources().getColor(resColor);
    }

    /**
     * 测量文字宽度
     *
     * @param text  计算对象
     * @param paint 当前画笔配置
     * @return 当前画笔配置下的宽度
     */
    private int measureTextWidth(@NonNull String text, Paint paint) {
        // Uses the tight glyph bounds from getTextBounds, not the advance width.
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return Math.abs(rect.left - rect.right);
    }

    /**
     * 测量文字高度
     *
     * @param text  计算对象
     * @param paint 当前画笔配置
     * @return 当前画笔配置下的高度
     */
    private int measureTextHeight(@NonNull String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return Math.abs(rect.top - rect.bottom);
    }

    /**
     * 获取柱体所占区域
     *
     * @param index  索引
     * @param amount 数额（负数按0处理）
     * @return 柱体区域
     */
    private RectF getBarRect(int index, double amount) {
        float top;
        float leftX;
        float rightX;
        float bottom;
        // The height is proportional to amount / maxValue and grows up from the bottom edge.
        // Example: chartHeight 600, maxValue 3000 and amount 1500 give a top of viewHeight - 300.
        amount = amount < 0 ? 0 : amount;
        if (maxValue > 0) {
            top = (float) (chartHeight * amount / maxValue);
        } else {
            top = 0;
        }
        top = viewHeight - top;
        leftX = paddingLeft + index * (barWidth + barGap);
        rightX = leftX + barWidth;
        bottom = viewHeight;
        return new RectF(leftX, top, rightX, bottom);
    }

    /**
     * 绘制背景、柱体、网格线、浮动日期数额及游标
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Alpha ramps from 0 to 255 as fadeProgress goes from 0 to 600.
        int updateTextAlpha = lerpByProgress(fadeProgress, 0, 255);

        // 背景
        for (int i = 0; i < barCount; i++) {
            // Each track is drawn at full maxValue height behind its bar.
            RectF rectBg = getBarRect(i, maxValue);

            canvas.drawRect(rectBg, bgPaint);
        }

        // 柱体
        for (int i = 0; i < barCount; i++) {
            // At progress 200, an amount of 1200 is drawn as 600.
            final double amount = data.getBeans()[i].getAmount() * barGrowProgress / 400d;
            // barPaint is shared across bars, so its alpha is reset before each bar is drawn.
            applyBarPaint(i, cursorX, barPaint);
            RectF rectBar = getBarRect(i, amount);
            canvas.drawRect(rectBar, barPaint);
        }

        // 网格线及坐标
        for (int i = 1; i < gridLineCount; i++) {
            float length = barCount * barWidth + (barCount - 1) * barGap;
            canvas.drawLine(paddingLeft, viewHeight - gridUnit * i, paddingLeft + length, viewHeight - gridUnit * i, gridPaint);
            // valueStep is cast before multiplying. It is an integer anyway, because maxValue is a
            // digit times a power of ten that is at least 10; for 3000 the labels are 300 to 2700.
            String text = "" + (int) valueStep * i;
            float textWidth = measureTextWidth(text, valueTextPaint);
            float textHight = measureTextHeight(text, valueTextPaint);
            // Centers the label horizontally in the left padding and vertically on its grid line.
            float x = (paddingLeft - textWidth) / 2f;
            if (maxValue >= 10 || i == gridLineCount - 1 || i == 1)
                canvas.drawText(text, x, textHight / 2f + (viewHeight - gridUnit * i), valueTextPaint);
        }

        // The date and labels show only after the grow ends. During the fade they follow the fade
        // alpha; afterwards the alpha runs from 127 at bar edges to 255 at the bar center under
        // the cursor.
        if (isGrowDone()) {
            // 浮动日期及数额显示
            if (!isFadeDone()) {
                dateTextPaint.setAlpha(updateTextAlpha);
            } else {
                int textAlpha = interpolateHeight(getSlotOffset(cursorX), 127, 255);
                dateTextPaint.setAlpha(textAlpha);
            }
            // Uses the same date height for spacing, so the date sits at 2h and label i at 2h(i +
            // 2). The text size is set again each frame because the paint serves both sizes.
            int barIndex = getBarIndexAt(cursorX);
            String date = data.getBeans()[barIndex].getDate();
            String[] amounts = data.getBeans()[barIndex].getLabels();

            dateTextPaint.setTextSize(getResources().getDimensionPixelSize(AppResources.dimen.analysis_histogram_float_date_size));
            float dateTextHight = measureTextHeight(date, dateTextPaint);
            canvas.drawText(date, paddingLeft, 2 * dateTextHight, dateTextPaint);

            dateTextPaint.setTextSize(getResources().getDimensionPixelSize(AppResources.dimen.analysis_histogram_float_value_size));
            for (int i = 0; i < amounts.length; i++) {
                canvas.drawText(amounts[i], paddingLeft, 2 * dateTextHight * (i + 2), dateTextPaint);
            }
        }

        // 游标
        if (isGrowDone()) {
            // Writes the clamp back into cursorX, keeping drags within the chart's left and right
            // edges; it only takes effect during a draw.
            if (cursorX < paddingLeft) {
                cursorX = paddingLeft;
            }
            float length = barCount * barWidth + (barCount - 1) * barGap;
            if (cursorX > paddingLeft + length) {
                cursorX = paddingLeft + length;
            }
            if (!isFadeDone())
                cursorPaint.setAlpha(updateTextAlpha);
            else
                cursorPaint.setAlpha(255);
            drawCursor(canvas, cursorX);
        }

    }

    /**
     * 设置柱体画笔
     * @param index 柱体索引
     * @param posX 游标x坐标
     * @param paint 柱体画笔
     */
    private void applyBarPaint(int index, float posX, Paint paint) {

        // setColor also sets the alpha from the color's alpha channel, so each getAlpha reads one
        // resource's alpha. The paint is left with the analysis_histogram color.
        paint.setColor(resolveColor(AppResources.color.analysis_histogram_light));
        int colorLight = paint.getAlpha();

        paint.setColor(resolveColor(AppResources.color.analysis_histogram));
        int colorDark = paint.getAlpha();

        // Only the bar under the cursor is tinted, from the dark alpha at its edges to the light
        // alpha at its center.
        if (getBarIndexAt(posX) == index) {
            int updateColor = interpolateHeight(getSlotOffset(posX), colorDark, colorLight);
            paint.setAlpha(updateColor);
        } else {
            paint.setAlpha(colorDark);
        }
    }

    /**
     * 绘制游标
     *
     * @param canvas 画笔板
     * @param x      x坐标真实值
     */
    private void drawCursor(Canvas canvas, float x) {
        // Two triangles as wide as a bar and 0.45 of its width tall, one pointing down from the
        // top edge and one up from the bottom, joined by a vertical line.
        float headHeight = barWidth / 2f * 0.9f;
        float startX = x;
        float startY = viewHeight - chartHeight;
        float sl = barWidth / 2f;
        Path topPath = new Path();
        topPath.moveTo(startX - sl, startY);
        topPath.lineTo(startX + sl, startY);
        topPath.lineTo(startX, startY + headHeight);
        topPath.lineTo(startX - sl, startY);
        topPath.close();
        canvas.drawPath(topPath, cursorPaint);

        canvas.drawLine(startX, startY, startX, startY + chartHeight, cursorPaint);

        Path bottomPath = new Path();
        bottomPath.moveTo(startX - sl, startY + chartHeight);
        bottomPath.lineTo(startX + sl, startY + chartHeight);
        bottomPath.lineTo(startX, startY + chartHeight - headHeight);
        bottomPath.lineTo(startX - sl, startY + chartHeight);
        bottomPath.close();
        canvas.drawPath(bottomPath, cursorPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputing here covers data set before layout, where updateLayout returned early on
        // zero size.
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        refreshData();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returning true on DOWN only when the touch is on the cursor makes this view receive the
        // rest of that gesture; otherwise it gets no MOVE or UP events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                // 当点击点在游标可点击区域时，事件不向上传递，由当前view消费掉
                return isTouchOnCursor(lastTouchX, event.getY());
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Moves the cursor by the finger's delta since the last event rather than jumping
                // to the finger.
                cursorX += x - lastTouchX;
                lastTouchX = x;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                snapCursorToBar();
                break;
            default:
                break;
        }
        return false;
    }

    private void showNoDataToast() {
        ToastUtils.showDebugToast(getContext(), "没数据！");
    }

    /**
     * 有效数据
     */
    public void refreshData() {
        // Each accepted refresh recomputes the layout, moves the cursor back to the middle bar and
        // replays both animations.
        if (AnalysisBean.hasBeans(data)) {
            updateLayout();
        } else {
            showNoDataToast();
        }
    }

    /**
     * 设置分析柱形图数据
     *
     * @param data 最终整合完的分析柱形图数据集合
     */
    public void setAnalysisBeans(AnalysisBean data) {
        this.data = data;
        refreshData();
    }

}
