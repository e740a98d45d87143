/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): a ListView whose rows show a menu
 * of buttons on the right when swiped left (or when opened in code); tapping a button calls the
 * OnMenuItemClickListener with the row, the menu and the button's index, and the menu closes
 * unless the listener returns true. Rows of an ICanSwipeController adapter that can't swipe don't.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private MenuLayout openedLayout;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public boolean isMenuOpen() {
        return openedLayout != null && openedLayout.isOpen();
    }

    public void smoothOpenMenu(int position) {
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            return;
        }
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view instanceof MenuLayout) {
            closeMenu();
            openedLayout = (MenuLayout) view;
            openedLayout.setOpen(true);
        }
    }

    public void smoothCloseMenu() {
        closeMenu();
    }

    public void closeMenu() {
        if (openedLayout != null) {
            openedLayout.setOpen(false);
            openedLayout = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe(downPosition)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    if (dx < 0) {
                        smoothOpenMenu(downPosition);
                    } else {
                        closeMenu();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean canSwipe(int position) {
        if (position == INVALID_POSITION) {
            return false;
        }
        ListAdapter adapter = getAdapter();
        return !(adapter instanceof ICanSwipeController)
                || ((ICanSwipeController) adapter).canSwipe(position - getHeaderViewsCount());
    }

    private class MenuAdapter implements WrapperListAdapter, ICanSwipeController {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean canSwipe(int position) {
            return !(adapter instanceof ICanSwipeController) || ((ICanSwipeController) adapter).canSwipe(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            MenuLayout layout = convertView instanceof MenuLayout && ((MenuLayout) convertView).menu.getViewType() == viewType
                    ? (MenuLayout) convertView : null;
            View content = adapter.getView(position, layout == null ? null : layout.content, parent);
            if (layout == null || layout.content != content) {
                SwipeMenu menu = new SwipeMenu(getContext());
                menu.setViewType(viewType);
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                layout = new MenuLayout(content, menu);
            }
            if (layout == openedLayout) {
                closeMenu();
            }
            layout.position = position;
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * A row: its content, with the menu laid over its right end while open.
     */
    private class MenuLayout extends FrameLayout {

        final View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        int position;

        MenuLayout(View content, SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            this.content = content;
            this.menu = menu;
            ViewGroup.LayoutParams params = content.getLayoutParams();
            int height = params == null ? LayoutParams.WRAP_CONTENT : params.height;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                menuView.addView(createItemView(menu.getMenuItem(i), i),
                        new LinearLayout.LayoutParams(menu.getMenuItem(i).getWidth(), LayoutParams.MATCH_PARENT));
            }
            menuView.setVisibility(GONE);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        }

        private View createItemView(SwipeMenuItem item, final int index) {
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackground(item.getBackground());
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(item.getIcon());
                itemView.addView(icon);
            }
            if (item.getTitle() != null) {
                TextView title = new TextView(getContext());
                title.setText(item.getTitle());
                title.setGravity(Gravity.CENTER);
                title.setTextColor(item.getTitleColor() == 0 ? Color.WHITE : item.getTitleColor());
                if (item.getTitleSize() > 0) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                itemView.addView(title);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keepOpen = onMenuItemClickListener != null
                            && onMenuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) {
                        closeMenu();
                    }
                }
            });
            return itemView;
        }

        boolean isOpen() {
            return menuView.getVisibility() == VISIBLE;
        }

        void setOpen(boolean open) {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.getWidth();
            }
            menuView.setVisibility(open ? VISIBLE : GONE);
            content.setTranslationX(open ? -width : 0);
        }
    }
}
