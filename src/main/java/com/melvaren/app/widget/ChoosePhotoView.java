/*
 * An empty View subclass that only passes its three-argument constructor through to View.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ChoosePhotoView extends View {
    public ChoosePhotoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
