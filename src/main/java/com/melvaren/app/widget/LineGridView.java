/*
 * Draws table-style divider lines over a GridView's cells after its children are drawn, in the
 * divider color from ColorRes, and closes off a partly filled last row with lines for its empty
 * slots.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.melvaren.app.res.common.ColorRes;

/**
 * 画表格线效果的GridView
 */
public class LineGridView extends GridView {

    public LineGridView(Context context) {
        super(context);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() != 0) {
            // The column count is the grid width integer-divided by this first cell's width, e.g.
            // 720 / 240 = 3, so every cell is taken to share that width.
            View firstCell = getChildAt(0);
            // gridview的列数
            int column = getWidth() / firstCell.getWidth();
            // gridview的总子view
            int childCount = getChildCount();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getContext().getResources().getColor(ColorRes.color.divider));
            // 遍历画线
            for (int i = 0; i < childCount; i++) {
                View cell = getChildAt(i);
                // (i + 1) % column == 0 marks the last cell in a row, whose right edge is the
                // grid's edge, so it gets only a bottom line.
                if ((i + 1) % column == 0) {
                    canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), paint);
                } else {
                    canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), paint);
                    canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), paint);
                }
            }
            // 最后一行画线
            if (childCount % column != 0) {
                // 先画右线
                for (int j = 0; j < column - childCount % column; j++) {
                    // Empty slots get right lines one cell width apart: with 3 columns and 7
                    // children, j runs 0 and 1. The bottom line then starts at child 6 and spans
                    // the grid width.
                    View cell = getChildAt(childCount - 1);
                    canvas.drawLine(cell.getRight() + cell.getWidth() * j, cell.getTop(), cell.getRight() + cell.getWidth() * j, cell.getBottom(), paint);
                }
                // 再画下线
                View cell = getChildAt(childCount - childCount % column);
                canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getLeft() + getWidth(), cell.getBottom(), paint);
            }
        }
    }
}
