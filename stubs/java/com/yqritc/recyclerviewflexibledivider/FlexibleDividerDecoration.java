/* Stand-in for recyclerview-flexibledivider (com.yqritc.recyclerviewflexibledivider): draws a drawable between the rows of a RecyclerView. */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    protected final Drawable drawable;
    protected final int marginStart;
    protected final int marginEnd;

    protected FlexibleDividerDecoration(Builder<?> builder) {
        drawable = builder.drawable;
        marginStart = builder.marginStart;
        marginEnd = builder.marginEnd;
    }

    protected abstract boolean isHorizontal();

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (drawable == null || adapter == null || position < 0 || position >= adapter.getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
        } else if (isHorizontal()) {
            outRect.set(0, 0, 0, Math.max(drawable.getIntrinsicHeight(), 1));
        } else {
            outRect.set(0, 0, Math.max(drawable.getIntrinsicWidth(), 1), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (drawable == null || adapter == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0 || position >= adapter.getItemCount() - 1) {
                continue;
            }
            if (isHorizontal()) {
                int top = child.getBottom();
                drawable.setBounds(parent.getPaddingLeft() + marginStart, top,
                        parent.getWidth() - parent.getPaddingRight() - marginEnd, top + Math.max(drawable.getIntrinsicHeight(), 1));
            } else {
                int left = child.getRight();
                drawable.setBounds(left, parent.getPaddingTop() + marginStart,
                        left + Math.max(drawable.getIntrinsicWidth(), 1), parent.getHeight() - parent.getPaddingBottom() - marginEnd);
            }
            drawable.draw(c);
        }
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {

        protected final Context context;
        private Drawable drawable;
        private int marginStart;
        private int marginEnd;

        protected Builder(Context context) {
            this.context = context;
        }

        public T drawable(int id) {
            drawable = ContextCompat.getDrawable(context, id);
            return (T) this;
        }

        public T margin(int start, int end) {
            marginStart = start;
            marginEnd = end;
            return (T) this;
        }
    }
}
