/*
 * A RelativeLayout that reveals its first child by dragging downward. Children are stacked
 * vertically and shifted up by contentHeight plus down by dragOffset, so at offset 0 the first
 * child sits fully above the view. dispatchTouchEvent tracks each gesture: moves add to dragOffset
 * when canDrag allows it, and release calls settle to open or close. The animation runs through
 * layout passes: startAnimateTo sets the target and requests a layout, each onLayout moves
 * dragOffset one step closer, and the global layout listener requests the next pass while
 * animating is true. canPullView, either set by the caller or found among the children, gates
 * dragging so that a scrolled child keeps scrolling instead.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.melvaren.app.dialog.DensityUtils;

public class DraggableRelativeLayout extends RelativeLayout {

    /**
     * 滑动事件最小判断距离(低于此距离不触发滑动)
     */
    private int verticalSlop = 5;

    /**
     * 侧面滑动最小判断距离(低于此距离不触发滑动)
     */
    private int horizontalSlop = 3;

    /**
     * 可下拉判断接口的实现
     */
    protected CanPullView canPullView;

    /**
     * Told the open or closed state after every up or cancel event.
     */
    private OnDragListener dragListener;

    /**
     * Told the current open state after each global layout pass while no animation is running.
     */
    private OnMoveListener moveListener;

    /**
     * The first child. Its measured width is used as the width of every child.
     */
    protected View contentView;

    /**
     * 内容高度
     */
    protected int contentHeight;

    /**
     * 拖动偏移量
     */
    protected float dragOffset = 0;

    /**
     * Target and start offsets of the current animation. startOffset fixes the total distance from
     * which computeScrollStep sizes its steps.
     */
    protected float targetOffset = 0;

    protected float startOffset = 0;

    /**
     * Added to every child's top edge; subclasses set it.
     */
    protected float extraOffset = 0;

    /**
     * 按下的时候Y坐标
     */
    protected float downY = 0f;

    /**
     * 按下的时候X坐标
     */
    protected float downX = 0f;

    /**
     * 上次触摸的Y坐标
     */
    protected float lastY = 0f;

    /**
     * 拖动界面是否可滚动
     */
    protected boolean scrollable = true;

    /**
     * 是否拖动完打开了
     */
    protected boolean opened = false;

    /**
     * 是否需要重新测量Header的高度
     */
    protected boolean needMeasure = true;

    /**
     * 是否允许拖动到超过内容的大小（及拖动距离长于内容高度）
     */
    protected boolean allowOverDrag = false;

    /**
     * 是否启用阻尼效果，如果启用，则拖动距离会变为 h/（h+2d） 的大小，否则是1：1
     */
    protected boolean dampingEnabled = false;

    /**
     * 是否允许侧面滑动拖动
     */
    private boolean allowSideSlip = false;

    /**
     * 是否开启了侧滑效果
     */
    private boolean sideSliding = false;

    /**
     * 是否已经判定过侧滑
     */
    private boolean sideSlipDecided = false;

    /**
     * True from startAnimateTo until onLayout finds dragOffset equal to targetOffset. ACTION_DOWN
     * clears it, so a touch halts the animation at the current offset.
     */
    protected boolean animating = false;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public DraggableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 监听
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Requesting another layout from the global layout callback keeps the loop
                // running, moving the offset one step per pass.
                if (animating) {
                    requestLayout();
                } else if (moveListener != null) {
                    moveListener.onMove(opened);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so the layout loop cannot outlive
        // the view.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Does not move anything itself; the motion happens in the onLayout passes that follow.
     */
    private void startAnimateTo(float target) {
        animating = true;
        targetOffset = target;
        startOffset = dragOffset;
        requestLayout();
    }

    private float dampenDrag(float delta) {
        // Scales delta by h / (h + 2d). For example, with contentHeight 300, dragOffset 150 and
        // delta 10, the result is 300 * 10 / 600 = 5.
        return contentHeight * delta / (contentHeight + Math.abs(dragOffset * 2.0f));
    }

    private boolean isVerticalMove(MotionEvent event) {
        // A move counts as vertical once it is more than 10 px away from the down position. Only
        // onInterceptTouchEvent uses this.
        return Math.abs(event.getY() - downY) > 10;
    }

    private boolean hasChildren() {
        return getChildCount() > 0;
    }

    protected float computeScrollStep(float from, float to, float x) {
        // Example at 3x density, from 0 to 300: step = max(min(30, 30), 6) = 30. At x = 0, d = 301
        // > 150, so the step is 30. At x = 270, d = 31, so ((62 / 300)^3 + 0.2) * 30 + 0.5 ≈ 6.76,
        // and the motion slows near the target.
        float d = 1.0f + Math.abs(to - x);
        float dAll = Math.abs(to - from);
        //step取1/10的距离和10dp中较小的，且不小于2dp
        float step = Math.max(Math.min(dAll / 10f, DensityUtils.dpToPx(getContext(), 10)), DensityUtils.dpToPx(getContext(), 2));
        //当差值超过一半，使用和step一样的滑动距离
        if (d > dAll / 2) {
            return step;
        } else {
            //幂函数，差值越小滑动距离越小
            return Math.min(step, (float) (((Math.pow(2 * d / dAll, 3) + 0.2f) * step) + 0.5));
        }
    }

    /**
     * 是否打开状态
     *
     * @return boolean
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * 是否允许拖动
     *
     * @param event 事件
     * @return boolean
     */
    protected boolean canDrag(MotionEvent event) {
        float moveY = event.getY();
        // The offset this move would produce must be positive, so a drag upward while closed is
        // ignored.
        float offset = dragOffset + moveY - lastY;
        return scrollable && !isSideSlip(event) && offset > 0 && canPullDown();
    }

    public void requestHeightMeasure() {
        // The next onLayout reads the first child's measured height again.
        needMeasure = true;
    }

    /**
     * 是否采用侧滑
     *
     * @param event 事件
     * @return boolean
     */
    protected boolean isSideSlip(MotionEvent event) {
        // Decided once per gesture: the first move past the slop on one axis fixes the answer
        // until up or cancel resets it. For example, dx 4 and dy 2 gives a side slip, while dx 6
        // and dy 8 gives a vertical move.
        if (allowSideSlip) {
            if (sideSlipDecided) {
                return sideSliding;
            } else {
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                //只允许上下移动
                if (Math.abs(dy) > verticalSlop && dy > dx) {
                    sideSliding = false;
                }
                //允许左右移动，并触发移动事件
                else if (dx > horizontalSlop && dy < dx) {
                    sideSliding = true;
                } else {
                    sideSliding = false;
                    // Below both slops, no decision is stored, so the next move is evaluated
                    // again.
                    return sideSliding;
                }
                sideSlipDecided = true;
                return sideSliding;
            }
        } else {
            return false;
        }
    }

    /**
     * 是否可以下拉（如果内容可滚动，比如List，则只有滚动到顶的时候才能拖动显示Header）
     *
     * @return boolean
     */
    public boolean canPullDown() {
        // Without a pull view, or with one that is not visible, dragging is not restricted. The
        // cast needs every implementation to be a View, as all the implementations here are.
        return canPullView == null
                || ((View) canPullView).getVisibility() != View.VISIBLE
                || canPullView.canPull();
    }

    protected void settle() {
        //根据当前header是否拉动超过头部高度一半判断header应当展开还是闭合
        if (isOverThreshold()) {
            //展开header
            opened = true;
            open();
        } else {
            //闭合header
            opened = false;
            close();
        }
    }


    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Every event is also passed on to super, so children keep receiving touches while the
        // layout tracks the drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下的位置
                downY = event.getY();
                downX = event.getX();
                lastY = downY;
                // A new touch cancels any animation in progress, leaving the offset where it
                // stopped.
                animating = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs on every release, even when no drag happened, so the layout always animates
                // to either 0 or contentHeight.
                settle();
                if (dragListener != null) {
                    dragListener.onDragged(opened);
                }
                // Clears the side-slip decision so the next gesture decides it again.
                sideSlipDecided = false;
                sideSliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                //是否允许滑动
                if (canDrag(event)) {
                    float moveY = event.getY();
                    float delta = moveY - lastY;
                    // Damping applies only once the content is partly open (dragOffset > 0).
                    if (dampingEnabled && dragOffset > 0) {
                        delta = dampenDrag(delta);
                    }
                    dragOffset += delta;
                    requestLayout();
                    lastY = event.getY();
                } else {
                    // lastY follows the finger even while dragging is refused, so a drag that
                    // becomes allowed starts from the current point without a jump.
                    lastY = event.getY();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 设置可以拖动的View的实现
     *
     * @param canPullView Listener
     */
    public void setCanPullView(CanPullView canPullView) {
        this.canPullView = canPullView;
    }

    /**
     * 设置可以拖动完的Listener
     *
     * @param listener Listener
     */
    public void setOnDraggedListener(OnDragListener listener) {
        dragListener = listener;
    }

    /**
     * 设置移动监听
     *
     * @param listener Listener
     */
    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    /**
     * 手动设置打开还是关闭
     *
     * @param value 真或假
     */
    public void setOpened(boolean value) {
        // Setting the current state again does nothing, so no animation is started.
        if (opened != value) {
            opened = value;
            if (opened) {
                open();
            } else {
                close();
            }
        }
    }

    /**
     * 打开
     */
    protected void open() {
        startAnimateTo(contentHeight);
    }

    /**
     * 关闭
     */
    protected void close() {
        startAnimateTo(0);
    }

    /**
     * 是否拉动超过内容的一半（以此判断是打开还是关闭）
     *
     * @return boolean
     */
    protected boolean isOverThreshold() {
        // Example: with contentHeight 300, a drag past 150 opens and anything up to 150 closes.
        return dragOffset > 1f * contentHeight / 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a pull view, any vertical move over 10 px is intercepted. With one, the move
        // must also be downward and the child must be at its top.
        float moveY = event.getY();
        float offset = dragOffset + moveY - lastY;
        // 判断
        return canPullView == null ? isVerticalMove(event) : (offset > 0) && canPullDown() && isVerticalMove(event);
    }

    /**
     * 调整主体内容（包括Header）的位置
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //第一个子View作为内容View
        if (hasChildren() && needMeasure) {
            // Only the first child's height is cached, and it is re-read only after
            // requestHeightMeasure.
            contentView = getChildAt(0);
            contentHeight = contentView.getMeasuredHeight();
            needMeasure = false;
        }
        //不允许超出内容大小
        if (dragOffset > contentHeight && !allowOverDrag) {
            // With overdrag disabled, the offset is clamped to the content height, which is the
            // fully open position.
            dragOffset = contentHeight;
        }
        //不允许上滑
        if (dragOffset < 0) {
            dragOffset = 0;
        }
        int h = 0;
        int count = getChildCount();
        //循环列出每个子View的位置和属性
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }
            // If none has been set, the first visible child that implements CanPullView is
            // adopted.
            if (canPullView == null && view instanceof CanPullView) {
                canPullView = (CanPullView) view;
            }
            // Example with contentHeight 300: at offset 0 the first child spans -300 to 0 and is
            // hidden, and the next child starts at 0; at offset 300 the first child spans 0 to
            // 300.
            int childTop = (int) (h - contentHeight + dragOffset + extraOffset);
            int childBottom = childTop + view.getMeasuredHeight();
            view.layout(0, childTop, contentView.getMeasuredWidth(), childBottom);
            h += view.getMeasuredHeight();
        }
        // One step is applied per pass after the children are placed, so the new offset appears on
        // the next pass, which the global layout listener requests.
        if (animating) {
            float step = computeScrollStep(startOffset, targetOffset, dragOffset);
            //滑动page header到目标位置
            if (dragOffset < targetOffset) {
                dragOffset += step;
                if (dragOffset > targetOffset) {
                    dragOffset = targetOffset;
                }
            } else if (dragOffset > targetOffset) {
                dragOffset -= step;
                if (dragOffset < targetOffset) {
                    dragOffset = targetOffset;
                }
            } else {
                // The target has been reached, so stopping here also ends the listener's layout
                // loop.
                animating = false;
            }
        }
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        super.onTouchEvent(event);
        // Consuming every event keeps later events of the gesture coming to this layout even when
        // no child takes the down event.
        return true;
    }

    public void setAllowSideSlip(boolean value) {
        allowSideSlip = value;
    }

    public void setScrollable(boolean value) {
        scrollable = value;
    }

    /**
     * Reports the open state after each gesture ends.
     */
    public interface OnDragListener {
        /**
         * 拖拽事件
         *
         * @param opened 是否已经拖动打开
         */
        void onDragged(boolean opened);
    }

    /**
     * Reports the open state after each layout pass that happens while no animation runs.
     */
    public interface OnMoveListener {
        /**
         * 移动事件
         *
         * @param opened 是否已经拖动打开
         */
        void onMove(boolean opened);
    }
}
