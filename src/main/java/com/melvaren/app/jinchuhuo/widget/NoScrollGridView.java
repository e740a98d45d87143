/*
 * A GridView that never intercepts touches meant for its children and drops ACTION_MOVE from its
 * own touch handling, so it never scrolls itself.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 设置gridview 不可滚动
 *
 */
public class NoScrollGridView extends GridView {
    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**根据触摸动作来控制不滑动*/
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean flag = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                // Only move events skip GridView, so down and up still get the normal list
                // handling.
                flag = super.onTouchEvent(ev);
        }
        return flag;
    }
}
