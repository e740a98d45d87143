/*
 * Implements an on-screen numeric keypad that edits the count, price or amount of one product's
 * order rows, plus a display path for a discount factor. setTransactionsWithMode has to run before
 * any key is pressed: it clones the given beans into transactions, builds the inner SkuListAdapter
 * that digit keys write through, and sizes the list once after layout. Each key press edits the
 * shared inputBuffer in onClick, which then trims it and calls commitInput to write the parsed
 * value into every active row. The adapter holds which rows are checked and which are active, and
 * which column is being edited. An optional KeyboardListener hears each key, delete, clear and
 * close, and can refuse the OK key.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.Manifest.ManifestTransaction;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the inflated keypad as its only child and handles clicks for all keys, the title and the
 * select-all box.
 */
public class ProductKeyboardView extends FrameLayout implements View.OnClickListener {

    /**
     * May stay null; every call on it is guarded, so the keypad also works with no listener set.
     */
    private KeyboardListener keyboardListener;

    // 首次布局
    private boolean firstLayout = false;
    // 单据模式
    private int transactionMode;
    // 是否显示库存
    private int stockMode;
    // 键盘模式（输入折扣还是输入商品数量/价格）
    private int inputMode;
    // 折扣
    private double discount = 1;

    /**
     * Holds the results of clone() on each bean passed to setTransactionsWithMode; the adapter
     * shows and edits these rows, and canConfirm receives this list.
     */
    private List<TransactionBean> transactions = new ArrayList<>();

    /**
     * Stays null until setTransactionsWithMode runs, and a new adapter replaces it on each call,
     * resetting the selection to row 0.
     */
    private SkuListAdapter skuAdapter;

    private RelativeLayout rootLayout;

    private View titleView;

    private LinearLayout keyLayout;

    private View typeInContainer;

    private TextView leftTitleView;

    private TextView middleTitleView;

    private TextView priceTitle;

    private CheckBox selectAllCheckBox;

    private ListView skuListView;

    private View skuListTitle;

    private View skuTitleCheckBox;

    private View skuDiscountTitle;

    private TextView zeroKey;
    private TextView oneKey;
    private TextView twoKey;
    private TextView threeKey;
    private TextView fourKey;
    private TextView fiveKey;
    private TextView sixKey;
    private TextView sevenKey;
    private TextView eightKey;
    private TextView nineKey;
    private TextView pointKey;
    private TextView okKey;
    private ImageView deleteKey;
    private TextView funKey;
    private Button closeButton;

    private View keyboardView;


    // 键盘输入的内容
    private StringBuilder inputBuffer = new StringBuilder();
    /**
     * Read from the defaultProductCount XML attribute, 0 if absent; rows arriving with a count of
     * 0 take this value.
     */
    private float defaultProductCount = 0;
    /**
     * Copied from row 0's getUnitDigits in getView and shared by all rows; 0 disables the point
     * key in the count column and leaves the amount cell without a tap handler.
     */
    private int unitDigits = 0;


    public ProductKeyboardView(Context context) {
        this(context, null);
    }

    public ProductKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyboardView = LayoutInflater.from(context).inflate(R.layout.widget_product_keyboard, null);
        addView(keyboardView);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProductKeyboardView);
        defaultProductCount = typedArray.getFloat(R.styleable.ProductKeyboardView_defaultProductCount, 0.0F);
        typedArray.recycle();
        // This resource flag can hide the stock line even when stockMode asks for it.
        inventoryVisible = context.getResources().getBoolean(R.bool.product_keyboard_inventory_show);
        // bindViews has to run first, because bindListeners sets handlers on the fields it fills.
        bindViews();
        initData();
        bindListeners();
    }


    /**
     * 解析折扣字符串
     *
     * @param discountStr 折扣字符串
     * @return 折扣数字
     */
    private double parseDiscount(String discountStr) {
        // Digits typed are read as a percent: "85" is at least 10 and gives 0.85, while "8" is
        // below 10 and gives 0.8. Empty, "0" or unparsable text stays 0 here and becomes 100, so
        // the result is 1.0.
        double discount = 0;
        if (!TextUtils.isEmpty(discountStr)) {
            try {
                discount = Double.parseDouble(discountStr);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        if (discount == 0) {
            // 防止输入0或者不输入
            discount = 100;
        }
        if (discount < 10) {
            discount = discount / 10.0d;
        } else {
            discount = discount / 100.0d;
        }
        return discount;
    }


    private void setDiscountText(TextView discountText, double discount) {
        // A factor of 1 or 0 shows the no-discount label instead of a number.
        if (discount == 1 || discount == 0) {
            discountText.setText("不打折");
        } else {
            // The factor is turned back into a percent and trailing zeros are dropped, so 0.85
            // shows as 85 and 0.8 shows as 8. The percent is rounded, so a factor held as 0.8499
            // still shows as 85.
            int originalDiscount = (int) Math.round(discount * 100);
            while (originalDiscount % 10 == 0) {
                // 去掉末尾的0
                originalDiscount = originalDiscount / 10;
            }
            discountText.setText(String.valueOf(originalDiscount) + "折");
        }
    }

    /**
     * The title views are found through this FrameLayout and the keys through keyboardView; both
     * searches run over the same inflated tree.
     */
    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.keyboard_root_ry);
        titleView = findViewById(R.id.keyboard_title);
        keyLayout = (LinearLayout) findViewById(R.id.keyboard_key_ll);
        typeInContainer = findViewById(R.id.keyboard_type_in_container);
        leftTitleView = (TextView) findViewById(R.id.keyboard_title_left_tv);
        middleTitleView = (TextView) findViewById(R.id.keyboard_title_middle_tv);
        selectAllCheckBox = (CheckBox) findViewById(R.id.keyboard_select_all_cb);
        skuListView = (ListView) findViewById(R.id.keyboard_sku_lv);
        skuListTitle = findViewById(R.id.keyboard_sku_list_title);
        skuTitleCheckBox = findViewById(R.id.keyboard_sku_list_title_checkbox);
        skuDiscountTitle = findViewById(R.id.keyboard_sku_list_title_discount_tv);
        priceTitle = (TextView) findViewById(R.id.keyboard_title_price_tv);

        zeroKey = (TextView) keyboardView.findViewById(R.id.keyboard_zero_tv);
        oneKey = (TextView) keyboardView.findViewById(R.id.keyboard_one_tv);
        twoKey = (TextView) keyboardView.findViewById(R.id.keyboard_two_tv);
        threeKey = (TextView) keyboardView.findViewById(R.id.keyboard_three_tv);
        fourKey = (TextView) keyboardView.findViewById(R.id.keyboard_four_tv);
        fiveKey = (TextView) keyboardView.findViewById(R.id.keyboard_five_tv);
        sixKey = (TextView) keyboardView.findViewById(R.id.keyboard_six_tv);
        sevenKey = (TextView) keyboardView.findViewById(R.id.keyboard_seven_tv);
        eightKey = (TextView) keyboardView.findViewById(R.id.keyboard_eight_tv);
        nineKey = (TextView) keyboardView.findViewById(R.id.keyboard_nine_tv);
        pointKey = (TextView) keyboardView.findViewById(R.id.keyboard_point_tv);
        okKey = (TextView) keyboardView.findViewById(R.id.keyboard_ok_tv);
        deleteKey = (ImageView) keyboardView.findViewById(R.id.keyboard_delete_tv);
        funKey = (TextView) keyboardView.findViewById(R.id.keyboard_fun_tv);
        closeButton = (Button) keyboardView.findViewById(R.id.keyboard_close_btn);
    }

    private void initData() {

    }

    private void bindListeners() {

        // One feedback listener instance is shared by all key views.
        TouchFeedbackListener touchListener = new TouchFeedbackListener();

        zeroKey.setOnClickListener(this);
        zeroKey.setOnTouchListener(touchListener);

        oneKey.setOnClickListener(this);
        oneKey.setOnTouchListener(touchListener);
        twoKey.setOnClickListener(this);
        twoKey.setOnTouchListener(touchListener);
        threeKey.setOnClickListener(this);
        threeKey.setOnTouchListener(touchListener);
        fourKey.setOnClickListener(this);
        fourKey.setOnTouchListener(touchListener);
        fiveKey.setOnClickListener(this);
        fiveKey.setOnTouchListener(touchListener);
        sixKey.setOnClickListener(this);
        sixKey.setOnTouchListener(touchListener);
        sevenKey.setOnClickListener(this);
        sevenKey.setOnTouchListener(touchListener);
        eightKey.setOnClickListener(this);
        eightKey.setOnTouchListener(touchListener);
        nineKey.setOnClickListener(this);
        nineKey.setOnTouchListener(touchListener);
        pointKey.setOnClickListener(this);
        pointKey.setOnTouchListener(touchListener);
        okKey.setOnClickListener(this);
        okKey.setOnTouchListener(touchListener);
        deleteKey.setOnClickListener(this);
        deleteKey.setOnTouchListener(touchListener);
        funKey.setOnClickListener(this);
        funKey.setOnTouchListener(touchListener);
        closeButton.setOnClickListener(this);
        closeButton.setOnTouchListener(touchListener);

        // The title text and the select-all box route to onClick, where both toggle selection of
        // every row.
        leftTitleView.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);
        closeButton.setOnTouchListener(new TouchFeedbackListener());
    }

    /**
     * 显示键盘
     */
    public void showKeyboard() {
        // Only the key area is animated; the view itself becomes visible at once.
        Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.show_keyboard_anim);
        OvershootInterpolator interpolator = new OvershootInterpolator(.7F);
        showAnimation.setInterpolator(interpolator);
        // With fillAfter false the animation's last frame is not kept once it ends, and the keys
        // return to their laid-out place.
        showAnimation.setFillAfter(false);
        keyLayout.startAnimation(showAnimation);
        setVisibility(VISIBLE);
    }

    // 是否显示库存
    private boolean inventoryVisible;

    /**
     * 设置sku list（库存模式为1）
     *
     * @param transactions sku list
     * @param businessMode 单据状态
     */
    public void setTransactions(List<TransactionBean> transactions, int businessMode) {
        // Stock mode 1 shows the stock line on each row, unless inventoryVisible is false.
        setTransactionsWithMode(transactions, businessMode, 1);
    }

    /**
     * 设置sku list
     *
     * @param transactions sku list
     * @param businessMode 单据状态
     * @param stockMode    是否显示库存
     */
    public void setTransactionsWithMode(List<TransactionBean> transactions, int businessMode, int stockMode) {
        // A null list is ignored and the rows, adapter and modes from the previous call stay in
        // place.
        if (transactions == null) {
            return;
        }
        this.transactionMode = businessMode;
        this.stockMode = stockMode;

        // Mode 0 shows the price header and hides the discount header, mode 6 hides both, and any
        // other mode shows both; getView hides the row cells to match.
        if (transactionMode == 0) {

            priceTitle.setVisibility(View.VISIBLE);
            skuDiscountTitle.setVisibility(View.GONE);

        } else if (transactionMode == 6) {

            priceTitle.setVisibility(View.GONE);
            skuDiscountTitle.setVisibility(View.GONE);

        } else {

            priceTitle.setVisibility(View.VISIBLE);
            skuDiscountTitle.setVisibility(View.VISIBLE);

        }

        // Typed text from earlier rows is dropped, and the keypad returns to count and price
        // entry.
        inputBuffer = new StringBuilder();
        inputMode = 0;

        this.transactions = new ArrayList<>();

        // Each bean is cloned before its count is adjusted. A count of 0 takes
        // defaultProductCount, so with a default of 1 a row at 0 shows 1, while a row at 3 keeps
        // 3.
        for (TransactionBean bean : transactions) {
            TransactionBean clone = bean.clone();
            this.transactions.add(clone);
            ManifestTransaction trans = clone.getManifestTransaction();
            // A clone with no manifest transaction is still listed but gets no count adjustment.
            if (trans == null) {
                continue;
            }
            double initCount = trans.getProductCount();
            if (initCount == 0) {
                trans.setProductCount(defaultProductCount);
            } else if (initCount != defaultProductCount) {
                trans.setProductCount(initCount);
            }
        }

        // The new adapter starts with row 0 checked and active and the count column selected.
        skuAdapter = new SkuListAdapter();
        skuListView.setVisibility(View.VISIBLE);
        skuListView.setAdapter(skuAdapter);

        skuListTitle.setVisibility(View.VISIBLE);

        middleTitleView.setVisibility(View.GONE);
        leftTitleView.setVisibility(View.VISIBLE);

        String productName = "";
        if (!transactions.isEmpty()) {
            // The title shows the product name of the first bean of the list passed in.
            productName = transactions.get(0).getManifestTransaction().getProductName();
        }
        leftTitleView.setText(productName);

        selectAllCheckBox.setChecked(false);

        // Select-all is offered only when there are at least two rows; the header checkbox is made
        // INVISIBLE rather than GONE, so it keeps its space.
        if (transactions.size() > 1) {
            selectAllCheckBox.setVisibility(View.VISIBLE);
            skuTitleCheckBox.setVisibility(View.INVISIBLE);
        } else {
            selectAllCheckBox.setVisibility(View.GONE);
            skuTitleCheckBox.setVisibility(View.GONE);
        }

        // The list height is fixed once, on the first global layout pass in which a row has been
        // measured; clearing firstLayout blocks later passes.
        firstLayout = true;
        skuListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With no rows there is nothing to measure, so the pass is skipped.
                if (skuAdapter.getCount() <= 0) {
                    return;
                }
                // The height comes from the last row view getView returned; it is 0 until a row is
                // laid out, so sizing waits for a later pass.
                int itemHeight = skuAdapter.getItemHeight();
                if (firstLayout && itemHeight > 0) {
                    firstLayout = false;
                    int skuListHeight = itemHeight * skuAdapter.getCount();
                    ViewGroup.LayoutParams layoutParams = skuListView.getLayoutParams();
                    // Rows plus the dividers between them: three rows of 100 px with 2 px dividers
                    // give 300 + 2 * 2 = 304.
                    layoutParams.height = skuListHeight + (skuListView.getDividerHeight() * (skuListView.getCount() - 1));

                    int titleHeight = skuListTitle.getHeight();
                    int typeInHeight = typeInContainer.getHeight();
                    int titleBarHeight = titleView.getHeight();
                    int actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.action_bar_height);
                    int navigationBarHeight = ScreenUtils.getNavigationBarHeight(getContext());
                    // Screen height minus the navigation bar, input area, action bar, title bar,
                    // status bar and list header; a 1920 screen less 96, 600, 144, 120, 72 and 80
                    // leaves 808, so the 304 list keeps its full height.
                    int maxListHeight = ScreenUtils.getScreenHeight(getContext())
                            - navigationBarHeight - typeInHeight - actionBarHeight - titleBarHeight
                            - ScreenUtils.getStatusBarHeight(getContext()) - titleHeight;
                    // On a short screen maxListHeight can go negative, so it is floored at one row.
                    layoutParams.height = Math.min(layoutParams.height, Math.max(itemHeight, maxListHeight));
                    skuListView.setLayoutParams(layoutParams);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Digit, point, delete and clear keys fall through to the trimming and commit step at the
        // end; close, OK and the two selection views return early.
        int viewId = v.getId();
        if (viewId == R.id.keyboard_title_left_tv) {
            // A tap on the title flips the checkbox here by hand, because it is not the checkbox
            // itself.
            selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
            // Selection changes apply only while select-all is shown, so a single row cannot be
            // deselected this way. Clearing the buffer makes the next digits start a fresh number.
            if (selectAllCheckBox.getVisibility() == View.VISIBLE) {
                inputBuffer = new StringBuilder();
                if (selectAllCheckBox.isChecked()) {
                    skuAdapter.selectAll();
                } else {
                    skuAdapter.clearSelection();
                }
            }
            return;
        } else if (viewId == R.id.keyboard_select_all_cb) {
            // CheckBox has already toggled its own state before its click listener runs, so
            // isChecked gives the new state.
            if (selectAllCheckBox.getVisibility() == View.VISIBLE) {
                inputBuffer = new StringBuilder();
                if (selectAllCheckBox.isChecked()) {
                    skuAdapter.selectAll();
                } else {
                    skuAdapter.clearSelection();
                }
            }
            return;
        } else if (viewId == R.id.keyboard_zero_tv
                || viewId == R.id.keyboard_one_tv
                || viewId == R.id.keyboard_two_tv
                || viewId == R.id.keyboard_three_tv
                || viewId == R.id.keyboard_four_tv
                || viewId == R.id.keyboard_five_tv
                || viewId == R.id.keyboard_six_tv
                || viewId == R.id.keyboard_seven_tv
                || viewId == R.id.keyboard_eight_tv
                || viewId == R.id.keyboard_nine_tv) {
            // The digit comes from the key's own label text.
            TextView keyText = (TextView) v;
            String key = keyText.getText().toString();
            inputBuffer.append(key);
            if (keyboardListener != null) {
                keyboardListener.onInputChanged(inputMode, key);
            }
        } else if (viewId == R.id.keyboard_point_tv) {
            // A point is accepted only after at least one character and only once per number, so
            // "12" becomes "12." but "12.5" ignores it.
            if (inputBuffer.length() >= 1 && inputBuffer.indexOf(".") == -1) {
                inputBuffer.append(".");
                if (keyboardListener != null) {
                    keyboardListener.onInputChanged(inputMode, ".");
                }
            }
        } else if (viewId == R.id.keyboard_delete_tv) {
            // On an empty buffer nothing is removed, but the listener is still told of the delete.
            if (inputBuffer.length() > 0) {
                inputBuffer.deleteCharAt(inputBuffer.toString().length() - 1);
            }
            if (keyboardListener != null) {
                keyboardListener.onDelete();
            }
        } else if (viewId == R.id.keyboard_fun_tv) {
            // Clears all typed text; the commit below then writes an empty value to the active
            // rows.
            inputBuffer.delete(0, inputBuffer.toString().length());
            if (keyboardListener != null) {
                keyboardListener.onClear();
            }
        } else if (viewId == R.id.keyboard_close_btn) {
            // Closing notifies the listener, then hides the view as GONE and skips the commit
            // step.
            if (keyboardListener != null) {
                keyboardListener.onClose();
            }
            setVisibility(GONE);
            return;
        } else if (viewId == R.id.keyboard_ok_tv) {
            // In mode 0, a listener returning false from canConfirm keeps the keypad open; with no
            // listener it simply hides. In mode 1 the current discount factor is reported instead.
            if (inputMode == 0) {
                // 默认模式
                if (keyboardListener != null && !keyboardListener.canConfirm(transactions)) {
                    return;
                }
            } else if (inputMode == 1) {
                if (keyboardListener != null) {
                    keyboardListener.onDiscountSet(discount);
                }
            }
            // OK hides the view as INVISIBLE, so it keeps its layout space, unlike close, which
            // uses GONE.
            setVisibility(INVISIBLE);
            return;
        }

        // In discount mode at most two digits are kept: a third digit restarts from that digit
        // alone, so "85" then "3" gives "3".
        if (inputMode == 1) {
            if (inputBuffer.length() > 2) {
                inputBuffer.delete(0, inputBuffer.length() - 1);
            }
            // 防0开头
            if (inputBuffer.length() == 2 && inputBuffer.charAt(0) == '0') {
                inputBuffer.deleteCharAt(0);
            }
            // "85" shows as 85 and stores 0.85; an empty buffer shows the no-discount label and
            // stores 1.0.
            setDiscountText(middleTitleView, parseDiscount(inputBuffer.toString()));
            if (!TextUtils.isEmpty(inputBuffer.toString())) {
                discount = parseDiscount(inputBuffer.toString());
            } else {
                discount = 1.0D;
            }
        } else if (inputMode == 0) {
            // A leading zero is dropped once a second digit comes, so "05" becomes "5", but "0."
            // is kept so decimals can follow.
            if (inputBuffer.length() == 2 && inputBuffer.charAt(0) == '0'
                    && !inputBuffer.toString().equals("0.")) {
                inputBuffer.deleteCharAt(0);
            }
            // At most two decimals are allowed: a third typed decimal is removed again, so "1.234"
            // stays "1.23".
            if (inputBuffer.toString().contains(".") && inputBuffer.toString().length() - 1 - inputBuffer
                    .toString().indexOf(".") > 2) {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            }
            // A buffer starting with a point gets a leading zero, so ".5" would read as "0.5".
            if (inputBuffer.toString().startsWith(".")) {
                inputBuffer.insert(0, "0");
            }
            // Every key that reaches here rewrites the active rows, so row values follow the
            // buffer as it is typed.
            skuAdapter.commitInput();
        }
    }

    public void setOnKeyBoardListener(KeyboardListener keyBoardListener) {
        keyboardListener = keyBoardListener;
    }

    /**
     * Callbacks from the keypad to its host; canConfirm is the only one whose answer changes what
     * the keypad does.
     */
    public interface KeyboardListener {
        /**
         * keyboardMode is the current inputMode, and key is the digit or "." just added.
         */
        void onInputChanged(int keyboardMode, String key);

        void onDelete();

        void onClear();

        void onClose();

        boolean canConfirm(List<TransactionBean> products);

        void onDiscountSet(double discount);
    }

    /**
     * Builds one row per working transaction and tracks selection. checkedPositions holds the
     * ticked rows; activePositions holds the rows that receive input and show the marker;
     * selectedMode names the column being edited.
     */
    private class SkuListAdapter extends BaseAdapter implements View.OnClickListener {

        // 0: 数量, 1: 价格, 2: 金额
        private int selectedMode = 0;
        private List<Integer> checkedPositions = new ArrayList<>();
        /**
         * Either a copy of checkedPositions or a single unchecked row whose cell was tapped.
         */
        private List<Integer> activePositions;
        private Drawable triangleDrawable;

        /**
         * The last view returned by getView, used only to read a row height.
         */
        private View currentView;

        public SkuListAdapter() {
            // Row 0 starts checked and active, so with one row typed input goes to it without any
            // tap.
            checkedPositions.add(0);
            activePositions = copyIntegers(checkedPositions);
        }

        /**
         * Returns a new list, so later edits to activePositions do not change checkedPositions;
         * null gives an empty list.
         */
        private List<Integer> copyIntegers(List<Integer> originList) {
            List<Integer> copyList = new ArrayList<>();
            if (originList != null) {
                for (Integer integer : originList) {
                    copyList.add(integer);
                }
            }
            return copyList;
        }

        private void checkPosition(int position) {
            if (!checkedPositions.contains(position)) {
                checkedPositions.add(position);
            }
        }

        public int getItemHeight() {
            return currentView != null ? currentView.getHeight() : 0;
        }

        private void uncheckPosition(int position) {
            if (checkedPositions.contains(position)) {
                // The cast makes this remove(Object), which removes the value; with a bare int,
                // remove would take it as an index.
                checkedPositions.remove((Integer) position);
            }
        }

        private void deactivatePosition(int position) {
            if (activePositions.contains(position)) {
                activePositions.remove((Integer) position);
            }
        }

        /**
         * Tapping a cell in a checked row makes every checked row active; tapping an unchecked row
         * makes only that row active. With rows 0 and 2 checked, a tap on row 2 activates both,
         * and a tap on row 1 activates row 1 alone.
         */
        private void activatePosition(int position) {
            if (checkedPositions.contains(position)) {
                activePositions = copyIntegers(checkedPositions);
            } else {
                activePositions.clear();
                activePositions.add(position);
            }
        }

        public int getSelectedMode() {
            return selectedMode;
        }

        private void setSelectedMode(int position, int mode) {
            // Nothing changes when the same column of an already active row is tapped again, so
            // typing can go on. Otherwise the point key is set for the new column, the rows are
            // redrawn and the buffer is emptied so digits meant for the old column do not carry
            // over.
            if (selectedMode != mode || !activePositions.contains(position)) {
                if (mode == 0 && unitDigits == 0) {
                    // 单位不允许带小数点的情况下，数量输入模式点为不可用
                    pointKey.setEnabled(false);
                } else {
                    pointKey.setEnabled(true);
                }
                selectedMode = mode;
                activatePosition(position);
                notifyDataSetChanged();
                //选中模式改变，需要清空上次模式的输入
                if (!TextUtils.isEmpty(inputBuffer)) {
                    inputBuffer = new StringBuilder();
                }
            }
        }

        public void commitInput() {
            // With no rows there is nothing to write.
            if (inputBuffer == null || transactions.isEmpty()) return;
            List<TransactionBean> originalData = new ArrayList<>(transactions);
            // The text is read once before the loop, so each active row gets the same value even
            // after the buffer is trimmed.
            String inputValue = inputBuffer.toString();
            for (Integer position : activePositions) {
                ManifestTransaction trans = originalData.get(position)
                        .getManifestTransaction();
                switch (skuAdapter.getSelectedMode()) {
                    case 2:
                        // 按金额输入
                        double amount = 0;
                        // An amount becomes a count at the row's price with the discount reset to
                        // 1: 50 at a price of 20 gives a count of 2.5. At a price of 0 the count
                        // is left unchanged.
                        if (!TextUtils.isEmpty(inputValue)) {
                            try {
                                amount = Double.parseDouble(inputValue);
                                // Values above 10,000,000 are cut back by dropping the last typed
                                // digit and dividing by ten until they fit. The buffer is cut from
                                // the original input for every active row, so it is trimmed once.
                                int trimmed = 0;
                                while (amount > 10000000) {
                                    amount = amount / 10.0;
                                    trimmed++;
                                }
                                inputBuffer.setLength(inputValue.length() - trimmed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        trans.setProductDiscount(1);
                        double price = trans.getProductPrice();
                        if (price != 0) {
                            trans.setProductCount(amount / price);
                        }

                        break;
                    case 0:
                        // 按数量输入
                        double count = 0;
                        // Empty or unparsable text leaves count at 0, so clearing the buffer sets
                        // the active rows' count to 0.
                        if (!TextUtils.isEmpty(inputValue)) {
                            try {
                                count = Double.parseDouble(inputValue);
                                int trimmed = 0;
                                // Typing "12345678" gives 1234567.8 after one division, and the
                                // buffer is cut by one character to "1234567".
                                while (count > 10000000) {
                                    count = count / 10.0;
                                    trimmed++;
                                }
                                inputBuffer.setLength(inputValue.length() - trimmed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        trans.setProductCount(count);
                        break;
                    case 1:
                        // 按价格输入
                        double cost = 0;
                        // As with count, empty text sets the price of the active rows to 0.
                        if (!TextUtils.isEmpty(inputValue)) {
                            try {
                                cost = Double.parseDouble(inputValue);
                                int trimmed = 0;
                                while (cost > 10000000) {
                                    cost = cost / 10.0;
                                    trimmed++;
                                }
                                inputBuffer.setLength(inputValue.length() - trimmed);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        trans.setProductPrice(cost);
                        break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * After this no row receives input until a row is checked or a cell is tapped.
         */
        public void clearSelection() {
            activePositions.clear();
            checkedPositions.clear();
            notifyDataSetChanged();
        }

        /**
         * Every row index is added to both lists, so typed input then goes to all rows.
         */
        public void selectAll() {
            clearSelection();
            for (int index = 0; index < getCount(); index++) {
                activePositions.add(index);
                checkedPositions.add(index);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ManifestTransaction trans = transactions.get(position).getManifestTransaction();
            // getCount gives the stock text shown on the row; for rows with SKU values an empty
            // string is shown as "0".
            String sku = transactions.get(position).getCount();
            // 初始化ViewHolder
            ViewHolder holder;
            // Row views are recycled; a new one is inflated only when none is offered, and its
            // child views are kept in a ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_product_keyboard_sku_item,
                        parent, false);
                holder.checkBox = ((CheckBox) convertView.findViewById(R.id.keyboard_sku_item_cb));
                holder.skuText = ((TextView) convertView.findViewById(R.id.keyboard_sku_item_sku_tv));
                holder.skuContainer = convertView.findViewById(R.id.keyboard_sku_item_sku_ll);
                holder.countView = ((UnitTextView) convertView.findViewById(R.id.keyboard_sku_item_count_tv));
                holder.priceView = ((MoneyTextView) convertView.findViewById(R.id.keyboard_sku_item_price_tv));
                holder.amountView = ((MoneyTextView) convertView.findViewById(R.id.keyboard_sku_item_amount_tv));
                holder.inventoryView = ((TextView) convertView.findViewById(R.id.keyboard_sku_inventory_tv));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Kept so the list can be sized from a real row height.
            currentView = convertView;

            SKUValue[] skuArray = trans.getSkuValues();
            // Rows with SKU values list them joined by "; " and show their checkbox only when
            // there are at least two rows; rows without them show the product name and no
            // checkbox.
            if (skuArray != null && skuArray.length != 0) {
                if (transactions.size() < 2) {
                    holder.checkBox.setVisibility(GONE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(checkedPositions.contains(position));
                }
                holder.inventoryView.setVisibility(VISIBLE);
                sku = TextUtils.isEmpty(sku) ? "0" : sku;
                StringBuilder skuBuilder = new StringBuilder();
                for (SKUValue sKUValue : skuArray) {
                    skuBuilder.append("; ").append(sKUValue.getSkuValue());
                }
                // The joined text starts with "; ", so values A and B build "; A; B", and removing
                // the first two characters leaves "A; B".
                if (skuBuilder.length() > 1) {
                    skuBuilder.deleteCharAt(1);
                    skuBuilder.deleteCharAt(0);
                }
                holder.skuText.setText(skuBuilder.toString());
            } else {
                holder.checkBox.setVisibility(GONE);
                holder.skuText.setText(trans.getProductName());
            }

            String returnString = "库存:  " + sku + trans.getProductUnit();
            holder.inventoryView.setText(returnString);
            // The stock line shows only when stockMode is 1 and the inventory resource flag is
            // true.
            if (stockMode == 1) {
                holder.inventoryView.setVisibility(VISIBLE);
            } else {
                holder.inventoryView.setVisibility(GONE);
            }
            if (!inventoryVisible) {
                holder.inventoryView.setVisibility(GONE);
            }
            // Row 0's unit digits set the point key and the amount tap handler for all rows.
            if (position == 0) {
                unitDigits = trans.getUnitDigits();
                if (unitDigits <= 0
                        && selectedMode == 0) {
                    // 单位不允许带小数点的情况下，数量输入模式点为不可用
                    pointKey.setEnabled(false);
                } else {
                    pointKey.setEnabled(true);
                }
            }

            // The amount cell becomes tappable for amount entry only when the unit allows
            // decimals.
            if (unitDigits > 0) {
                holder.amountView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedMode(position, 2);
                    }
                });
            }
            holder.countView.setTailCharacter(trans.getProductUnit());
            holder.countView.setText(String.valueOf(trans.getProductCount()));
            holder.priceView.setAmount(trans.getProductPrice());
            // Mode 0 hides the amount cell and mode 6 hides amount and price; other modes show the
            // amount as count times price, so 2.5 at 20 shows 50.
            if (transactionMode == 0) {
                holder.amountView.setVisibility(GONE);
            } else if (transactionMode == 6) {
                holder.amountView.setVisibility(GONE);
                holder.priceView.setVisibility(GONE);
            } else {
                holder.amountView.setVisibility(VISIBLE);
                holder.amountView.setAmount(trans.getProductCount() * trans.getProductPrice());
            }

            bindSelection(holder, position);

            // The row area carries its checkbox as tag, so a tap on it toggles that checkbox, and
            // the checkbox carries its row position.
            holder.skuContainer.setTag(holder.checkBox);
            holder.skuContainer.setOnClickListener(this);
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(this);
            holder.countView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedMode(position, 0);
                }
            });
            holder.priceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedMode(position, 1);
                }
            });
            return convertView;
        }

        private void bindSelection(ViewHolder holder, int position) {
            // The marker drawable is loaded on first use and shared by all rows.
            if (triangleDrawable == null) {
                triangleDrawable = holder.amountView.getContext().getResources()
                        .getDrawable(R.drawable.checkbox_triangle_bottom);
            }

            // All three cells are reset first, because a recycled view may still carry the marker
            // of another row.
            holder.amountView.setSelected(false);
            holder.countView.setSelected(false);
            holder.priceView.setSelected(false);

            holder.countView.setCompoundDrawables(null, null, null, null);
            holder.priceView.setCompoundDrawables(null, null, null, null);
            holder.amountView.setCompoundDrawables(null, null, null, null);

            holder.countView.setCompoundDrawablePadding(0);
            holder.priceView.setCompoundDrawablePadding(0);
            holder.amountView.setCompoundDrawablePadding(0);

            int marginBottom = 0;

            if (triangleDrawable != null) {
                // The padding is minus the triangle's own height, so a 12 px triangle gets -12 and
                // is drawn that much closer to the text.
                marginBottom = -triangleDrawable.getIntrinsicHeight();
            }

            // Only active rows show the marker, and only on the column named by selectedMode.
            if (activePositions.contains(position)) {
                switch (selectedMode) {
                    case 0:
                        holder.countView.setSelected(true);
                        holder.countView.setCompoundDrawablesWithIntrinsicBounds(
                                null, null, null, triangleDrawable);
                        holder.countView.setCompoundDrawablePadding(marginBottom);
                        break;
                    case 1:
                        holder.priceView.setSelected(true);
                        holder.priceView.setCompoundDrawablesWithIntrinsicBounds(
                                null, null, null, triangleDrawable);
                        holder.priceView.setCompoundDrawablePadding(marginBottom);
                        break;
                    case 2:
                        holder.amountView.setSelected(true);
                        holder.amountView.setCompoundDrawablesWithIntrinsicBounds(
                                null, null, null, triangleDrawable);
                        holder.amountView.setCompoundDrawablePadding(marginBottom);
                        break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // A tap on the row area flips the checkbox by hand; a tap on the checkbox itself has
            // already flipped it. Checking a row makes all checked rows active and empties the
            // buffer; unchecking removes the row from both lists.
            if (viewId == R.id.keyboard_sku_item_sku_ll) {
                if (v.getTag() != null) {
                    View checkBox = (View) v.getTag();
                    ((CheckBox) checkBox).setChecked(!((CheckBox) checkBox).isChecked());
                    if (checkBox.getTag() != null) {
                        int position = (Integer) checkBox.getTag();
                        if (((CheckBox) checkBox).isChecked()) {
                            checkPosition(position);
                            activePositions = copyIntegers(checkedPositions);
                            if (!TextUtils.isEmpty(inputBuffer)) {
                                inputBuffer = new StringBuilder();
                            }
                        } else {
                            uncheckPosition(position);
                            deactivatePosition(position);
                        }
                        notifyDataSetChanged();
                    }
                }
            } else if (viewId == R.id.keyboard_sku_item_cb) {
                if (v.getTag() != null) {
                    int position = (Integer) v.getTag();
                    if (((CheckBox) v).isChecked()) {
                        checkPosition(position);
                        activePositions = copyIntegers(checkedPositions);
                        if (!TextUtils.isEmpty(inputBuffer)) {
                            inputBuffer = new StringBuilder();
                        }
                    } else {
                        uncheckPosition(position);
                        deactivatePosition(position);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Caches one row's child views so getView does not search the row again when it is reused.
         */
        private class ViewHolder {
            private CheckBox checkBox;
            private TextView skuText;
            private View skuContainer;
            private UnitTextView countView;
            private MoneyTextView priceView;
            private MoneyTextView amountView;
            private TextView inventoryView;
        }
    }

}
