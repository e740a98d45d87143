/* Stand-in for SwipeRecyclerView 1.0.x (com.yanzhenjie.recyclerview.swipe): one button of a swipe menu. */
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class SwipeMenuItem {

    private final Context context;
    Drawable background;
    Drawable image;
    int width = -2;
    int height = -2;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public SwipeMenuItem setBackgroundDrawable(Drawable drawable) {
        background = drawable;
        return this;
    }

    public SwipeMenuItem setBackgroundDrawable(int resId) {
        return setBackgroundDrawable(ContextCompat.getDrawable(context, resId));
    }

    public SwipeMenuItem setImage(int resId) {
        image = ContextCompat.getDrawable(context, resId);
        return this;
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }
}
