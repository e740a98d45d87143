/*
 * Numeric keyboard whose header lists a product's transactions for stock counting or for loss
 * entry, chosen by setProductCountWaste before setTransactions. setTransactions clones the given
 * rows into one of two adapters, and a global-layout listener sizes the list to its rows. The
 * digit, decimal and delete keys come through the lazily built InputCallback and go to whichever
 * adapters exist. onConfirm checks the edited rows and passes them to
 * OnCountingOkListener.onConfirm; the cancel icon hides the keyboard and calls onOk. The
 * unit-price or total-cost choice lives in MmrPrefs, so it carries over between keyboards.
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

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.keyboard.adapter.CountingTransactionAdapter;
import com.melvaren.app.widget.keyboard.adapter.InventoryAdapter;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CountingTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * 盘点键盘组件
 */
public class CountingKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener {

    private CountingKeyboard.OnCountingOkListener okListener;
    private Context context;
    private CountingTransactionAdapter countAdapter;
    private InventoryAdapter wasteAdapter;
    /**
     * Read only by setTransactions, so changing it has no effect on a list already shown.
     */
    private boolean wasteMode = false;
    private View keyboardView2;
    private TextView productNameView, countTitleView, amountOrPriceView;
    private RecyclerView recyclerView;

    private InputCallback inputCallback;


    public CountingKeyboard(Context context) {
        this(context, null);
    }

    public CountingKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountingKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflated with no parent, so it has no layout params until they are set explicitly below.
        keyboardView2  = LayoutInflater.from(context).inflate(R2.LayoutRes.widget_counting_product_keyboard,null);
        ImageView cancelView = (ImageView) keyboardView2.findViewById(R2.IdRes2.cancel_number_keyboard_iv);
        productNameView = (TextView) keyboardView2.findViewById(R2.IdRes2.product_name_title_tv);
        countTitleView = (TextView) keyboardView2.findViewById(R2.IdRes2.product_count_title_tv);
        amountOrPriceView = (TextView) keyboardView2.findViewById(R2.IdRes2.counting_amount_or_price_tv);
        TextView completeView = (TextView) keyboardView2.findViewById(R2.IdRes2.complete_num_keyboard_tv);
        recyclerView = (RecyclerView) keyboardView2.findViewById(R2.IdRes2.product_num_keyboard_rv);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        keyboardView2.setLayoutParams(lp);
        this.setLayoutParams(lp);

        float padding = context.getResources().getDimension(R2.DimenRes.activity_horizontal_margin);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration itemDecoration =
                new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(context)
                        .drawable(R2.DrawableRes2.divider_horizontal_shape)
                        .margin((int) padding, 0)
                        .build();
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);

        setHeaderView(keyboardView2);

        // Builds inputCallback now, so bindShadowClick always has a non-null callback to pass to
        // show().
        getKeyboardListener();

        cancelView.setOnClickListener(view -> {
            hide();
            if (okListener != null) {
                okListener.onOk();
            }
        });

        // The complete button runs the same checks as the keyboard's confirm key, with no views
        // passed in.
        completeView.setOnClickListener(view -> onConfirm(null, null));

        // The header label starts from the stored preference: true shows unit price, false shows
        // total cost.
        final MmrPrefs prefs = new MmrPrefs(context);
        boolean isShowPrice = prefs.isShowPrice();
        if (isShowPrice) {
            amountOrPriceView.setText("单价");
        } else {
            amountOrPriceView.setText("总成本");
        }

        // Clicking the label switches between the two labels and saves the choice; the count
        // adapter is refreshed so its rows are rebound after the change.
        amountOrPriceView.setOnClickListener(view -> {
            if ("总成本".equals(amountOrPriceView.getText())) {
                amountOrPriceView.setText("单价");
                prefs.setShowPrice(true);
            } else if ("单价".equals(amountOrPriceView.getText())) {
                amountOrPriceView.setText("总成本");
                prefs.setShowPrice(false);
            }
            if (countAdapter != null) {
                countAdapter.notifyDataSetChanged();
            }
        });

        setOnKeyboardListener(this);
    }

    /**
     * The list-sizing listener of the current adapter; the previous one is removed when the
     * keyboard is set up for the next product.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private void setCountAdapter(ArrayList<CountingTransaction> list) {
        countAdapter = new CountingTransactionAdapter(context, list);
        recyclerView.setAdapter(countAdapter);
        // Runs on every layout of the header and resizes the list to fit its rows; only a changed
        // height is set, as setting it asks for another layout.
        keyboardView2.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        layoutListener = () -> {
            if (countAdapter.getItemCount() > 0) {
                int itemHeight = countAdapter.getItemHeight();
                if (itemHeight > 0) {
                    int allContentHeight = itemHeight * countAdapter.getItemCount();
                    ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                    int height = params.height;
                    // Row heights plus a 1 dp divider between each pair. For example, 5 rows of
                    // 100 px at 2 px per dp give 500 + 2 * 4 = 508 px.
                    params.height = allContentHeight + DensityUtils.dipToPx(context, 1) * (countAdapter.getItemCount() - 1);

                    // A fixed 230 dp is taken off the screen height, along with the status, action
                    // and navigation bars. For example, 508 px of rows with 400 px left gives
                    // min(508, max(100, 400)) = 400, so the list scrolls.
                    int top = DensityUtils.dipToPx(context, 45 + 45 + 70 + 70);
                    int actionBarHeight = getResources().getDimensionPixelOffset(R2.DimenRes.action_bar_height);
                    int statusBarHeight = ScreenUtils.getStatusBarHeight(getContext());
                    int bottom = ScreenUtils.getScreenHeight(getContext()) - statusBarHeight - top - actionBarHeight - ScreenUtils.getNavigationBarHeight(getContext());

                    // The list never grows past the remaining screen height, nor shrinks below
                    // one row on a short screen. Beyond that it scrolls.
                    params.height = Math.min(params.height, Math.max(itemHeight, bottom));
                    if (params.height != height) {
                        recyclerView.setLayoutParams(params);
                    }
                }
            }
        };
        keyboardView2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Sizes the list the same way as setCountAdapter, but sets the layout params on every pass,
     * even when the height is unchanged.
     */
    private void setCountWasteAdapter(ArrayList<CountingTransaction> list) {
        wasteAdapter = new InventoryAdapter(context, list);
        recyclerView.setAdapter(wasteAdapter);
        keyboardView2.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        layoutListener = () -> {
            if (wasteAdapter.getItemCount() > 0) {
                int itemHeight = wasteAdapter.getItemHeight();
                if (itemHeight > 0) {
                    int allContentHeight = itemHeight * wasteAdapter.getItemCount();
                    ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                    params.height = allContentHeight + DensityUtils.dipToPx(context, 1) * (wasteAdapter.getItemCount() - 1);

                    int top = DensityUtils.dipToPx(context, 45 + 45 + 70 + 70);
                    int actionBarHeight = getResources().getDimensionPixelOffset(R2.DimenRes.action_bar_height);
                    int statusBarHeight = ScreenUtils.getStatusBarHeight(getContext());
                    int bottom = ScreenUtils.getScreenHeight(getContext()) - statusBarHeight - top - actionBarHeight - ScreenUtils.getNavigationBarHeight(getContext());

                    params.height = Math.min(params.height, Math.max(itemHeight, bottom));
                    recyclerView.setLayoutParams(params);
                }
            }
        };
        keyboardView2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Shows the header with the shared input callback, so the digits typed edit the current
     * adapter's rows.
     */
    public void bindShadowClick() {
        show(keyboardView2, inputCallback);
    }

    /**
     * Clears input in both adapters when both have been created.
     */
    @Override
    public void onClear(View entryBtn, View entryView) {
        if (countAdapter != null) {
            countAdapter.clearInput();
        }
        if (wasteAdapter != null) {
            wasteAdapter.clearInput();
        }
    }

    public void setProductName(String productName) {
        productNameView.setText(productName);
    }

    /**
     * The adapters get clone() results, not the caller's objects. An empty list gives an adapter
     * with no rows, and the sizing listener then skips it.
     */
    public void setTransactions(List<CountingTransaction> transactions) {
        ArrayList<CountingTransaction> list = new ArrayList<>();
        for (CountingTransaction countingTransaction : transactions) {
            list.add(countingTransaction.clone());
        }
        if (wasteMode) {
            countTitleView.setText("损耗数量");
            amountOrPriceView.setVisibility(View.GONE);
            setCountWasteAdapter(list);
        } else {
            countTitleView.setText("盘后");
            amountOrPriceView.setVisibility(View.VISIBLE);
            setCountAdapter(list);
        }
    }

    /**
     * In counting mode, the first row that breaks a limit shows a toast and returns with the
     * keyboard still open. Count and price must each be below 10,000,000 and their product below
     * 100,000,000; for example, 5,000 × 30,000 = 150,000,000 is rejected. With neither adapter
     * set, the keyboard only hides.
     */
    @Override
    public void onConfirm(View entryBtn, View entryView) {

        // 库存盘点模式
        if (countAdapter != null) {
            List<CountingTransaction> trans = countAdapter.getTransactions();
            for (CountingTransaction tran : trans) {
                if (tran.productCountAfter >= 10000000) {
                    ToastUtils.showShortToast(this.context, "盘后数量不能超过1千万");
                    return;
                }
                if (tran.averagePriceAfter >= 10000000) {
                    ToastUtils.showShortToast(this.context, "盘后价格不能超过1千万");
                    return;
                }
                if (tran.productCountAfter * tran.averagePriceAfter >= 100000000) {
                    ToastUtils.showShortToast(this.context, "盘后价格与盘后数量的乘积不能超过1亿");
                    return;
                }
            }

            hide();
            if (okListener != null) {
                hide();
                okListener.onConfirm(trans);
            }
        } else if (wasteAdapter == null) {
            hide();
        }

        // 商品损耗模式
        if (wasteAdapter != null) {
            // In loss mode, any negative productCountAfter blocks the confirm. The keyboard hides
            // only when a listener exists, so with no listener it stays open.
            boolean valid = true;
            List<CountingTransaction> trans = wasteAdapter.getItems();
            for (CountingTransaction tran : trans) {
                if (tran.productCountAfter < 0) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                if (okListener != null) {
                    okListener.onConfirm(trans);
                    hide();
                }
            } else {
                ToastUtils.showLongToast(context, "损耗数量不能大于库存，请重新输入");
            }
        }
    }

    @Override
    public void onFunction(View entryBtn, View entryView) {

    }

    /**
     * Builds the callback once and returns the same instance afterwards. Each key goes to both
     * adapters if both exist, using each adapter's own method names.
     */
    public InputCallback getKeyboardListener() {
        if (inputCallback == null) {
            inputCallback = new InputCallback() {
                @Override
                public void onDigit(int value) {
                    if (countAdapter != null) {
                        countAdapter.appendDigit(value);
                    }
                    if (wasteAdapter != null) {
                        wasteAdapter.appendDigit(value);
                    }
                }

                @Override
                public void onDecimal() {
                    if (countAdapter != null) {
                        countAdapter.appendDot();
                    }
                    if (wasteAdapter != null) {
                        wasteAdapter.appendDecimalPoint();
                    }
                }

                @Override
                public void onDelete() {
                    if (countAdapter != null) {
                        countAdapter.deleteDigit();
                    }
                    if (wasteAdapter != null) {
                        wasteAdapter.deleteLast();
                    }
                }
            };
        }

        return inputCallback;
    }

    public void setOnClickOkListener(CountingKeyboard.OnCountingOkListener okListener) {
        this.okListener = okListener;
    }

    /**
     * Must be called before setTransactions for the new mode to take effect.
     */
    public void setProductCountWaste(boolean wasteMode) {
        this.wasteMode = wasteMode;
    }

    /**
     * 库存盘点监听器
     */
    public interface OnCountingOkListener {

        void onOk();

        void onConfirm(List<CountingTransaction> transactions);
    }
}
