/*
 * Lays out children left to right, wrapping them into rows. onMeasure rebuilds the FlowRow list
 * from the visible children, giving each row the content width and the horizontal spacing, and
 * measures its own height as the row heights plus the vertical spacing. onLayout then places the
 * rows top to bottom, so it depends on the rows built by the latest measure pass.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局
 *
 */
public class FlowLayout extends ViewGroup {

    /**
     * The row that the next child is offered to during measurement; it is reset to null on every
     * measure pass.
     */
    private FlowRow currentRow;
    /** 记录每行信息 */
    private List<FlowRow> rows = new ArrayList<>();
    /** view间隔 */
    private int horizontalSpacing = 10;
    private int verticalSpacing = 10;

    public FlowLayout(Context context) {
        this(context, null);
    }

    @SuppressWarnings("SameParameterValue")
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public void setSpacing(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < rows.size(); i++) {
            FlowRow flowRow = rows.get(i);
            // Each row lays out its children starting from the left padding at the running top
            // offset.
            flowRow.layoutRow(left, top);
            // 向着Y轴自增
            top += flowRow.height + verticalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 不是相应widthMeasureSpec的模式
        // 这里使用暴力的解法遍历每个item，并记录每个item宽高
        rows.clear();
        currentRow = null;

        // 强制撑满父布局
        int flowLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Rows get the spec size minus horizontal padding, whatever the spec mode.
        int width = flowLayoutWidth - getPaddingLeft() - getPaddingRight();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Children that are GONE take no space in any row.
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child,widthMeasureSpec,heightMeasureSpec);

            // 是否已经有了当前行
            if (currentRow == null) {
                // The first visible child always opens a new row.
                currentRow = new FlowRow(this,width,horizontalSpacing);
                rows.add(currentRow);
                currentRow.addChild(child);
                continue;
            }
            // canAdd decides whether the child fits this row; if it does not, a new row is started
            // with that child.
            if (currentRow.canAdd(child)) {
                // 添加到当前行
                currentRow.addChild(child);
            }else {
                // 添加到新的一行
                currentRow = new FlowRow(this,width,horizontalSpacing);
                rows.add(currentRow);
                currentRow.addChild(child);
            }
        }

        float h = 0;
        for (int i = 0; i < rows.size(); i++) {
            FlowRow row = rows.get(i);
            h += row.height;

            // Spacing goes only between rows, so three rows of height 40 with spacing 10 total
            // 140.
            if (i != 0) {
                h += verticalSpacing;
            }
        }
        // Padding is added and the float total is rounded to the nearest pixel.
        int flowLayoutHeight = (int) (h + getPaddingTop() + getPaddingBottom() + 0.5f);
        // 直接使用内容高度进行强制测算
        setMeasuredDimension(flowLayoutWidth,flowLayoutHeight);
    }
}
