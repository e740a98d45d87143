/*
 * Shows a horizontal strip of TextView tabs built from a list of strings, scrolled by finger drag
 * or by animating toward a selected tab, with the selected tab enlarged and coloured. onMeasure
 * stores each tab's left offset in its view tag, and getCenterOffset, isTabVisible and scrollToTab
 * read those tags to work out scroll targets. The strip does not use View scrolling: onLayout
 * subtracts scrollOffset from every child's position. An animated scroll advances one step per
 * layout pass, kept going by a global-layout listener that requests another pass while isScrolling
 * is true. onPageScrolled turns a page index and fraction into selectedOffsetRatio, which onLayout
 * uses to blend the scale of two neighbouring tabs.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melvaren.app.res.common.R;
import com.melvaren.app.dialog.DensityUtils;

import java.util.List;

/**
 * 指标分类显示View，实现自动滚动到中心，并放大缩小效果。
 */

public class TabView extends ViewGroup {

    /**
     * tab之间的间隔
     */
    private int tabSpacing = 0;
    /**
     * 滑动速率
     */
    private int scrollStep = 0;
    /**
     * 是否在滑动中
     */
    private boolean isScrolling = false;
    /**
     * 当前距离左边的滚动距离
     */
    private float scrollOffset = 0;
    /**
     * Where an animated scroll is heading; onLayout clamps it to [0, offset that right-aligns the
     * last tab] and moves scrollOffset toward it by scrollStep on each pass.
     */
    private float targetOffset = 0;
    /**
     * 当前选中的与它后面的item的滑动距离
     */
    private double selectedOffsetRatio = 0;
    /**
     * 选择项
     */
    private int selectedIndex = 0;
    /**
     * 默认文字尺寸
     */
    private float tabTextSize = 14;
    /**
     * 默认文字颜色文字
     */
    private int normalTextColor = getResources().getColor(R.color.font_main);
    /**
     * tab item 的点击事件
     */
    private OnTabItemClickListener onTabItemClickListener;
    /**
     * 选中与未选中文字的缩放差值
     */
    private double scaleDelta = 0.3;
    /**
     * 上下文
     */
    private Context context;
    /**
     * tab说明文字列表
     */
    private List<String> tabContents;
    /**
     * 上一次触摸点横坐标
     */
    private float lastTouchX = 0;
    /**
     * 首次按下的触摸点横坐标
     */
    private float downX = 0;


    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Spacing and the default step are converted from dp here; smoothScrollTo may later
        // replace scrollStep.
        tabSpacing = DensityUtils.dpToPx(context, 20);
        scrollStep = DensityUtils.dpToPx(context, 6);

        // Each layout pass moves scrollOffset one step, and this listener asks for the next pass
        // while isScrolling is set. The animation therefore runs as a chain of layouts until
        // onLayout clears the flag.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 滚动过程中持续请求布局，逐步推进滚动
                if (isScrolling) {
                    requestLayout();
                }
            }
        });
    }

    /**
     * @param index 下标
     * @return 使该tab显示在右端所需的滚动距离
     */
    private int getCenterOffset(int index) {
        // Returns the scroll that puts the tab's right edge tabSpacing short of the view's right
        // edge: left offset plus tab width plus two spacings, minus the view width. With tag 600,
        // a 100 px tab, spacing 40 and a 500 px view, the result is 600+100+80-500 = 280. A
        // missing child gives 0, and a negative result (all tabs fit) is later clamped to 0 by
        // onLayout.
        View child = getChildAt(index);
        int result = 0;
        if (child != null) {
            Integer width = 0;
            if (child.getTag() != null) {
                width = (Integer) child.getTag();
            }
            result = width + child.getWidth() + tabSpacing * 2 - getWidth();
        }
        return result;
    }

    /**
     * 计算item放大
     *
     * @return 放大缩小的数值
     */
    private double scaleForOffset(double offset) {
        // scaleDelta的数值为点击item放大数值
        return 1 + scaleDelta / 2 - offset * scaleDelta;
    }


    private void setTextScale(TextView target, double scale) {
        target.setScaleX((float) scale);
        target.setScaleY((float) scale);
    }


    /**
     * 是否水平移动标识
     *
     * @param ev 触摸事件
     * @return 滑动标识
     */
    private boolean isHorizontalMove(MotionEvent ev) {
        // Compares against the downX recorded on ACTION_DOWN; more than 5 px of x movement in
        // either direction counts, whatever the vertical movement.
        return Math.abs(ev.getX() - downX) > 5;
    }


    /**
     * 滚动到坐标
     *
     * @param offset 滚动距离
     */
    private void smoothScrollTo(int offset) {
        // 如果滑动距离大于800个像素点时，加大每次滑动的步长
        if (Math.abs(scrollOffset - offset) > 800) {
            // A long jump moves 1/20 of the distance per pass, so 1200 px gives steps of 60; a
            // shorter jump uses the fixed 6 dp step.
            scrollStep = (int) (Math.abs(scrollOffset - offset) / 20);
        } else {
            scrollStep = DensityUtils.dpToPx(context, 6);
        }
        targetOffset = offset;
        isScrolling = true;
        requestLayout();
    }


    /**
     * 滚动到tab位置。
     *
     * @param position tab<pre>下标</pre>
     */
    private void scrollToTab(int position) {
        // A new scroll target is chosen only when the tab or a neighbour is off screen. Index 0 or
        // below scrolls fully left, and the last tab or beyond is right-aligned. A hidden left
        // neighbour is scrolled to its own left offset, and a hidden right neighbour is brought to
        // the right edge. When its neighbours are visible the target stays -1, and only a
        // re-layout is requested to update scale and colour.
        selectedIndex = position;
        Integer finalTabLeftOffset = -1;
        if (position <= 0) {
            finalTabLeftOffset = 0;

        } else if (position >= getChildCount() - 1) {

            finalTabLeftOffset = getCenterOffset(position);

        } else if (getChildAt(position - 1) != null && !isTabVisible(position - 1)) {

            finalTabLeftOffset = (Integer) getChildAt(position - 1).getTag();
            // The tag is null only before onMeasure has run, so position 0 is used in that case.
            if (finalTabLeftOffset == null) finalTabLeftOffset = 0;

        } else if (getChildAt(position + 1) != null && !isTabVisible(position + 1)) {
            finalTabLeftOffset = getCenterOffset(position + 1);
        }
        if (finalTabLeftOffset >= 0) {
            smoothScrollTo(finalTabLeftOffset);
        } else {
            requestLayout();
        }
    }

    /**
     * 判断该view是否显示。
     *
     * @param position tab<pre>下标</pre>
     * @return tab是否为显示
     */
    private boolean isTabVisible(int position) {
        boolean result = false;
        if (getChildAt(position) != null) {
            Integer tabLeftOffset = (Integer) getChildAt(position).getTag();
            if (tabLeftOffset != null) {
                // A tab counts as visible when its left offset lies between scrollOffset and
                // scrollOffset plus the view width, less two spacings and its own width, meaning
                // the whole tab with its spacing fits on screen. With width 500, spacing 20, a 100
                // px tab and scroll 0, offsets 0 to 360 are visible.
                int rightBound = (getWidth() - tabSpacing * 2 - getChildAt(position).getWidth()); // 范围值：左边变量上限
                result = tabLeftOffset >= scrollOffset && tabLeftOffset <= scrollOffset + rightBound;
            }
        }
        return result;
    }

    /**
     * 根据资源获取颜色值
     *
     * @param id 资源id
     * @return 颜色值
     */
    private int getColorById(int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Past the halfway point of a move from the selected page, selection jumps to the next tab and
     * the ratio turns negative (offset minus 1); starting from tab 2, an offset of 0.7 selects tab
     * 3 with ratio -0.3. Going back below half from the previous position selects the previous tab
     * with a positive ratio. Any other position, such as after a jump, selects that tab directly.
     */
    public void onPageScrolled(int position, float positionOffset) {

        if (position == selectedIndex) {
            // 从左到右的滑动
            if (positionOffset > 0.5) {
                // 向右滑动时自动滚动中心
                scrollToTab(selectedIndex + 1);
                selectedOffsetRatio = positionOffset - 1;
            } else {
                selectedOffsetRatio = positionOffset;
            }
        } else if (position == selectedIndex - 1) {
            // 从右到左的滑动
            if (positionOffset >= 0.5) {
                selectedOffsetRatio = positionOffset - 1;
            } else {
                scrollToTab(selectedIndex - 1);
                selectedOffsetRatio = positionOffset;
            }
        } else {
            scrollToTab(position);
        }
        requestLayout();
    }

    /**
     * @return tab<pre>文字列表</pre>
     */
    public List<String> getTabContents() {
        return tabContents;
    }

    /**
     * 重写父类 TabView的拦截方法
     * <pre>子view不做处理，只做自己事件处理</pre>
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // DOWN only records downX and is not taken, so taps still reach the tab views; a MOVE of
        // more than 5 px sideways is taken so the drag scrolls the strip.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 获取按下的横坐标位置
                downX = ev.getX();
                return super.onInterceptTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                return isHorizontalMove(ev);
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * 布局滑动事件，
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Keeps scrollOffset between 0 and the offset that right-aligns the last tab. When all
        // tabs fit, that offset is negative and the second check wins, so the strip stays at 0.
        int finalLastOffset = getCenterOffset(getChildCount() - 1);
        if (scrollOffset > finalLastOffset) scrollOffset = finalLastOffset;
        if (scrollOffset < 0) scrollOffset = 0;

        // 从左到右布局，没有超出屏幕不开启拖动
        int leftOffset = (int) -scrollOffset;
        // Each tab starts tabSpacing after the previous tab's right edge, is shifted left by
        // scrollOffset, and is centred vertically.
        for (int i = 0; i < getChildCount(); i++) {

            int itemHeight = getChildAt(i).getMeasuredHeight();
            int itemWidth = getChildAt(i).getMeasuredWidth();

            int top = (getMeasuredHeight() - itemHeight) / 2;

            int left = leftOffset + tabSpacing;
            int right = left + itemWidth;

            getChildAt(i).layout(left, top, right, top + itemHeight);
            leftOffset = right;

            // Every child is taken to be a TextView, as setTabContents creates them.
            TextView currentChildTextView = (TextView) getChildAt(i);

            // scaleForOffset returns 1 + scaleDelta/2 - offset*scaleDelta, so with scaleDelta 0.3
            // an offset of 0 gives 1.15 and an offset of 1 gives 0.85. A positive ratio shrinks
            // the selected tab and grows the next one; a negative ratio does the same with the
            // previous tab. A ratio of 0.4 gives 1.03 for the selected tab and 0.97 for the next,
            // and all other tabs stay at 0.85.
            if (selectedOffsetRatio >= 0) {
                if (selectedIndex == i) {
                    setTextScale(currentChildTextView, scaleForOffset(selectedOffsetRatio));
                } else if (selectedIndex + 1 == i) {
                    setTextScale(currentChildTextView, scaleForOffset(1 - selectedOffsetRatio));
                } else {
                    setTextScale(currentChildTextView, scaleForOffset(1));
                }
            } else if (selectedOffsetRatio < 0) {
                if (selectedIndex == i) {
                    setTextScale(currentChildTextView, scaleForOffset(-selectedOffsetRatio));
                } else if (selectedIndex - 1 == i) {
                    setTextScale(currentChildTextView, scaleForOffset(1 + selectedOffsetRatio));
                } else {
                    setTextScale(currentChildTextView, scaleForOffset(1));
                }
            }
            if (selectedIndex == i) {
                // 选中颜色
                currentChildTextView.setTextColor(getColorById(R.color.primary));
            } else {
                currentChildTextView.setTextColor(normalTextColor);
            }
        }

        // The target is clamped the same way, once the tabs have their widths.
        int lastEndOffset = getCenterOffset(getChildCount() - 1);
        if (targetOffset > lastEndOffset) targetOffset = lastEndOffset;
        if (targetOffset < 0) targetOffset = 0;
        // Children were already placed with the old scrollOffset, so each step shows on the next
        // pass. The step stops exactly on the target, and isScrolling is cleared only on the pass
        // after it arrives, which lets the listener request one last layout there.
        if (isScrolling) {
            if (scrollOffset < targetOffset) {
                scrollOffset += scrollStep;
                if (scrollOffset > targetOffset) {
                    scrollOffset = targetOffset;
                }
            } else if (scrollOffset > targetOffset) {
                scrollOffset -= scrollStep;
                if (scrollOffset < targetOffset) {
                    scrollOffset = targetOffset;
                }
            } else {
                isScrolling = false;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each tab is measured unconstrained, and its running left offset (spacing plus widths
        // before it, starting at 0) is stored in its tag. With spacing 20 and widths 80 and 100,
        // the tags are 0 and 100.
        int measureHeight = -1;
        int leftOffset = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(0, 0);
            getChildAt(i).setTag(leftOffset);
            leftOffset += tabSpacing;
            measureHeight = Math.max(measureHeight, getChildAt(i).getMeasuredHeight());
            leftOffset += getChildAt(i).getMeasuredWidth();
        }
        // An EXACTLY height is used when it is at least the tallest tab's height; otherwise the
        // height is that of the tallest tab. The width always takes the spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST) {
            measureHeight = Math.max(measureHeight, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measureHeight);
    }

    /**
     * 滑动事件，更新布局，实现滑动功能
     *
     * @param event 事件
     * @return 是否消费，false不不消费，true消费；
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Consuming DOWN makes the drag arrive here. Each MOVE shifts scrollOffset by the finger's
        // x change (a rightward drag lowers it) and re-lays out; lastTouchX 0 marks the first
        // move, which only records the position.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // 上一次触摸点不为0,更新滚动位置
                if (lastTouchX != 0) {
                    scrollOffset -= event.getX() - lastTouchX;
                    requestLayout();
                }
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset so the first move of the next gesture does not jump.
                lastTouchX = 0;
                downX = 0;
                break;
        }
        return super.onTouchEvent(event);
    }


    public void setOnTabItemClickListener(OnTabItemClickListener listener) {
        onTabItemClickListener = listener;
    }


    /**
     * 设置选中项
     *
     * @param index tab<pre>选中项</pre>
     */
    public void setSelectedIndex(int index) {
        // Clears any partial blend so the chosen tab shows at the full selected scale of 1 +
        // scaleDelta/2.
        selectedOffsetRatio = 0;
        scrollToTab(index);
    }


    /**
     * 设置tab文字内容列表
     * <pre>有几个文字就添加几个tabView</pre>
     *
     * @param tabs 文字内容列表
     */
    public void setTabContents(List<String> tabs) {
        // Replaces all tabs. Each click handler captures its list position and reads
        // onTabItemClickListener at click time, so a listener set later is still used.
        tabContents = tabs;
        removeAllViews();
        int index = 0;
        for (String tabText : tabs) {
            final TextView textView = new TextView(context);
            // Padding is raw pixels, unlike the dp-converted spacing.
            textView.setPadding(20, 20, 20, 20);
            textView.setGravity(Gravity.CENTER);
            textView.setText(tabText);
            textView.setTextSize(tabTextSize);
            textView.setTextColor(normalTextColor);
            addView(textView);
            final int position = index;
            textView.setOnClickListener(view -> {
                if (onTabItemClickListener != null) {
                    onTabItemClickListener.onItemClick(textView, position);
                }
            });

            index++;
        }

    }


    public interface OnTabItemClickListener {
        void onItemClick(View item, int position);
    }
}
