/*
 * Makes the list report whether it is scrolled to its top, so an enclosing drag layout knows when
 * a downward pull may start. An empty list always counts as pullable.
 */
package com.melvaren.app.jinchuhuo.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * @ClassName CanPullListView
 * PullListView 可用于拉动的ListView
 */
public class CanPullListView extends ListView implements CanPull {

    public CanPullListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanPullListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canPull() {
        // Pullable only when the first adapter item is on screen and its top edge is not above the
        // list's top. Before the first layout, getChildAt(0) is null, so a non-empty list answers
        // false.
        return getCount() == 0
                || (getChildAt(0) != null
                && getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() >= 0);
    }

}
