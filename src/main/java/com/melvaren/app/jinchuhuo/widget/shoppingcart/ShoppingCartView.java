/*
 * A slide-up cart panel that lists cart transactions in a PinnedSectionListView through
 * CartItemAdapter, and closes when its shadow or header is tapped. setManifests builds a new
 * adapter with the current delete listener. It also adds a global-layout listener that calls
 * adjustListHeight once row views have a real height. adjustListHeight sizes the list to its
 * content, capped to the screen height left over. The pendingLayout flag is shared by that
 * listener, markNeedsLayout and setManifests: setting it asks for one more resize at the next
 * layout pass.
 */
package com.melvaren.app.jinchuhuo.widget.shoppingcart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.util.ScreenUtils;
import com.melvaren.app.jinchuhuo.ui.product.adapter.CartItemAdapter;
import com.melvaren.app.jinchuhuo.widget.PinnedSectionListView;
import com.melvaren.app.jinchuhuo.widget.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.Manifest$ManifestTransaction;

import java.util.List;

/**
 * 购物车视图
 */

public class ShoppingCartView extends FrameLayout implements View.OnClickListener {

    private View rootView;
    private PinnedSectionListView listView;
    private View shadowView;
    private View container;
    private View headerView;

    private Context context;
    private OnDeleteManifestListener deleteListener;
    private List<Manifest$ManifestTransaction> manifests;

    /**
     * Null until setManifests runs; adjustListHeight dereferences it.
     */
    CartItemAdapter adapter;
    boolean pendingLayout = false;

    public ShoppingCartView(Context context) {
        this(context, null);
    }

    public ShoppingCartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShoppingCartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // With attachToRoot true, inflate returns this frame itself, so rootView is this view and
        // bindViews searches the inflated children.
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_shopping_cart_view, this, true);
        bindViews();
        setListeners();
    }

    private void bindViews() {
        listView = (PinnedSectionListView) rootView.findViewById(R.id.widget_shopping_cart_lv);
        shadowView = rootView.findViewById(R.id.widget_shopping_cart_shadow_view);
        container = rootView.findViewById(R.id.widget_shopping_cart_container);
        headerView = rootView.findViewById(R.id.widget_shopping_cart_header_iv);
    }

    /**
     * 调整listView的高度
     */
    final void adjustListHeight() {
        // Takes one item view's height for every row, so rows are assumed to be equally tall.
        int itemHeight = adapter.getItemView().getHeight();
        int itemCount = adapter.getCount();
        int contentHeight = itemCount * itemHeight;

        // 当前控件的布局参数
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // n rows have n - 1 dividers between them. Example: 5 rows of 120 px with a 2 px divider
        // give 600 + 4 * 2 = 608.
        layoutParams.height = contentHeight + (listView.getCount() - 1) * listView.getDividerHeight();

        int bottomLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.height_large);
        int toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
        // 状态栏高度
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getContext());
        // 可用高度
        int screenHeight = ScreenUtils.getScreenHeight() - statusBarHeight - bottomLayoutHeight - toolbarHeight - ScreenUtils.getNavigationBarHeight(getContext());

        int headerHeight = headerView.getHeight();

        // Caps the list so that the header plus the list fit. Example: 1500 px available, a 200 px
        // header and 1600 px of content give a list of 1300.
        if (layoutParams.height > screenHeight - headerHeight) {
            layoutParams.height = screenHeight - headerHeight;
        }
        listView.setLayoutParams(layoutParams);
    }

    private void setListeners() {
        shadowView.setOnClickListener(this);
        headerView.setOnClickListener(this);
        headerView.setOnTouchListener(new TouchFeedbackListener());
    }

    public void markNeedsLayout() {
        pendingLayout = true;
    }

    public void setManifests(List<Manifest$ManifestTransaction> manifests, int rate) {
        this.manifests = manifests;

        adapter = new CartItemAdapter(this, context, this.manifests, rate);
        // The delete listener is handed over only here, so setOnDeleteManifestListener must be
        // called before setManifests to reach this adapter.
        adapter.setOnDeleteManifestListener(deleteListener);
        listView.setAdapter(adapter);

        pendingLayout = true;
        // Runs on layout passes. The guards below skip the resize when the list is empty, when
        // none is pending, or while rows are not yet measured (height 0), and retry on a later
        // pass.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int itemCount = adapter.getCount();
                if (itemCount <= 0 || !pendingLayout) {
                    return;
                }
                int itemHeight = adapter.getItemView().getHeight();
                if (itemHeight > 0) {
                    // 标记值，避免重复调整listView的高度
                    pendingLayout = false;
                    adjustListHeight();
                }
            }
        });
    }

    /**
     * Fades the shadow in from 0.7 alpha and slides the container up by its measured height with
     * an overshoot, then makes the panel visible.
     */
    public void show() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1);
        alphaAnimation.setDuration(400);
        shadowView.startAnimation(alphaAnimation);

        TranslateAnimation animation = new TranslateAnimation(0, 0, container.getMeasuredHeight(), 0);
        animation.setDuration(500);
        animation.setInterpolator(new OvershootInterpolator(1.5f));
        animation.setFillAfter(false);
        container.startAnimation(animation);

        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.widget_shopping_cart_shadow_view:
            case R.id.widget_shopping_cart_header_iv:
                // GONE frees the panel's space; show makes it visible again.
                setVisibility(GONE);
                break;
        }
    }

    /**
     * Affects only adapters built by later setManifests calls.
     */
    public void setOnDeleteManifestListener(OnDeleteManifestListener listener) {
        deleteListener = listener;
    }
}
