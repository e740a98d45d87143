/*
 * Lays out a row whose child at index 0 fills the row while the remaining children sit beside it
 * as a hidden menu, and reveals that menu by scrolling the whole group horizontally.
 * dispatchTouchEvent follows the finger during a gesture and clamps the scroll to the menu width
 * measured in onMeasure. On release it calls openMenu or closeMenu, choosing by fling speed or by
 * how far the row was pulled. onInterceptTouchEvent takes horizontal drags, and taps made outside
 * an exposed menu, away from the children. Two static fields are shared by every instance:
 * openedMenu remembers the single open row so that touching another row closes it, and touchLocked
 * lets only one row run a gesture at a time.
 */
package com.melvaren.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.melvaren.app.res.common.R;

/**
 * 侧滑菜单View
 */
public class SwipeMenuViewGroup extends ViewGroup {

    /**
     * Shared by all instances: the row last opened by openMenu, cleared by closeMenu,
     * resetIfOpened and detach. Only one row is held, so opening a second row overwrites the
     * first.
     */
    private static SwipeMenuViewGroup openedMenu;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. While it is set, an
     * ACTION_DOWN reaching any instance is refused, so no second row can start its own swipe.
     */
    private static boolean touchLocked;


    /**
     * Raw screen position of the previous event; each ACTION_MOVE scrolls by the difference from
     * it and then moves it forward, so every move applies only its own increment.
     */
    private PointF downPoint = new PointF();
    /**
     * 滑动手势获取辅助类
     */
    private VelocityTracker velocityTracker;
    /**
     * 手指按下时的pointId
     */
    private int pointerId;
    /**
     * 是否作为点击事件
     */
    private boolean isTap = true;

    /**
     * Platform slop in pixels. A drag beyond it stops counting as a tap and lets
     * onInterceptTouchEvent take the gesture; a scroll beyond it counts as an exposed menu for
     * tap-to-close and long-click blocking.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int touchSlop;
    /**
     * Cap passed to computeCurrentVelocity so release velocities stay bounded.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int maxFlingVelocity;

    // 最大水平滚动距离
    private int maxScrollX;
    /**
     * Tallest visible child, rebuilt on every measure; it becomes the measured height before
     * padding is added.
     */
    private int maxChildHeight;
    // 滑动阈值，超过此值时打开菜单
    private int scrollThreshold;

    //actionDown时记录的event，整个手势过程中不再改变
    private PointF initialDownPoint = new PointF();

    // 是否在move过程中
    private boolean hasMoved;
    // 开启、关闭动画
    private ValueAnimator openAnimator;
    private ValueAnimator closeAnimator;
    /**
     * When false, dispatchTouchEvent skips all swipe handling and only the plain ViewGroup
     * dispatch runs. Defaults to true; XML or setSwipeEnable can change it.
     */
    private boolean swipeEnable;
    // 其他菜单打开时是否屏蔽本次手势
    private boolean iosStyle;
    // 右拖动/左拖动标识
    private boolean leftSwipe;
    // 是否打开状态标识
    private boolean isOpen;

    /**
     * Set on ACTION_DOWN when this touch closed another row's menu and iosStyle is on. For the
     * rest of that gesture, moves do not scroll, release neither opens nor closes, and
     * onInterceptTouchEvent returns true, which keeps the gesture from the children.
     */
    private boolean blockIntercept;

    /**
     * Child at index 0, recorded in onMeasure. Its long click is switched off when opening starts
     * and switched back on when closing.
     */
    private View contentView;


    public SwipeMenuViewGroup(Context context) {
        this(context, null);
    }

    public SwipeMenuViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so the touch constants and XML attributes are read exactly once.
     */
    public SwipeMenuViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }


    /**
     * Second measuring pass for MATCH_PARENT-height children, used when the group's height was not
     * exact. The group height is now known from the tallest child, so each such child is
     * re-measured against it with an EXACTLY spec. The child's layout width is temporarily
     * replaced by its first measured width and then restored, which keeps its width unchanged in
     * this pass.
     */
    private void measureMatchParentChildren(int childCount, int widthMeasureSpec) {
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    int tempWidth = lp.width;
                    lp.width = child.getMeasuredWidth();
                    measureChildWithMargins(child, widthMeasureSpec, 0, newHeightMeasureSpec, 0);
                    lp.width = tempWidth;
                }
            }
        }
    }


    /**
     * Reads the touch constants, then sets swipeEnable, iosStyle and leftSwipe to true before
     * overriding whichever of them the XML sets. Looping over getIndexCount visits only the
     * attributes actually present.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        swipeEnable = true;
        iosStyle = true;
        leftSwipe = true;

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwipeMenuViewGroup, defStyleAttr, 0);
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = array.getIndex(i);
            if (attr == R.styleable.SwipeMenuViewGroup_swipeEnable) {
                swipeEnable = array.getBoolean(attr, true);
            } else if (attr == R.styleable.SwipeMenuViewGroup_ios) {
                iosStyle = array.getBoolean(attr, true);
            } else if (attr == R.styleable.SwipeMenuViewGroup_leftSwipe) {
                leftSwipe = array.getBoolean(attr, true);
            }
        }

        array.recycle();
    }


    /**
     * 添加用户滑动距离
     *
     * @param motionEvent 事件
     */
    private void addVelocityTracker(MotionEvent motionEvent) {
        // Obtained lazily on the first event of a gesture and released by recycleVelocityTracker
        // when the gesture ends, so each gesture starts with an empty history.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(motionEvent);
    }


    /**
     * 回收VelocityTracker
     */
    private void recycleVelocityTracker() {
        if (this.velocityTracker != null) {
            this.velocityTracker.clear();
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }


    /**
     * Returns the row that is currently open, or null when none is open.
     */
    public static SwipeMenuViewGroup getViewCache() {
        return openedMenu;
    }


    /**
     * This row becomes the shared open row immediately, but isOpen turns true only when the
     * animation ends.
     */
    public void openMenu() {
        openedMenu = this;
        if (contentView != null) {
            contentView.setLongClickable(false);
        }

        // A running close is cancelled so that two animators never drive scrollTo at once.
        if (closeAnimator != null && closeAnimator.isRunning()) {
            closeAnimator.cancel();
        }

        // A left-swipe menu lies to the right and is shown with a positive scrollX; a right-swipe
        // menu needs a negative one. With a 240 px menu the target is 240 for leftSwipe, otherwise
        // -240.
        int maxX = this.leftSwipe ? this.maxScrollX : -this.maxScrollX;
        openAnimator = ValueAnimator.ofInt(getScrollX(), maxX);
        openAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((int) animation.getAnimatedValue(), 0);
            }
        });

        // The overshoot curve carries the scroll briefly past the target before settling on it,
        // which gives a bounce.
        openAnimator.setInterpolator(new OvershootInterpolator());
        openAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                SwipeMenuViewGroup.this.isOpen = true;
            }
        });

        openAnimator.setDuration(300L).start();

    }


    /**
     * Mirror of openMenu: clears the shared open row at once and animates scrollX from its current
     * value back to 0 on an accelerating curve. isOpen turns false only when the animation ends.
     */
    public void closeMenu() {
        openedMenu = null;
        if (contentView != null) {
            contentView.setLongClickable(true);
        }

        if (openAnimator != null && openAnimator.isRunning()) {
            openAnimator.cancel();
        }

        closeAnimator = ValueAnimator.ofInt(getScrollX(), 0);
        closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((int) animation.getAnimatedValue(), 0);
            }
        });

        closeAnimator.setInterpolator(new AccelerateInterpolator());
        closeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                SwipeMenuViewGroup.this.isOpen = false;
            }
        });

        closeAnimator.setDuration(300L).start();
    }


    /**
     * Closes instantly, without animation, and only when this row is the shared open row. Unlike
     * closeMenu, it leaves isOpen unchanged.
     */
    public void resetIfOpened() {
        if (this == openedMenu) {
            if (openAnimator != null && openAnimator.isRunning()) {
                openAnimator.cancel();
            }
            openedMenu.scrollTo(0, 0);
            openedMenu = null;
            if (contentView != null) {
                contentView.setLongClickable(true);
            }
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All swipe handling sits behind swipeEnable; when it is off, events go straight to the
        // normal ViewGroup dispatch.
        if (swipeEnable) {
            // Every event goes into the tracker before the switch, including the one that ends the
            // gesture, so the release velocity takes it into account.
            addVelocityTracker(ev);

            @SuppressWarnings("UnnecessaryLocalVariable")
            VelocityTracker velocityTracker = this.velocityTracker;
            // getAction is compared unmasked, so the down and up events of extra fingers match no
            // case and simply pass through.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The per-gesture flags are reset first, even when the gesture is refused just
                    // below.
                    hasMoved = false;
                    isTap = true;
                    this.blockIntercept = false;

                    // Another row, or an unfinished gesture on this one, holds the lock, so this
                    // gesture is refused; returning false means its later events are not sent
                    // here.
                    if (touchLocked) {
                        return false;
                    }

                    touchLocked = true;
                    downPoint.set(ev.getRawX(), ev.getRawY());
                    initialDownPoint.set(ev.getRawX(), ev.getRawY());

                    // When some row is open, touching a different row closes that row and, in
                    // iosStyle, blocks this gesture. In both cases the parent is told not to
                    // intercept, so a drag on the open row can close it.
                    if (openedMenu != null) {
                        //屏蔽掉本次事件的后续过程
                        if (openedMenu != this) {
                            openedMenu.closeMenu();
                            this.blockIntercept = this.iosStyle;
                        }
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    //开始累计该手指的速率
                    pointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    if (blockIntercept) {
                        break;
                    }
                    // Positive when the finger moved left since the previous event, and scrolling
                    // by it moves the content left. For example, a previous x of 500 and a current
                    // x of 470 give offsetX 30, so scrollX grows by 30.
                    float offsetX = downPoint.x - ev.getRawX();
                    // Once one move step exceeds 10 px, or the row is already scrolled more than
                    // 10 px, the parent stops intercepting and cannot turn the gesture into its
                    // own scroll.
                    if (Math.abs(offsetX) > 10 || Math.abs(getScrollX()) > 10) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (Math.abs(offsetX) > touchSlop) {
                        isTap = false;
                    }
                    this.scrollBy((int) (offsetX), 0);

                    // The clamp keeps scrollX within [0, maxScrollX] for left swipe and within
                    // [-maxScrollX, 0] for right swipe, so dragging the other way never exposes
                    // empty space.
                    if (this.leftSwipe) {
                        if (getScrollX() < 0) {
                            scrollTo(0, 0);
                        }
                        if (getScrollX() > maxScrollX) {
                            scrollTo(maxScrollX, 0);
                        }
                    } else {
                        if (getScrollX() < -maxScrollX) {
                            scrollTo(-maxScrollX, 0);
                        }
                        if (getScrollX() > 0) {
                            scrollTo(0, 0);
                        }
                    }
                    downPoint.set(ev.getRawX(), ev.getRawY());
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // 判定为水平滑动
                    if (Math.abs(ev.getRawX() - initialDownPoint.x) > touchSlop) {
                        // Measured against the gesture's first down point rather than the last
                        // move, so hasMoved reflects the total horizontal drag.
                        hasMoved = true;
                    }
                    // Skipped for a blocked gesture, which leaves the row where it is.
                    if (!blockIntercept) {
                        // 计算速率
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        // 获取水平方向速率
                        float velocityX = velocityTracker.getXVelocity(pointerId);

                        // A fling faster than 1000 px/s is decided by direction alone. A leftward
                        // fling (negative velocity) opens a left-swipe menu and closes a
                        // right-swipe one; a rightward fling does the reverse. A slower release is
                        // decided by distance: past 40% of the menu width it opens, otherwise it
                        // closes. With a 200 px menu, releasing at scrollX 90 opens (90 > 80) and
                        // releasing at 70 closes.
                        if (Math.abs(velocityX) > 1000) {
                            if (velocityX < -1000) {
                                if (leftSwipe) {
                                    openMenu();
                                } else {
                                    closeMenu();
                                }
                            } else {
                                if (leftSwipe) {
                                    closeMenu();
                                } else {
                                    openMenu();
                                }
                            }
                        } else {
                            if (Math.abs(getScrollX()) > scrollThreshold) {
                                openMenu();
                            } else {
                                closeMenu();
                            }
                        }
                    }

                    // The tracker is released and the shared lock cleared on both UP and CANCEL,
                    // so the next gesture on any row can begin.
                    this.recycleVelocityTracker();
                    touchLocked = false;
                    break;
            }
        }
        // Apart from a refused down, swipe handling only observes, and events still reach the
        // children through the normal dispatch.
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margin params are needed because onMeasure and measureMatchParentChildren cast every
        // child's params to MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }


    @Override
    protected void onDetachedFromWindow() {
        // Detaching the open row closes it and clears the shared reference, so that reference no
        // longer points at a removed view.
        if (this == openedMenu) {
            openedMenu.closeMenu();
            openedMenu = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Takes the gesture from the children in four cases: on MOVE once the drag from the first down
     * point passes touchSlop; on UP when a menu is exposed and the finger lifts over the content
     * area, closing the menu if the touch was a tap; on UP after a horizontal drag; and for the
     * whole of a blocked gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 手指滑动的距离大于touchslop，拦截这个事件，交由自己的onTouch处理
                if (Math.abs(ev.getRawX() - initialDownPoint.x) > touchSlop) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // With a left swipe the exposed menu fills the right scrollX pixels of the view,
                // and ev.getX is in view coordinates. For example, with width 400 and scrollX 120,
                // lifting at x 250 lands on the content and is taken, while lifting at x 300 lands
                // on the menu and is left to it.
                if (leftSwipe) {
                    // 打开的状态。如果点击不是在原侧滑处，就关闭侧滑
                    if (getScrollX() > touchSlop && ev.getX() < getWidth() - getScrollX()) {
                        if (isTap) {
                            closeMenu();
                        }
                        return true;
                    }
                } else {
                    // Right-swipe mirror: the menu fills the left -scrollX pixels, so x greater
                    // than -scrollX is the content side.
                    if (-getScrollX() > touchSlop && ev.getX() > -getScrollX()) {
                        if (isTap) {
                            closeMenu();
                        }
                        return true;
                    }
                }

                // A release after a horizontal drag is taken so that the children do not treat it
                // as a click.
                if (hasMoved) {
                    return true;
                }
                break;

            default:
                break;
        }

        return blockIntercept || super.onInterceptTouchEvent(ev);
    }


    /**
     * Places the child at index 0 at the left padding. Each later child goes either after it, for
     * left swipe (revealed by positive scroll), or leftward from the left padding edge, for right
     * swipe (at negative x, revealed by negative scroll). With no padding, a 400 px content and
     * two 80 px items give 400..480 and 480..560 for left swipe, and -80..0 and -160..-80 for
     * right swipe.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int left = 0 + getPaddingLeft();
        int right = 0 + getPaddingLeft();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (i == 0) {
                    child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                    left += child.getMeasuredWidth();
                } else {
                    if (leftSwipe) {
                        child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                        left += child.getMeasuredWidth();
                    } else {
                        child.layout(right - child.getMeasuredWidth(), getPaddingTop(), right, getPaddingTop() + child.getMeasuredHeight());
                        right -= child.getMeasuredWidth();
                    }

                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The group and every child are made clickable on each measure so they consume DOWN and
        // keep receiving the rest of the gesture.
        setClickable(true);
        int count = getChildCount();
        int width = 0;
        maxScrollX = 0;
        maxChildHeight = 0;
        // A MATCH_PARENT child needs a second pass only when the parent did not fix the height,
        // because its first measure could not know the final height.
        final boolean measureMatchParentChildren = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        boolean needToMeasureMatchParentChildren = false;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.setClickable(true);
            if (child.getVisibility() != GONE) {
                // The first pass measures with the group's own specs and subtracts no margins.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());

                if (measureMatchParentChildren && layoutParams.height == LayoutParams.MATCH_PARENT) {
                    needToMeasureMatchParentChildren = true;
                }

                // Child 0 is the content and sets the width. Every later visible child adds its
                // width to maxScrollX, so the menu width is the sum of the menu children; content
                // 400 with menu items of 80 and 100 gives a width of 400 plus padding and a
                // maxScrollX of 180.
                if (i > 0) {
                    maxScrollX += child.getMeasuredWidth();
                } else {
                    contentView = child;
                    width = child.getMeasuredWidth();
                }
            }
        }
        // The width comes from the content alone, so menu children lie outside the measured bounds
        // and appear only when scrolled in.
        setMeasuredDimension(getPaddingLeft() + getPaddingRight() + width, maxChildHeight + getPaddingTop() + getPaddingBottom());
        // 菜单宽度的40%作为打开阈值
        scrollThreshold = maxScrollX * 4 / 10;

        if (needToMeasureMatchParentChildren) {
            measureMatchParentChildren(count, widthMeasureSpec);
        }
    }


    @Override
    public boolean performLongClick() {
        // A long press is ignored while the row is scrolled past touchSlop, that is, while it is
        // partly dragged or open.
        if (Math.abs(getScrollX()) > touchSlop) {
            return false;
        }
        return super.performLongClick();
    }


    /**
     * Takes effect on the next dispatched event and does not close a menu that is already open.
     */
    public void setSwipeEnable(boolean enable) {
        this.swipeEnable = enable;
    }
}
