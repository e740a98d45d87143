/*
 * Horizontal row that lays its children out as equal cells separated by 1-pixel dividers, with its
 * height set to width / maxDisplay. Each onLayout pass first removes the placeholders, the "more"
 * view and its divider. It then pairs every real child with a divider, so items sit at even
 * indexes and dividers at odd ones. Next it sizes each cell and hides non-visible items. Finally
 * it inserts the "more" view, pads the row with blank placeholders after the last visible item, or
 * hides the whole row and its linked title view when nothing is visible. Placeholders and their
 * dividers are built ahead of time and kept in two lists that every pass reuses.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvaren.app.res.base.R;
import com.melvaren.app.widget.permission.MMRLinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用LinearLayout布局的表格控件
 */
public class GridLinearLayout extends MMRLinearLayout {

    /**
     * 控件默认显示项目数
     */
    private int maxDisplay = 4;

    /**
     * 占位控件
     */
    private List<View> placeholderItems = new ArrayList<>();

    /**
     * 项目分割控件
     */
    private List<View> placeholderDividers = new ArrayList<>();

    /**
     * 相对控件
     * 用于控制相对控件的可见性
     * 以在{@link #setVisibility(int)}里面直接修改可见性
     */
    private View relativeTitleView;

    /**
     * 可见项超过最大显示数量时，
     * 放在最后一格的“更多”控件
     */
    private View moreItemView;
    /**
     * Divider paired with moreItemView, created the first time the "more" view is added in
     * onLayout.
     */
    private View moreDividerView;

    public GridLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public GridLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(R.color.white);

        // 填充默认占位控件
        fillPlaceholders();
    }

    /**
     * 控件默认可容纳大小
     *
     * @param maxDisplay 大小
     */
    public void setMaxDisplay(int maxDisplay) {
        // 可容纳大小为2或以下，那么就强行定义可容纳大小为4
        if (maxDisplay <= 2) {
            // For example, setMaxDisplay(2) gives 4 cells and setMaxDisplay(5) gives 5.
            this.maxDisplay = 4;
        } else {
            this.maxDisplay = maxDisplay;
        }
        // 填充默认占位控件
        fillPlaceholders();
        // 刷新控件
        invalidate();
    }

    public void setMoreItemOnClickListener(OnClickListener listener) {
        if (moreItemView != null) {
            moreItemView.setOnClickListener(listener);
        }
    }

    private void fillPlaceholders() {
        // The loop only grows the lists: it starts at their current size, so raising maxDisplay
        // adds the missing pairs and lowering it keeps existing ones; the default of 4 builds 3
        // pairs.
        for (int i = placeholderItems.size(); i < maxDisplay - 1; i++) {

            placeholderItems.add(createPlaceholder(LayoutParams.MATCH_PARENT));
            placeholderDividers.add(new DividerView(getContext()));
        }
    }

    public void setMoreItemView(int layoutRes) {
        // Inflated with attachToRoot false, so it is not added to this layout here; onLayout adds
        // it with addViewInLayout when it is needed.
        moreItemView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        invalidate();
    }

    public void setRelativeTitleView(View titleView) {
        // Only stored here; setVisibility forwards every change to it, including the GONE that
        // onLayout sets when no item is visible.
        relativeTitleView = titleView;
    }

    @Override
    public void setVisibility(int visibility) {
        if (relativeTitleView != null) {
            // 如果有相对控件，一同修改其可见性
            relativeTitleView.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    private View createPlaceholder(int width) {
        View placeholderItem = new View(getContext());
        // A newly constructed View has no layout params, so the first branch builds them.
        LayoutParams layoutParams = (LayoutParams) placeholderItem.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = width;
            layoutParams.height = LayoutParams.MATCH_PARENT;
        }
        // 不加权重
        layoutParams.weight = 0;
        // Weight 0 keeps LinearLayout from stretching the placeholder beyond the width that
        // onLayout assigns.
        placeholderItem.setLayoutParams(layoutParams);
        placeholderItem.setBackgroundResource(R.color.white);
        placeholderItem.setVisibility(VISIBLE);
        return placeholderItem;
    }

    /**
     * Children are added with addViewInLayout, which inserts them during this pass without
     * requesting another layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 移除默认占位控件
        removePlaceholders();
        // 相对应的子控件添加分隔控件
        addDividers();

        // 控件的宽度
        int measuredWidth = getMeasuredWidth();

        // 计算每项子控件的宽高
        // 每项子控件的宽度
        int childWidth = (measuredWidth - maxDisplay + 1) / maxDisplay;

        // 每项子控件的高度
        int childHeight = (measuredWidth) / maxDisplay;

        // 子控件实际显示的个数
        int displayCount = 0;
        // Child index (always even) of the last visible item, or 0 if none; placeholders are
        // inserted right after it.
        int lastChildItemIndex = 0;

        // 一共getChildCount() / 2 个子项，减去每项之间分隔控件的数
        int childCount = getChildCount() / 2;
        // addDividers leaves each item followed by a divider, so half the child count is the item
        // count, with item i at 2i and its divider at 2i+1. For the sizes above, a width of 400
        // and maxDisplay 4 give childWidth (400 - 4 + 1) / 4 = 99 and childHeight 100, which
        // leaves pixels for the 1-pixel dividers.
        for (int i = 0; i < childCount; i++) {
            // 获取每项子项
            View childView = getChildAt(i * 2);
            // 重新获取以便更新
            LayoutParams layoutParams = (LayoutParams) childView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LayoutParams(childWidth, childHeight);
            }
            layoutParams.width = childWidth;
            layoutParams.height = childHeight;
            // 清除其权重
            layoutParams.weight = 0;
            childView.setLayoutParams(layoutParams);

            // 分隔线控件
            View dividerView = getChildAt(i * 2 + 1);

            // Non-visible items are switched to GONE, while their dividers become INVISIBLE and so
            // still take their 1-pixel slot.
            if (childView.getVisibility() == VISIBLE) {
                // 被设为可视，那么其对应分隔控件也设为可见
                dividerView.setVisibility(VISIBLE);
                displayCount++;
                lastChildItemIndex = i * 2;
            } else {
                // 子项不可见，其对应分隔控件也不可见
                dividerView.setVisibility(INVISIBLE);
                // 子项本身不应该显示出来
                childView.setVisibility(GONE);
            }
        }
        // 可见项超过最大显示数量，添加更多控件
        if (displayCount > maxDisplay && moreItemView != null) {
            //添加moreItemView
            LayoutParams layoutParams = (LayoutParams) moreItemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LayoutParams(childWidth, childHeight);
            } else {
                layoutParams.width = childWidth;
                layoutParams.height = childHeight;
            }
            // The "more" view takes the last cell at index (maxDisplay - 1) * 2, which is 6 for 4
            // cells, and its divider goes right after it.
            addViewInLayout(moreItemView, (maxDisplay - 1) * 2, layoutParams);
            if (moreDividerView == null) {
                moreDividerView = new DividerView(getContext());
            }
            // The divider's params come from setupDivider, which gives it a width of 1 and full
            // height.
            addViewInLayout(moreDividerView, (maxDisplay - 1) * 2 + 1, moreDividerView.getLayoutParams());
        } else if (displayCount > 0 && displayCount < maxDisplay) {
            // 用占位控件补齐剩余的空位
            for (int i = 0; i < maxDisplay - displayCount; i++) {
                // With 4 cells and one visible item at index 0, the loop adds 3 placeholders at
                // indexes 2, 4 and 6, with dividers at 3, 5 and 7.
                View placeholder = placeholderItems.get(i);
                View divider = placeholderDividers.get(i);
                // Placeholder params are non-null because createPlaceholder always sets them.
                LayoutParams layoutParams = (LayoutParams) placeholder.getLayoutParams();
                layoutParams.width = childWidth;
                layoutParams.height = childHeight;
                addViewInLayout(placeholder, (lastChildItemIndex / 2 + i + 1) * 2, layoutParams);
                addViewInLayout(divider, (lastChildItemIndex / 2 + i + 1) * 2 + 1, divider.getLayoutParams());
            }
            invalidate();
        } else if (displayCount == 0) {
            // Through the overridden setVisibility, this also hides the related title view.
            setVisibility(GONE);
        }
        // LinearLayout then positions the children using the sizes assigned above.
        super.onLayout(changed, l, t, r, b);
    }

    private void removePlaceholders() {
        // addViewInLayout throws if a view already has a parent, so these views must be detached
        // before onLayout re-adds them on every pass.
        removeView(moreItemView);
        removeView(moreDividerView);
        // 子控件之间的分隔
        for (int i = 0, size = placeholderDividers.size(); i < size; i++) {
            // 左右的分隔
            removeView(placeholderDividers.get(i));
            // 占位控件
            removeView(placeholderItems.get(i));
        }
    }

    private void addDividers() {
        // count is read once and increased by hand for each inserted divider so the loop reaches
        // the shifted tail. For the last child, getChildAt(i + 1) returns null, which is not a
        // DividerView, so a divider is appended; for example, [A, B] becomes [A, D, B, D].
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof DividerView) {
                // 如果直接就是分割线了，那么就不管他
                continue;
            }
            View nextChild = getChildAt(i + 1);
            // 如果当前的下一个不是分割线，那么就增加分割线
            if (nextChild instanceof DividerView) {
                i++;
            } else {
                // 添加分割线，此时会插入到i+1的位置，
                // 总数加1，并跳过新加入的分割线
                DividerView dividerView = new DividerView(getContext());
                addViewInLayout(dividerView, i + 1, dividerView.getLayoutParams());
                count++;
                i++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured by the parent first, and then the height is replaced; a width of
        // 400 with maxDisplay 4 gives a height of 100, which matches childHeight in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 修改测量高度
        int measuredWidth = getMeasuredWidth();
        // 高度等于控件宽度除以最大显示数量
        setMeasuredDimension(measuredWidth, measuredWidth / maxDisplay);
    }

    /**
     * 控件子项之间的分隔控件
     */
    private static class DividerView extends View {

        public DividerView(Context context) {
            super(context);
            setupDivider();
        }

        public DividerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setupDivider();
        }

        /**
         * A new View has no layout params, so this builds a 1-pixel-wide, full-height divider.
         */
        private void setupDivider() {
            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LayoutParams(1, LayoutParams.MATCH_PARENT);
            } else {
                layoutParams.width = 1;
                layoutParams.height = LayoutParams.MATCH_PARENT;
            }
            setLayoutParams(layoutParams);
            setBackgroundResource(R.color.divider);
        }
    }
}
