/*
 * Credit checkout screen: shows the counterparty and amount and records the transaction as a
 * credit purchase or credit sale through a credit-pay presenter. The presenter fills the screen
 * through showPayment and reports the save through showTransaction. The screen closes after the
 * save whatever the result. It also closes early when no counterparty is given.
 */
package com.melvaren.app.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.callback.transaction.TransactionView;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.ICreditPayPresenter;
import com.melvaren.app.ui.common.R;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.BroadcastResultService;

public class CreditPayActivity extends BaseActivity implements View.OnClickListener, ServiceBindingView, TransactionView {

    private IServicePresenter servicePresenter;
    private ICreditPayPresenter creditPayPresenter;

    private TextView titleTv;

    private CircleDrawableTextView avatarTv;
    private TextView nameTv;
    private TextView addressTv;

    private TextView amountTitleTv;
    private MoneyTextView amountTv;

    private Button okBtn;
    private TextView bottomTipsTv;
    private View creditBackBtn;

    public static void start(Context context) {
        Intent intent = new Intent(context, CreditPayActivity.class);
        context.startActivity(intent);
    }

    /**
     * Called when there is no transaction to settle; the user is told to pick a member first and
     * the screen closes.
     */
    @Override
    public void clearTransaction() {
        ToastUtils.showShortToast(this, "请先选择会员");
        finish();
    }

    @Override
    public void showAmount(double amount) {
        amountTv.setAmount(amount);
    }

    /**
     * Type 0 selects the credit-purchase wording: amount payable, with a hint to look under the
     * liability account. Any other type selects the credit-sale wording: amount receivable, with a
     * hint to look under the creditor account. The counterparty's name fills both the avatar and
     * the name line. The address line is hidden when empty. With no counterparty the screen closes
     * just as clearTransaction does.
     */
    @Override
    public void showPayment(int type, double amount, Contacts settlement) {
        String typeStr = "";
        if(type == 0){
            typeStr = "赊购";
            amountTitleTv.setText("应付金额");
            bottomTipsTv.setText("确定后，请在“负债账户”下查看本单");

        }else {
            typeStr = "赊销";
            amountTitleTv.setText("应收金额");
            bottomTipsTv.setText("确定后，请在“债权账户”下查看本单");
        }
        titleTv.setText(typeStr);
        amountTv.setAmount(amount);

        if (settlement != null) {
            String name = settlement.getName();
            String address = settlement.getCompanyAddress();

            avatarTv.setText(name);
            nameTv.setText(name);

            if (TextUtils.isEmpty(address)) {
                addressTv.setVisibility(View.GONE);
            }
            else {
                addressTv.setText(address);
            }
        }
        else {
            ToastUtils.showShortToast(this, "请先选择会员");
            finish();
        }
    }

    @Override
    public void showContact(Contacts contacts) {

    }

    /**
     * Finishes in both cases. On failure it shows the presenter's message, or a default one when
     * that message is empty.
     */
    @Override
    public void showTransaction(@Nullable Manifest manifest, String message) {
        if (manifest == null) {
            ToastUtils.showLongToast(this, TextUtils.isEmpty(message) ? "保存货单失败." : message);
        } else {
            ToastUtils.showShortToast(this, "保存成功");
        }
        finish();
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        creditPayPresenter.init(service);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        avatarTv = (CircleDrawableTextView) findViewById(R.id.debt_info_avatar_view);
        nameTv = (TextView) findViewById(R.id.debt_info_name_tv);
        addressTv = (TextView) findViewById(R.id.debt_info_address_tv);
        amountTitleTv = (TextView) findViewById(R.id.debt_info_amount_title_tv);
        amountTv = (MoneyTextView) findViewById(R.id.debt_info_amount_tv);
        okBtn = (Button) findViewById(R.id.credit_pay_ok_btn);
        bottomTipsTv = (TextView) findViewById(R.id.credit_pay_bottom_tips_tv);
        titleTv = (TextView) findViewById(R.id.common_title_content_tv);
        creditBackBtn = findViewById(R.id.common_title_back_btn);
    }

    /**
     * The title starts blank and is set by showPayment once the payment type is known.
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        titleTv.setText("");
    }

    /**
     * The OK button is disabled before payCredit, so repeated taps cannot start a second save
     * while the first runs.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.credit_pay_ok_btn) {
            okBtn.setEnabled(false);
            creditPayPresenter.payCredit();
        }
        else if (id == R.id.common_title_back_btn) {
            onBackPressed();
        }
    }

    /**
     * Layout, widgets and listeners are set up before the service is bound, so the presenter's
     * callbacks find the views in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_pay);

        findWidget();
        initWidget();
        setListener();

        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void setListener() {
        super.setListener();
        okBtn.setOnClickListener(this);
        creditBackBtn.setOnClickListener(this);
        creditBackBtn.setOnTouchListener(new TouchFeedbackListener());
    }
}
