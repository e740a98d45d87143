/*
 * A variant of the draggable layout whose header always springs closed on release, with each
 * animation step 1.3 times larger. It also exposes drag damping and a dp offset applied to every
 * child.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;

import com.melvaren.app.dialog.DensityUtils;

public class HeadRelativeLayout extends DraggableRelativeLayout {
    public HeadRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected float computeScrollStep(float from, float to, float x) {
        // Example: a base step of 30 px becomes 39 px, so closing takes fewer layout passes.
        return (float) (super.computeScrollStep(from, to, x) * 1.3);
    }

    @Override
    protected void settle() {
        // The half-height threshold is ignored, so release always closes.
        close();
    }

    public void setDampingEffect(boolean value){
        dampingEnabled = value;
    }

    public void setHeadOffset(float offset){
        // Converted from dp to px once, and added to every child's top in onLayout.
        extraOffset = DensityUtils.dpToPx(getContext(), offset);
    }
}
