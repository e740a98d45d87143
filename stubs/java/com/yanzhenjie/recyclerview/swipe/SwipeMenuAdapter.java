/*
 * Stand-in for SwipeRecyclerView 1.0.x (com.yanzhenjie.recyclerview.swipe): an adapter whose rows
 * are wrapped with the menus of the SwipeMenuRecyclerView's creator; a row opens its right menu
 * when swiped left and closes it when swiped right.
 */
package com.yanzhenjie.recyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private SwipeMenuRecyclerView recyclerView;

    void setRecyclerView(SwipeMenuRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public abstract View onCreateContentView(ViewGroup parent, int viewType);

    public abstract VH onCompatCreateViewHolder(View realContentView, int viewType);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = onCreateContentView(parent, viewType);
        MenuLayout layout = null;
        SwipeMenuCreator creator = recyclerView == null ? null : recyclerView.getSwipeMenuCreator();
        if (creator != null) {
            SwipeMenu left = new SwipeMenu(1);
            SwipeMenu right = new SwipeMenu(-1);
            creator.onCreateMenu(left, right, viewType);
            if (!right.getMenuItems().isEmpty()) {
                layout = new MenuLayout(contentView, right);
                contentView = layout;
            }
        }
        VH holder = onCompatCreateViewHolder(contentView, viewType);
        if (layout != null) {
            layout.holder = holder;
        }
        return holder;
    }

    private class MenuLayout extends FrameLayout implements Closeable {

        final View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        RecyclerView.ViewHolder holder;
        private final int touchSlop;
        private float downX;
        private float downY;

        MenuLayout(View content, SwipeMenu menu) {
            super(content.getContext());
            this.content = content;
            this.menu = menu;
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            ViewGroup.LayoutParams params = content.getLayoutParams();
            setLayoutParams(params == null ? new RecyclerView.LayoutParams(-1, -2) : new RecyclerView.LayoutParams(params.width, params.height));
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, params == null ? LayoutParams.WRAP_CONTENT : params.height));
            menuView = new LinearLayout(getContext());
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setBackground(item.background);
                itemView.setImageDrawable(item.image);
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeMenuItemClickListener listener = recyclerView.getSwipeMenuItemClickListener();
                        if (listener != null) {
                            listener.onItemClick(MenuLayout.this, holder.getAdapterPosition(), index, MenuLayout.this.menu.getDirection());
                        }
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.width, item.height));
            }
            menuView.setVisibility(GONE);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void setOpen(boolean open) {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += Math.max(item.width, 0);
            }
            menuView.setVisibility(open ? VISIBLE : GONE);
            content.setTranslationX(open ? -width : 0);
        }

        @Override
        public void smoothCloseMenu() {
            setOpen(false);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setOpen(ev.getX() - downX < 0);
                return true;
            }
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
        }
    }
}
