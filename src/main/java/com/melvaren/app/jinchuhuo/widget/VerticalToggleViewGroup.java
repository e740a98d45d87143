/*
 * Stacks its children top to bottom and animates its own height between 0 and the children's total
 * height to expand or collapse them. The shown height lives in currentHeight and is stepped toward
 * targetHeight inside onMeasure, one animationStep per pass. Meanwhile the global layout listener
 * requests a new layout for as long as animating is set. Children always keep their full measured
 * heights; only the container's height changes.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.melvaren.app.jinchuhuo.common.utils.DensityUtils;

/**
 * <p>
 * 自定义垂直切换视图组
 */
public class VerticalToggleViewGroup extends ViewGroup {

    //子view高度之和
    private int contentHeight = 0;
    //实时计算所得当前容器view的高度,经执行器来修改该值的大小
    private int currentHeight = 0;
    //动画执行的目标高度
    private int targetHeight = 0;
    //动画执行时的执行幅度
    private int animationStep = 0;

    //动画是否在执行
    boolean animating = false;
    //测量出高度后是否需要再次执行展开设置
    private boolean doExpandItem = false;
    //该容器是否展开视图
    private boolean isExpand = true;


    public VerticalToggleViewGroup(Context context) {
        this(context, null);
    }

    public VerticalToggleViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalToggleViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Example: at a density where 18dp is 36 pixels, expanding to 100 pixels measures as 36,
        // 72, 100, and one further pass clears animating.
        animationStep = DensityUtils.dipToPx(getContext(), 18.0F);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {//实现全局布局监听器,处理处于动画执行状态下的尺寸重设.
            @Override
            public void onGlobalLayout() {

                if (animating) {//处理处于动画执行的情况下,尺寸的重新计算.
                    requestLayout();
                }
            }
        });
    }

    /**
     * 设置垂直容器的展开情况
     * @param expand 是否以动画展开,否则直接显示为完整高度
     */
    public void setExpanded(boolean expand) {
        setVisibility(View.VISIBLE);
        isExpand = expand;
        // Before any measure has produced content, the target size is unknown, so the call is
        // deferred. onMeasure replays it with the stored isExpand once contentHeight is non-zero.
        if (contentHeight == 0) {
            doExpandItem = true;
        } else {
            if (expand) {
                //当前高度从0开始,动画执行到容器原始大小.
                currentHeight = 0;
                targetHeight = contentHeight;
                animating = true;
            } else {
                //直接显示为容器原始大小,不执行动画.
                currentHeight = contentHeight;
            }
            requestLayout();
        }
    }

    /**
     * 收起容器
     * @param isExpand 为true时以动画收起,否则立即收起
     */
    public void animateExpand(boolean isExpand) {
        // This method has no deferral like setExpanded. With contentHeight still 0, the animated
        // branch starts and ends at 0, and the next measure clears animating.
        if (isExpand) {//动画收缩容器
            //当前高度从容器原始大小开始,动画执行到0.
            currentHeight = contentHeight;
            targetHeight = 0;
            animating = true;
        } else {//直接收缩容器
            //当前高度直接归零,不执行动画.
            currentHeight = 0;
            animating = false;
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {

            //初始化数据
            int height = getChildAt(i).getMeasuredHeight();
            int width = getChildAt(i).getMeasuredWidth();

            int left = 0;
            int right = width;
            int bottom = height + top;

            //摆放view
            getChildAt(i).layout(left, top, right, bottom);
            top += height;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int totalHeight = 0;
        for (int i = 0; i < count; i++) {

            // Children get this container's own specs, so their heights are summed as if each had
            // the whole space.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight += getChildAt(i).getMeasuredHeight();
        }
        if (!animating && contentHeight != 0 && currentHeight == contentHeight) {
            currentHeight = totalHeight;
        }
        contentHeight = totalHeight;
        // The replayed setExpanded sets currentHeight and the animation state before the step
        // below reads them in this same pass.
        if (contentHeight != 0 && doExpandItem) {
            doExpandItem = false;
            setExpanded(isExpand);
        }

        if (animating) {
            if (currentHeight < targetHeight) {
                currentHeight += animationStep;
                if (currentHeight > targetHeight)
                    currentHeight = targetHeight;
            } else if (currentHeight > targetHeight) {
                currentHeight -= animationStep;
                if (currentHeight < targetHeight)
                    currentHeight = targetHeight;
            } else {
                animating = false;
            }
        }
        // Height is currentHeight whatever the spec says, so a collapsed group measures 0 tall and
        // an expanding one grows pass by pass.
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), currentHeight
        );
    }
}
