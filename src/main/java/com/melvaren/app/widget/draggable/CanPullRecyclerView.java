/*
 * A RecyclerView whose canPull reports true when the adapter is empty, or when a
 * LinearLayoutManager shows item 0 with its top edge not above the view's top.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CanPullRecyclerView extends RecyclerView implements CanPullView {

    public CanPullRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canPull() {
        Adapter adapter = this.getAdapter();

        // With no adapter, or with a layout manager that is not a LinearLayoutManager, canPull
        // returns false and blocks the drag.
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                return true;
            }

            LayoutManager layoutManager = this.getLayoutManager();

            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;

                // The first child must be item 0 and must not be scrolled partly off the top.
                return (linearLayoutManager.getChildAt(0) != null)
                        && (linearLayoutManager.findFirstVisibleItemPosition() == 0)
                        && (linearLayoutManager.getChildAt(0).getTop() >= 0);
            }
        }

        return false;
    }
}
