/*
 * An EditText that keeps typed numbers in plain notation, with at most two decimals and at most
 * ten integer characters, by rewriting the Editable in afterTextChanged. The watcher is installed
 * by the constructors that take an AttributeSet.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.math.BigDecimal;

/**
 * 功能：限制输入小数位
 * 必须完成功能：
 * 1.限制输入长度
 * 2.最多保留两位小数
 * 3.禁止科学记数法
 */
public class LimitNumEditText extends EditText {

    public LimitNumEditText(Context context) {
        super(context);
    }

    public LimitNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.installTextWatcher();
    }

    public LimitNumEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.installTextWatcher();
    }

    //对edittext进行监听
    private void installTextWatcher() {
        // Only afterTextChanged does work; the other two callbacks are empty.
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // indexOf > 0 means an E after at least one character; BigDecimal turns e.g. "1E3"
                // into "1000", and setText replaces the content, which runs this watcher again on
                // the plain form.
                if (text.indexOf("E") > 0) {
                    try {
                        BigDecimal bigDecimal = new BigDecimal(text);
                        String result = bigDecimal.toPlainString();
                        setText(result);
                    } catch (NumberFormatException e) {
                        // Exponent not complete yet; leave the text as typed.
                    }
                } else {

                    //限制小数位
                    int dotIndex = text.indexOf(".");
                    if (dotIndex >= 0) {
                        //包含小数点
                        //小数位数大于两位
                        int decimalNum = text.length() - dotIndex - 1;// 小数位
                        if (decimalNum > 2) {
                            // e.g. "12.345": dotIndex 2, three decimals, so delete(5, 7) leaves
                            // "12.34"; editing s inside the watcher fires it again on the shorter
                            // text.
                            s.delete(dotIndex + 3, text.length());// 保留两位
                        }

                    } else {
                        // Without a dot, the whole text counts as the integer part for the length
                        // check below.
                        dotIndex = text.length();
                    }
                    // e.g. "123456789012.5": dotIndex 12, so delete(10, 12) leaves "1234567890.5".
                    if (dotIndex > 10) {
                        //删除整数部分从第10位到dotIndex之间的字符
                        s.delete(10, dotIndex);
                    }


                }


            }
        });
    }
}
