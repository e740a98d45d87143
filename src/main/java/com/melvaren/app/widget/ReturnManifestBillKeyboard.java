/*
 * Collects a refund amount typed on a numeric keyboard and reports it when confirmed. Digits build
 * up in a string buffer that is parsed after each edit and shown in a MoneyTextView. Confirming
 * hides the keyboard and passes the shown amount to the AmountConfirmListener. setDefaultAmount
 * must be called before any key input because it creates the buffer. showKeyboard(true) must be
 * called to route key presses to this view.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.res.base.AppResources;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.app.widget.textview.MoneyTextView;

public class ReturnManifestBillKeyboard extends NumericKeyboardWithShadowView implements InputCallback,
        KeyboardActionListener {

    /**
     * 在键盘上点击确定之后的回调接口
     */
    public interface AmountConfirmListener {
        /**
         * 调用onConfirm()方法之后直接调用该方法，
         * @param amount 确定的金额
         */
        void onConfirm(double amount);
    }

    private Context context;

    /**
     * Stays null until showKeyboard(true) is called, after which it points at this view.
     */
    private InputCallback keyboardListener;

    private View headerView;

    private MoneyTextView amountText;
    /**
     * Created only in setDefaultAmount; digit, delete and clear calls before that have no buffer
     * to work on.
     */
    private StringBuilder amountBuffer;
    private AmountConfirmListener confirmListener;

    public ReturnManifestBillKeyboard(Context context) {
        this(context, null);
    }

    public ReturnManifestBillKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReturnManifestBillKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        headerView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.keyboard_header_return_manifest_bill,
                null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);
        amountText = (MoneyTextView) headerView.findViewById(AppResources.IdRes2.return_manifest_bill_tv);

        this.setHeaderView(headerView);
        this.setOnKeyboardListener(this);
    }

    @Override
    public void onDigit(int digit) {
        amountBuffer.append(digit);

        // Drops a leading zero once a second digit arrives: "0" then 5 gives "05", trimmed to "5".
        if (amountBuffer.length() == 2
                && amountBuffer.charAt(0) == '0' && !amountBuffer.toString().equals("0.")) {
            amountBuffer.deleteCharAt(0);
        }
        // Keeps at most two decimals: "1.23" plus 4 becomes "1.234", which has three digits after
        // the point, so the 4 is removed.
        if (amountBuffer.toString().contains(".")
                && (amountBuffer.toString().length() -1 - amountBuffer.toString().indexOf(".")) > 2) {
            amountBuffer.deleteCharAt(amountBuffer.length() - 1);
        }
        amountText.setAmount(Double.parseDouble(amountBuffer.toString()));
    }

    @Override
    public void onDelete() {

        int length = amountBuffer.length();
        if (length > 0) {
            amountBuffer.delete(length - 1, length);
        }
        // Deleting the last character blanks the display instead of showing 0, so the hint shows
        // again.
        if (amountBuffer.length() == 0) {
            amountText.setText("");
        } else {
            amountText.setAmount(Double.parseDouble(amountBuffer.toString()));
        }
    }

    @Override
    public void onDecimal() {
        if (amountBuffer.indexOf(".") == -1) {
            amountBuffer.append(".");
        }
        // A point typed first becomes "0.", so the buffer still parses when a digit follows; the
        // display is not refreshed until then.
        if (amountBuffer.toString().startsWith(".")) {
            amountBuffer.insert(0, "0");
        }
    }

    @Override
    public void onClear(View shadowView, View keyboardView) {
        amountBuffer.delete(0, amountBuffer.length());
        amountText.setText("");
    }

    /**
     * Passing false reuses whatever callback was set before, which is null if true was never
     * passed.
     */
    public void showKeyboard(boolean isNeedKeyboard) {
        if (isNeedKeyboard) {
            keyboardListener = this;
        }
        show(headerView, keyboardListener);
    }

    @Override
    public void onConfirm(View shadowView, View keyboardView) {
        // The value sent is read from the display, not from the buffer, so an empty entry reports
        // whatever getAmount returns for blank text.
        hide();
        if (confirmListener != null) {
            confirmListener.onConfirm(amountText.getAmount());
        }
    }

    @Override
    public void onFunction(View shadowView, View keyboardView) {

    }

    /**
     * The default amount appears only as a hint; each call also starts a new empty buffer,
     * dropping any earlier input.
     */
    public void setDefaultAmount(double amount) {
        String defaultAmount = "默认退款金额: ￥" + amount;
        amountText.setHint(defaultAmount);
        amountBuffer = new StringBuilder();
    }

    public void setListener(AmountConfirmListener listener) {
        this.confirmListener = listener;
    }

}
