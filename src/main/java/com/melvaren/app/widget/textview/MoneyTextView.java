/*
 * A permission-aware text view for currency amounts, fed by keypad callbacks rather than typing.
 * getTransmitChannel exposes an InputCallback that maps digit, decimal and delete keys onto
 * appendDigit, allowDecimalPoint and deleteLastChar. Those methods edit the text and notify
 * OnAmountChangeListener with getAmount. setText adds a ￥ sign before storing, while getText
 * strips it and normalizes the rest through NumberUtils, so the editing methods work on bare
 * numbers; getRawText returns the stored text with the sign. dotPending carries a decimal key
 * press forward until the next digit.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.widget.permission.MMRTextView;
import com.melvaren.lib.common.io.PhoneValidator;

/**
 * 显示货币的TextView，不直接接受输入。
 * <p>
 * 当前最大输入数目 15
 */
public class MoneyTextView extends MMRTextView {

    private OnAmountChangeListener amountChangeListener;

    /**
     * Set by allowDecimalPoint; the next accepted digit gets a dot before it, and every accepted
     * digit clears the flag.
     */
    private boolean dotPending = false;
    /**
     * When true, the next digit replaces the whole text instead of appending, and that digit
     * clears the flag.
     */
    private boolean initStatus = false;

    public MoneyTextView(Context context) {
        this(context, null);
    }

    public MoneyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoneyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setSingleLine();
    }

    private InputCallback transmitChannel;


    public void deleteLastChar() {
        String amount = getText().toString();
        if (!TextUtils.isEmpty(amount)) {
            // Drops the last character of the normalized text, and single-character text becomes
            // empty; setText then puts the ￥ sign back.
            String subStr = amount.length() == 1 ? "" : amount.substring(0, amount.length() - 1);
            setText(subStr);
            if (null != amountChangeListener) {
                amountChangeListener.onAmountChanged(this, getAmount());
            }
        }
    }

    public void appendDigit(int digit) {
        if (digit < 0)
            return;
        String text = getText().toString();
        int textLength = text.length();
        // At length 15 a digit is still appended, so the text can reach 16 characters before
        // further digits are refused.
        if (textLength > 15) {
            return;
        }
        int idx = text.indexOf(".");
        int amount = 0;
        try {
            double number = Double.parseDouble(text);
            // Value in hundredths, truncated, used only to detect zero; e.g. "0.001" gives 0,
            // while unparseable text also leaves it 0.
            amount = (int) (number * 100);
        } catch (NumberFormatException ignore) {
            // not a number
        }
        String finalText;
        // The digit replaces the text when initStatus is set, when the text is "0.00" or empty, or
        // when it has no dot, no pending dot and a zero value, e.g. "0" plus 5 gives "5", not
        // "05".
        if (isInitStatus() || "0.00".equals(text) || TextUtils.isEmpty(text) || (amount == 0 && !dotPending
                && idx < 0)) {
            finalText = String.valueOf(digit);
            initStatus = false;
        } else if (dotPending && (idx == -1)) {
            finalText = text + "." + digit;
        } else {
            // textLength - idx >= 3 means two decimals are already present, e.g. "1.25": idx 1,
            // length 4, so the digit is refused without notifying the listener.
            if (idx != -1 && (textLength - idx >= 3)) {
                // already two digits after the decimal point
                return;
            }
            finalText = text + digit;
        }
        // Only accepted digits reach here; the refusals above return early and leave dotPending as
        // it was.
        dotPending = false;
        setText(finalText);
        if (null != amountChangeListener) {
            amountChangeListener.onAmountChanged(this, getAmount());
        }
    }

    public void allowDecimalPoint() {
        String text = getText().toString();
        // An empty text or one that already has a dot ignores the key, so a dot can never lead or
        // repeat.
        if (TextUtils.isEmpty(text) || text.contains("."))
            return;
        dotPending = true;
    }

    public boolean isInitStatus() {
        return initStatus;
    }

    public double getAmount() {

        String text = getText().toString();
        // Text that PhoneValidator.isNumeric rejects reads as 0.
        return PhoneValidator.isNumeric(text) ? Double.parseDouble(text) : 0D;
    }

    public CharSequence getRawText() {
        return super.getText();
    }


    @Override
    public CharSequence getText() {
        String text = super.getText().toString();
        // Trims the text and removes every ￥ before normalizing, so callers of getText in this
        // class never see the sign.
        return NumberUtils.normalizeNumber(text.trim().replace("￥",""));
    }

    /**
     * 返回把按键输入转发到此控件的回调。
     *
     * @return
     */
    public InputCallback getTransmitChannel() {
        // Created on the first call and returned again on every later call.
        if (null == transmitChannel)
            transmitChannel = new InputCallback() {
                @Override
                public void onDigit(int index) {
                    appendDigit(index);
                }

                @Override
                public void onDecimal() {
                    allowDecimalPoint();
                }

                @Override
                public void onDelete() {
                    deleteLastChar();
                }
            };

        return transmitChannel;
    }

    public void setAmount(double amount) {
        // Amounts at or above 10^10 are ignored, and the listener is not notified.
        if (amount >= 10000000000d)
            return;
        setText(NumberUtils.formatAmount(amount));
        if (null != amountChangeListener) {
            amountChangeListener.onAmountChanged(this, getAmount());
        }
    }

    public void setInitStatus(boolean initStatus) {
        this.initStatus = initStatus;
    }

    public void setOnAmountChangeListener(OnAmountChangeListener amountChangeListener) {
        this.amountChangeListener = amountChangeListener;
    }

    @Deprecated
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty text, or text already containing ￥, passes through unchanged; otherwise the sign
        // goes after each minus, e.g. "-5" becomes "-￥5", or in front, so "5" becomes "￥5".
        if (TextUtils.isEmpty(text) || text.toString().contains("￥")) {
            super.setText(text, type);
        } else {
            String amount = text.toString();
            // The one-argument setText re-enters this override with the signed text, which then
            // takes the first branch on to MMRTextView.
            super.setText(amount.contains("-") ? amount.replace("-", "-￥") : "￥" + amount);
        }
    }


    public interface OnAmountChangeListener {
        /**
         * value is getAmount after the edit, so unparseable text reports 0.
         */
        void onAmountChanged(MoneyTextView moneyTextView, double value);
    }
}
