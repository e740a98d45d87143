/*
 * Shows a member's stored-value card: the balance passed to launch, a discount label derived from
 * contacts.cardDiscount, and an editable card number. onCreate reads the contact and closes the
 * screen if it is missing, then runs findWidget, initWidget and setListener in that order. The
 * save menu item compares the typed number with savedCardNo, which initWidget records, and sends
 * the contact to contactsEditorPresenter only when the number differs. A refund goes to
 * storedCardRechargeRefundPresenter, which gets its ManifestOperateService in the bindService
 * callback. showResult closes the screen on success and toasts the message on failure.
 */
package com.melvaren.app.ui.storedcard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.OperationView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IContactsEditorPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IStoredCardRechargeRefundPresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.pay.CashPayActivity;
import com.melvaren.app.view.card.CardLoadingView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.service.BroadcastResultService;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 储值卡管理界面
 */
public class StoredCardManagerActivity extends BaseActivity implements View.OnClickListener, ServiceBindingView, OperationView, CardLoadingView {

    /**
     * Keys shared by launch and the reads in onCreate and initWidget, so both sides must use the
     * same strings.
     */
    private static final String EXTRA_CONTACTS = "extra.contacts";
    private static final String EXTRA_AMOUNT = "extra.amount";

    protected IServicePresenter servicePresenter;
    protected IStoredCardRechargeRefundPresenter storedCardRechargeRefundPresenter;
    protected IContactsEditorPresenter contactsEditorPresenter;

    private LinearLayout amountLayout;
    private MoneyTextView amountTv;
    private TextView discountInfoTv;
    private LinearLayout rechargeLayout;
    private EditText numberEt;
    private TextView returnCardTv;

    private Dialog loadingDialog;

    /**
     * Non-null once onCreate passes its check. The save path writes the edited card number into
     * it.
     */
    private Contacts contacts;

    /**
     * Card number as it was when the screen opened; may be null or empty. onOptionsItemSelected
     * compares against this value rather than contacts.cardID.
     */
    private String savedCardNo;

    /**
     * The amount is shown as the card balance. It also decides whether the discount row appears
     * and whether a refund is sent. The contact is read back with getParcelableExtra.
     */
    public static void launch(Context context, Contacts contacts, double amount) {
        Intent intent = new Intent(context, StoredCardManagerActivity.class);
        intent.putExtra(EXTRA_CONTACTS, contacts);
        intent.putExtra(EXTRA_AMOUNT, amount);
        context.startActivity(intent);
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void bindService(@NonNull BroadcastResultService service) {
        // The cast throws ClassCastException if the bound service is any other
        // BroadcastResultService type.
        ManifestOperateService manifestOperateService = (ManifestOperateService) service;
        storedCardRechargeRefundPresenter.init(manifestOperateService);
    }

    @Override
    public void showResult(boolean isSucceed, String message) {
        // Success shows a toast and closes the screen. Failure keeps the screen open and shows the
        // message.
        if (isSucceed) {
            ToastUtils.showShortToast(mContext, "保存成功");
            finish();
        } else {
            ToastUtils.showShortToast(mContext, message);
        }
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showFailure(boolean isSucceed, String message) {

    }

    @Override
    public void showEmpty() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {
        CashPayActivity.start(mContext);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        amountLayout = (LinearLayout) findViewById(R2.IdRes.stored_card_manager_amount_ll);
        amountTv = (MoneyTextView) findViewById(R2.IdRes.stored_card_manager_amount_tv);
        discountInfoTv = (TextView) findViewById(R2.IdRes.stored_card_manager_discount_info_tv);
        rechargeLayout = (LinearLayout) findViewById(R2.IdRes.stored_card_manager_recharge_ll);
        numberEt = (EditText) findViewById(R2.IdRes.stored_card_manager_number_et);
        returnCardTv = (TextView) findViewById(R2.IdRes.stored_card_manager_return_card_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("储值卡管理");

        // A missing extra reads as 0. That hides the discount row and later makes the refund
        // report that nothing needs refunding.
        double amount = getIntent().getDoubleExtra(EXTRA_AMOUNT, 0);
        amountTv.setAmount(amount);
        if (0 == amount) {
            discountInfoTv.setVisibility(View.GONE);
        } else {
            discountInfoTv.setVisibility(View.VISIBLE);
            // 折扣为1表示不享受优惠，否则显示为几折优惠
            double discount = contacts.cardDiscount;
            // This is an exact double comparison, so only a stored value of exactly 1 shows no
            // discount. Example: 0.8 scales to 80, which divides by 10 to 8, giving 享受8折优惠; 0.85
            // stays 85, giving 享受85折优惠.
            if (discount == 1) {
                discountInfoTv.setText("不享受优惠");
            } else {
                discount = Math.round(discount * 100);//x.y折，扩大为xy
                if (discount % 10 == 0) {//为整数时，显示为x折
                    discount /= 10;
                }
                // The scaled rate is rounded, so a discount like 0.57 (56.99... after scaling) is
                // shown as 57折.
                String discountTypeName = "享受" + (int) discount + "折优惠";
                discountInfoTv.setText(discountTypeName);
            }
        }
        // 已有储值卡编号时显示出来
        String contactCardNo = contacts.cardID;
        savedCardNo = contactCardNo;
        // A null or empty number leaves the field blank.
        if (!TextUtils.isEmpty(contactCardNo)) {
            numberEt.setText(contactCardNo);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R2.IdRes.stored_card_manager_amount_ll) {
            //金额变动
            CardManifestListActivity.start(mContext, contacts.getUuid());
        } else if (viewId == R2.IdRes.stored_card_manager_recharge_ll) {
            //储值卡充值
            StoredCardRechargeActivity.launch(mContext, contacts);
        } else if (viewId == R2.IdRes.stored_card_manager_return_card_tv) {
            //退卡
            if (!(TextUtils.isEmpty(contacts.password) && contacts.cardInternalID == 0)) {
                // Reached when the contact has a password or a nonzero cardInternalID. Only a
                // contact with neither can be refunded from this screen.
                ToastUtils.showShortToast(this, "会员设置了密码，请在收银机上退卡");
                return;
            }

            // amountTv still holds the launch amount, so this is the balance that was passed in.
            // Exactly 0.0 means nothing to refund; any other value goes to the presenter.
            double amount = amountTv.getAmount();
            if (amount == 0.0d) {
                ToastUtils.showShortToast(mContext, "无需退卡");
            } else {
                storedCardRechargeRefundPresenter.refundStorageCard(contacts, amount);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView, so a missing contact closes the screen without inflating
        // views. initWidget dereferences contacts and must not run when it is null.
        contacts = getIntent().getParcelableExtra(EXTRA_CONTACTS);
        if (contacts == null) {
            ToastUtils.showShortToast(mContext, "联系人信息错误");
            finish();
            return;
        }
        setContentView(R2.LayoutRes.activity_stored_card_manager);
        // Order matters: initWidget and setListener use the fields that findWidget fills.
        findWidget();
        initWidget();
        setListener();

        // The refund presenter receives its service in bindService, not in this call.
        servicePresenter.bindManifestOpService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R2.MenuRes.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R2.IdRes.menu_item_save) {
            // Trimming means that added surrounding spaces alone never count as a change.
            // equalsIgnoreCase also treats a change of letter case as no change. A null
            // savedCardNo always compares unequal, so any input, even empty, is saved.
            String newCardNo = numberEt.getText().toString().trim();
            //编辑储值卡
            // Compared with the number last saved, since a failed save leaves the new number in
            // contacts.
            if (newCardNo.equalsIgnoreCase(savedCardNo)) {
                // No request is sent. showResult(true) gives the same toast and close as a real
                // save.
                showResult(true, "");
            } else {
                contacts.cardID = newCardNo;
                contactsEditorPresenter.saveContacts(contacts, null);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Only these three views take clicks, and onClick dispatches on their ids.
        amountLayout.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        returnCardTv.setOnClickListener(this);
    }
}
