/*
 * Pays with a stored-value card. The screen shows a total, a discounted final price and discount
 * labels, and the numeric keyboard's confirm key sends the final price and the total to the pay
 * presenter. Choosing a contact starts a card-balance query, and a cleared contact closes the
 * screen. A low balance shows a dialog. A saved manifest closes with a toast, while a failed save
 * keeps the screen open for another try.
 */
package com.melvaren.app.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.transaction.TransactionContactView;
import com.melvaren.app.view.card.CardTotalView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.IPayStoredCardPresenter;
import com.melvaren.app.presenter.storagecard.ICardBalancePresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.keyboard.NumericKeyboardView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.lib.modservice.service.BroadcastResultService;

import java.util.List;

/**
 * @description 储值卡支付界面
 */
public class StoredCardPayActivity extends BaseActivity implements KeyboardActionListener, ServiceBindingView, TransactionContactView, CardTotalView {

    IServicePresenter servicePresenter;
    ICardBalancePresenter cardBalancePresenter;
    IPayStoredCardPresenter payPresenter;

    private MoneyTextView finalPriceView;
    private TextView discountView;
    private MoneyTextView lessMoneyView;
    private TextView lessMoneyDiscountView;
    private NumericKeyboardView keyboardView;

    public static void start(Context context) {
        Intent intent = new Intent(context, StoredCardPayActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findWidget looks up the views, and findWidget must run
        // before initWidget and setListener use them.
        setContentView(R2.LayoutRes.activity_stored_card_pay);

        findWidget();
        initWidget();
        setListener();

        // Binding comes last; bindService passes the service to the pay presenter, which needs it
        // before onConfirm can pay.
        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        finalPriceView = (MoneyTextView) findViewById(R2.IdRes2.final_price_stored_card_checkout_tv);
        discountView = (TextView) findViewById(R2.IdRes2.discount_stored_card_checkout_tv);
        lessMoneyView = (MoneyTextView) findViewById(R2.IdRes2.less_money_stored_card_checkout_tv);
        lessMoneyDiscountView = (TextView) findViewById(R2.IdRes2.less_money_discount_stored_card_tv);
        keyboardView = (NumericKeyboardView) findViewById(R2.IdRes2.stored_card_keyboard_view);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("储值卡付款");
    }

    @Override
    protected void setListener() {
        super.setListener();
        keyboardView.setOnKeyboardListener(this);
    }

    @Override
    public void showContactDetail(Contacts contacts) {
        // A null contact or a missing presenter is ignored without any message.
        if (contacts != null && cardBalancePresenter != null) {
            cardBalancePresenter.queryCardBalance(contacts);
        }
    }

    @Override
    public void clearContacts() {
        ToastUtils.showShortToast(this, "请先选择联系人");
        finish();
    }

    @Override
    public void showCardBalances(List<StoredValueCardBalance> balanceList) {

    }

    @Override
    public void onClear(View txt, View view) {

    }

    @Override
    public void onConfirm(View txt, View view) {
        // Both amounts are read back from the views, so they are whatever showTotal or showTotals
        // last displayed.
        double lessMoney = lessMoneyView.getAmount();
        double finalPrice = finalPriceView.getAmount();
        payPresenter.payStoredCard(finalPrice, lessMoney);
    }

    @Override
    public void onFunction(View txt, View view) {

    }

    @Override
    public void showTotal(double total) {
        // Sets only the undiscounted amount; the final-price view keeps its previous value.
        lessMoneyView.setAmount(total);
    }

    @Override
    public void showTotals(double total, double lessMoney, double discount) {
        // Both 0 and 1 mean no discount. The labels are hidden and discount becomes 1, so total 50
        // with discount 0 gives 50, not 0.
        if (discount == 0 || discount == 1) {
            lessMoneyDiscountView.setVisibility(View.GONE);
            discountView.setVisibility(View.GONE);
            discount = 1;
        } else {
            lessMoneyDiscountView.setVisibility(View.VISIBLE);
            // The rate is shown as a whole number, with a trailing zero dropped: 0.85 shows "85",
            // and 0.8 gives 80, shown as "8". Any digits beyond two places are rounded away.
            int lessMoneyDiscount = (int) Math.round(discount * 100);
            if ((lessMoneyDiscount % 10) == 0) {
                lessMoneyDiscount = (lessMoneyDiscount / 10);
            }

            String lessMoneyDiscountStr = "(" + lessMoneyDiscount + "折优惠)";
            lessMoneyDiscountView.setText(lessMoneyDiscountStr);

            discountView.setVisibility(View.VISIBLE);
            // Same rounding and trailing-zero rule as above, so both labels always show the same
            // number.
            int finalDiscount = (int) Math.round(discount * 100);
            if ((finalDiscount % 10) == 0) {
                finalDiscount = (finalDiscount / 10);
            }

            String discountStr = "(" + finalDiscount + "折后)";
            discountView.setText(discountStr);
        }

        // For example, total 200 at 0.85 gives 170, and with no discount the final price equals
        // the total.
        double finalPrice = total * discount;
        finalPriceView.setAmount(finalPrice);
    }

    @Override
    public void hideContacts() {
        DialogUtils.showAlertDialog(mContext, "温馨提示", "储值卡余额不足,请先进行充值");
    }

    @Override
    public void showPrintPreview(Manifest manifest, String message) {
        // A failed save keeps the screen open so confirm can be pressed again.
        if (manifest == null) {
            ToastUtils.showLongToast(this, "保存货单失败");
        } else {
            ToastUtils.showShortToast(this, "保存成功");
            finish();
        }
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        payPresenter.initService(service);
    }

}
