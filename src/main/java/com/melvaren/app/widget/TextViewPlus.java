/*
 * Extends TextView so that XML can give each compound drawable an explicit width and height in
 * pixels. The sizes are read once in the constructor and applied to the compound drawables that
 * exist at that point; a side keeps its bounds unless both its width and height were given.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.app.res.common.R;

public class TextViewPlus extends TextView {

    /**
     * -1 means the attribute was absent, and a side is resized only when neither of its two values
     * is -1.
     */
    private int leftHeight = -1;

    private int leftWidth = -1;

    private int rightHeight = -1;

    private int rightWidth = -1;

    private int topHeight = -1;

    private int topWidth = -1;

    private int bottomHeight = -1;

    private int bottomWidth = -1;


    /**
     * Falls back to the platform text view style, so theming matches a plain TextView.
     */
    public TextViewPlus(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }


    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }


    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // The loop below visits only the attributes actually present.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyleAttr, 0);
        if (array == null) {
            return;
        }

        int total = array.getIndexCount();
        for (int i = 0; i < total; i++) {
            int attr = array.getIndex(i);
            if (attr == R.styleable.TextViewPlus_bottom_height) {
                bottomHeight = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_bottom_width) {
                bottomWidth = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_left_height) {
                leftHeight = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_left_width) {
                leftWidth = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_right_height) {
                rightHeight = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_right_width) {
                rightWidth = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_top_height) {
                topHeight = array.getDimensionPixelSize(attr, -1);

            } else if (attr == R.styleable.TextViewPlus_top_width) {
                topWidth = array.getDimensionPixelSize(attr, -1);
            }
        }
        array.recycle();


        // getCompoundDrawables returns left, top, right and bottom in that order, and the index
        // picks the size pair. setCompoundDrawables is then required because it draws with each
        // drawable's own bounds instead of its intrinsic size.
        Drawable[] drawables = getCompoundDrawables();
        int i = 0;
        for (Drawable drawable : drawables) {
            setDrawableBounds(drawable, i);
            i++;
        }
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }


    private void setDrawableBounds(Drawable drawable, int index) {
        if (drawable == null) {
            return;
        }

        int width = -1;
        int height = -1;
        switch (index) {
            case 0:
                width = leftWidth;
                height = leftHeight;
                break;
            case 1:
                width = topWidth;
                height = topHeight;
                break;
            case 2:
                width = rightWidth;
                height = rightHeight;
                break;
            case 3:
                width = bottomWidth;
                height = bottomHeight;
                break;
        }

        if (width != -1 && height != -1) {
            // Bounds start at the origin, so the drawable is drawn at exactly the given size; a
            // left width and height of 24 px give a 24×24 left icon.
            drawable.setBounds(0, 0, width, height);
        }
    }
}
