/*
 * Numeric keyboard whose header shows a title, cancel and complete buttons and a list of BOM
 * products edited through AssembleAdapter. Digit, decimal and delete keys reach the adapter
 * through the InputCallback from getNumericListener, and clear calls adapter.clearInput. Confirm,
 * from the keypad or the complete button, hides the keyboard, saves the adapter's changes and
 * notifies OnConfirmListener. Until setProductItems supplies an adapter, null checks make the
 * input keys do nothing. setProductItems also sizes the list after layout so it fits above the
 * keypad.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.keyboard.adapter.AssembleAdapter;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.modcore.model.ProductItem;

import java.util.HashMap;
import java.util.List;

/**
 * 描述: BOM品的键盘.<br/>
 */
public class ProductBomKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener {

    private Context context;
    private View contentView;
    private TextView titleView;

    private AssembleAdapter adapter;
    private RecyclerView productRecyclerView;
    private InputCallback numericListener;

    private OnConfirmListener confirmListener;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public ProductBomKeyboard(Context context) {
        this(context, null);
    }

    public ProductBomKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductBomKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflated without a parent, so layout params are set by hand below; the same MATCH_PARENT
        // by WRAP_CONTENT params are also applied to this keyboard view.
        contentView = LayoutInflater.from(context).inflate(R2.layout.widget_product_assemble_keyboard, null);
        ImageView cancelView = (ImageView) contentView.findViewById(R2.id.assemble_cancel_iv);
        TextView completeView = (TextView) contentView.findViewById(R2.id.assemble_complete_tv);
        titleView = (TextView) contentView.findViewById(R2.id.assemble_name_tv);
        productRecyclerView = (RecyclerView) contentView.findViewById(R2.id.assemble_product_rv);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(layoutParams);
        setLayoutParams(layoutParams);

        float paddingStart = context.getResources().getDimension(R2.dimen.activity_horizontal_margin);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        productRecyclerView.setLayoutManager(layoutManager);
        // The divider decoration gets the horizontal padding as its left margin,
        // and the list height below reserves 1dp per gap between rows.
        HorizontalDividerItemDecoration divider = new HorizontalDividerItemDecoration.Builder(context)
                .drawable(R2.drawable.divider_horizontal_shape)
                .margin((int) paddingStart, 0)
                .build();
        productRecyclerView.addItemDecoration(divider);
        productRecyclerView.setHasFixedSize(true);

        setHeaderView(contentView);
        // Creates the input callback now so numericListener is not null when bindShadowClick
        // passes it to show.
        getNumericListener();

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides without calling saveChanges or the confirm listener.
                hide();
            }
        });

        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Complete runs the same path as the keypad's confirm key; onConfirm does not use
                // the two view arguments.
                onConfirm(null, null);
            }
        });

        setOnKeyboardListener(this);
    }

    /**
     * Shows the keyboard with the header view and this keyboard's input callback, through the
     * inherited show.
     */
    public void bindShadowClick() {
        show(contentView, numericListener);
    }

    @Override
    public void onFunction(View view, View parent) {}

    @Override
    public void onClear(View view, View parent) {
        if (adapter != null) {
            adapter.clearInput();
        }
    }

    /**
     * Each call builds a fresh adapter from the given list and cache, and replaces the layout
     * listener added by the previous call.
     */
    public void setProductItems(List<ProductItem> productItemList, HashMap<Long, ProductItemBean> cachedBomProductList) {
        adapter = new AssembleAdapter(context, productItemList, cachedBomProductList);
        productRecyclerView.setAdapter(adapter);

        // Item height is only known after layout, so sizing waits for a global layout pass; the
        // listener stays until the next setProductItems and reruns on every later layout, so only
        // a changed height is set, as setting it asks for another layout.
        if (layoutListener != null) {
            // Removing the earlier listener keeps a single sizing listener registered, tied to the
            // current adapter.
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Skips sizing while the list is empty or no positive row height is
                        // reported, leaving the current height for a later layout pass.
                        if (adapter.getItemCount() > 0) {
                            int itemHeight = adapter.getItemHeight();

                            if (itemHeight > 0) {
                                int contentHeight = itemHeight * adapter.getItemCount();
                                ViewGroup.LayoutParams layoutParams = productRecyclerView.getLayoutParams();
                                int oldHeight = layoutParams.height;
                                // Example: 5 rows of 120px with 1dp = 3px give 600 + 4 × 3 =
                                // 612px.
                                layoutParams.height = contentHeight + (adapter.getItemCount() - 1) * DensityUtils.dpToPx(context, 1);

                                int extra = DensityUtils.dpToPx(context, 230);
                                int height = getResources().getDimensionPixelOffset(R2.dimen.action_bar_height);
                                int margin = ScreenUtils.getStatusBarHeight(getContext());
                                // Space left after status bar, action bar, navigation bar and
                                // 230dp kept for the keypad; this can go negative, so the list
                                // height is floored at one row.
                                int maxHeight = ScreenUtils.getScreenHeight(getContext()) - margin
                                        - extra - height - ScreenUtils.getNavigationBarHeight(getContext());

                                // With that 612px and a maxHeight of 500px the list gets 500px and
                                // scrolls; with a maxHeight of −50px, Math.max lifts the cap to
                                // one row, 120px.
                                layoutParams.height = Math.min(layoutParams.height, Math.max(itemHeight, maxHeight));
                                if (layoutParams.height != oldHeight) {
                                    productRecyclerView.setLayoutParams(layoutParams);
                                }
                            }
                        }

                    }
                };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onConfirm(View view, View parent) {
        // Hides first, so the keyboard closes even with no adapter; the confirm listener is called
        // only after saveChanges.
        hide();
        if (adapter != null) {
            adapter.saveChanges();
        }
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    public InputCallback getNumericListener() {

        // Built once and reused, so every caller gets the same callback; each method reads adapter
        // at call time, so it follows adapters set later by setProductItems.
        if (numericListener == null) {
            numericListener = new InputCallback() {

                @Override
                public void onDelete() {
                    if (adapter != null) {
                        adapter.deleteLast();
                    }
                }

                @Override
                public void onDigit(int digit) {
                    if (adapter != null) {
                        adapter.appendDigit(digit);
                    }
                }

                @Override
                public void onDecimal() {
                    if (adapter != null) {
                        adapter.appendDecimalPoint();
                    }
                }
            };
        }

        return numericListener;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    public void setTitleName(String titleName) {
        titleView.setText(titleName);
    }

    /**
     * Called after the adapter's changes are saved and the keyboard is hidden.
     */
    public interface OnConfirmListener {

        void onConfirm();
    }
}
