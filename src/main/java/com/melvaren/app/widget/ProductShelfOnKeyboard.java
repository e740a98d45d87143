/*
 * Shows a product's name, shelf count and shelf price above a numeric keyboard and edits either
 * the count or the price with one shared input buffer. Tapping the price or inventory field
 * switches which one digits go to. Each switch clears the buffer and restyles both fields. The
 * inner InputCallback turns key presses into buffer edits and display updates, and onConfirm
 * writes the edited price and count back into the bound product before notifying the
 * ShelfConfirmListener and hiding. bindProduct must run before any key input or mode switch, since
 * both read the product.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.bean.ShelfProductItem;
import com.melvaren.app.d.InputCallback;
import com.melvaren.app.d.KeyboardActionListener;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.app.widget.textview.UnitTextView;

public class ProductShelfOnKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener {

    /**
     * Receives the same product object that was bound, with shelfPrice and shelfCount already
     * overwritten by the keyboard's values.
     */
    public interface ShelfConfirmListener {
        void onConfirm(ShelfProductItem productItem);
    }

    private Context context;

    private InputCallback keyboardListener;

    private View shelfView;
    private TextView nameText;
    private UnitTextView inventoryText;
    private TextView priceText;

    /**
     * Holds the digits typed since the last mode switch or reset; it is shared by both fields, so
     * a switch must clear it.
     */
    private StringBuilder inputBuffer;

    private ShelfProductItem product;
    /**
     * Selects which field the inner InputCallback edits: the price when true, the count when
     * false.
     */
    private boolean priceSelected; // 是否选中了价格，默认不选中，false
    private double priceValue;
    /**
     * Kept as text so onConfirm can parse it once; it is capped at the product's inventory as
     * digits are typed.
     */
    private String countText = "0";

    private int selectedColor;
    private int normalColor;

    private ShelfConfirmListener confirmListener;

    public ProductShelfOnKeyboard(Context context) {
        this(context, null);
    }

    public ProductShelfOnKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductShelfOnKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        this.inputBuffer = new StringBuilder();
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        selectedColor = ContextCompat.getColor(context, AppResources.color.primary);
        normalColor = ContextCompat.getColor(context, AppResources.color.font_main);

        // The header layout is inflated without a parent, so the layout params set below are the
        // ones it uses.
        shelfView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.widget_product_shelf_on, null);

        nameText = (TextView) shelfView.findViewById(AppResources.IdRes2.small_shop_shelf_name_tv);
        inventoryText = (UnitTextView) shelfView.findViewById(AppResources.IdRes2.small_shop_shelf_inventory_tv);
        priceText = (TextView) shelfView.findViewById(AppResources.IdRes2.small_shop_shelf_price_tv);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        shelfView.setLayoutParams(params);
        this.setLayoutParams(params);

        this.setHeaderView(shelfView);

        createKeyboardListener();
        // The view receives its own confirm, reset and cancel actions, while digit, point and
        // delete presses go to keyboardListener.
        this.setOnKeyboardListener(this);

        priceText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPriceMode();
            }
        });

        inventoryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCountMode();
            }
        });
    }

    /**
     * 创建键盘监听器
     */
    private void createKeyboardListener() {

        // Built once and handed to showWithHeader on every show; it reads priceSelected on each
        // key to decide which field to update.
        keyboardListener = new InputCallback() {
            @Override
            public void onDigit(int digit) {
                // 已有两位小数时不再接收输入
                if ((!inputBuffer.toString().matches("\\d*\\.\\d{2,}"))) {
                    // A lone "0" is replaced rather than extended, so after reset or deleting to
                    // empty, pressing 5 gives "5", not "05".
                    if (inputBuffer.toString().equals("0")) {
                        inputBuffer.setLength(0);
                    }
                    inputBuffer.append(digit);
                    try {
                        if (priceSelected) {
                            priceValue = Double.parseDouble(inputBuffer.toString().trim());
                            priceText.setText(inputBuffer.toString());
                        } else {
                            // In count mode the value is checked against the inventory: with
                            // inventory 12, buffer "1" plus digit 3 gives "13". That is above 12,
                            // so the text becomes the inventory value.
                            countText = inputBuffer.toString().trim();
                            if (Double.parseDouble(countText) > product.inventory) {
                                countText = String.valueOf(product.inventory);
                                if (inputBuffer.length() > 0) {
                                    // The buffer is also overwritten with the capped value, so
                                    // later digits and deletes work from what is shown.
                                    inputBuffer.delete(0, inputBuffer.length());
                                    inputBuffer.append(countText);
                                }
                            }
                            inventoryText.setText(countText);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onPoint() {

                // Only one decimal point is accepted. In price mode the price text is not
                // refreshed until the next digit.
                if (!inputBuffer.toString().contains(".")) {
                    inputBuffer.append(".");
                    if (!priceSelected) {
                        inventoryText.setText(inputBuffer.toString().trim());
                    }
                }
            }

            @Override
            public void onDelete() {

                if (inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }

                // An empty buffer is refilled with "0" so the field shows 0 and parses; the next
                // digit replaces that 0 rather than appending after it.
                if (inputBuffer.length() == 0) {
                    inputBuffer.append("0");
                }

                try {
                    // In price mode the text is set before parsing, so a failed parse still shows
                    // the buffer but keeps the old priceValue.
                    if (priceSelected) {
                        priceText.setText(inputBuffer.toString().trim());
                        priceValue = Double.parseDouble(inputBuffer.toString().trim());
                    } else {
                        countText = inputBuffer.toString().trim();
                        inventoryText.setText(countText);
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * 选择上架数量
     */
    private void selectCountMode() {
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        // Products whose unit allows no decimals get the point key disabled, so the count stays a
        // whole number.
        if (product.unitDigits == 0) {
            getNumericKeyboardView().setPointClickable(false);
            inventoryText.setValueType(1);
        } else {
            getNumericKeyboardView().setPointClickable(true);
            inventoryText.setValueType(0);
        }
        priceSelected = false;
        priceText.setTextColor(normalColor);
        // Resetting the price colours here ensures only the active field looks selected.
        priceText.setBackgroundColor(context.getResources().getColor(AppResources.color.white));
        inventoryText.setTextColor(selectedColor);
        inventoryText.setBackgroundColor(context.getResources().getColor(AppResources.color.keyboard_choose));
    }

    /**
     * 选中上架价格
     */
    private void selectPriceMode() {
        // Clearing the buffer means the first digit starts a new price instead of continuing the
        // count's digits.
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        // Price always allows a decimal point, unlike count, which depends on the product's
        // unitDigits.
        getNumericKeyboardView().setPointClickable(true);
        priceSelected = true;
        priceText.setTextColor(selectedColor);
        priceText.setBackgroundColor(context.getResources().getColor(AppResources.color.keyboard_choose));
        inventoryText.setTextColor(normalColor);
        inventoryText.setBackgroundColor(context.getResources().getColor(AppResources.color.white));
    }

    /**
     * Shows the keyboard with the shelf header and the inner callback; the keyboard callback must
     * exist, which the constructor guarantees.
     */
    public void bindShadowClick() {
        this.setVisibility(View.VISIBLE);
        showWithHeader(shelfView, keyboardListener);
    }

    @Override
    public void onConfirm(View shadowView, View keyboardView) {

        // The price is taken as last parsed; it is not checked against anything, unlike the count.
        product.shelfPrice = priceValue;

        try {
            product.shelfCount = Double.parseDouble(countText);
        } catch (Exception e) {
            // An unparsable count text, such as a bare ".", is saved as a shelf count of 0.
            product.shelfCount = 0;
        }

        if (confirmListener != null) {
            confirmListener.onConfirm(product);
        }

        hide();
    }

    @Override
    public void onReset(View shadowView, View keyboardView) {

        // Only the active field is reset to 0; the other keeps its value.
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }

        if (priceSelected) {
            priceValue = 0;
            priceText.setText("0");
        } else {
            countText = "0";
            inventoryText.setText(countText);
        }
    }

    @Override
    public void onCancel(View shadowView, View keyboardView) {

    }

    @Override
    public void hide() {
        this.setVisibility(View.GONE);
    }

    /**
     * Must be called before showing, because mode switching and count capping read this product.
     */
    public void bindProduct(ShelfProductItem productItem) {

        product = productItem;

        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }

        inventoryText.setTailCharacter(productItem.unitName);
        nameText.setText(productItem.name);

        // The count starts from the product's existing shelfCount, but the price starts from price
        // rather than shelfPrice.
        countText = String.valueOf(productItem.shelfCount);
        inventoryText.setText(countText);

        priceValue = productItem.price;
        priceText.setText(String.valueOf(priceValue));

        // Count mode is active after each bind, which also sets whether the point key works for
        // this product's unit.
        selectCountMode();
    }

    public void setConfirmListener(ShelfConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
