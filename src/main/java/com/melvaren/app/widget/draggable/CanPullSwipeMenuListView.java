/*
 * A swipe-menu list that applies the same top-of-list test as CanPullListView.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;

import com.melvaren.app.widget.swipemenu.SwipePartMenuListView;

public class CanPullSwipeMenuListView extends SwipePartMenuListView implements CanPullView{


    public CanPullSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPull() {
        if(getCount() == 0) {
            return true;
        } else if( (getChildAt(0) != null) && (getFirstVisiblePosition() == 0) && (getChildAt(0).getTop() >= 0) ) {
            return true;
        } else {
            return false;
        }
    }
}
