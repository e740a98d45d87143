/*
 * Runs the pie chart's timed animations by posting delayed messages to itself and changing the
 * owning view's package-private state between redraws. Message 2 grows the loading sweep, then
 * picks the slice crossing 90 degrees (straight below the centre on the canvas), reports it to the
 * listener and queues message 3. Message 3, also sent after a tap, turns every start angle step by
 * step until rotationOffset is spent, then queues message 1. Message 1 runs a short highlight that
 * shifts the selected slice's rectangle downward.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

class PieChartHandler extends Handler {

    final PieChartView owner;

    PieChartHandler(PieChartView owner) {
        this.owner = owner;
    }

    /**
     * Counts highlight frames; at 0 the next message 1 starts from the base arc, and it returns to
     * 0 when a run ends.
     */
    private int step;
    /**
     * Carried from one highlight step to the next, each step narrowing them by 0.5 degree at the
     * start and 1 degree overall.
     */
    private double highlightStart, highlightSweep;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        RectF rect;
        double start;
        double sweep;
        switch (msg.what) {
            case 1: // 高亮动画的部分
                // 高亮前是外层矩形
                if (step == 0) {
                    rect = owner.arcRect;
                    start = owner.startAngles.get(owner.selectedIndex);
                    sweep = owner.sweepAngles.get(owner.selectedIndex);
                } else {
                    rect = owner.highlightRect;
                    start = highlightStart;
                    sweep = highlightSweep;
                }

                step++;

                // 高亮矩形向下偏移
                owner.highlightRect.left = rect.left;
                owner.highlightRect.right = rect.right;
                // Offsets pile up because later steps start from highlightRect itself, so after
                // step n it sits 3n px below arcRect, e.g. 12 px on the fourth redraw.
                owner.highlightRect.top = rect.top + 3;
                owner.highlightRect.bottom = rect.bottom + 3;
                // 角度缩小
                highlightStart = start + 0.5;
                highlightSweep = sweep - 1;

                // 扩大高亮的绘制范围
                float width = owner.getInnerDiameter(owner.highlightRect);
                // With highlightRect as wide as arcRect, this equals the ring thickness arcPaint
                // uses.
                owner.highlightPaint.setStrokeWidth(width);

                // Steps 1 to 4 redraw with highlighting on; the fifth message clears the flag and
                // posts nothing further.
                if (step == 5) {
                    // 5次后高亮结束
                    step = 0;
                    owner.highlighting = false;

                    removeMessages(1);
                } else {
                    // 继续高亮
                    owner.highlighting = true;
                    owner.invalidate();
                    sendEmptyMessageDelayed(1, 30);
                }
                break;

            case 2:

                // 360 is not a multiple of 7, so the last frame drawn reaches 364 degrees before
                // the next message sees the limit.
                if (owner.sweepProgress < 360) {
                    if (!owner.animating) {
                        owner.animating = true;
                    }

                    owner.sweepProgress += 7;
                    owner.invalidate();

                    sendEmptyMessageDelayed(2, 20);
                } else {
                    // 进度动画结束
                    owner.animating = false;
                    owner.sweepProgress = 0;

                    removeMessages(2);

                    // setData posts message 2 only for non-empty data, so index 0 is a valid
                    // fallback when no slice spans 90 degrees.
                    int index = 0;
                    // 找到覆盖90度的数据项
                    for (int j = 0; j < owner.startAngles.size(); j++) {
                        double angle = owner.startAngles.get(j);
                        // e.g. starts 0, 90, 270 with sweeps 90, 180, 90 pick index 0, since 0 +
                        // 90 >= 90; its centre 45 gives an offset of 45.
                        if (angle < 90 && angle + owner.sweepAngles.get(j) >= 90) {
                            index = j;
                            break;
                        }
                    }

                    double startAngle = owner.startAngles.get(index);
                    double sweepAngle = owner.sweepAngles.get(index);
                    double centerAngle = startAngle + sweepAngle/2;
                    owner.rotationOffset = 90 - centerAngle;

                    owner.selectedIndex = index;

                    sendEmptyMessage(3);

                    if (owner.listener != null) {
                        owner.listener.onItemClick(index);
                    }
                }
                break;

            case 3:

                // Positive offsets turn clockwise by at most 5 degrees per frame, e.g. 12 is spent
                // as 5, 5, then 2.
                if (owner.rotationOffset > 0) {
                    double offset;
                    if (owner.rotationOffset > 5) {
                        owner.rotationOffset -= 5;
                        offset = 5;
                    } else {
                        offset = owner.rotationOffset;
                        owner.rotationOffset = 0;
                    }

                    for (int j = 0; j < owner.startAngles.size(); j++) {
                        double angle = owner.startAngles.get(j) + offset;
                        // Keeps every start angle in 0..360, the range the touch lookup and
                        // drawLabel compare against.
                        angle = owner.normalizeAngle(angle);
                        owner.startAngles.set(j, angle);
                    }

                    owner.invalidate();
                    sendEmptyMessageDelayed(3, 30);
                } else if (owner.rotationOffset < 0) {

                    double offset;
                    if (Math.abs(owner.rotationOffset) > 5) {
                        owner.rotationOffset += 5;
                        offset = 5;
                    } else {
                        offset = Math.abs(owner.rotationOffset);
                        owner.rotationOffset = 0;
                    }

                    for (int j = 0; j < owner.startAngles.size(); j++) {
                        double angle = owner.startAngles.get(j) - offset;
                        angle = owner.normalizeAngle(angle);
                        owner.startAngles.set(j, angle);
                    }

                    owner.invalidate();
                    sendEmptyMessageDelayed(3, 30);

                } else if (owner.rotationOffset == 0) {
                    removeMessages(3);
                    // The 30 ms delay hands over to the highlight once rotation has finished.
                    sendEmptyMessageDelayed(1, 30);
                }
                break;
        }
    }

}
