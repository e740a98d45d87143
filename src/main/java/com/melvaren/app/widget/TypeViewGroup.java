/*
 * Lays children out left to right in rows, wrapping to a new row when the next child would pass
 * the available width. onMeasure measures each child at its own wanted size, records each child's
 * zero-based row in rowIndexes and sizes the group from the tallest child and the row count.
 * onLayout then places children from those rows, so it depends on an earlier measure pass. Row
 * tops are computed from each child's own height, which is why all children need the same size.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvaren.app.dialog.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有子view大小必须保持一致
 * 子view按行从左到右排列，一行放不下时换行
 */
public class TypeViewGroup extends RelativeLayout {

    /**
     * Maps each child index to its row. The map is refilled on every measure pass, and stale keys
     * beyond the current child count are never read.
     */
    private Map<Integer, Integer> rowIndexes = new HashMap<>();
    /**
     * The gaps are converted once from 12dp horizontally and 8dp vertically into pixels.
     */
    private int horizontalSpacing;
    private int verticalSpacing;

    public TypeViewGroup(Context context) {
        this(context, null);
    }

    public TypeViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypeViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        horizontalSpacing = DensityUtils.dpToPx(context, 12f);
        verticalSpacing = DensityUtils.dpToPx(context, 8f);
    }

    /**
     * 根据测量的值，对布局进行测量
     */
    private void measureSize(int minimuWidth, int minimumHeight, int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY takes the spec size, AT_MOST caps the wanted size at the spec size, and
        // UNSPECIFIED keeps the wanted size. For example, a wanted height of 152 under AT_MOST 100
        // becomes 100.
        int width = minimuWidth;
        int height = minimumHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childRealTop;
        int childRealLeft = 0;
        int childWidth;
        int childHeight;
        for (int childindex = 0; childindex < getChildCount(); childindex++) {
            childHeight = getChildAt(childindex).getMeasuredHeight();
            childWidth = getChildAt(childindex).getMeasuredWidth();
            //根据rowindexs计算子view应该摆放的真实位置
            childRealTop = rowIndexes.get(childindex) * (childHeight + verticalSpacing);
            getChildAt(childindex).layout(childRealLeft, childRealTop, childRealLeft + childWidth, childRealTop + childHeight);

            //摆放新的子view时，如果需要换行，则新的子view的left从0开始
            childRealLeft = childRealLeft + childWidth + horizontalSpacing;
            // This uses the same rule as onMeasure. With width 300, 90px children and a 24px gap,
            // the lefts are 0, 114 and 228; after the third child the left is 342, and 342 + 90 >
            // 300 starts a new row at 0.
            if (childindex < getChildCount() - 1 && (getChildAt(childindex + 1).getMeasuredWidth() + childRealLeft > getMeasuredWidth())) {
                childRealLeft = 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        // With no children, RelativeLayout's own measuring decides the size.
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        //先测量子view，再根据子view的大小计算自身大小
        int rowHeight = -1; //行高
        int rowCount = 1;//行数
        int currentRowWidth = 0;//当前子view所在行的宽度
        int rowWidthMax = MeasureSpec.getSize(widthMeasureSpec);//可用宽度最大值
        //循环测量所有ChildView的宽和高
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // A zero spec is UNSPECIFIED in both directions, so each child takes its own wanted
            // size regardless of this group's width.
            child.measure(0, 0);//根据子view的布局参数进行设置高度宽度
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            int childWidth = child.getMeasuredWidth();
            //如果加入当前child，则超出最大值  换行
            if (currentRowWidth != 0)
                currentRowWidth += horizontalSpacing;
            if (currentRowWidth + childWidth > rowWidthMax) {
                rowCount++;
                currentRowWidth = childWidth;
            } else {
                currentRowWidth += childWidth;
            }
            rowIndexes.put(i, rowCount - 1);
        }
        //自己的高度
        int viewW;
        // For example, 3 rows of 40px with a 16px gap give 120 + 32 = 152. The width always comes
        // from the spec size.
        int viewH = rowHeight * rowCount + verticalSpacing * (rowCount - 1);
        viewW = MeasureSpec.getSize(widthMeasureSpec);
        measureSize(viewW, viewH, widthMeasureSpec, heightMeasureSpec);
    }

}
