/*
 * A horizontal strip that keeps its children as item/divider pairs and sizes every item to
 * 1/maxDisplay of the width, with height equal to that share. Each layout pass removes the pooled
 * placeholders and the more view, inserts a divider after any item lacking one, then resizes items
 * and hides the invisible ones together with their dividers. It then adds the more view in the
 * last slot when visible items exceed maxDisplay, fills the gap with blank placeholders when there
 * are fewer, or hides itself and the linked title when there are none. onMeasure fixes the height
 * to width/maxDisplay.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.widget.permission.MMRLinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义流线性布局view
 * 默认显示4项，每项后跟一条分割线，超出时显示更多按钮
 */
public class GridLinearLayout extends MMRLinearLayout {

    /** 更多 */
    private View moreItemView;
    /** 占位显示项view */
    private List<View> itemViews = new ArrayList<>();
    /** 占位显示项后的竖线 */
    private List<View> itemDividers = new ArrayList<>();
    /**
     * Created the first time the more view is shown, then reused.
     */
    private View moreItemDivider;
    /**
     * Number of slots in the strip; also the divisor for item width and strip height.
     */
    private int maxDisplay = 4;
    private View relativeTitleView;

    public GridLinearLayout(Context context) {
        super(context);
        initView(context);
    }

    public GridLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressWarnings("unused")
    public GridLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 生成显示项view
     * @param width view宽度
     */
    private View createItemView(int width) {
        // A brand-new View has no layout params yet, so the first branch is the one that runs.
        View view = new View(getContext());
        LinearLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(width,LayoutParams.MATCH_PARENT);
        }else {
            layoutParams.width = width;
            layoutParams.height = LayoutParams.MATCH_PARENT;
        }
        // Zero weight makes LinearLayout use the fixed width instead of sharing leftover space.
        layoutParams.weight = 0;
        view.setLayoutParams(layoutParams);
        view.setBackgroundResource(R.color.white);
        view.setVisibility(VISIBLE);
        return view;
    }

    private void initView(Context context) {

        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.white);
        addPlaceholders();
    }

    /**
     * 补充空占位view
     */
    private void addPlaceholders() {
        // Tops the pools up to maxDisplay-1 pairs and keeps existing entries, so raising
        // maxDisplay only adds the difference.
        for (int i = itemViews.size(); i < maxDisplay-1; i++) {
            itemViews.add(createItemView(MATCH_PARENT));
            itemDividers.add(new DividerView(getContext()));
        }
    }

    private void removePlaceholders() {
        // Removes the more view and every pooled placeholder and divider, so each layout pass
        // rebuilds from the caller's own items.
        removeView(moreItemView);
        removeView(moreItemDivider);
        int size = itemDividers.size();
        for (int i = 0; i < size; i++) {
            removeView(itemDividers.get(i));
            removeView(itemViews.get(i));
        }
    }

    /**
     * 插入分割线 预留用作过度，避免UI子控件数目没有调整到最终状态
     */
    private void insertDividers() {
        // After any non-divider whose next child is not a divider, inserts a new divider; count
        // and i are bumped to step past it. For example, [A, B, div] becomes [A, div, B, div].
        // addViewInLayout adds it without requesting another layout.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (!(getChildAt(i) instanceof DividerView)) {
                if (!(getChildAt(i+1) instanceof DividerView)) {
                    DividerView dividerView = new DividerView(getContext());
                    addViewInLayout(dividerView,i+1,dividerView.getLayoutParams());
                    count +=1;
                    i = i+1;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // 移除占位view
        removePlaceholders();

        // 插入分割线
        insertDividers();

        int width = getMeasuredWidth();
        // Width minus the maxDisplay-1 divider pixels is split among the items. For example, width
        // 400 with 4 slots gives (400-3)/4 = 99 wide and 100 high.
        int itemWidth = (width-maxDisplay+1) / maxDisplay;
        int itemHeight = width/maxDisplay;
        // 有效显示item view数目
        int showItems = 0;
        int childCount = getChildCount();
        // 记录可视下标 方便统一布局完全
        int focusIndex = 0;
        // Children are read as pairs: the item at an even index, its divider right after it.
        for (int i = 0; i < childCount/2; i++) {
            // 每次获取子view需要注意重新设置其宽高，否则全部可视情况引起的显示异常
            View chileView = getChildAt(i*2);
            LayoutParams params = (LayoutParams) chileView.getLayoutParams();
            if (params == null) {
                // 处理最开始使用默认的宽高，其他情况，都会被正确的初始化
                params = new LayoutParams(itemWidth,itemHeight);
            }
            params.width = itemWidth;
            params.height = itemHeight;
            params.weight = 0;
            chileView.setLayoutParams(params);

            View divierView = getChildAt(i*2+1);

            if (chileView.getVisibility() == View.VISIBLE) {
                divierView.setVisibility(VISIBLE);
                // Keeps the child index of the last visible item, so placeholders can be inserted
                // right after it.
                focusIndex = i * 2;
                showItems += 1;
            }else {
                // 不可见的item连同其分割线一起隐藏
                divierView.setVisibility(GONE);
                chileView.setVisibility(GONE);
            }
        }
        // 有效数量大于maxDisplay 需要展示“更多”按钮
        if (showItems > maxDisplay && moreItemView != null) {
            LayoutParams params = (LayoutParams) moreItemView.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(itemWidth,itemHeight);
            }else {
                params.width = itemWidth;
                params.height = itemHeight;
            }
            // 最后一个位置+分割线
            addViewInLayout(moreItemView,(maxDisplay-1)*2,params);
            moreItemDivider = moreItemDivider == null ? new DividerView(getContext()) : moreItemDivider;
            addViewInLayout(moreItemDivider,(maxDisplay-1)*2+1,moreItemDivider.getLayoutParams());
        }else if (showItems < maxDisplay && showItems > 0) {
            // 将不足的占位view和divider补全
            for (int i = 0; i < maxDisplay - showItems; i++) {
                View view = itemViews.get(i);
                View divider = itemDividers.get(i);
                LayoutParams params = (LayoutParams) view.getLayoutParams();
                // Pooled placeholders always carry params from createItemView, so the cast result
                // is non-null.
                params.width = itemWidth;
                params.height = itemHeight;
                // 在布局过程中添加，不触发requestLayout
                addViewInLayout(view,(focusIndex/2+i+1)*2,params);
                addViewInLayout(divider,(focusIndex/2+i+1)*2+1,divider.getLayoutParams());
            }
            invalidate();
        }else if (showItems == 0) {
            // 啥都没有，让整个GridLayout消失
            setVisibility(GONE);
        }
        // The parent places the children using the widths and heights set above.
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 高度按宽度和最大展示数目计算
        int width = getMeasuredWidth();
        // Height is one item's share of the width, so items come out square apart from the divider
        // pixels.
        setMeasuredDimension(width,width/maxDisplay);
    }

    /**
     * 设置最大展示数目
     */
    public void setMaxDisplay(int maxDisplay) {
        // Values of 2 or less fall back to 4.
        if (maxDisplay <= 2) {
            this.maxDisplay = 4;
        }else {
            this.maxDisplay = maxDisplay;
        }
        addPlaceholders();
        invalidate();
    }

    public void setMoreItemOnClickListener(OnClickListener onClickListener) {
        if (moreItemView != null) {
            moreItemView.setOnClickListener(onClickListener);
        }
    }

    public void setMoreItemView(int viewId) {
        // Inflated without being attached; onLayout adds it only when the visible items exceed
        // maxDisplay.
        moreItemView = LayoutInflater.from(getContext()).inflate(viewId,this,false);
        invalidate();
    }

    public void setRelativeTitleView(View relativeTitleView) {
        this.relativeTitleView = relativeTitleView;
    }

    /**
     * 联动关联标题view的可见性
     */
    @Override
    public void setVisibility(int visibility) {

        // The title mirrors every visibility change, including the GONE that onLayout sets when no
        // items are visible.
        if (relativeTitleView != null) {
            relativeTitleView.setVisibility(visibility);
        }

        super.setVisibility(visibility);
    }
}
