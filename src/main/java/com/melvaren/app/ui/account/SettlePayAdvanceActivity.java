/*
 * Lets the user settle one advance balance by entering an amount and a remark and then asking for
 * a transfer. The balance comes in as an intent extra. Without it, the activity shows a toast and
 * finishes before loading its layout. A click checks the amount text, shows a loading dialog and
 * calls the presenter's transfer method. showMessage closes that dialog and treats an empty
 * message as success and any other message as an error to display.
 */
package com.melvaren.app.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.account.PaymentMessageView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.res.base.R;
import com.melvaren.app.presenter.account.IAccountPresenter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBalance;

/**
 * 垫付结算页面。
 */
public class SettlePayAdvanceActivity extends BaseActivity implements View.OnClickListener, PaymentMessageView {

    protected IAccountPresenter accountPresenter;

    private TextView memberNameView;
    private EditText balanceEdit;
    private EditText remarkEdit;
    private Button settleButton;

    private AccountBalance balance;

    private Dialog progressDialog;

    /**
     * 启动垫付结算页面。
     * @param context 宿主
     * @param memberName 店员名称
     * @param advance 垫付余额信息
     */
    public static void start(Context context, String memberName, AccountBalance advance) {
        Intent intent = new Intent(context, SettlePayAdvanceActivity.class);
        intent.putExtra("extra.memberName", memberName);
        intent.putExtra("extra.balance", advance);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        balance = getIntent().getParcelableExtra("extra.balance");
        if (balance == null) {
            ToastUtils.showLongToast(this, "无垫付信息");
            finish();
            return;
        }
        // The layout and widgets are set up only after the balance check passes.
        setContentView(R.layout.activity_settle_pay_advance);

        findWidget();
        setListener();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        memberNameView = ((TextView) findViewById(R.id.settle_member_name_tv));
        balanceEdit = ((EditText) findViewById(R.id.settle_amount_et));
        remarkEdit = ((EditText) findViewById(R.id.settle_remark_et));
        settleButton = ((Button) findViewById(R.id.settle_btn));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("垫付结算");
        // Uses a close icon for navigation instead of the parent's default.
        mToolbar.setNavigationIcon(R.drawable.icon_close);

        String name = getIntent().getStringExtra("extra.memberName");
        memberNameView.setText(name);
        // The amount field starts with the current balance, formatted, and the user can edit it
        // before settling.
        balanceEdit.setText(NumberUtils.formatAmount(balance.getBalance()));
    }

    @Override
    protected void setListener() {
        super.setListener();
        settleButton.setOnClickListener(this);
    }

    @Override
    public void showMessage(String message) {
        DialogUtils.dismissDialog(progressDialog);
        // An empty message counts as success: the screen shows a toast and leaves. Any other text
        // is shown as an error, and the screen stays open for another try.
        if (TextUtils.isEmpty(message)) {
            ToastUtils.showShortToast(mContext, "保存成功");
            onBackPressed();
        } else {
            ToastUtils.showLongToast(mContext, message);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the close animation before calling super. Leaving after a successful save in
        // showMessage also goes through here.
        overridePendingTransition(0, R.anim.activity_close);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.settle_btn) {
            String amountText = balanceEdit.getText().toString().trim();
            // Blank input stops here, and the presenter is not called.
            if (TextUtils.isEmpty(amountText)) {
                ToastUtils.showShortToast(mContext, "请输入转账金额");
            } else {
                double amount;
                try {
                    // Only text that does not parse as a double is rejected here.
                    amount = Double.parseDouble(amountText);
                } catch (NumberFormatException e) {
                    ToastUtils.showShortToast(mContext, "转账金额不正确");
                    return;
                }
                // Kept in a field so that showMessage can dismiss it when the presenter answers.
                progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "结算");
                String remark = remarkEdit.getText().toString().trim();
                // The first argument is a fixed account identifier. The second is this balance's
                // own account, and the amount is the edited value.
                accountPresenter.transfer("27F795B4-3BC2-40F8-990A-5A34497AF08B", balance.getAccountUUID(), amount, remark);
            }
        }
    }

}
