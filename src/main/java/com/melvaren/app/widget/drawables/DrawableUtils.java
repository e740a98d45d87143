/*
 * Turns a typed-array resource of drawable references into a Drawable array that keeps the
 * resource's order.
 */
package com.melvaren.app.widget.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.melvaren.app.res.common.R;

public class DrawableUtils {

    /**
     * 获取彩色的Drawable集合
     */
    public static Drawable[] getColorfulDrawables(Context context) {
        return loadDrawables(context, R.array.colorful_drawable);
    }

    //从资源数组中获取Drawable集合
    public static Drawable[] loadDrawables(Context context, int resId) {
        // The typed array is recycled after the loop, so it must not be used after that point.
        TypedArray ta = context.getResources().obtainTypedArray(resId);
        int N = ta.length();
        Drawable[] drawables = new Drawable[N];
        for (int i = 0; i < N; i++) {
            // Each entry's resource id is read and resolved into a drawable through the context's
            // resources.
            drawables[i] = context.getResources().getDrawable(ta.getResourceId(i, 0));
        }
        ta.recycle();
        return drawables;
    }
}
