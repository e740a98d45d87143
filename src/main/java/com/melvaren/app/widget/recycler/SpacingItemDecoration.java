/*
 * Item decoration that spaces grid items evenly: each column's left and right insets are derived
 * from its column index, so every gap totals the spacing. includeEdge chooses whether the outer
 * edges get spacing too. Integer division can leave a pixel of rounding.
 */
package com.melvaren.app.widget.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Description:RecyclerView间距ItemDecoration
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;

    private int spacing;

    private boolean includeEdge;

    public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // item position
        int position = parent.getChildAdapterPosition(view);
        // item column
        int column = position % spanCount;

        if (includeEdge) {// 需要Top Bottom
            // spacing - column * ((1f / spanCount) * spacing)
            outRect.left = spacing - column * spacing / spanCount;
            // (column + 1) * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) {
                outRect.top = spacing;
            }

            // item bottom
            outRect.bottom = spacing;
        } else {
            // Without edges, 3 columns at 30 px spacing get 0/20, 10/10 and 20/0, so only the
            // inner gaps are 30 px. Only rows after the first get top spacing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
