/*
 * Shows a two-digit discount entry, such as 85 meaning 85%, in a header above the shared numeric
 * keypad and reports the result as a fraction. setDiscount opens the keyboard with the header as
 * anchor and fills the input from the current discount. The keypad's digit and delete keys then
 * edit discountInput through inputCallback. The OK key goes to onConfirm, which turns the digits
 * into a value such as 0.85. The header's cancel icon hides the keyboard and reports a cancel
 * instead.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.ui.res.R2;

/**
 * 打折键盘
 */
public class DiscountKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener {

    /**
     * Built once in initCallback and handed to show() by setDiscount, so the keypad's digit and
     * delete keys edit discountInput.
     */
    private InputCallback inputCallback;
    private TextView discountText;
    /**
     * Holds the digits typed so far, at most two. Empty means no discount; setDiscount, onClear
     * and the delete key reset it, and onConfirm converts it into a fraction.
     */
    private StringBuilder discountInput;
    private View headerView;
    private Context context;
    private DiscountListener discountListener;


    public DiscountKeyboard(Context context) {
        this(context, null);
    }

    public DiscountKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscountKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        bindShadowClick();
    }

    /**
     * 初始化顶部折扣栏并绑定事件
     */
    private void bindShadowClick() {
        // The layout is inflated without a parent, so its root size attributes are not applied.
        // Params are set by hand below because NumericKeyboardView.setHeaderView reads the
        // header's layout params height.
        headerView = LayoutInflater.from(context).inflate(R2.layout.widget_discount_keyboard, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        setLayoutParams(layoutParams);
        setHeaderView(headerView);

        discountText = (TextView) headerView.findViewById(R2.id.discount_widget_tv);
        ImageView cancelDiscount = (ImageView) headerView.findViewById(R2.id.cancel_discount_widget_iv);

        discountInput = new StringBuilder();
        // The callback must exist before setDiscount passes it to show(). initCallback builds it
        // only while the field is still null.
        initCallback();
        // Routes the inner keypad's OK and function keys back to this class's onConfirm and
        // onClear.
        setOnKeyboardListener(this);

        // 应当取消设置折扣
        cancelDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then reports the cancel. discountInput is left as it was
                // until the next setDiscount clears it.
                hide();
                if (discountListener != null) {
                    discountListener.onDiscountCancelled();
                }
            }
        });
    }

    private void initCallback() {
        if (inputCallback == null) {
            inputCallback = new InputCallback() {

                @Override
                public void onDigit(int digit) {
                    // Caps entry at two digits: typing 8 then 5 shows 85折, and a third digit is
                    // ignored.
                    if (discountInput.length() >= 2) {
                        return;
                    }
                    discountInput.append(digit);
                    String discount = discountInput.toString().trim();
                    discountText.setText(discount + "折");
                }

                @Override
                public void onDelete() {
                    int length = discountInput.length();
                    // 空
                    if (length <= 0) {
                        discountText.setText("不打折");
                        return;
                    }
                    // 最后一个
                    if (length == 1) {
                        // Removing the only digit returns the label to 不打折, the same empty state
                        // that onConfirm reads as rate 1.
                        discountText.setText("不打折");
                        discountInput.delete(0, 1);
                        return;
                    }
                    // 两位数，删除一个
                    discountInput.delete(length - 1, length);
                    // With two digits, for example 85, drops the last one to leave 8折.
                    String discount = discountInput.toString().trim() + "折";
                    discountText.setText(discount);

                }

                @Override
                public void onDecimal() {

                }

            };
        }
    }

    /**
     * 设置折扣
     *
     * @param discount 折扣的值，0~1之间
     */
    public void setDiscount(double discount) {

        // Shows the keyboard first, then resets the input so an earlier entry never carries over.
        show(headerView, inputCallback);

        int length = discountInput.length();
        if (length > 0) {
            discountInput.delete(0, length);
        }

        discountText.setText("不打折");

        // Only values strictly between 0 and 1 are shown; anything else leaves 不打折 and an empty
        // input. For example, 0.8 rounds to 80, which divides evenly by 10 and becomes 8 (8折),
        // while 0.85 gives 85 and stays 85折. The digits go into discountInput so the delete key
        // and onConfirm start from them.
        if (discount > 0 && discount < 1) {
            int rate = (int) Math.round(discount * 100);
            if (rate % 10 == 0) {
                rate = rate / 10;
            }
            String value = rate + "折";
            discountText.setText(value);
            discountInput.append(rate);
        }

    }

    @Override
    public void onFunction(View funKeyView, View anchorView) {
    }

    @Override
    public void onClear(View funKeyView, View anchorView) {
        // Empties the input and restores the no-discount label.
        int length = discountInput.length();
        if (length >= 0) {
            discountInput.delete(0, length);
        }
        discountText.setText("不打折");
    }


    @Override
    public void onConfirm(View okKeyView, View anchorView) {

        // Hides the keyboard first. The rate is computed only when a listener is set.
        hide();
        if (discountListener != null) {
            double rate = 1d;
            try {
                if (discountInput.length() > 0) {
                    rate = Double.valueOf(discountInput.toString().trim());
                }
            } catch (Exception ignored) {
            }

            // Scales the entered number back into a fraction. "85" gives 8.5 and then 0.85. "8"
            // gives 0.8. With nothing entered the rate stays 1, no discount.
            while (rate >= 1 && discountInput.length() > 0) {
                rate = rate / 10;
            }

            // Rounds to two decimals to strip floating-point residue left by the repeated
            // division, so 85 ends as 0.85.
            rate = Math.round(rate * 100) / 100d;
            discountListener.onDiscountConfirmed(rate);
        }

    }

    /**
     * 设置listener
     *
     * @param listener listener
     */
    public void setDiscountKeyboardListener(DiscountListener listener) {
        this.discountListener = listener;
    }

    /**
     * callback
     */
    public interface DiscountListener {
        /**
         * 确认了折扣，回调
         *
         * @param discount discount
         */
        void onDiscountConfirmed(double discount);

        /**
         * 取消折扣
         */
        void onDiscountCancelled();

    }

}
