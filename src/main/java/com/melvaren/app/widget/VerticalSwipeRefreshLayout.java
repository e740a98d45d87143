/*
 * Wraps SwipeRefreshLayout so that a drag which drifts sideways from its down point by more than
 * the touch slop plus 60 pixels is not intercepted, leaving that gesture to the children. In every
 * other case the parent's own interception logic decides.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 横向滑动距离较大时不拦截触摸事件的swipeRefreshLayout
 */

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

    private float touchDownX;
    private int touchSlop;

    public VerticalSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                // The 60 is raw pixels, not dp. For example, with a touch slop of 24 a move must
                // drift more than 84px sideways.
                if (Math.abs(moveX - touchDownX) > touchSlop + 60) {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
