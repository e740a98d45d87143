/*
 * Lays children out left to right and wraps to a new row when the next child would exceed the
 * available width. onMeasure rebuilds the rows list from the visible children and sums the row
 * heights, and onLayout then places each row from that same list, so layout depends on a measure
 * pass having run first. Each FlowRow tracks its used width and its tallest child, both to decide
 * whether another child fits and to center its children vertically.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.res.base.BaseResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 水平分布布局 可以实现自动换行
 */
public class FlowLayout extends ViewGroup {

    /** 存放所有的行数据 */
    private List<FlowRow> rows = new ArrayList<>();
    /** 水平间距 */
    private int horizontalSpace = 10;

    /** 垂直间距 */
    private int verticalSpace = 10;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, BaseResources.StyleableRes2.FlowLayout);
        // Both spacings default to 10 px when the attributes are absent; getDimension returns
        // pixels, and the cast truncates them.
        int h = (int)typedArray.getDimension(BaseResources.StyleableRes2.FlowLayout_horizontalSpace, horizontalSpace);
        int v = (int)typedArray.getDimension(BaseResources.StyleableRes2.FlowLayout_verticalSpace, verticalSpace);
        typedArray.recycle();
        if (h != horizontalSpace || v != verticalSpace) {
            setSpacing(h, v);

        }
    }

    /**
     * 调整水平和垂直间距
     * @param horizontalSpace 水平间距
     * @param verticalSpace  垂直间距
     */
    public void setSpacing(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int left = getPaddingLeft();

        for(int i = 0; i < rows.size(); i++) {
            FlowRow row = rows.get(i);
            row.layoutChildren(left, top);
            // Rows are stacked with verticalSpace between them, starting below the top padding.
            top += row.rowHeight + verticalSpace;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are rebuilt on every measure pass; GONE children are skipped and take no space.
        rows.clear();
        FlowRow row = null;
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = sizeWidth - getPaddingLeft() - getPaddingRight();

        int childCount = getChildCount();
        // 记录所有行的总高度
        float maxHeight = 0;


        for(int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);
                if (row == null) {
                    row = new FlowRow(maxWidth, horizontalSpace);
                    rows.add(row);
                    row.addChild(childView);
                } else {
                    if (row.canAddChild(childView)) {
                        row.addChild(childView);
                    } else {// 当前row不能添加控件，那么创建一个全新的row
                        row = new FlowRow(maxWidth, horizontalSpace);
                        rows.add(row);
                        row.addChild(childView);
                    }
                }
            }
        }



        // Spacing is added only between rows, so n rows contribute n - 1 gaps; for example, two
        // rows of 40 and 30 with a spacing of 10 give 80 before padding.
        for(int i = 0; i < rows.size(); i++) {
            maxHeight += rows.get(i).rowHeight;
            if (i != 0) {
                maxHeight += verticalSpace;
            }
        }

        int maxHeightInt = (int)(getPaddingTop() + maxHeight + getPaddingBottom() + 0.5f);
        // The width is always the spec's size whatever its mode, and the height is the padded
        // total rounded to the nearest pixel.
        setMeasuredDimension(sizeWidth, maxHeightInt );
    }

    /**
     * 行数类，用来存放行数据
     */
    class FlowRow {
        private float maxWidth;
        private float usedWidth;

        private float spacing;

        /** 行高 */
        private float rowHeight;

        private List<View> children = new ArrayList<>();

        public FlowRow(int maxWidth, int space) {
            this.maxWidth = maxWidth;
            this.spacing = space;

        }

        public void layoutChildren(int left, int top) {
            int childrenSize = children.size();
            // Every row gets a child when it is created, so the count here is at least 1; when the
            // row is not full, each child is re-measured with EXACTLY specs at its current
            // measured size.
            float incrementWidth = (maxWidth > usedWidth ? (maxWidth - usedWidth) / childrenSize : 0);

            for(int i = 0; i < childrenSize; i++) {
                View child = children.get(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (incrementWidth != 0) {
                    childWidth = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
                    childHeight = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                    child.measure(childWidth, childHeight);
                    childWidth = child.getMeasuredWidth();
                    childHeight = child.getMeasuredHeight();

                }

                // Centers each child within the row height; for example, a 30 px child in a 40 px
                // row sits 5 px down.
                int newTop = (int)(top + (rowHeight - childHeight) / 2 + 0.5f);
                child.layout(left, newTop, left + childWidth, newTop + childHeight);
                left += childWidth + spacing;
            }
        }

        /**
         * 添加子控件
         * @param childView 子控件
         */
        public void addChild(View childView) {
            int childrenSize = children.size();
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();

            if (childrenSize == 0) {
                // A first child wider than the row is still accepted, and its used width is capped
                // at maxWidth.
                usedWidth = childWidth > maxWidth ? maxWidth : childWidth;
                rowHeight = childHeight;
            } else {
                usedWidth += spacing + childWidth;
                rowHeight = rowHeight < childHeight ? childHeight : rowHeight;

            }

            children.add(childView);
        }

        /**
         * 是否可以添加子控件
         * @param childView 子控件
         * @return 是否可以添加子控件
         */
        public boolean canAddChild(View childView) {
            int childrenSize = children.size();

            if (childrenSize == 0) {
                return true;
            } else {
                // A later child fits only if the used width plus one spacing plus its own width
                // stays within maxWidth.
                return usedWidth + spacing + childView.getMeasuredWidth() <= maxWidth;
            }
        }




    }

}
