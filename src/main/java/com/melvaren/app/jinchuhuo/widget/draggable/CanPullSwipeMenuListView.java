/*
 * Gives the library's swipe-menu list the same top-of-list test as the plain list view. A drag
 * layout can then host it and pull down only when the first row is fully visible or the list is
 * empty.
 */
package com.melvaren.app.jinchuhuo.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * @ClassName CanPullSwipeMenuListView
 * 可用于拉动的 SwipeMenuListView
 */
public class CanPullSwipeMenuListView extends SwipeMenuListView implements CanPull {


    public CanPullSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanPullSwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canPull() {
        // Same rule as the plain list: an empty list is pullable. Otherwise the first row must be
        // at position 0 with its top at or below the list's top, and a missing first child means
        // false.
        return getCount() == 0
                || (getChildAt(0) != null
                && getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() >= 0);
    }

}
