/*
 * Shows a horizontal strip of text tabs that scrolls by shifting every child left by scrollX
 * during layout, not by View scrolling. onMeasure stores each tab's unscrolled left offset in its
 * tag, which selectTab, isTabVisible and computeScrollTo read. onPageScrolled feeds pager progress
 * in, which moves the selection and enlarges the selected tab and a neighbour. Scroll animation
 * advances one scrollStep per layout pass, and the global layout listener keeps requesting layouts
 * until scrollX reaches targetScrollX.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.utils.DensityUtils;

import java.util.List;

/**
 * description: 标签节点控件
 */
public class TabView extends ViewGroup {

    private Context context;
    //标签内容
    private List<String> tabContents;
    //标签左右的边距
    private int itemPadding = 0;
    //标签滚动的步伐
    private int scrollStep = 0;

    //当前是否正在滚动
    boolean scrolling = false;
    //当前标签已经滚动的位置
    private float scrollX = 0;
    //当前标签准备要滚动到的位置
    private float targetScrollX = 0;

    //当前被选中标签的偏移量
    private double selectedOffset = 0;
    //当前被选中标签的index
    private int selectedIndex = 0;

    //上一次触摸的X坐标
    private float lastTouchX = 0;
    //按下时的X坐标
    private float downX = 0;
    //子控件点击监听
    ManifestChangeListener onItemClickListener;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        itemPadding = DensityUtils.dipToPx(this.context, 20.0F);
        scrollStep = DensityUtils.dipToPx(this.context, 6.0F);
        setBackgroundResource(R.color.white);

        // Each finished layout requests another while scrolling is set, and that loop is what
        // drives the scroll animation in onLayout.
        final ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (scrolling) {
                    TabView.this.requestLayout();
                }
            }
        });
    }

    /**
     * Progress 0 gives 1.3 times the text size and progress 1 gives normal size. For example, 0.5
     * gives 1.15.
     */
    private double scaleFor(double progress) {
        return 1.0f + 0.30000000000000004 * (1.0 - progress);
    }

    /**
     * Picks a scroll target that keeps the selection and its neighbours in view. The first tab
     * scrolls to 0, and the last tab scrolls so it ends at the right edge. A hidden previous tab
     * is brought to the left edge, and a hidden next tab to the right edge.
     */
    private void selectTab(int idx) {
        selectedIndex = idx;
        int scrollTo = -1;
        if (idx == 0) {
            scrollTo = 0;
        } else if (idx == getChildCount() - 1) {
            scrollTo = computeScrollTo(idx);
        } else if (!isTabVisible(idx - 1)) {
            scrollTo = (int) getChildAt(idx - 1).getTag();
        } else if (!isTabVisible(idx + 1)) {
            scrollTo = computeScrollTo(idx + 1);
        }
        // A target of -1 means the neighbours are already visible, so only a relayout runs to
        // refresh scale and colour. A negative computed target also lands here, and onLayout then
        // clamps scrollX.
        if (scrollTo >= 0) {
            animateTo(scrollTo);
        } else {
            this.requestLayout();
        }
    }

    private void setTextScale(TextView textView, double scale) {
        textView.setScaleX((float) scale);
        textView.setScaleY((float) scale);
    }

    private boolean isDragging(MotionEvent ev) {
        return Math.abs(ev.getX() - downX) > 5;
    }

    private void animateTo(int pos) {
        targetScrollX = pos;
        scrolling = true;
        this.requestLayout();
    }

    /**
     * Returns the scroll at which the tab's right padding meets the view's right edge. Example:
     * tag 140, width 120, padding 40 and view width 300 give 140 + 120 + 80 - 300 = 40. Returns 0
     * when there is no child at the index.
     */
    private int computeScrollTo(int idx) {
        return getChildAt(idx) == null ? 0 :
                ((int) getChildAt(idx).getTag()) + getChildAt(idx).getWidth() + itemPadding * 2 - this.getWidth();
    }

    /**
     * True when the tab, with one padding on each side, fits inside the window from scrollX to
     * scrollX plus the view width.
     */
    private boolean isTabVisible(int idx) {
        int tabPos = (int) getChildAt(idx).getTag();
        return tabPos >= scrollX && tabPos <= scrollX + this.getWidth() - itemPadding * 2 - getChildAt(idx).getWidth();
    }

    private int getColorById(int id) {
        return this.context.getResources().getColor(id);
    }

    /**
     * The offset runs from 0 to 1 as the pager moves from position toward the next page. Crossing
     * the halfway point moves the selection, and selectedOffset is then stored relative to the new
     * tab, negative when the neighbour lies to its left. Example: selected 2, position 2 and
     * offset 0.7 select tab 3 with offset -0.3, so tab 3 scales by 1.21 and tab 2 by 1.09.
     */
    public void onPageScrolled(int position, float positionOffset) {
        if (position == selectedIndex) {
            if (positionOffset > 0.5) {
                selectTab(selectedIndex + 1);
                selectedOffset = positionOffset - 1.0f;
            } else {
                selectedOffset = positionOffset;
            }
        } else if (position == selectedIndex - 1) {
            if (positionOffset >= 0.5) {
                selectedOffset = positionOffset - 1.0f;
            } else {
                selectTab(selectedIndex - 1);
                selectedOffset = positionOffset;
            }
        } else {
            // Any other position is a jump, so that tab is selected directly and selectedOffset
            // keeps its last value.
            selectTab(position);
        }
        this.requestLayout();
    }

    public List<String> getTabContents() {
        return tabContents;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // There is no break here: the case records downX and falls through to the default
            // return.
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
            default:
                return super.onInterceptTouchEvent(ev);
            // Once horizontal travel passes the drag threshold, the move is intercepted. The tab
            // under the finger then gets no click, and onTouchEvent scrolls instead.
            case MotionEvent.ACTION_MOVE:
                return isDragging(ev);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The upper clamp is applied first. When the tabs are narrower than the view and the
        // maximum is negative, the lower clamp then leaves scrollX at 0.
        int scrollXMax = computeScrollTo(getChildCount() - 1);
        if (scrollX > scrollXMax)
            scrollX = scrollXMax;

        if (scrollX < 0)
            scrollX = 0;
        int left = (int) (-scrollX);

        for (int i = 0; i < getChildCount(); i++) {

            //初始化数据
            int height = getChildAt(i).getMeasuredHeight();
            int width = getChildAt(i).getMeasuredWidth();

            int top = (getMeasuredHeight() - height) / 2;
            // Child i lands at its tag plus itemPadding minus scrollX, which matches the offsets
            // onMeasure stored.
            left += itemPadding;
            int right = left + width;
            int bottom = top + height;

            //摆放view
            getChildAt(i).layout(left, top, right, bottom);
            left += width;

            TextView textView = (TextView) getChildAt(i);

            // Only the selected tab and the neighbour on the side given by selectedOffset's sign
            // are scaled. Every other tab resets to 1.0.
            if (selectedOffset >= 0) {
                if (selectedIndex == i)
                    setTextScale(textView, scaleFor(selectedOffset));
                else if (selectedIndex + 1 == i)
                    setTextScale(textView, scaleFor(1.0 - selectedOffset));
                else
                    setTextScale(textView, 1.0);
            } else if (selectedOffset < 0) {
                if (selectedIndex == i)
                    setTextScale(textView, scaleFor(-selectedOffset));
                else if (selectedIndex - 1 == i)
                    setTextScale(textView, scaleFor(1.0 + selectedOffset));
                else
                    setTextScale(textView, 1.0);
            }

            if (selectedIndex == i) {
                textView.setTextColor(getColorById(R.color.primary));
            } else {
                textView.setTextColor(getColorById(R.color.black));
            }
        }

        // Each pass moves scrollX scrollStep pixels toward the target and snaps it when it would
        // overshoot. The new value only shows on the next pass, since the children are already
        // placed. scrolling clears on the pass where the two are already equal, which ends the
        // listener's requests.
        if (scrolling) {
            if (scrollX < targetScrollX) {
                scrollX += scrollStep;
                if (scrollX > targetScrollX)
                    scrollX = targetScrollX;
            } else if (scrollX > targetScrollX) {
                scrollX -= scrollStep;
                if (scrollX < targetScrollX)
                    scrollX = targetScrollX;
            } else {
                scrolling = false;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = -1;
        int count = getChildCount();
        int cumScrollX = 0;
        for (int i = 0; i < count; i++) {

            getChildAt(i).measure(0, 0);
            // The tag holds the running sum of paddings and widths before this tab. For example,
            // widths 100 and 120 with padding 40 give tags 0 and 140.
            getChildAt(i).setTag(cumScrollX);
            cumScrollX += itemPadding;
            maxHeight = Math.max(maxHeight, getChildAt(i).getMeasuredHeight());
            cumScrollX += getChildAt(i).getMeasuredWidth();

        }

        // UNSPECIFIED and AT_MOST use the tallest tab. EXACTLY uses the larger of the tallest tab
        // and the given size. Width always comes from the spec.
        int selfHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ||
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? maxHeight :
                Math.max(maxHeight, MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), selfHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A lastTouchX of 0 marks the first move after a reset, which only records the
                // position. Later moves subtract the finger's travel from scrollX so the tabs
                // follow the finger, and onLayout clamps the result.
                if (lastTouchX != 0) {
                    scrollX -= ev.getX() - lastTouchX;
                    this.requestLayout();
                }
                lastTouchX = ev.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lastTouchX = 0;
                downX = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnTabItemClickListener(ManifestChangeListener onTabItemClickListener) {
        this.onItemClickListener = onTabItemClickListener;
    }

    /**
     * Resetting selectedOffset draws the new tab at the full 1.3 scale with no neighbour partly
     * enlarged.
     */
    public void setSelectedIndex(int index) {
        this.selectedOffset = 0;
        selectTab(index);
    }

    public void setTabContents(List<String> tabContents) {
        this.tabContents = tabContents;
        this.removeAllViews();
        int i = 0;
        // Adds one TextView per string in place of the earlier tabs. Each click handler
        // captures the tab's position in this list and passes it to whatever listener is set when
        // the click happens.
        for (String content : tabContents) {
            final TextView textView = new TextView(this.context);
            textView.setPadding(20, 20, 20, 20);
            textView.setGravity(Gravity.CENTER);
            textView.setText(content);
            textView.setTextSize(12);
            textView.setTextColor(getResources().getColor(R.color.font_main));
            // Offset 0 until onMeasure stores the real one, so a selection made before the first
            // measure pass reads a number.
            textView.setTag(0);
            this.addView(textView);
            final int idx = i++;
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(textView, idx);
                    }
                }
            });
        }
    }

}
