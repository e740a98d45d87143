/*
 * Lays out children left to right and wraps onto a new row when the next child would pass the
 * container's width, with fixed gaps between items and between rows. onMeasure decides each
 * child's zero-based row and stores it in rowByIndex. onLayout reads those rows, so it depends on
 * a measure pass having run for the current children.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melvaren.app.dialog.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * 可使文本标签自动换行的ViewGroup容器
 */
public class SkuViewGroup extends RelativeLayout {

    /**
     * Maps child index to zero-based row. onMeasure writes it for every index on each pass, and
     * nothing ever removes entries.
     */
    private Map<Integer, Integer> rowByIndex = new HashMap<>();
    private int horizontalSpacing;
    private int verticalSpacing;

    public SkuViewGroup(Context context) {

        this(context, null);
    }

    public SkuViewGroup(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public SkuViewGroup(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        horizontalSpacing = DensityUtils.dipToPx(context, 12.0F);
        verticalSpacing = DensityUtils.dipToPx(context, 8.0F);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int currentChildLeft = 0;
        int rowHeight = -1;
        for (int i = 0; i < getChildCount(); i++) {
            rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
        }
        for (int i = 0; i < getChildCount(); i++) {

            //初始化数据
            int height = getChildAt(i).getMeasuredHeight();
            int width = getChildAt(i).getMeasuredWidth();

            // Each child's top is the tallest child's height plus the row gap, times its row. With
            // 40px children and an 8px gap, row 2 starts at 96.
            int top = rowHeight * rowByIndex.get(i) +
                    verticalSpacing * rowByIndex.get(i);
            int left = currentChildLeft;
            int right = currentChildLeft + width;
            int bottom = height + top;

            //摆放view
            getChildAt(i).layout(left, top, right, bottom);

            //设置下个childview的左坐标
            currentChildLeft += width + horizontalSpacing;

            //如果下个childview的左坐标+宽度超出最大宽度,则换行.
            if (i < getChildCount() - 1 && currentChildLeft + getChildAt(i + 1).getMeasuredWidth() > getMeasuredWidth()) {

                // This is the same break test as onMeasure. The running left already includes the
                // gap, so rows break exactly where onMeasure incremented the row.
                currentChildLeft = 0;
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxChildHeight = -1;
        int row = 1;
        int count = getChildCount();
        int usedSize = 0;
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < count; i++) {

            // measure(0, 0) passes UNSPECIFIED specs, so each child takes its natural size
            // regardless of the container's width.
            getChildAt(i).measure(0, 0);

            int childViewWidth = getChildAt(i).getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, getChildAt(i).getMeasuredHeight());

            // The gap is added only before an item that is not first on its row. Example, 300px
            // wide with 100px items and a 12px gap: 100, then 212, then 324 > 300, so the third
            // item starts row 1 with usedSize 100.
            usedSize += usedSize == 0 ? 0 : horizontalSpacing;
            usedSize += childViewWidth;
            if (usedSize > totalWidth) {
                usedSize = childViewWidth;
                row++;

            }
            rowByIndex.put(i, row - 1);

        }
        // Every row counts as the tallest child plus one vertical gap, including the last row.
        int totalHeight = maxChildHeight * row + row * verticalSpacing;
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        //高度取view容器所允许的最大高度和计算所得高度两者之间的最大值.
        selfHeight = Math.max(totalHeight, selfHeight);

        //设置容器view的实际呈现宽高.
        this.setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec), selfHeight);

    }

}
