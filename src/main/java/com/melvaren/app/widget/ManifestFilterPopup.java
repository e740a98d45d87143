/*
 * Shows a filter popup below an anchor with an amount range, pay-way check boxes and credit-state
 * check boxes. Each group has an "all" box that is kept in step with its members. Every click
 * first hides the keyboard and then goes through one onClick dispatch. Confirm turns the boxes
 * into bit flags, sends zero amounts as empty strings to the required listener and closes. Reset
 * clears the amount and checks every box. The amount text is only shown here; the range comes back
 * from outside through setAmountRange after onAmountClick.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.resources.common.R;
import com.melvaren.lib.common.io.KeyboardUtils;

/**
 * Description: 单据列表筛选弹出窗
 */

public class ManifestFilterPopup implements View.OnClickListener {

    /**
     * 上下文
     */
    private Context context;
    /**
     * 弹出窗
     */
    private PopupWindow popupWindow;
    /**
     * 内容视图
     */
    private final View contentView;
    /**
     * 金额范围
     */
    private TextView amountView;
    /**
     * 全部支付方式
     */
    private CheckBox allPayCb;
    /**
     * 现金
     */
    private CheckBox cashCb;
    /**
     * 欠单
     */
    private CheckBox creditCb;
    /**
     * 微信
     */
    private CheckBox weiXinCb;
    /**
     * 支付宝
     */
    private CheckBox aliPayCb;
    /**
     * 全部欠单状态
     */
    private CheckBox allCreditCb;
    /**
     * 未收清
     */
    private CheckBox notReceiveCreditCb;
    /**
     * 未付清
     */
    private CheckBox notPayCreditCb;
    /**
     * 重置
     */
    private TextView resetView;
    /**
     * 确认
     */
    private TextView confirmView;
    /**
     * 最小金额
     */
    private double minAmount;
    /**
     * 最大金额
     */
    private double maxAmount;

    /**
     * Given in the constructor, which marks it NonNull, and onClick still checks it for null
     * before each call.
     */
    private OnFilterConfirmListener listener;

    public ManifestFilterPopup(Context context, @NonNull OnFilterConfirmListener filterConfirmListener) {
        this.context = context;
        contentView = View.inflate(context, R.layout.popup_window_manifest_filter, null);
        listener = filterConfirmListener;

        initViews();
        initPopup();
        bindListeners();
    }

    private void initViews() {
        amountView = (TextView) contentView.findViewById(R.id.manifest_amount_tv);

        allPayCb = (CheckBox) contentView.findViewById(R.id.all_pay_way_cb);
        cashCb = (CheckBox) contentView.findViewById(R.id.cash_pay_way_cb);
        creditCb = (CheckBox) contentView.findViewById(R.id.credit_pay_way_cb);
        weiXinCb = (CheckBox) contentView.findViewById(R.id.wei_xin_pay_way_cb);
        aliPayCb = (CheckBox) contentView.findViewById(R.id.ali_pay_way_cb);

        allCreditCb = (CheckBox) contentView.findViewById(R.id.all_credit_state_cb);
        notReceiveCreditCb = (CheckBox) contentView.findViewById(R.id.not_receive_credit_state_cb);
        notPayCreditCb = (CheckBox) contentView.findViewById(R.id.not_pay_credit_state_cb);

        resetView = (TextView) contentView.findViewById(R.id.reset_tv);
        confirmView = (TextView) contentView.findViewById(R.id.confirm_tv);
    }

    private void initPopup() {

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);

        // Outside touches, focus and a fully transparent background together let a tap outside the
        // panel close the window.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
    }

    private void bindListeners() {
        amountView.setOnClickListener(this);

        resetView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        allPayCb.setOnClickListener(this);
        cashCb.setOnClickListener(this);
        creditCb.setOnClickListener(this);
        weiXinCb.setOnClickListener(this);
        aliPayCb.setOnClickListener(this);

        allCreditCb.setOnClickListener(this);
        notReceiveCreditCb.setOnClickListener(this);
        notPayCreditCb.setOnClickListener(this);
    }

    /**
     * 设置单据金额范围
     *
     * @param minAmount 最小金额
     * @param maxAmount 最大金额
     */
    public void setAmountRange(double minAmount, double maxAmount) {

        // Zero means no bound here. With both at zero, the range is cleared just as reset does.
        if (minAmount == 0 && maxAmount == 0) {
            resetAmount();
        } else {

            this.minAmount = minAmount;
            this.maxAmount = maxAmount;

            // With only a max, the text reads "小于等于 ￥50.0" for 50, because %s prints the double as
            // is. With min 10 and max 50, the last branch gives "￥10.0 至 ￥50.0".
            if (minAmount == 0) {
                amountView.setText(String.format("小于等于 ￥%s", this.maxAmount));
            } else if (maxAmount == 0) {
                amountView.setText(String.format("大于等于 ￥%s", this.minAmount));
            } else {
                amountView.setText("￥" + this.minAmount + " 至 ￥" + this.maxAmount);
            }
        }
    }

    /**
     * 显示弹出窗
     *
     * @param dropView 弹出窗锚点View
     */
    public void show(View dropView) {
        if (dropView != null) {
            popupWindow.showAsDropDown(dropView);
        }
    }

    /**
     * 设置消失监听器
     *
     * @param dismissListener 消失监听器
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popupWindow.setOnDismissListener(dismissListener);
    }

    @Override
    public void onClick(View v) {

        // Runs for every click, so the keyboard is gone before any toggle, reset or confirm.
        KeyboardUtils.hideKeyboard(context, contentView);

        int id = v.getId();
        if (R.id.reset_tv == id) {
            // reset
            resetAll();
        } else if (R.id.confirm_tv == id) {

            // Both flag helpers may re-check every box in their group when nothing is selected, so
            // the popup's state can change before the listener is called.
            int payWayFlags = getPayWayFlags();
            int creditStateFlags = getCreditStateFlags();

            if (listener != null) {

                // Mirrors setAmountRange: an unset bound of 0.0 is sent as an empty string, and
                // any other value as its decimal text, such as "10.0".
                String minAmountString = minAmount != 0.0d ? String.valueOf(minAmount) : "";
                String maxAmountString = maxAmount != 0.0d ? String.valueOf(maxAmount) : "";

                listener.onConfirm(minAmountString, maxAmountString, payWayFlags, creditStateFlags);
            }

            popupWindow.dismiss();

        } else if (R.id.all_pay_way_cb == id) {
            // all pay way check
            final boolean checked = allPayCb.isChecked();

            // Ticking or unticking "all" copies its new state to all four pay-way boxes.
            cashCb.setChecked(checked);
            creditCb.setChecked(checked);
            weiXinCb.setChecked(checked);
            aliPayCb.setChecked(checked);

        } else if (R.id.cash_pay_way_cb == id || R.id.credit_pay_way_cb == id || R.id.wei_xin_pay_way_cb == id ||
                R.id.ali_pay_way_cb == id) {
            // update all pay way check
            final boolean checked = cashCb.isChecked() && creditCb.isChecked() && weiXinCb.isChecked() && aliPayCb
                    .isChecked();
            // "All" turns on only when all four pay ways are checked, and one unchecked box clears
            // it.
            allPayCb.setChecked(checked);

        } else if (R.id.all_credit_state_cb == id) {
            // all credit way check
            final boolean checked = allCreditCb.isChecked();

            notReceiveCreditCb.setChecked(checked);
            notPayCreditCb.setChecked(checked);

        } else if (R.id.not_receive_credit_state_cb == id || R.id.not_pay_credit_state_cb == id) {
            // update all credit way check
            final boolean checked = notReceiveCreditCb.isChecked() && notPayCreditCb.isChecked();
            // The same rule for the two credit-state boxes.
            allCreditCb.setChecked(checked);

        } else if (R.id.manifest_amount_tv == id) {

            // The popup stays open; the listener is expected to collect a range and call
            // setAmountRange.
            if (listener != null) {
                listener.onAmountClick();
            }

        }
    }

    /**
     * 获取支付方式标记
     *
     * @return 支付方式标记
     */
    private int getPayWayFlags() {
        int flags = 0x00;

        if (allPayCb.isChecked()) {
            // A checked "all" box takes priority over the individual boxes and gives 0x1F.
            flags = 0x1F;
        } else {

            if (cashCb.isChecked()) {
                // The individual bits are combined. For example, cash and WeChat give 0x02 | 0x08
                // = 0x0A.
                flags = flags | 0x02;
            }
            if (creditCb.isChecked()) {
                flags = flags | 0x04;
            }
            if (weiXinCb.isChecked()) {
                flags = flags | 0x08;
            }
            if (aliPayCb.isChecked()) {
                flags = flags | 0x10;
            }
        }

        // With nothing selected, every box is checked again and 1 is returned instead of 0 or
        // 0x1F.
        if (flags == 0) {
            allPayCb.setChecked(true);

            cashCb.setChecked(true);
            creditCb.setChecked(true);
            weiXinCb.setChecked(true);
            aliPayCb.setChecked(true);

            flags = 1;
        }

        return flags;
    }

    /**
     * 获取欠款状态标记
     *
     * @return 欠款状态标记
     */
    private int getCreditStateFlags() {

        int flags = 0x00;

        if (allCreditCb.isChecked()) {
            // As with pay ways, "all" yields 0x1F. Otherwise not-received adds 0x02 and not-paid
            // adds 0x08, so both together give 0x0A.
            flags = 0x1F;
        } else {

            if (notReceiveCreditCb.isChecked()) {
                flags = flags | 0x02;
            }
            if (notPayCreditCb.isChecked()) {
                flags = flags | 0x08;
            }
        }

        // An empty selection re-checks both boxes and "all", and returns 1.
        if (flags == 0) {
            allCreditCb.setChecked(true);

            notReceiveCreditCb.setChecked(true);
            notPayCreditCb.setChecked(true);

            flags = 1;
        }

        return flags;
    }

    /**
     * 重置
     */
    private void resetAll() {

        // Returns the popup to its unfiltered look without notifying the listener; only confirm
        // sends values.
        resetAmount();

        // reset pay way
        checkAllPayWays();

        // reset credit state
        checkCreditStates();
    }

    /**
     * 重置金额
     */
    private void resetAmount() {
        amountView.setText("");
        // Zeroing both fields makes confirm send empty strings for the amounts.
        minAmount = maxAmount = 0;
    }

    private void checkAllPayWays() {
        allPayCb.setChecked(true);

        cashCb.setChecked(true);
        creditCb.setChecked(true);
        weiXinCb.setChecked(true);
        aliPayCb.setChecked(true);
    }

    private void checkCreditStates() {
        allCreditCb.setChecked(true);

        notReceiveCreditCb.setChecked(true);
        notPayCreditCb.setChecked(true);
    }

    /**
     * 筛选确认监听器
     */
    public interface OnFilterConfirmListener {
        /**
         * 当筛选确认时回调
         *
         * @param minAmount         最小金额
         * @param maxAmount         最大金额
         * @param payWayFlags       支付方式
         * @param creditStateFlags  欠款状态
         */
        void onConfirm(String minAmount, String maxAmount, int payWayFlags, int creditStateFlags);

        /**
         * 当用户点击金额选项按钮时回调
         */
        void onAmountClick();
    }
}
