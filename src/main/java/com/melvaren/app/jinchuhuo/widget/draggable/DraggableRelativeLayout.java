/*
 * Lays out its children as a vertical stack whose first child, the header, starts hidden above the
 * top edge and is revealed by dragging down. Touch moves go through dispatchTouchEvent, which
 * grows dragOffset and requests layout. onLayout clamps the offset and positions the children. On
 * release, settle picks a target that animateTo approaches step by step. Each step happens in
 * onLayout, and the global-layout listener keeps requesting layouts until the target is reached.
 * An optional CanPull child vetoes pulls while its content is scrolled.
 */
package com.melvaren.app.jinchuhuo.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.melvaren.app.jinchuhuo.util.display.DensityUtils;

/**
 * @ClassName DraggableRelativeLayout
 *
 * 下拉拖拽控件
 */
public class DraggableRelativeLayout extends RelativeLayout {

    /** touch */
    protected float dragOffset = 0;
    /**
     * Offset the release animation is heading for. It is set together with animStartOffset by
     * animateTo and read on each layout step.
     */
    protected float targetOffset = 0;
    protected float animStartOffset = 0;
    protected float touchDownY = 0;
    protected float touchDownX = 0;
    /**
     * Y of the previous move event, so each move adds only the distance since the last event
     * rather than since touch-down.
     */
    protected float lastTouchY = 0;

    /** view */
    protected View contentView;
    /**
     * Must also be a View, because canPull casts it to check visibility. If not set, onLayout
     * adopts the first visible child that implements CanPull.
     */
    protected CanPull canPullView;

    /** switch */
    protected boolean scrollable = true;
    protected boolean opened = false;
    /**
     * While true, the next layout re-reads child 0 as the header and takes its measured height as
     * contentHeight. requestMeasure sets it again.
     */
    protected boolean measureNeeded = true;
    /**
     * True between animateTo and the layout pass that finds dragOffset equal to targetOffset. A
     * new ACTION_DOWN also clears it.
     */
    protected boolean animating = false;

    protected boolean overDragAllowed = false;//是否许可过度拖拽
    protected boolean dampingEnabled = false;
    /**
     * Height of the header, and therefore the offset that counts as fully open.
     */
    protected int contentHeight;

    /** 侧面滑动 */
    private boolean allowSideSlip = false;

    /** 侧边滑动判断结果 */
    private boolean sideSlipResult = false;

    /** 是否已判断过侧边滑动 */
    private boolean sideSlipChecked = false;

    /** callback */
    private OnDraggedListener onDraggedListener;
    OnMoveListener onMoveListener;

    public DraggableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewTreeObserver observer = getViewTreeObserver();
        // While animating, each finished layout asks for another one, so the animation advances
        // one calculateDamping step per pass. Once it stops, the listener reports the opened flag
        // instead.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (animating) {
                    requestLayout();
                } else if (onMoveListener != null) {
                    onMoveListener.onMove(opened);
                }
            }
        });
    }

    /**
     * 计算阻尼
     *
     * @param s      起始位置
     * @param target 目标位置
     * @param cur    当前位置
     * @return 本次布局移动的距离
     */
    private float calculateDamping(float s, float target, float cur) {
        // The extra 1 keeps dCur above zero, so the curve below never yields a zero step. Example:
        // start 0, target 400, and 10dp = 30px gives dMax = min(40, 30) = 30. At cur 0, dCur 401 >
        // 200, so the step is 30. At cur 360, dCur 41 gives (0.205³ + 0.2) * 30 + 0.5 ≈ 6.8. The
        // step never falls below 0.2 * dMax + 0.5, so the target is always reached.
        float dCur = 1 + Math.abs(target - cur);
        float dTotal = Math.abs(target - s);
        // 最大移动速度：总距离的1/10，限制在2dp到10dp之间
        float dMax = Math.max(Math.min(dTotal / 10, DensityUtils.dpToPx(getContext(), 10)), DensityUtils.dpToPx(getContext(), 2));
        // 距离目标较远时匀速移动
        if (dCur > dTotal / 2) {
            return dMax;
        }
        // 接近目标时减速
        else {
            return Math.min(dMax, (float) ((Math.pow(dCur * 2 / dTotal, 3) + 0.2f) * dMax + 0.5));
        }
    }

    /**
     * Records where the animation started, so calculateDamping can size steps relative to the
     * whole trip.
     */
    private void animateTo(float target) {
        animating = true;
        this.targetOffset = target;
        this.animStartOffset = dragOffset;
        requestLayout();
    }

    /**
     * Scales the finger movement by contentHeight / (contentHeight + 2 * dragOffset). With a 200px
     * header already pulled 100px, a 20px move becomes 10px.
     */
    private float dampOffset(float offset) {
        // 拖拽越远阻尼越大
        return contentHeight * offset / (contentHeight + Math.abs(dragOffset * 2));
    }

    private boolean isMovedVertically(MotionEvent event) {
        // Uses a fixed 10 raw pixels of vertical travel since touch-down, regardless of screen
        // density.
        return Math.abs(event.getY() - touchDownY) > 10;
    }

    private boolean hasChildren() {
        return getChildCount() > 0;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * 判断是否可拖拽
     *
     * @param event
     * @return
     */
    protected boolean canDrag(MotionEvent event) {

        // Projected offset after applying this move. It must stay positive, so upward moves are
        // only taken while part of the header is still showing.
        float offset = dragOffset + event.getY() - lastTouchY;
        return scrollable
                && !isSideSlip(event)
                && offset > 0
                && canPull();
    }

    public void requestMeasure() {
        measureNeeded = true;
    }

    /**
     * 侧边滑动
     */
    protected boolean isSideSlip(MotionEvent event) {

        // The direction is decided once per gesture, at the first event with any displacement, and
        // cached until release. Example: dx 30 and dy 15 gives 22.5 < 30, so the gesture is
        // horizontal and dragging is refused.
        boolean result = false;
        if (allowSideSlip) {

            if (sideSlipChecked) {
                result = sideSlipResult;
            } else {

                float diffX = Math.abs(event.getX() - touchDownX);
                float diffY = Math.abs(event.getY() - touchDownY);
                if (!(diffX == 0 && diffY == 0)) {//没有位移，暂时还不能判断

                    if (diffY * 1.5 < diffX) {
                        result = true;
                    }

                    sideSlipResult = result;
                    sideSlipChecked = true;
                    result = sideSlipResult;
                }
            }
        }
        return result;
    }

    /**
     * 内容是否已到顶部，可以下拉
     */
    public boolean canPull() {
        // No pull-check view, or one that is not visible, never blocks a pull. Otherwise the child
        // decides.
        return canPullView == null || ((View) canPullView).getVisibility() != View.VISIBLE || canPullView.canPull();
    }

    protected void settle() {
        // Past half the header height the layout opens fully, otherwise it snaps shut. The flag is
        // set before the animation begins.
        if (shouldOpen()) {
            // 打开
            opened = true;
            open();
        } else {
            // 关闭
            opened = false;
            close();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                touchDownX = event.getX();
                lastTouchY = touchDownY;
                // Touching stops any running animation, so the finger takes over from the current
                // offset.
                animating = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // settle must run before the listener so that it receives the final opened state.
                // The side-slip cache is cleared afterwards for the next gesture.
                settle();
                if (onDraggedListener != null) {
                    onDraggedListener.onDragged(opened);
                }
                sideSlipChecked = false;
                sideSlipResult = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canDrag(event)) {
                    float offset = event.getY() - lastTouchY;
                    if (dampingEnabled && dragOffset > 0) {
                        // 已经向下拖出，加入阻尼
                        offset = dampOffset(offset);
                    }
                    dragOffset += offset;
                    requestLayout();
                    lastTouchY = event.getY();
                    // A consumed move is not passed to the children, so the list does not scroll
                    // while the header is being pulled.
                    return true;
                } else {
                    lastTouchY = event.getY();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 继续拖拽滑出view
     */
    protected void open() {
        animateTo(contentHeight);
    }

    /**
     * 拖拽关闭 view
     */
    protected void close() {
        animateTo(0);
    }


    protected boolean shouldOpen() {
        // contentHeight is an int, so the half is rounded down. A 201px header opens once the
        // offset exceeds 100.
        return dragOffset > contentHeight / 2;
    }

    protected boolean isFullyPulled() {
        return dragOffset >= contentHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 纵向移动且可以下拉时拦截事件
        float offset = dragOffset + event.getY() - lastTouchY;
        // Without a pull-check view, any vertical move of more than 10px is intercepted, in either
        // direction.
        if (canPullView == null) {
            return isMovedVertically(event);
        } else {
            return offset > 0 && canPull() && isMovedVertically(event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is the header. Its height fixes the hidden distance for every child
        // below.
        if (hasChildren() && measureNeeded) {
            contentView = getChildAt(0);
            contentHeight = contentView.getMeasuredHeight();
            measureNeeded = false;
        }

        if (dragOffset > contentHeight && !overDragAllowed) {
            // You cannot over drag in this mode
            dragOffset = contentHeight;
        }

        if (dragOffset < 0) {
            // 不能向上拖出
            dragOffset = 0;
        }

        int currentTop = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            if (canPullView == null && child instanceof CanPull) {
                canPullView = (CanPull) child;
            }

            // Children stack from -contentHeight + dragOffset. With a 200px header pulled 50px,
            // the header spans -150 to 50 and the next child starts at 50. Every child gets the
            // header's width.
            int cTop = (int) (currentTop - contentHeight + dragOffset);
            int cBottom = cTop + child.getMeasuredHeight();
            child.layout(0, cTop, contentView.getMeasuredWidth(), cBottom);
            currentTop += child.getMeasuredHeight();
        }

        // The step is applied after the children are placed, so it only shows on the next layout,
        // which the global-layout listener requests.
        if (animating) {
            float moveSpeed = calculateDamping(animStartOffset, targetOffset, dragOffset);
            if (dragOffset < targetOffset) {
                dragOffset += moveSpeed;
                if (dragOffset > targetOffset) {
                    dragOffset = targetOffset;
                }
            } else if (dragOffset > targetOffset) {
                dragOffset -= moveSpeed;
                if (dragOffset < targetOffset) {
                    dragOffset = targetOffset;
                }
            } else {
                animating = false;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always claims the event, so the layout keeps receiving the rest of a gesture that no
        // child took.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * 设置是否允许侧滑状态，默认off
     */

    public void setAllowSideSlip(boolean allowSideSlip) {
        this.allowSideSlip = allowSideSlip;
    }

    public void setCanPullView(CanPull cpv) {
        this.canPullView = cpv;
    }

    /**
     * 拖拽结束监听器
     */
    public void setOnDraggedListener(OnDraggedListener onDraggedListener) {
        this.onDraggedListener = onDraggedListener;
    }

    /**
     * 布局监听器
     */
    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.onMoveListener = onMoveListener;
    }

    public void setOpened(boolean opened) {
        // Requests that match the current flag do nothing. Otherwise the header animates fully
        // open or shut.
        if (this.opened != opened) {
            this.opened = opened;
            if (this.opened) {
                open();
            } else {
                close();
            }
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
