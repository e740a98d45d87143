/*
 * A TextView that is its own InputCallback and builds a number from keypad digit, decimal and
 * delete events. onDigit appends digits under the same rules as a currency keypad: it replaces
 * empty or zero text, inserts a pending dot and stops after two decimals. onDecimal arms that dot.
 * onDelete removes the last meaningful digit, and single-character text becomes "0". setNumber
 * formats through NumberUtils with the configured decimal count, and getNumber parses the text
 * back, reading 0 on failure.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.listener.InputCallback;

/**
 * 用于显示金额/数量等的数字。
 */
public class NumericTextView extends TextView implements InputCallback {

    /**
     * Count of decimals used by setNumber and checked by onDecimal; onDigit still allows at most two.
     */
    private int digits = 2;
    /**
     * When true, the next onDigit replaces the text, and that digit clears the flag.
     */
    private boolean initStatus;
    /**
     * Set by onDecimal and consumed by the next accepted digit, which places the dot before
     * itself.
     */
    private boolean dotPending = false;

    public NumericTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public double getNumber() {
        double result = 0D;
        try {
            // Text that does not parse as a double yields 0.
            result = Double.parseDouble(getText().toString());
        } catch (NumberFormatException ignore) {
            // parse failed
        }
        return result;
    }

    public void setNumber(double value) {
        int digits;
        digits = this.digits;
        setText(NumberUtils.formatNumber(value, digits));
    }

    public void setDigit(int digit) {
        // A value of 0 makes onDecimal ignore the key.
        this.digits = digit;
    }

    public void setInitStatus(boolean initStatus) {
        this.initStatus = initStatus;
    }

    @Override
    public void onDigit(int index) {
        if (index < 0)
            return;
        String text = getText().toString();
        // At length 12 a digit is still appended, so the text can reach 13 characters.
        int textLength = text.length();
        // max text length 12
        if (textLength > 12) {
            return;
        }
        int idx = text.indexOf(".");
        int amount = 0;
        try {
            double number = Double.parseDouble(text);
            amount = (int) (number * 100);
        } catch (NumberFormatException ignore) {
            // not a number
        }
        String finalText;
        // The digit replaces the text when initStatus is set, when the text is "0.00" or empty, or
        // when it is a dotless zero with no pending dot, e.g. "0" plus 7 gives "7".
        if (initStatus || "0.00".equals(text) || TextUtils.isEmpty(text) || (amount == 0 && !dotPending
                && idx < 0)) {
            finalText = String.valueOf(index);
            initStatus = false;
        } else if (dotPending && (idx == -1)) {
            finalText = text + "." + index;
        } else {
            // Two decimals are already present when the dot is three or more characters from the
            // end, e.g. "3.14".
            if (idx != -1 && (textLength - idx >= 3)) {
                // already two digits after the decimal point
                return;
            }
            finalText = text + index;
        }
        dotPending = false;
        setText(finalText);
    }

    @Override
    public void onDecimal() {
        // With zero decimals configured, a dot is never armed.
        if (digits == 0)
            return;

        String text = getText().toString();
        if (TextUtils.isEmpty(text) || text.contains("."))
            return;

        dotPending = true;
    }

    @Override
    public void onDelete() {
        String text = getText().toString();
        if (TextUtils.isEmpty(text))
            return;

        // The view never becomes empty through deletion; the last character turns into "0".
        if (text.length() == 1) {
            text = "0";
        } else {
            // Trailing zeros after a dot are stripped first, and then one more character goes,
            // e.g. "2.0" becomes "2." and then "2", and "1.50" becomes "1.5" and then "1.".
            while (text.matches("^\\d*\\.\\d*0$")) {
                text = text.substring(0, text.length() - 1);
            }

            text = text.substring(0, text.length() - 1);
        }
        setText(text);
    }
}
