/*
 * Lets the user edit a SkuItem's stock and price on the shared numeric keypad. Both header fields
 * share one input buffer, and priceMode picks which label and value the keys update. Tapping a
 * label, or toggling the infinite-stock box, switches fields: it clears the buffer and recolors
 * the labels. Confirming, from the header text or the OK key, writes the stock and price into
 * skuItem, hides the keyboard and passes the item to the ConfirmListener.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.ui.res.R2;
import com.melvaren.useragent.bean.takeout.SkuItem;

/**
 * 设置菜品库存与价格的键盘
 */
public class DishesTakeOnKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener {

    private Context context;

    private View headerView;

    private CheckBox infiniteCountBox;
    private TextView confirmText;
    private TextView nameText;
    private TextView inventoryText;
    private TextView priceText;

    /**
     * Holds the last parsed price, which onConfirm writes into skuItem.
     */
    private double price;
    /**
     * Holds the stock exactly as the label shows it: typed text, 0 after a reset, or * while the
     * infinite box is checked.
     */
    private String inventoryValue;

    private SkuItem skuItem;
    /**
     * When true, keypad input goes to the price label; when false, to the stock label. Only
     * switchToPrice and switchToInventory change it.
     */
    private boolean priceMode;
    /**
     * One buffer serves both fields. Each switch empties it so typing starts fresh in the chosen
     * field, while the label keeps its old text until the first key.
     */
    private StringBuilder inputBuffer;
    private int primaryColor;
    private int fontColor;

    private InputCallback inputCallback;
    private ConfirmListener confirmListener;

    public DishesTakeOnKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Created before bindShadowClick, whose listeners read and clear it.
        inputBuffer = new StringBuilder();

        bindShadowClick();
    }

    /**
     * 初始化顶部栏并绑定事件
     */
    private void bindShadowClick() {

        // Read before any listener can run, because the switch methods recolor the labels with
        // these colors.
        primaryColor = ContextCompat.getColor(context, R2.color.primary);
        fontColor = ContextCompat.getColor(context, R2.color.font_main);

        headerView = LayoutInflater.from(context).inflate(R2.layout.widget_dishes_take_on, null);
        infiniteCountBox = (CheckBox) headerView.findViewById(R2.id.infinite_count_cb);
        confirmText = (TextView) headerView.findViewById(R2.id.confirm_tv);
        nameText = (TextView) headerView.findViewById(R2.id.name_tv);
        inventoryText = (TextView) headerView.findViewById(R2.id.inventory_tv);
        priceText = (TextView) headerView.findViewById(R2.id.price_tv);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        setLayoutParams(layoutParams);

        setHeaderView(headerView);

        initCallback();

        setOnKeyboardListener(this);

        // Checking the box disables the stock label, shows * and moves entry to the price field.
        // Unchecking re-enables the label, resets stock to 0 and moves entry back to stock.
        infiniteCountBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inventoryText.setClickable(false);
                    inventoryText.setEnabled(false);
                    inventoryValue = "*";
                    inventoryText.setText(inventoryValue);
                    switchToPrice();
                } else {
                    inventoryText.setClickable(true);
                    inventoryText.setEnabled(true);
                    inventoryValue = "0";
                    inventoryText.setText(inventoryValue);
                    switchToInventory();
                }
            }
        });

        confirmText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's confirm text takes the same path as the keypad OK key. onConfirm
                // ignores both view arguments.
                onConfirm(null, null);
            }
        });

        priceText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPrice();
            }
        });

        inventoryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToInventory();
            }
        });

    }

    private void initCallback() {
        inputCallback = new InputCallback() {

            @Override
            public void onDigit(int digit) {
                String value = inputBuffer.toString();
                // 最多2位小数
                if (value.matches("\\d*\\.\\d{2,}")) {
                    return;
                }
                inputBuffer.append(digit);
                try {
                    // In price mode the value is re-parsed on every digit; after a reset to 0,
                    // typing 5 gives the text 05 and a price of 5.0. Stock mode keeps the raw
                    // text.
                    if (priceMode) {
                        price = Double.parseDouble(inputBuffer.toString().trim());
                        priceText.setText(inputBuffer.toString());
                    } else {
                        inventoryValue = inputBuffer.toString().trim();
                        inventoryText.setText(inventoryValue);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDelete() {
                if (inputBuffer.length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                // Deleting the last character refills the buffer with 0, so the label shows 0 and
                // the price parses to 0. For example, 7 becomes 0, and a following 3 gives 03.
                if (inputBuffer.length() == 0) {
                    inputBuffer.append("0");
                }
                try {
                    if (priceMode) {
                        priceText.setText(inputBuffer.toString().trim());
                        price = Double.parseDouble(inputBuffer.toString().trim());
                    } else {
                        inventoryText.setText(inputBuffer.toString().trim());
                        inventoryValue = inputBuffer.toString().trim();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDecimal() {
                String value = inputBuffer.toString();
                // Adds at most one point. Only the stock label is refreshed here; in price mode,
                // the label and price pick up the point on the next digit.
                if (!value.contains(".")) {
                    inputBuffer.append(".");
                    if (!priceMode) {
                        inventoryText.setText(inputBuffer.toString().trim());
                    }
                }
            }

        };
    }

    /**
     * 键盘切换为数量输入
     */
    private void switchToInventory() {
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        priceMode = false;
        priceText.setTextColor(fontColor);
        inventoryText.setTextColor(primaryColor);
    }

    /**
     * 键盘切换为价格输入
     */
    private void switchToPrice() {
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        priceMode = true;
        priceText.setTextColor(primaryColor);
        inventoryText.setTextColor(fontColor);
    }

    @Override
    public void onFunction(View funKeyView, View anchorView) {
    }

    @Override
    public void onClear(View funKeyView, View anchorView) {
        // Resets only the active field to 0; the other field keeps its value.
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        if (priceMode) {
            price = 0;
            priceText.setText("0");
        } else {
            inventoryText.setText("0");
            inventoryValue = "0";
        }
    }


    @Override
    public void onConfirm(View okKeyView, View anchorView) {

        // A checked infinite box stores an empty stock string rather than *. Otherwise the stock
        // label text is stored as is, and the price always comes from the last parsed value.
        if (infiniteCountBox.isChecked()) {
            skuItem.stock = "";
        } else {
            skuItem.stock = inventoryValue;
        }
        skuItem.price = price;

        // Hides the keyboard before the listener receives the updated item.
        hide();
        if (confirmListener != null) {
            confirmListener.onSkuConfirmed(skuItem);
        }

    }

    @Override
    public void hide() {
        // Sets GONE directly without calling the parent hide, so a HideListener set on this
        // keyboard is not called. GONE also releases the view's layout space.
        setVisibility(GONE);
    }

    /**
     * 设置listener
     *
     * @param listener listener
     */
    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * callback
     */
    public interface ConfirmListener {
        /**
         * 确认库存与价格后，回调
         *
         * @param skuItem sku
         */
        void onSkuConfirmed(SkuItem skuItem);
    }

}
