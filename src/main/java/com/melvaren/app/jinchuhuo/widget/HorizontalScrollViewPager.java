/*
 * A ViewPager that records the touch-down point and claims a move gesture for itself once
 * horizontal travel is more than three times the vertical travel and either axis has moved over 5
 * pixels. In every other case the normal ViewPager interception decides.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义横向滚动的Layout, 解决和其他带有滚动效果的view在滑动过程中的事件冲突问题
 */
@SuppressWarnings("unused")
public class HorizontalScrollViewPager extends ViewPager {

    private float downX;
    private float downY;

    public HorizontalScrollViewPager(Context context) {
        super(context);
    }

    public HorizontalScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean exceedsTouchSlop(MotionEvent ev) {
        // The threshold is in raw pixels and is not scaled by density.
        return Math.abs(ev.getX() - downX) > 5 || Math.abs(ev.getY() - downY) > 5;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float absX = Math.abs(ev.getX() - downX);
                float absY = Math.abs(ev.getY() - downY);
                // 判断当前是否是左右滑动事件和超过滑动临界值
                if (absX / absY > 3 && exceedsTouchSlop(ev)) {
                    // Returning true takes the rest of the gesture away from the child views.
                    return true;
                }
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
