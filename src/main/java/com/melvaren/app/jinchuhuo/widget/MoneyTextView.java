/*
 * Shows a number as a currency symbol followed by the amount with a fixed count of decimals, and
 * returns the bare number from getText. The constructor reads the symbol and decimal count from
 * XML attributes, with the default symbol and 2 decimals as fallbacks. It then sets initialized
 * and re-runs setText on the stored text, so text given in XML is formatted too. Visibility
 * follows a permission check that setCheckPermission registers and applies at once.
 */
package com.melvaren.app.jinchuhuo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.Styleable;
import com.melvaren.app.jinchuhuo.utils.AmountFormatter;
import com.melvaren.useragent.PermissionManager;

import java.text.DecimalFormat;

/**
 * 自定义金额显示TextView
 * 该控件会将数字格式化为带指定货币符号的样式;两边的空白字符串会被忽略
 */

public class MoneyTextView extends TextView implements com.melvaren.useragent.listener.PermissionListener{

    /**
     * Permission code passed to PermissionManager.hasPermission; it is 0 until setCheckPermission
     * is called.
     */
    int checkPermission = 0;//权限

    private int decimalPlaces;      // 小数点后的位数
    private boolean initialized;    // 构造完成后才格式化文本
    private String currencySymbol = "\uffe5"; // 货币符号，显示的货币

    public MoneyTextView(Context context){
        this(context, null);
    }
    public MoneyTextView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
    public MoneyTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        // 获取参数
        if(attrs != null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.MoneyTextView);
            // Index 0 is the decimal count and index 1 the symbol; a missing symbol gives null,
            // which the check below replaces.
            decimalPlaces = typedArray.getInt(0, 2);
            currencySymbol = typedArray.getString(1);
            typedArray.recycle();
        }

        // 为参数设置默认值
        if(TextUtils.isEmpty(currencySymbol)){
            currencySymbol = "\uffe5";
        }
        // Zero or negative counts become 2, so formatAmount always gets a scale of at least 1 from
        // this field.
        if(decimalPlaces <= 0){
            decimalPlaces = 2;
        }
        initialized = true;
        setText(super.getText());
    }

    /**
     * 格式化金额
     * @param amount 金额
     * @param scale 小数的位数
     * @return 格式化后的金额
     */
    private String formatAmount(double amount, int scale){
        // For scale 2 the pattern becomes "0.00", so 3.5 formats as "3.50"; scale 0 gives "0" with
        // no decimal point.
        StringBuilder pattern = new StringBuilder("0");        // 金额的格式类型
        if(scale != 0){
            pattern.append(".");
            for(int i = 0; i < scale; i++){
                pattern.append("0");
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(pattern.toString());
        return decimalFormat.format(amount);
    }

    @Override
    public void onPermissionChanged() {
        final MoneyTextView textView = this;
        // 根据权限显示或隐藏金额
        textView.post(new Runnable() {
            @Override
            public void run() {
                if(PermissionManager.hasPermission(checkPermission)){
                    textView.setVisibility(VISIBLE);
                }else{
                    textView.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * 获取显示的内容的原始内容
     * @return 显示的内容
     */
    @Override
    public CharSequence getText() {
        String text = super.getText().toString().trim();     // 原始的文字
        if(text.isEmpty()){
            return text;
        }
        // Any leading non-digit other than a minus sign is taken as the currency symbol and dropped.
        char head = text.charAt(0);
        if((head < '0' || head > '9') && head != '-'){
            text = text.substring(1);
        }
        // After the symbol is dropped, the rest goes through AmountFormatter.unformat before it is
        // returned.
        text = AmountFormatter.unformat(text);
        return text;
    }

    /**
     * Registers the listener on each call, then applies the new permission right away instead of
     * waiting for the next change.
     */
    public void setCheckPermission(int checkPermission) {
        this.checkPermission = checkPermission;
        PermissionManager.registerListener(this);
        onPermissionChanged();
    }

    /**
     * 设置显示的文本
     * @param text 原始文本，需要能在string中转化的数字
     * @param type 文本缓冲类型
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor calls setText before this class's fields are set, so the text is
        // stored raw until this constructor formats it.
        if(!initialized){
            super.setText(text, type);
            return;
        }
        // Blank or whitespace-only text clears the view instead of being parsed.
        if(TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0){
            super.setText("", type);
            return;
        }

        String numString = text.toString().trim();
        double num;
        try {
            // 判断是否有货币符号
            if(numString.charAt(0) >= '0' && numString.charAt(0) <= '9' || numString.charAt(0) == '-'){
                num = Double.parseDouble(numString);
            }else{
                numString = numString.substring(1);
                num = Double.parseDouble(numString);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Text that still fails to parse, including a lone symbol that leaves an empty string,
            // is shown unchanged.
            super.setText(text, type);
            return;
        }
        if(TextUtils.isEmpty(currencySymbol)){
            currencySymbol = "\uffe5";
        }
        // The value is parsed as a double before formatting.
        super.setText(currencySymbol + AmountFormatter.format(formatAmount(num, decimalPlaces)), type);
    }
}
