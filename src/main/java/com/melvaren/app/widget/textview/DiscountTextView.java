/*
 * Holds a discount written as one or two digits followed by "折", such as "7折" for 0.7 and "72折"
 * for 0.72. Keypad digits and deletes arrive through the channel from getTransmitChannel, and the
 * decimal key is ignored. The edit methods and the setters write the shown text, and getDiscount
 * parses it back by its length. Every accepted edit except showing "赠品" reports the parsed
 * discount to the listener.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.widget.permission.MMRTextView;

/**
 * 折扣专用键盘的控件
 */

public class DiscountTextView extends MMRTextView {

    /**
     * 折扣变化监听器，在折扣改变时回调
     */
    private OnDiscountChangeListener discountListener;

    private int discountIndex = 0;

    public DiscountTextView(Context context) {
        super(context);
        initHint();
    }

    public DiscountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHint();
    }

    public DiscountTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHint();
    }

    private void initHint() {
        // The default appears only as a hint. The text stays empty, and getDiscount reads empty
        // text as 1.0.
        if (TextUtils.isEmpty(getHint())) {
            setHint("无折扣");
        }
    }


    /**
     * 输入数字
     */
    public void inputDigit(int digit) {
        // Only 1–9 are accepted. 0 is refused, and so is any other value.
        if (digit >= 10 || digit <= 0) {
            return;
        }

        String text = getText().toString();
        // A full two-digit discount is replaced, so "72折" then 5 gives "5折".
        if (text.length() >= 3 || "无折扣".equals(text)) {
            setText(String.valueOf(digit) + "折");
        } else if (text.length() == 2) {
            // "7折" then 2 gives "72折". Other two-character text without "折", such as "赠品", stays
            // as it is.
            setText(text.replace("折", String.valueOf(digit) + "折"));
        } else {
            setText(String.valueOf(digit) + "折");
        }

        if (discountListener != null) {
            discountListener.onDiscountChanged(getDiscount());
        }
    }

    /**
     * 删除输入的数字
     */
    public void deleteLastDigit() {
        String text = getText().toString();
        if ("无折扣".equals(text)) {
            return;
        }

        // Only a two-digit discount keeps its first digit. Any other text is cleared, and empty
        // text reads as 1.0.
        if (text.length() == 3) {
            setText(String.valueOf(text.charAt(0)) + "折");
        } else {
            setText("");
        }

        if (discountListener != null) {
            discountListener.onDiscountChanged(getDiscount());
        }
    }

    /**
     * 获取折扣 eg: "7折" 返回0.7，"72折" 返回0.72，无折扣 返回1.0
     */
    public double getDiscount() {
        String text = getText().toString();
        if ("无折扣".equals(text)) {
            return 1.0;
        }

        double result = 1.0;
        // One digit counts as tenths and two digits as hundredths. Any other length falls through
        // to 1.0.
        if (text.length() == 2) {
            double dou = Double.parseDouble(text.substring(0, 1));
            result = dou / 10;
        } else if (text.length() == 3) {
            double dou = Double.parseDouble(text.substring(0, 2));
            result = dou / 100;
        }

        return result;
    }


    /**
     * 折扣键盘发送数字的通道
     */
    private InputCallback transmitChannel;

    /**
     * 获取其中的一个传输数字的通道，它是一个“折扣键盘”类型的的接口
     *
     * @return 返回传输数字的通道
     */
    public InputCallback getTransmitChannel() {
        if (transmitChannel == null) {
            transmitChannel = new InputCallback() {
                @Override
                public void onDecimal() {
                    // 折扣不支持小数点
                }

                @Override
                public void onDigit(int digit) {
                    DiscountTextView.this.inputDigit(digit);
                }

                @Override
                public void onDelete() {
                    DiscountTextView.this.deleteLastDigit();
                }
            };
        }
        return transmitChannel;
    }

    public void setDiscount(double discount) {

        // Clearing the text lets the hint show.
        if (discount >= 1.0) {
            setText("");
        } else {
            // Rounds to the nearest point, so 0.57 shows as 57 although the double product lands
            // below 57. A round result such as 70 drops to 7 so it shows as "7折".
            int tempDis = (int) Math.round(discount * 100);
            if (tempDis % 10 == 0) {
                tempDis = tempDis / 10;
            }
            // 0 gives "0折", which getDiscount reads back as 0.0.
            setText(String.valueOf(tempDis) + "折");
        }

        if (discountListener != null) {
            discountListener.onDiscountChanged(getDiscount());
        }
    }

    /**
     * 折扣为0的商品是赠品
     */
    public void setDiscountContainGift(double discount) {
        // Exactly 0 shows "赠品", and the listener is not called.
        if (discount == 0) {
            setText("赠品");
        } else {
            setDiscount(discount);
        }
    }

    /**
     * 订阅“折扣改变”数据
     *
     * @param listener 折扣监听器
     */
    public void setOnDiscountChangeListener(OnDiscountChangeListener listener) {
        this.discountListener = listener;
    }

}
