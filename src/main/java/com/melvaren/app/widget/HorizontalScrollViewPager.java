/*
 * Makes a ViewPager that setCanScroll can switch off, and that claims a move for itself only when
 * the move is clearly horizontal. When disabled, it neither intercepts nor handles touches, so
 * paging stops and events go to other views.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalScrollViewPager extends ViewPager {

    /** 是否允许滑动标记。 */
    private boolean scrollEnabled = true;

    /** 按下的位置x。 */
    private float lastX;

    /** 按下的位置y。 */
    private float lastY;

    public HorizontalScrollViewPager(Context context) {
        super(context);
    }

    public HorizontalScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 是否已经移动。
     * @param event 事件。
     * @return 是否已经移动。
     */
    private boolean hasMoved(MotionEvent event) {
        // 移动到少量距离不计为移动（5像素以内）。
        return Math.abs(event.getX() - lastX) > 5 ||
                Math.abs(event.getY() - lastY) > 5;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = ev.getX();
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Zero vertical movement makes the float division yield infinity, which counts
                    // as horizontal, while no movement at all yields NaN, which fails the test;
                    // for example, 30 px across and 8 px down gives 3.75 and is intercepted.
                    float deltaX = Math.abs(ev.getX() - lastX); // x上的移动距离。
                    float deltaY = Math.abs(ev.getY() - lastY); // y上的移动距离。

                    // 水平距离大于垂直距离的3倍，且已经移动，拦截事件，由本视图处理滑动。
                    if (deltaX / deltaY > 3 && hasMoved(ev)) {
                        return true;
                    }

                    // 否则交给ViewPager判断。
                    break;
                default:
                    break;
            }

            return super.onInterceptTouchEvent(ev); // 交给ViewPager处理。
        } else {
            return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Returning false while disabled leaves the gesture to other views.
        return scrollEnabled ? super.onTouchEvent(ev) : false;
    }

    /**
     * 设置是否可以滑动。
     * @param enable 是否可以滑动。
     */
    public void setCanScroll(boolean enable) {
        scrollEnabled = enable;
    }

}
