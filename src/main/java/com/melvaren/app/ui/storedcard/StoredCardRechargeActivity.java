/*
 * Recharges a member's stored-value card by combining the existing balance, a chosen or typed
 * recharge amount and an optional gift amount. initWidget shows a loading dialog, preselects the
 * 200 option and queries the balance. showTotal stores that balance and queries the discount, and
 * showDiscounts recomputes the totals. updateAmount is the single place that turns the current
 * inputs into displayed amounts, the after-recharge caption and a calculateDiscount request;
 * checkbox changes and text edits all route to it. showAmount closes the dialog, saves the
 * discount on the contact and appends discount text to the caption. The recharge button only runs
 * a legality check; startRecharge is issued from clearInput using the displayed amounts.
 */
package com.melvaren.app.ui.storedcard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IStoredCardRechargeRefundPresenter;
import com.melvaren.app.presenter.storagecard.ICardBalancePresenter;
import com.melvaren.app.presenter.storagecard.ICardDiscountPresenter;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.view.card.CardDiscountView;
import com.melvaren.app.view.card.CardLoadingView;
import com.melvaren.app.view.card.CardTotalView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.CardDiscount;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.StoredValueCardBalance;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.List;
import java.util.Locale;

/**
 * 储值卡充值界面
 */
public class StoredCardRechargeActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, ServiceBindingView, CardTotalView, CardDiscountView, CardLoadingView {

    /**
     * Must match the key that launch writes and that onCreate reads.
     */
    private static final String EXTRA_CONTACTS = "extra.contacts";

    protected IServicePresenter servicePresenter;
    protected ICardBalancePresenter cardBalancePresenter;
    protected ICardDiscountPresenter cardDiscountPresenter;
    protected IStoredCardRechargeRefundPresenter rechargePresenter;

    /**
     * Existing balance set in showTotal; updateAmount adds it to the recharge and the gift.
     */
    private MoneyTextView lessMoneyTv;
    /**
     * The three preset boxes act as a single choice through onCheckedChanged. When none is
     * checked, the typed amount is used.
     */
    private CheckBox recharge200Cb;
    private CheckBox recharge500Cb;
    private CheckBox recharge1000Cb;
    private EditText otherMoneyEt;
    private EditText giftMoneyEt;
    /**
     * currentMoneyTv and giftMoneyTv hold the amounts that updateAmount last parsed. The recharge
     * button and clearInput read these views, not the edit texts.
     */
    private MoneyTextView currentMoneyTv;
    private LinearLayout giftMoneyLayout;
    private MoneyTextView giftMoneyTv;
    private TextView afterAmountCaptionTv;
    private Button rechargeBt;

    /**
     * Shown in initWidget and dismissed in showAmount or onDestroy.
     */
    private Dialog loadingDialog;

    private Contacts contacts;

    public static void launch(Context context, Contacts contacts) {
        Intent intent = new Intent(context, StoredCardRechargeActivity.class);
        intent.putExtra(EXTRA_CONTACTS, contacts);
        context.startActivity(intent);
    }

    @Override
    public void showTotal(double totalMoney) {
        // The balance is set before the discount query, so every later updateAmount includes it in
        // the total.
        lessMoneyTv.setAmount(totalMoney);
        cardDiscountPresenter.queryCardDiscount();
    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        rechargePresenter.init((ManifestOperateService) service);
    }

    @Override
    public void showCardNo(String cardNo) {

    }

    @Override
    public void showCardBalances(List<StoredValueCardBalance> balances) {

    }

    @Override
    public void showAmount(double discount) {
        DialogUtils.dismissDialog(loadingDialog);

        // Stored in contacts even for web members, whose caption is left unchanged.
        contacts.cardDiscount = discount;

        if (!contacts.isWebMember()) {
            // 在充值后余额说明后追加折扣信息
            String caption = afterAmountCaptionTv.getText().toString().trim();
            String appendString;
            if (discount == 1.0) {
                appendString = caption + ", 不享受折扣优惠";
            } else {
                double tempNum = Math.round(discount * 100);
                if (tempNum % 10 == 0) {
                    //取原来的1/10
                    tempNum /= 10;
                }
                //取整数部分，去掉小数部分
                appendString = caption + ", 享受" + ((int) tempNum) + "折优惠";
            }
            afterAmountCaptionTv.setText(appendString);
        }
    }

    @Override
    public void clearInput() {
        // Amounts come from the displayed totals, so the recharge uses what updateAmount last
        // showed. The gift is already 0 if its input was empty, invalid or not positive.
        double extraMoney = currentMoneyTv.getAmount();
        double giftMoney = giftMoneyTv.getAmount();

        rechargePresenter.startRecharge(contacts, extraMoney, giftMoney);
    }

    @Override
    public void showCardError(String error) {
        DialogUtils.showAlertDialog(mContext, "提示", error);
    }

    @Override
    public void showDiscounts(List<CardDiscount> cardDiscounts) {
        // The discount list is not used here; the callback only triggers a recomputation.
        updateAmount();
    }

    @Override
    public void showLoading() {
        CheckoutActivity.start(mContext);
    }

    @Override
    public void hideLoading() {
        CashPayActivity.start(mContext);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        lessMoneyTv = (MoneyTextView) findViewById(R2.IdRes.less_money_tv);
        recharge200Cb = (CheckBox) findViewById(R2.IdRes.recharge_money_200_cb);
        recharge500Cb = (CheckBox) findViewById(R2.IdRes.recharge_money_500_cb);
        recharge1000Cb = (CheckBox) findViewById(R2.IdRes.recharge_money_1000_cb);
        otherMoneyEt = (EditText) findViewById(R2.IdRes.recharge_other_money_et);
        giftMoneyEt = (EditText) findViewById(R2.IdRes.recharge_gift_money_et);
        currentMoneyTv = (MoneyTextView) findViewById(R2.IdRes.recharge_current_money_tv);
        giftMoneyLayout = (LinearLayout) findViewById(R2.IdRes.recharge_gift_money_ll);
        giftMoneyTv = (MoneyTextView) findViewById(R2.IdRes.recharge_gift_money_tv);
        afterAmountCaptionTv = (TextView) findViewById(R2.IdRes.after_amount_caption_tv);
        rechargeBt = (Button) findViewById(R2.IdRes.recharge_bt);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Web members get a different title and, in showAmount, no discount text.
        if (contacts.isWebMember()) {
            mTitleTv.setText("会员充值");
        } else {
            mTitleTv.setText("储值卡充值");
        }

        // Stays on screen until showAmount or onDestroy dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, getString(R2.StringRes.loading));

        // This runs before setListener, so no onCheckedChanged fires. updateAmount first runs from
        // a later callback such as showDiscounts.
        recharge200Cb.setChecked(true);
        cardBalancePresenter.queryCardBalance(contacts);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        // Checking one box unchecks the other two. Each of those setChecked(false) calls that
        // changes a box re-enters this method with isChecked false, so updateAmount runs once per
        // changed box. Unchecking the selected box leaves none checked, which falls back to the
        // typed amount.
        if (isChecked) {
            if (R2.IdRes.recharge_money_200_cb == viewId) {
                recharge500Cb.setChecked(false);
                recharge1000Cb.setChecked(false);
            } else if (R2.IdRes.recharge_money_500_cb == viewId) {
                recharge200Cb.setChecked(false);
                recharge1000Cb.setChecked(false);
            } else if (R2.IdRes.recharge_money_1000_cb == viewId) {
                recharge200Cb.setChecked(false);
                recharge500Cb.setChecked(false);
            }
        }
        updateAmount();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R2.IdRes.recharge_other_money_et == viewId) {
            // Clearing the presets makes updateAmount use the typed amount instead.
            recharge200Cb.setChecked(false);
            recharge500Cb.setChecked(false);
            recharge1000Cb.setChecked(false);
        } else if (R2.IdRes.recharge_bt == viewId) {
            double extraMoney = currentMoneyTv.getAmount();
            // Only the legality check happens here; startRecharge is called from clearInput.
            cardDiscountPresenter.checkMinRechargeDiscountIsLegal(extraMoney);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = getIntent().getParcelableExtra(EXTRA_CONTACTS);
        // Closes without a toast. This must happen before initWidget, which dereferences contacts.
        if (contacts == null) {
            finish();
            return;
        }
        setContentView(R2.LayoutRes.activity_stored_card_recharge);
        findWidget();
        initWidget();
        setListener();

        servicePresenter.bindManifestOpService();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Done action so the IME does nothing further; other actions
        // fall through. Only otherMoneyEt registers this listener.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            //点击键盘确定按钮监听，隐藏键盘
            KeyboardUtils.hideKeyboard(mContext, otherMoneyEt);
            return true;
        }
        return false;
    }

    @Override
    protected void setListener() {
        super.setListener();
        recharge200Cb.setOnCheckedChangeListener(this);
        recharge500Cb.setOnCheckedChangeListener(this);
        recharge1000Cb.setOnCheckedChangeListener(this);
        otherMoneyEt.setOnClickListener(this);
        // Each field gets its own watcher. Any edit, including clearing the field, recomputes all
        // amounts.
        otherMoneyEt.addTextChangedListener(new AmountTextWatcher());
        giftMoneyEt.addTextChangedListener(new AmountTextWatcher());
        rechargeBt.setOnClickListener(this);
        otherMoneyEt.setOnEditorActionListener(this);
    }

    private class AmountTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            updateAmount();
        }
    }

    /**
     * Preset boxes take priority in the order 200, 500, 1000, and the typed amount counts only
     * when none is checked. Unparsable text leaves 0. Example: with 500 checked, gift 50 and
     * balance 120.5, the total is 670.5 and the caption shows ￥670.50.
     */
    private void updateAmount() {
        double recharge = 0.0;
        if (recharge200Cb.isChecked()) {
            recharge = 200.0;
        } else if (recharge500Cb.isChecked()) {
            recharge = 500.0;
        } else if (recharge1000Cb.isChecked()) {
            recharge = 1000.0;
        } else {
            String otherAmount = otherMoneyEt.getText().toString();
            if (!TextUtils.isEmpty(otherAmount)) {
                try {
                    recharge = Double.parseDouble(otherAmount);
                } catch (Exception ignore) {
                }
            }
        }
        currentMoneyTv.setAmount(recharge);

        double gift = 0.0;
        String giftAmount = giftMoneyEt.getText().toString();
        if (StringUtils.isNotEmpty(giftAmount)) {
            try {
                gift = Double.parseDouble(giftAmount);
            } catch (Exception ignore) {
            }
        }
        // Zero, negative or invalid gift input hides the gift row and resets giftMoneyTv to 0.
        if (gift > 0.0) {
            giftMoneyLayout.setVisibility(View.VISIBLE);
            giftMoneyTv.setAmount(gift);
        } else {
            giftMoneyLayout.setVisibility(View.GONE);
            giftMoneyTv.setAmount(0.0);
        }

        //充值后账户余额 = 剩余金额 + 充值金额 + 赠送金额
        double afterAmount = recharge + gift + lessMoneyTv.getAmount();
        // Locale.getDefault decides the decimal separator, so some locales show a comma.
        String caption = String.format(Locale.getDefault(), "充值后账户余额调整为￥%.2f", afterAmount);
        afterAmountCaptionTv.setText(caption);
        // Every recalculation asks for the discount on the new total. showAmount, when called,
        // appends its discount text to this caption.
        cardDiscountPresenter.calculateDiscount(afterAmount);
    }
}
