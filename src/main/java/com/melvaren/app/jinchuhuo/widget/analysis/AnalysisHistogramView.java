/*
 * Draws the report series as a bar chart with horizontal grid lines, y-axis labels and a draggable
 * triangular cursor, and shows the date and detail lines of the bar under the cursor as floating
 * text at the top. Setting data or a size change calls refresh, which, when the view has a size
 * and data, recomputes bar count, bar width, gap and value scale, then starts the grow animation.
 * Three Handler-driven animations work on shared fields. Grow raises the bars from zero and then
 * starts fade, which brings in the cursor and text. Snap moves the cursor to the nearest bar
 * center after a drag ends. onDraw reads all of this state on every frame.
 */
package com.melvaren.app.jinchuhuo.widget.analysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.ui.toast.ToastUtil;

import java.lang.ref.WeakReference;

/**
 * 报表中使用的柱状图
 */
public class AnalysisHistogramView extends View {

    private static final String TAG = AnalysisHistogramView.class.getSimpleName();

    /**
     * 最多显示的bar条数
     */
    private int maxBarCount = 35;

    /**
     * 最小条数限制
     */
    private int minCount = 10;

    /**
     * 横线线条一共要画多少
     */
    private int gridLineCount = 10;

    /**
     * 最大值
     */
    private int maxValue = 0;

    /**
     * 每条直线的value步进
     */
    private float valueStep;
    /**
     * 视图宽度
     */
    private int width;

    /**
     * 视图高度
     */
    private int height;

    /**
     * 游标的x位置
     */
    float cursorX;

    /**
     * x自动缓动下的位置
     */
    float snapX;

    /**
     * 背景bar画笔
     */
    private Paint bgPaint;

    /**
     * 数据bar画笔
     */
    private Paint barPaint;

    /**
     * date文字画笔
     */
    private Paint dateTextPaint;

    /**
     * 表示值的文字画笔
     */
    private Paint valueTextPaint;

    /**
     * 直线的画笔
     */
    private Paint gridPaint;

    /**
     * 图表数据
     */
    private AnalysisBean bean;

    /**
     * 实际bar的宽度
     */
    private float barWidth;
    /**
     * bar间间隔
     */
    private float barGap;

    /**
     * 图表的实际高度
     */
    private float chartHeight;

    /**
     * 横向线条之间的实际像素
     */
    private float gridSpacing;

    /**
     * 显示的bar数量
     */
    private int barCount;

    /**
     * 图表左侧留白
     */
    private int leftPadding;

    /**
     * 游标画笔
     */
    private Paint cursorPaint;

    /**
     * 手指按下去的x坐标
     */
    private float touchX;

    /**
     * 渐亮动画播放进度
     */
    int fadeProgress = 0;

    /**
     * 长大动画播放进度
     */
    int growProgress = 0;

    /**
     * Each start method creates a new Handler when none exists or when the weak reference has been
     * cleared; otherwise it reuses the live one.
     */
    private WeakReference<Handler> growHandler;
    private WeakReference<Handler> snapHandler;
    private WeakReference<Handler> fadeHandler;

    public AnalysisHistogramView(Context context) {
        this(context, null);
    }

    public AnalysisHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Bars start at leftPadding and repeat every barWidth + barGap; e.g. padding 20 and width =
     * gap = 10 give position 2 a left edge of 60 and a center of 65.
     */
    private float getBarCenterX(int position) {
        //bar的外边框左边的位置
        float left = leftPadding + position * (barWidth + barGap);
        //bar的中心位置
        float centerX = left + barWidth / 2;
        return centerX;
    }

    /**
     * 计算最终的bar宽
     *
     * @param count   bar的数量
     * @param padding padding
     * @return bar的宽
     */
    private float computeBarWidth(int count, int padding) {
        //假设我们默认要显示n条bar
        int targetCount = count;
        // Fewer bars than minCount still reserve minCount slots, so a short series keeps narrow
        // bars and leaves empty space on the right instead of stretching across the view.
        if (count <= minCount) {
            targetCount = minCount;
        }

        //还未初始化不显示
        if (height <= 0 || width <= 0) {
            return 0;
        }

        // n bars with gaps equal to the bar width fill 2n − 1 bar widths; e.g. width 1000, padding
        // 50 and 10 slots give 900 / 19 ≈ 47.4 px.
        return (((float) width - padding * 2) / (targetCount * 2 - 1));
    }

    /**
     * 通过x位置寻找正确的条索引
     *
     * @param xPosition x轴上的位置
     * @return 条索引
     */
    private int getBarIndex(float xPosition) {
        // Adding half a gap makes each bar own its width plus half the gap on either side; e.g.
        // padding 20, width = gap = 10, x = 58 gives (58 − 20 + 5) / 20 = 2.15, so index 2. Only
        // the upper end is capped at barCount − 1; far enough left, the result is negative.
        return Math.min((int) ((xPosition - leftPadding + barGap / 2) / (barGap + barWidth)),
                barCount - 1);
    }

    /**
     * 按游标在bar中的偏移插值
     *
     * @param offset bar的偏移
     * @return 插值结果，不在bar上时为minValue
     */
    private int interpolateAlongBar(float offset, int minValue, int maxValue) {
        int alpha = 0;
        //在左一半
        if (offset > barGap / 2 && offset <= barGap / 2 + barWidth / 2) {
            alpha = (int) ((offset * 2 - barGap) * (maxValue - minValue) / barWidth + minValue);
        } else if (offset > barGap / 2 + barWidth / 2 &&
                offset < barGap / 2 + barWidth) {
            // Over the right half it falls back to minValue at the right edge; e.g. width = gap =
            // 10, min 100, max 200: offset 7.5 gives 150, offset 10 gives 200, offset 12.5 gives
            // 150.
            alpha = (int) (minValue + (barGap / barWidth + 2 - 2 * offset / barWidth) *
                    (maxValue - minValue));
        } else {
            // A cursor in a gap keeps the base value.
            alpha = minValue;
        }
        return alpha;
    }

    /**
     * 通过渐亮动画进度取插值
     *
     * @param progress 动画进度
     * @param start    起始值
     * @param end      目标值
     * @return 当前值
     */
    private int interpolateByFade(int progress, int start, int end) {
        // Linear over the fade's 0–600 range in integer arithmetic; e.g. progress 300 from 0 to
        // 255 gives 127.
        return start + (end - start) * progress / 600;
    }

    /**
     * 获取实际bar条数
     *
     * @param bean bar数据
     * @return 实际bar数量
     */
    private int getVisibleBarCount(AnalysisBean bean) {
        int totalCount = bean.getOneDayBeans().length;
        // Caps the number of bars drawn at maxBarCount; onDraw never reaches entries past that.
        int targetCount = totalCount >= maxBarCount ? maxBarCount : totalCount;
        return targetCount;
    }

    /**
     * 测量文字宽度
     *
     * @param text  要测量的文字
     * @param paint 画笔
     * @return 文字宽度
     */
    private int measureTextWidth(String text, Paint paint) {
        Rect rect = new Rect();
        // Uses the tight glyph bounds of the text, not its advance width.
        paint.getTextBounds(text, 0, text.length(), rect);
        return Math.abs(rect.left - rect.right);
    }

    private RectF getBarRect(int index, double fadeOutValue) {
        // Negative values draw as zero-height bars, so a bar never extends below the baseline.
        if (fadeOutValue < 0) {
            fadeOutValue = 0;
        }

        float maxBarHeight = 0;
        if (maxValue > 0) {
            // Height scales value against the rounded-up maxValue; e.g. chartHeight 400, maxValue
            // 2000, value 500 gives a 100 px bar with its top at height − 100. With maxValue 0 the
            // bar stays flat.
            maxBarHeight = (float) (chartHeight *
                    fadeOutValue / maxValue);
        }
        // Uses the same slot arithmetic as getBarCenterX, so bars line up with cursor snap
        // positions.
        float right = leftPadding + index * (barWidth + barGap);
        //bar的top
        float barTop = height - maxBarHeight;
        float barRight = right + barWidth;
        return new RectF(right, barTop, barRight, height);
    }

    private void updateBarAlpha(int position, float cursorX, Paint targetPaint) {
        //取高亮色和普通色的透明度
        targetPaint.setColor(getColorById(R.color.analysis_histogram_light));
        int lightAlpha = targetPaint.getAlpha();
        targetPaint.setColor(getColorById(R.color.analysis_histogram));
        int normalAlpha = targetPaint.getAlpha();
        // Only the bar under the cursor is brightened, and it is brightest when the cursor is at
        // the bar's center.
        if (getBarIndex(cursorX) == position) {
            float offset = getBarOffset(cursorX);
            targetPaint.setAlpha(interpolateAlongBar(offset, normalAlpha, lightAlpha));
        } else {
            targetPaint.setAlpha(normalAlpha);
        }
    }

    /**
     * 画三角形游标
     *
     * @param canvas  画布
     * @param centerX 游标中心位置
     */
    private void drawCursor(Canvas canvas, float centerX) {
        //三角形高度为bar宽一半的90%
        float triangleSize = barWidth / 2 * 0.9f;
        //游标顶部的y坐标
        float centerTopYAxis = height - chartHeight;
        // The top triangle points down from the chart top; its base is one bar wide, centered on
        // the cursor, and its height is 0.45 bar widths.
        Path topPath = new Path();
        topPath.moveTo(centerX - barWidth / 2, centerTopYAxis);
        topPath.lineTo(centerX + barWidth / 2, centerTopYAxis);
        topPath.lineTo(centerX, centerTopYAxis + triangleSize);
        topPath.lineTo(centerX - barWidth / 2, centerTopYAxis);
        topPath.close();
        //上
        canvas.drawPath(topPath, cursorPaint);
        //中
        canvas.drawLine(centerX, centerTopYAxis, centerX, centerTopYAxis + chartHeight,
                cursorPaint);
        // The bottom triangle mirrors the top one, pointing up from the chart bottom; the line
        // drawn before it joins the two.
        Path bottomPath = new Path();
        bottomPath.moveTo(centerX - barWidth / 2, centerTopYAxis + chartHeight);
        bottomPath.lineTo(centerX + barWidth / 2, centerTopYAxis + chartHeight);
        bottomPath.lineTo(centerX, centerTopYAxis + chartHeight - triangleSize);
        bottomPath.lineTo(centerX - barWidth / 2, centerTopYAxis + chartHeight);
        bottomPath.close();
        //下
        canvas.drawPath(bottomPath, cursorPaint);
    }

    private boolean isTouchOnCursor(float x, float y) {
        //允许10%的容错率
        float offset = width / 20;
        float startY = height - chartHeight;
        // The hit area is width / 20 px on each side of the cursor across the chart height; that
        // division is done on ints, so width 1080 gives 54 px.
        return x > cursorX - offset && x < cursorX + offset &&
                y > startY && y < startY + chartHeight;
    }

    /**
     * 游标在bar中的偏移
     *
     * @param cursorX 游标位置
     * @return 游标在bar中的偏移
     */
    private float getBarOffset(float cursorX) {
        // Gives the offset within the cursor's slot, which starts half a gap before the bar and so
        // matches getBarIndex; e.g. padding 20, width = gap = 10, cursor 65 gives (65 − 20 + 5) %
        // 20 = 10, the bar's center.
        float startPos = cursorX - leftPadding + barGap / 2;
        return startPos % (barGap + barWidth);
    }

    private int getColorById(int id) {
        return getResources().getColor(id);
    }

    /**
     * 寻找数据中的最大值
     * 返回一个加一的最大值，比如12把它变为20，比如34变为40
     *
     * @param bean 数据bean
     * @return 最大加一值
     */
    private int computeMaxValue(AnalysisBean bean) {
        //最大值
        int maxCount = 0;
        //求最大值
        for (AnalysisBean.AnalysisOneDayBean oneDayBean : bean.getOneDayBeans()) {
            // Null entries are skipped and do not affect the maximum.
            if (oneDayBean != null) {
                //round off
                int val = (int) (oneDayBean.getAmount() + 0.5);
                if (val > maxCount) {
                    maxCount = val;
                }
            }
        }
        //通过除法找到最高位的位权
        int tenIndex = 1;
        //use maxCount copy to avoid modify origin maxCount
        int extraIndex = maxCount;
        // Finds the place value of the leading digit; e.g. 345 gives 100.
        while (extraIndex >= 10) {
            extraIndex /= 10;
            tenIndex *= 10;
        }
        // Rounds up to the next multiple of that place value unless the value is already one: 12 →
        // 20, 345 → 400, while 300 and 7 stay as they are.
        return (maxCount % tenIndex) > 0 ? (((int) (maxCount / tenIndex) + 1) * tenIndex) :
                maxCount;
    }

    private int measureTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return Math.abs(rect.top - rect.bottom);
    }

    //初始化画笔
    private void initPaints() {
        bgPaint = new Paint();
        bgPaint.setColor(getColorById(R.color.analysis_histogram_bg));

        barPaint = new Paint();
        barPaint.setColor(getColorById(R.color.analysis_histogram));

        dateTextPaint = new Paint();
        dateTextPaint.setColor(getColorById(R.color.analysis_histogram_text));
        // Starts at one size, but onDraw switches this paint between the float date and value
        // sizes on every frame.
        dateTextPaint.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.analysis_histogram_date_padding));
        dateTextPaint.setAntiAlias(true);

        valueTextPaint = new Paint();
        valueTextPaint.setColor(getColorById(R.color.analysis_histogram_value));
        valueTextPaint.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.analysis_histogram_value_text_size));
        valueTextPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setColor(getColorById(R.color.analysis_histogram_bg));
        gridPaint.setStrokeWidth(2);

        cursorPaint = new Paint();
        cursorPaint.setColor(getColorById(R.color.analysis_histogram_cursor));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStrokeWidth(2);
    }

    private void updateLayout() {
        if (width > 0 && height > 0) {
            //获取bar条数(length may < maxBarCount)
            barCount = getVisibleBarCount(bean);
            leftPadding = getResources().getDimensionPixelSize(R.dimen.analysis_histogram_padding);
            //bar的宽度
            barWidth = computeBarWidth(barCount, leftPadding);
            //条之间间隔距离
            barGap = barWidth;
            chartHeight = height;

            maxValue = computeMaxValue(bean);
            // A floor of 10 keeps maxValue / gridLineCount at 1 or more and keeps the scale from
            // dividing by zero.
            maxValue = Math.max(maxValue, 10);

            //横向线条之间的值差距
            valueStep = (float) maxValue / gridLineCount;

            //横向线条之间的像素间距
            gridSpacing = valueStep / maxValue * chartHeight;

            // growProgress is not reset here, so once it has reached 400 a later refresh goes
            // straight to the fade step.
            startGrowAnimation();

            // The cursor starts on the middle bar, e.g. index 17 of 35.
            cursorX = getBarCenterX(getDefaultCursorPosition());
        }
    }

    /**
     * 刚打开的长大动画
     */
    private void startGrowAnimation() {
        if (growHandler == null || growHandler.get() == null) {
            growHandler=new WeakReference<Handler>(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Grow advances 20 every 20 ms, 20 ticks from 0 to 400; the clamp lands
                    // exactly on 400, which isGrowComplete tests with equality.
                    if (growProgress < 400) {
                        growProgress += 20;
                        if (growProgress > 400) {
                            growProgress = 400;
                        }
                        sendEmptyMessageDelayed(0, 20);
                    } else {
                        //长大动画播完后播放渐亮动画
                        startFadeAnimation();
                    }
                    invalidate();
                }
            });
        }
        growHandler.get().sendEmptyMessage(0);
    }

    /**
     * 手指点击完毕后的吸附动画
     */
    private void startSnapAnimation() {
        int position = getBarIndex(cursorX);
        //以bar的中心点为吸附位置
        snapX = getBarCenterX(position > maxBarCount ? maxBarCount : position);

        // Each tick moves one twelfth of the starting distance, so the cursor arrives in about 12
        // ticks of 20 ms, and the final tick clamps onto snapX.
        final float step = Math.abs(snapX - cursorX) / 12;
        if(snapHandler!=null && snapHandler.get()!=null)
        {
            //从消息队列中移除之前的动画消息
            snapHandler.get().removeMessages(0);
            snapHandler.clear();
        }
        snapHandler=new WeakReference<Handler>(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Stops rescheduling once cursorX equals snapX; every tick still redraws.
                    if (cursorX > snapX) {
                        cursorX -= step;
                        if (cursorX < snapX) {
                            cursorX = snapX;
                        }
                        sendEmptyMessageDelayed(0, 20);
                    } else if (cursorX < snapX) {
                        cursorX += step;
                        if (cursorX > snapX) {
                            cursorX = snapX;
                        }
                        sendEmptyMessageDelayed(0, 20);
                    }
                    invalidate();
                }
            });
        snapHandler.get().sendEmptyMessage(0);
    }

    /**
     * 渐亮动画
     */
    final void startFadeAnimation() {
        if(fadeHandler==null || fadeHandler.get()==null) {
            fadeHandler=new WeakReference<Handler>(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Fade uses the same 20-per-20 ms step, 30 ticks to 600; until then onDraw
                    // uses the progress for text and cursor alpha.
                    if (fadeProgress < 600) {
                        fadeProgress += 20;
                        if (fadeProgress > 600) {
                            fadeProgress = 600;
                        }
                        sendEmptyMessageDelayed(0, 20);
                    }
                    invalidate();
                }
            });
        }
        fadeHandler.get().sendEmptyMessage(0);
    }

    private boolean isGrowComplete() {
        return growProgress == 400;
    }

    private boolean isFadeComplete() {
        return fadeProgress == 600;
    }

    private int getDefaultCursorPosition() {
        // Integer division: with an even count this picks the right-hand bar of the middle pair.
        return barCount / 2;
    }


    private void showNoDataToast() {
        ToastUtil.show(getContext(), "没数据！");
    }

    /**
     * 刷新曲线，比如改变window尺寸后刷新
     */
    public void refresh() {
        // Layout is recomputed only when there is data; otherwise only a toast is shown.
        if (AnalysisBean.hasData(bean)) {
            updateLayout();
        } else {
            showNoDataToast();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int fadeTextAlpha = 0;
        // Alpha from 0 to 255 following fade progress; it is used for the float text and the
        // cursor while the fade runs.
        fadeTextAlpha = interpolateByFade(fadeProgress, 0, 255);
        //背景条
        for (int i = 0; i < barCount; ++i) {
            //按满布置的bar条
            RectF rect = getBarRect(i, maxValue);
            // Background bars use maxValue itself, so each one fills the full chart height.
            canvas.drawRect(rect, bgPaint);
        }
        //数据条
        for (int i = 0; i < barCount; ++i) {
            double value = bean.getOneDayBeans()[i].getAmount();
            //increase from 0 to value
            double fadeOutValue = value * growProgress / 400.0;
            //根据游标位置设置bar的透明度
            updateBarAlpha(i, cursorX, barPaint);
            RectF rect = getBarRect(i, fadeOutValue);
            canvas.drawRect(rect, barPaint);
        }
        //横线
        for (int i = 1; i < gridLineCount; ++i) {
            // Lines span the bars from leftPadding; i runs from 1 to gridLineCount − 1, so neither
            // the baseline nor the top line is drawn.
            float lineWidth = barCount * barWidth + (barCount - 1) * barGap;
            canvas.drawLine(leftPadding, height - gridSpacing * i,
                    leftPadding + lineWidth, height - gridSpacing * i, gridPaint);

            //y轴文字
            String gridText = "" + (int) valueStep * i;
            //计算文字左边空间位置
            float textWidth = measureTextWidth(gridText, valueTextPaint);
            float textHeight = measureTextHeight(gridText, valueTextPaint);
            // The label is centered horizontally in the left padding and, through the baseline
            // offset of half its height, vertically on its line.
            float textLeftPadding = (leftPadding - textWidth) / 2;
            //最大值小于10时只显示第一条和最后一条的文字
            if (maxValue >= 10 || i == gridLineCount - 1 || i == 1) {
                canvas.drawText(gridText, textLeftPadding, (height - gridSpacing * i) + textHeight /
                        2, valueTextPaint);
            }
        }
        String[] details = null;
        String date = "";
        // The floating text appears only after the grow animation has finished.
        if (isGrowComplete()) {
            //按压后的浮层信息
            int textAlpha = 0;
            if (!isFadeComplete()) {
                textAlpha = fadeTextAlpha;
                dateTextPaint.setAlpha(textAlpha);
            } else {
                float offset = getBarOffset(cursorX);
                // After fading, text brightness follows the cursor: 127 in gaps, rising to 255 at
                // a bar's center.
                textAlpha = interpolateAlongBar(offset, 127, 255);
                dateTextPaint.setAlpha(textAlpha);
            }
            // The index is clamped at 0 from below; getBarIndex already caps the upper end.
            int position = Math.max(getBarIndex(cursorX), 0);
            date = bean.getOneDayBeans()[position].getDate();
            details = bean.getOneDayBeans()[position].getDetails();
            dateTextPaint.setTextSize(getResources().getDimensionPixelSize(
                    R.dimen.analysis_histogram_float_date_size));
            float textHeight = measureTextHeight(date, dateTextPaint);
            // The date baseline sits at twice its measured height, and detail i sits at 2h·(i +
            // 2), so lines follow every 2h even though details use the smaller value size.
            canvas.drawText(date, leftPadding, textHeight * 2, dateTextPaint);
            dateTextPaint.setTextSize(getResources().getDimensionPixelSize(
                    R.dimen.analysis_histogram_float_value_size));
            for (int i = 0; i < details.length; ++i) {
                canvas.drawText(details[i], leftPadding, textHeight * 2 * (i + 2), dateTextPaint);
            }
        }
        if (isGrowComplete()) {
            // Writes the clamp back into cursorX, so a drag past either end of the bars stops
            // there, and a later snap starts from the clamped position.
            if (cursorX < leftPadding) {
                cursorX = leftPadding;
            }
            float lineWidth = barCount * barWidth + (barCount - 1) * barGap;
            if (cursorX > leftPadding + lineWidth) {
                cursorX = leftPadding + lineWidth;
            }
            //游标
            if (!isFadeComplete()) {
                cursorPaint.setAlpha(fadeTextAlpha);
            } else {
                cursorPaint.setAlpha(255);
            }
            drawCursor(canvas, cursorX);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
        // A new size runs the full layout again, including bar width and cursor reset.
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                if (isTouchOnCursor(touchX, event.getY())) {
                    // Returning true only for a press on the cursor means this view receives the
                    // following move and up events only for that gesture; other presses return
                    // false and end the gesture here.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float currentX = event.getX();
                // Moves by the change since the previous event, so the cursor keeps its offset
                // from the finger.
                cursorX += currentX - touchX;
                touchX = currentX;
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startSnapAnimation();
                break;
        }
        return false;
    }

    /**
     * 设置解析后的柱状图bean
     *
     * @param bean 柱状图bean
     */
    public void setAnalysisBeans(AnalysisBean bean) {
        // A null or empty bean leads to the no-data toast in refresh.
        this.bean = bean;
        refresh();
    }

}
