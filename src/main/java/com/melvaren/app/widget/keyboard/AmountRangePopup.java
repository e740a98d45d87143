/*
 * Shows a bottom popup where a minimum and a maximum amount are typed on a numeric keypad. Tapping
 * either row makes it the selected end (selectedIndex 0 or 1), colors it and empties inputBuffer.
 * Keypad digits, point and delete then edit inputBuffer, which is parsed and written to that end's
 * MoneyTextView. Confirm reads both views and rejects a pair where both ends are non-zero and min
 * exceeds max; otherwise it reports the pair to OnRangeSelectedListener and dismisses. Tapping
 * emptyView dismisses without reporting.
 */
package com.melvaren.app.widget.keyboard;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * 描述: 选择金额区间的弹窗.<br/>
 */
public class AmountRangePopup implements View.OnClickListener, InputCallback, KeyboardActionListener {

    private PopupWindow popupWindow;
    private View contentView;
    private View emptyView;
    private LinearLayout minLayout;
    private TextView minTextView;
    private MoneyTextView minAmountView;
    private LinearLayout maxLayout;
    private TextView maxTextView;
    private MoneyTextView maxAmountView;
    private NumericKeyboardView keyboardView;

    private int primaryColor;
    private int mainFontColor;

    /**
     * Which end the keypad edits: 0 for the minimum, 1 for the maximum; only onClick changes it.
     */
    private int selectedIndex;

    private OnRangeSelectedListener listener;
    /**
     * Characters typed for the selected end since it was chosen; it holds text, not the shown
     * amount, so after switching ends typing starts from empty rather than from the displayed
     * value.
     */
    private StringBuilder inputBuffer;

    public AmountRangePopup(Context context, OnRangeSelectedListener listener) {
        contentView = View.inflate(context, R2.layout.popup_window_manifest_amount, null);

        primaryColor = ContextCompat.getColor(context, R2.color.primary);
        mainFontColor = ContextCompat.getColor(context, R2.color.font_main);

        selectedIndex = 0;

        this.listener = listener;
        inputBuffer = new StringBuilder();
        // Views must be found before setupPopup and bindListeners use them.
        bindViews();
        setupPopup();
        bindListeners();
    }

    private void bindViews() {

        emptyView = contentView.findViewById(R2.id.empty_view);
        minLayout = (LinearLayout) contentView.findViewById(R2.id.choose_amount_min_ll);
        minTextView = (TextView) contentView.findViewById(R2.id.choose_amount_min_tv);
        minAmountView = (MoneyTextView) contentView.findViewById(R2.id.choose_amount_min_mtv);

        maxLayout = (LinearLayout) contentView.findViewById(R2.id.choose_amount_max_ll);
        maxTextView = (TextView) contentView.findViewById(R2.id.choose_amount_max_tv);
        maxAmountView = (MoneyTextView) contentView.findViewById(R2.id.choose_amount_max_mtv);

        keyboardView = (NumericKeyboardView) contentView.findViewById(R2.id.choose_amount_numeric_kbv);
    }

    private void setupPopup() {

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Both ends start at 0, which onConfirm treats as "no bound".
        minAmountView.setAmount(0);
        maxAmountView.setAmount(0);
    }

    private void bindListeners() {

        emptyView.setOnClickListener(this);
        minLayout.setOnClickListener(this);
        maxLayout.setOnClickListener(this);

        keyboardView.setOnKeyboardListener(this);
        // Hands this popup to the keyboard as the InputCallback, so onDigit, onDecimal and
        // onDelete below receive the keys.
        keyboardView.setTarget(contentView, this);

        // Runs onClick on the minimum row after the listeners are attached, so the popup opens
        // with the minimum selected and highlighted; doing this before setOnClickListener would
        // leave both rows uncolored.
        minLayout.performClick();
    }

    public void show(View parent) {
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R2.id.choose_amount_min_ll) {
            selectedIndex = 0;
            minTextView.setTextColor(primaryColor);
            minAmountView.setTextColor(primaryColor);
            maxTextView.setTextColor(mainFontColor);
            maxAmountView.setTextColor(mainFontColor);
            // Emptying the buffer makes the next digit replace the selected amount instead of
            // extending it; the amount shown stays until then.
            if (inputBuffer.length() > 0) {
                inputBuffer.delete(0, inputBuffer.length());
            }

        } else if (R2.id.choose_amount_max_ll == id) {
            selectedIndex = 1;
            minTextView.setTextColor(mainFontColor);
            minAmountView.setTextColor(mainFontColor);
            maxTextView.setTextColor(primaryColor);
            maxAmountView.setTextColor(primaryColor);
            if (inputBuffer.length() > 0) {
                inputBuffer.delete(0, inputBuffer.length());
            }

        } else if (R2.id.empty_view == id) {
            popupWindow.dismiss();
        }

    }

    @Override
    public void onFunction(View view, View parent) {}

    @Override
    public void onClear(View view, View parent) {

        // Clear resets only the selected end to 0, which onConfirm reads as no bound; the other
        // end keeps its value.
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }

        if (selectedIndex == 0) {
            minAmountView.setAmount(0);
        } else if (selectedIndex == 1) {
            maxAmountView.setAmount(0);
        }
    }

    @Override
    public void onConfirm(View view, View parent) {
        double min = minAmountView.getAmount();
        double max = maxAmountView.getAmount();

        // A zero end is left out of the check, so min 500 with max 0 passes as open-ended, while
        // min 500 with max 200 shows the toast and keeps the popup open.
        if (min != 0 && max != 0 && min > max) {
            ToastUtils.showShortToast(contentView.getContext(), "请输入正确区间");
            return;
        }

        if (listener != null) {
            listener.onRangeSelected(min, max);
        }

        popupWindow.dismiss();
    }

    @Override
    public void onDelete() {

        // Example: "12.5" becomes "12.", which parseDouble reads as 12.0; "5" becomes empty and is
        // refilled with "0" so the end shows 0.
        if (inputBuffer.length() > 0) {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
        }

        if (inputBuffer.length() == 0) {
            inputBuffer.append("0");
        }

        try {
            double value = Double.parseDouble(inputBuffer.toString().trim());

            if (selectedIndex == 0) {
                minAmountView.setAmount(value);
            } else {
                maxAmountView.setAmount(value);
            }

        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDecimal() {

        // Only one point is allowed; the display is not updated here, since "12." has the same
        // value as "12".
        if (!inputBuffer.toString().contains(".")) {
            inputBuffer.append(".");
        }

    }

    @Override
    public void onDigit(int digit) {

        // Stops input once two digits follow the point: "3.45" ignores further digits, "3.4"
        // accepts one more.
        if (inputBuffer.toString().matches("\\d*\\.\\d{2,}")) {
            return;
        }

        inputBuffer.append(digit);

        // A buffer such as ".5" parses as 0.5; a parse failure is swallowed and leaves the shown
        // amount unchanged.
        try {
            double value = Double.parseDouble(inputBuffer.toString().trim());

            if (selectedIndex == 0) {
                minAmountView.setAmount(value);
            } else {
                maxAmountView.setAmount(value);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Receives both ends on confirm; 0 means that end was left unset.
     */
    public interface OnRangeSelectedListener {

        void onRangeSelected(double minAmount, double maxAmount);
    }
}
