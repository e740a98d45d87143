/*
 * A ScrollView that can be pulled only while it is scrolled to its very top.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CanPullScrollView extends ScrollView implements  CanPullView{


    public CanPullScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPull() {
        return getScrollY() <= 0;
    }
}
