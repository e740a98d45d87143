/*
 * Numeric keyboard with a header panel for entering a product quantity spread over the product's
 * assisting units. setProduct shows the stock in the main unit and, for each other unit, its ratio
 * and how many of that unit the stock can make. It then drops main-unit transactions and builds an
 * AssemblingAdapter over the rest. Digit, decimal and delete keys reach that adapter through the
 * InputCallback. Complete hides the keyboard and hands the adapter's transactions to the listener,
 * and cancel hides it and calls onCancel. With a listener set, setProduct must run before
 * confirming, because adapter stays null until then.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.ui.base.R2;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.widget.assembling.AssemblingAdapter;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;

import java.util.Iterator;
import java.util.List;

/**
 * 描述：自定义键盘
 */
public class AssemblingKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener,
        AssemblingAdapter.OnProductSelectListener {

    private Context context;

    private ImageView cancelView;
    private TextView nameView;
    private TextView completeView;
    private TextView unitView;
    private LinearLayout ratioLayout;
    private RecyclerView recyclerView;

    /**
     * Resolved once in the constructor and applied to every ratio line setProduct creates.
     */
    private int fontGrayColor;

    /**
     * Inflated once, given to the base view as its header, and passed again to show.
     */
    private View headerView;

    /**
     * Kept so that a later setProduct can remove the earlier listener instead of stacking another
     * one on the same observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Null until setProduct runs; the key callback and onClear check for that.
     */
    private AssemblingAdapter adapter;

    private AssemblingKeyboardListener listener;

    private InputCallback callback;

    public AssemblingKeyboard(Context context) {
        this(context, null);
    }

    public AssemblingKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, and the header, divider and click handlers are built once.
     */
    public AssemblingKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        this.fontGrayColor = ContextCompat.getColor(this.context, AppResources.InnerColor.font_gray);

        initViews();
    }

    private void initViews() {
        headerView = LayoutInflater.from(context).inflate(AppResources.LayoutRes
                .widget_assembling_keyboard_view, null);

        cancelView = (ImageView) headerView.findViewById(AppResources.IdRes2.cancel_iv);
        nameView = (TextView) headerView.findViewById(AppResources.IdRes2.name_tv);
        completeView = (TextView) headerView.findViewById(AppResources.IdRes2.complete_tv);
        unitView = (TextView) headerView.findViewById(AppResources.IdRes2.size_inventory_main_unit_tv);
        ratioLayout = (LinearLayout) headerView.findViewById(AppResources.IdRes2.ratio_unit_assist_ly);
        recyclerView = (RecyclerView) headerView.findViewById(AppResources.IdRes2.size_real_assembling_rv);

        // The header was inflated without a parent, so it has no layout params; full width and
        // wrapped height are given to both the header and this view.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);
        setLayoutParams(params);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration dividerItemDecoration = new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
                .Builder(context).drawable(R2.DrawableRes2.divider_horizontal_shape)
                .build();
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The RecyclerView's size is not driven by its contents; its height is set explicitly by
        // the layout listener in setProduct.
        recyclerView.setHasFixedSize(true);

        setHeaderView(headerView);

        // Must run before bindShadowClick, which passes callback to show.
        initCallback();

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        completeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The complete button takes the same path as the keyboard's confirm key, with no
                // views passed.
                onConfirm(null, null);
            }
        });

        // Routes the keyboard's clear, confirm and function keys to this object's overrides.
        setOnKeyboardListener(this);
    }

    private void initCallback() {
        // The guard keeps a single callback; it always reads the current adapter field, so it
        // follows each new adapter from setProduct.
        if (callback == null) {
            callback = new InputCallback() {

                @Override
                public void onDecimal() {
                    if (adapter != null) {
                        adapter.appendDecimalPoint();
                    }
                }

                @Override
                public void onDigit(int digit) {
                    if (adapter != null) {
                        adapter.appendDigit(digit);
                    }
                }

                @Override
                public void onDelete() {
                    if (adapter != null) {
                        adapter.deleteLastDigit();
                    }
                }
            };
        }
    }

    /**
     * Shows the keyboard with the header, so key presses are forwarded to the adapter through
     * callback.
     */
    public void bindShadowClick() {
        show(headerView, callback);
    }

    @Override
    public void onClear(View becomeVisibleView, View becomeGoneView) {
        // The clear key clears the adapter's input rather than a local buffer.
        if (adapter != null) {
            adapter.clearInput();
        }
    }

    /**
     * Removes main-unit transactions from the caller's list in place, and needs at least one
     * transaction left, since the first one is read.
     */
    public void setProduct(Product product, InventoryDetail inventoryDetail, List<Manifest.ManifestTransaction> transactions) {
        // 一级：显示单位
        unitView.setText(NumberUtils.formatTwoDecimals(inventoryDetail.currentTotalCount) + product.unit);

        // 二级
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Without this, each repeat call would add the ratio lines again under the old ones.
        ratioLayout.removeAllViews();

        StringBuilder sb = new StringBuilder();
        for (ProductItem item : product.productItems) {

           // One builder is reused for every unit, so it is emptied before each line.
           if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }

            // Only units other than the main unit get a ratio line.
            if (!item.unitUUID.equals(product.unitUUID)) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(lp);

                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(fontGrayColor);
                textView.setTextSize(13);
                sb.append("1").append(item.unitName).append(" = ").append(item.ratio).append(product.unit);

                sb.append("(可拼");

                // For example, stock 30 and ratio 12 give 2.5; a unit with unitDigits 0 then shows
                // 2, since the int cast truncates.
                double remainAssistUnitCount = inventoryDetail.currentTotalCount / item.ratio;
                remainAssistUnitCount = NumberUtils.floorToDecimals(remainAssistUnitCount, 2);
                if (item.unitDigits == 0) {
                    sb.append((int) remainAssistUnitCount);
                } else {
                    sb.append(remainAssistUnitCount);
                }
                sb.append(item.unitName);
                sb.append(")");

                textView.setText(sb.toString().trim());
                ratioLayout.addView(textView);
            }
        }

        //去除主单位
        Iterator<Manifest.ManifestTransaction> iterator = transactions.iterator();
        // Removing through the iterator lets the list shrink while it is being walked, without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            Manifest.ManifestTransaction next = iterator.next();
            if (next.getProductUnitUUID().equals(product.unitUUID)) {
                iterator.remove();
            }
        }

        // A new adapter replaces any earlier one, dropping its input; the key callback picks it up
        // through the field.
        adapter = new AssemblingAdapter(context, product, inventoryDetail, transactions);
        adapter.setOnSelectListener(this);
        // The first remaining transaction's unit decides whether the decimal key starts out
        // enabled.
        Manifest.ManifestTransaction manifestTransaction = transactions.get(0);
        onProductSelected(adapter.findProductItem(manifestTransaction));
        recyclerView.setAdapter(adapter);

        // 列表高度按条目计算，并限制在屏幕可用高度内
        if (layoutListener != null) {
            headerView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (adapter.getItemCount() > 0) {
                    int itemWidth = adapter.getItemWidth();
                    // The item width is 0 until rows are measured, so sizing waits for a later
                    // layout pass.
                    if (itemWidth > 0) {
                        int totalHeight = itemWidth * adapter.getItemCount();
                        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                        // Each row is sized as a square of itemWidth, plus 1dp between rows. For
                        // example, 3 rows of 120px with 1dp = 3px give 360 + 6 = 366.
                        int height = totalHeight + DensityUtils.dpToPx(context, 1.0F) * (adapter.getItemCount() - 1);

                        int excitationHeight = DensityUtils.dpToPx(context, 230.0F);
                        // A fixed 230dp, the action bar, the status bar and the navigation bar are
                        // subtracted from the screen height to get the cap.
                        int headHeight = getResources().getDimensionPixelOffset(R2.DimenRes.action_bar_height);

                        // On a short screen this can go negative, so it is floored at one row.
                        int maxRecycleViewHeight = Math.max(itemWidth, ScreenUtils.getScreenHeight(getContext()) - headHeight - excitationHeight
                                - ScreenUtils.getStatusBarHeight(getContext()) - ScreenUtils.getNavigationBarHeight(getContext()));

                        // Set only when it changes: setting it asks for another layout, which
                        // calls this listener again.
                        if (layoutParams.height != Math.min(height, maxRecycleViewHeight)) {
                            layoutParams.height = Math.min(height, maxRecycleViewHeight);
                            recyclerView.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        };
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * 产品单位被一选中的回调
     *
     * @param productItem 一选中的产品单位
     */
    @Override
    public void onProductSelected(ProductItem productItem) {
        // 有小数才允许点，无小数不允许点
        if (productItem != null) {
            // Units with no decimal digits disable the point key; a null unit leaves it enabled.
            if (productItem.unitDigits == 0) {
                getNumericKeyboardView().setPointClickable(false);
            } else {
                getNumericKeyboardView().setPointClickable(true);
            }
        } else {
            getNumericKeyboardView().setPointClickable(true);
        }

    }

    public void setTitle(String title) {
        nameView.setText(title);
    }

    @Override
    public void onConfirm(View becomeVisibleView, View becomeGoneView) {
        // Hides first, then reads the adapter's transactions; adapter is used without a null
        // check.
        hide();
        if (listener != null) {
            List<Manifest.ManifestTransaction> transactions = adapter.getTransactions();
            listener.onComplete(transactions);
        }
    }

    /**
     * The function key does nothing on this keyboard.
     */
    @Override
    public void onFunction(View becomeVisibleView, View becomeGoneView) {

    }

    /**
     * May be null, in which case cancel and complete only hide the keyboard.
     */
    public void setKeyboardListener(AssemblingKeyboardListener listener) {
        this.listener = listener;
    }


    /**
     * onComplete gets the adapter's transactions after the keyboard hides; onCancel follows a hide
     * from the cancel icon.
     */
    public interface AssemblingKeyboardListener {
        void onComplete(List<Manifest.ManifestTransaction> transactions);

        void onCancel();
    }

}
