/*
 * Makes the scroll view report whether it is at its top, so an enclosing drag layout only starts a
 * pull when no content is scrolled above. Touch handling is left entirely to ScrollView.
 */
package com.melvaren.app.jinchuhuo.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * @ClassName CanPullScrollView
 * 可用于拉动的 ScrollView
 */
public class CanPullScrollView extends ScrollView implements CanPull {

    private final static String TAG = CanPullScrollView.class.getSimpleName();

    public CanPullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanPullScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPull() {
        // The comparison is less-than-or-equal rather than equals, so a negative scroll position
        // also counts as being at the top.
        return getScrollY() <= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
