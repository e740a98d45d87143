/*
 * Holds a money amount typed on a numeric keypad and shows it with a "￥" prefix. Keypad keys reach
 * enableDecimal, inputDigit and deleteLastDigit through the channel from getTransmitChannel. Each
 * edit reads the bare number through the getText override, changes it and writes it back through
 * the setText override, which restores the prefix. enableDecimal only sets a flag, and the next
 * accepted digit writes the point. Accepted edits and setAmount report the value from getAmount to
 * the registered listener.
 */
package com.melvaren.app.jinchuhuo.widget.textview;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.util.NumberFormatUtil;
import com.melvaren.app.jinchuhuo.widget.NumericKeyListener;
import com.melvaren.app.jinchuhuo.widget.permission.MMRTextView;

/**
 * 显示金额的控件
 */
public class MoneyTextView extends MMRTextView {

    /**
     * 金额变化监听器，在金额改变时回调
     */
    private OnAmountChangeListener amountListener;

    /**
     * true表示等待输入小数点
     */
    private boolean awaitingDecimal = false;

    public MoneyTextView(Context context) {
        this(context, null);
    }

    public MoneyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoneyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setSingleLine();
    }

    /**
     * 输入数字
     * 小数点后可以输入两位
     * 当小数点后已经存在两位的时候，不能再输入数字
     */
    public void inputDigit(int digit) {

        // Values outside 0–9 are ignored and the listener is not called.
        if (digit < 0 || digit > 9) {
            return;
        }

        String text = getText().toString();

        // Once the bare text holds 16 characters, every further digit is refused.
        if (text.length() > 15) {
            // 不超过16位
            return;
        }

        //计算输入前的小数点split
        int splitIndex = text.indexOf(".");

        // Empty text, a preset "0.00" or a lone "0" with no pending decimal point is replaced by
        // the digit, so leading zeros never build up.
        if (TextUtils.isEmpty(text) || "0.00".equals(text) || (text.equals("0") && !awaitingDecimal)) {
            text = String.valueOf(digit);
        } else {
            // With a point pending and no dot yet, the dot and the digit are added together, so
            // "0", then enableDecimal, then 5 gives "0.5".
            if (awaitingDecimal && splitIndex == -1) {
                text = text + "." + digit;
            } else if (splitIndex == -1 || text.length() - (splitIndex + 1) < 2) {
                // For "12.3" the dot is at index 2 and 4 - 3 = 1 decimal, so 4 gives "12.34". The
                // next digit finds 2 decimals and is refused.
                text = text + digit;
            } else {
                // 不合法的输入
                return;
            }
        }

        // Only an accepted digit clears the flag. A refused digit leaves the point pending.
        awaitingDecimal = false;
        setText(text);
        if (amountListener != null) {
            amountListener.onAmountChanged(this, getAmount());
        }

    }

    /**
     * 删除输入的数字
     */
    public void deleteLastDigit() {

        String text = getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The last character left becomes "0" rather than empty text. Otherwise one character is
        // dropped, so "12.5" becomes "12.".
        if (text.length() == 1) {
            text = "0";
        } else {
            text = text.substring(0, text.length() - 1);
        }

        setText(text);
        if (amountListener != null) {
            amountListener.onAmountChanged(this, getAmount());
        }
    }

    /**
     * 激活小数点输入功能，如果已经存在“.”,则此操作无效
     */
    public void enableDecimal() {

        String text = getText().toString();
        if (TextUtils.isEmpty(text) || text.contains(".")) {
            return;
        }
        // The text does not change here, so the listener is not called.
        awaitingDecimal = true;
    }

    /**
     * 获取总金额信息
     *
     * @return 总金额，无法解析时返回0
     */
    public double getAmount() {
        String text = getText().toString();
        // Guards parseDouble against text such as "-" or leftover symbols. "-" alone leaves no
        // digits and returns 0.
        String digits = (text.startsWith("-") ? text.substring(1) : text).replace(".", "");
        if (TextUtils.isEmpty(digits) || !TextUtils.isDigitsOnly(digits)) {
            return 0;
        }
        // The sign and the dot stay in for parsing, so "-12.5" gives -12.5 and "12." gives 12.0.
        return Double.parseDouble(text);
    }

    /**
     * 此方法的返回值不能直接传给setText()方法，因为会丢掉了“￥”
     */
    @Override
    public CharSequence getText() {
        // Removes spaces, the "￥" added by setText and, through NumberFormatUtil, separators, so
        // the edit methods and getAmount work on a bare number.
        return NumberFormatUtil.removeThousandsSeparator(super.getText().toString().trim().replace("￥", ""));
    }

    /**
     * 键盘发送数字的通道
     */
    private NumericKeyListener transmitChannel;

    /**
     * 获取其中的一个传输数字的通道
     *
     * @return 返回传输数字的通道
     */
    public NumericKeyListener getTransmitChannel() {
        // Built on the first call and reused, so every caller gets the same forwarding instance.
        if (transmitChannel == null) {
            transmitChannel = new NumericKeyListener() {
                @Override
                public void enableDecimal() {
                    MoneyTextView.this.enableDecimal();
                }

                @Override
                public void inputDigit(int digit) {
                    MoneyTextView.this.inputDigit(digit);
                }

                @Override
                public void deleteLastDigit() {
                    MoneyTextView.this.deleteLastDigit();
                }
            };
        }
        return transmitChannel;
    }

    public void setAmount(double amount) {

        // Amounts of 10,000,000,000 or more are dropped with no change and no callback.
        if (amount >= 10000000000d) {
            return;
        }

        String text = NumberFormatUtil.formatAmount(amount);
        setText(text);
        // The listener gets the value read back from the shown text.
        if (amountListener != null) {
            amountListener.onAmountChanged(this, getAmount());
        }
    }

    /**
     * 订阅“金额改变”数据
     *
     * @param listener 金额监听器
     */
    public void setOnAmountChangeListener(OnAmountChangeListener listener) {
        this.amountListener = listener;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!TextUtils.isEmpty(text) && !text.toString().contains("￥")) {
            String temp = text.toString();
            if (temp.contains("-")) {
                // With a sign the prefix goes after it: "-12" becomes "-￥12".
                temp = temp.replace("-", "-￥");
            } else {
                temp ="￥"+ temp;
            }

            // The one-argument setText re-enters this override, and the "￥" now present sends it
            // to the else branch.
            super.setText(temp);
        } else {
            super.setText(text, type);
        }
    }
}
