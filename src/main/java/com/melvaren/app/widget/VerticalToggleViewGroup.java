/*
 * Stacks its children vertically and animates its own height between 0 and the children's total
 * height. The animation runs through measure passes: each onMeasure moves currentHeight one
 * animationStep toward targetHeight. While animating, the global-layout listener requests another
 * layout, so the step repeats until the target is reached. An expand requested before any content
 * height is known is stored in pendingExpand and replayed from onMeasure.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.melvaren.app.dialog.DensityUtils;

/**
 * 带有显示隐藏动画的VerticalSwitcher
 */

public class VerticalToggleViewGroup extends ViewGroup {

    /**
     * contentHeight is the sum of the children's heights from the last measure; currentHeight is
     * the height this group actually reports.
     */
    private int contentHeight = 0;
    private int currentHeight = 0;
    private int targetHeight = 0;
    private int animationStep = 0;
    private boolean animating = false;
    private boolean pendingExpand = false;
    /**
     * Holds the flag last passed to expand. True animates open; false jumps straight to full
     * height.
     */
    private boolean expanded = true;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;


    public VerticalToggleViewGroup(Context context) {
        this(context, null);
    }

    public VerticalToggleViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalToggleViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The step size is in pixels per layout pass. For example, a step of 54px opens 360px of
        // content in 7 passes, with the last step clamped to 360.
        animationStep = DensityUtils.dpToPx(getContext(), 18f);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (animating)
                    requestLayout();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached, so layout requests for the animation
        // stop once the view is detached.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Always makes the view visible. If no content height is measured yet, the request waits for
     * onMeasure to replay it with the same flag.
     */
    public void expand(boolean refreshData) {
        setVisibility(View.VISIBLE);
        expanded = refreshData;
        //内容高度还未计算出，等待计算出内容高度之后，进行展开操作
        if (contentHeight == 0) {
            pendingExpand = true;
        } else {
            if (expanded) {
                currentHeight = 0;//当前高度
                targetHeight = contentHeight;//目标高度
                animating = true;
            } else {
                currentHeight = contentHeight;
            }
            requestLayout();
        }
    }

    /**
     * collapse(true) animates down to 0. collapse(false) drops to 0 at once and stops any running
     * animation. Neither call changes visibility.
     */
    public void collapse(boolean refreshData) {
        if (refreshData) {
            currentHeight = contentHeight;
            targetHeight = 0;
            animating = true;
        } else {
            currentHeight = 0;
            animating = false;
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childRealTop = 0;
        int childRealLeft;
        childRealLeft = 0;

        for (int childindex = 0; childindex < getChildCount(); childindex++) {
            int childHeight = getChildAt(childindex).getMeasuredHeight();
            int childWidth = getChildAt(childindex).getMeasuredWidth();

            // Every child starts at left 0 with its right edge at its measured width, and each
            // child sits directly below the previous one.
            getChildAt(childindex).layout(childRealLeft, childRealTop, childWidth, childRealTop + childHeight);
            childRealTop =childRealTop + childHeight ;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int viewH = 0;
        int viewW = 0;
        for (int i = 0; i < childCount; i++) {
            // Children receive this group's own measure specs unchanged.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);//根据子view的布局参数进行设置高度宽度
            viewH += getChildAt(i).getMeasuredHeight();
        }

        // When resting fully open, a change in content height is followed immediately. For
        // example, content growing from 300 to 340 makes the reported height 340.
        if (!animating && contentHeight != 0 && currentHeight == contentHeight) {
            currentHeight = viewH;
        }
        contentHeight = viewH ;
        // 初始化出contentHeight 之后，展开
        if (contentHeight != 0 && pendingExpand) {
            pendingExpand = false;
            expand(expanded);
        }

        if (animating) {
            if (currentHeight < targetHeight) {
                currentHeight += animationStep;
                if (currentHeight > targetHeight) {
                    currentHeight = targetHeight;
                }
            } else if (currentHeight > targetHeight) {
                currentHeight -= animationStep;
                if (currentHeight < targetHeight) {
                    currentHeight = targetHeight;
                }
            } else {
                // Animation is cleared only on a pass where the height already equals the target,
                // which is one pass after the target is reached.
                animating = false;
            }
        }

        viewW = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        viewH = currentHeight;

        setMeasuredDimension(viewW, viewH);
    }
}
