/*
 * Transfers an amount between two accounts chosen from the balance list passed in the intent. A
 * single wheel picker serves both account rows; its tag records which row opened it. On selection,
 * the chosen name goes into that row's text and the list position into its tag. The complete
 * button validates the inputs, reads those position tags to find both account UUIDs and calls the
 * presenter. showMessage then treats an empty message as success and closes the screen.
 */
package com.melvaren.app.ui.account;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.account.PaymentMessageView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.account.IAccountPresenter;
import com.melvaren.app.resource.base.R;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBalance;

import java.util.ArrayList;
import java.util.List;

/**
 * 余额互转界面
 */

public class AccountTransmitActivity extends BaseActivity implements View.OnClickListener, PaymentMessageView {

    /**
     * Performs the transfer; its outcome arrives in showMessage.
     */
    protected IAccountPresenter presenter;

    /**
     * Shared by both account pickers; its tag holds the id of the row that opened it.
     */
    private WheelSelectView wheelSelectView;
    private View sourceAccountRl;
    private View destAccountRl;
    private EditText amountEt;
    private Button completeBt;

    private TextView sourceAccountTv;
    private TextView destAccountTv;
    private EditText memoEt;

    private Dialog loadingDialog;

    /**
     * Filled once in initWidget. Wheel positions and the text views' position tags index into it.
     */
    private List<AccountBalance> balances = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_transmit);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        wheelSelectView = (WheelSelectView) findViewById(R.id.account_transmit_wsv);
        sourceAccountRl = findViewById(R.id.source_account_rl);
        destAccountRl = findViewById(R.id.dest_account_rl);
        amountEt = (EditText) findViewById(R.id.account_transmit_amount_et);
        completeBt = (Button) findViewById(R.id.account_transmit_complete_bt);

        sourceAccountTv = (TextView) findViewById(R.id.source_account_tv);
        destAccountTv = (TextView) findViewById(R.id.dest_account_tv);
        memoEt = (EditText) findViewById(R.id.account_transmit_memo_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("余额互转");
        mTitleTv.setTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.icon_close);

        Intent intent = getIntent();
        ArrayList<Parcelable> parcelableArrayList = intent.getParcelableArrayListExtra("extra.balanceList");
        // The caller must supply "extra.balanceList". Items that are not AccountBalance are
        // skipped. Wheel positions index into balances, so the wheel is given the account names in
        // this list's order.
        for (Parcelable parcelable : parcelableArrayList) {
            if (parcelable instanceof AccountBalance) {
                AccountBalance accountBalance = (AccountBalance) parcelable;
                balances.add(accountBalance);
            }
        }
        String[] names = new String[balances.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = balances.get(i).getAccountName();
        }
        wheelSelectView.setData("选择账户", names);
    }

    @Override
    protected void setListener() {
        super.setListener();
        sourceAccountRl.setOnClickListener(this);
        destAccountRl.setOnClickListener(this);
        completeBt.setOnClickListener(this);
        wheelSelectView.setOnCompleteClickedListener(new MyWheelSelectListener(wheelSelectView));
    }

    @Override
    public void onBackPressed() {
        // Sets the exit animation. A successful save in showMessage also leaves through here.
        overridePendingTransition(0, R.anim.activity_close);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.source_account_rl) {
            // The row id is stored on the wheel so onComplete knows which field receives the
            // choice.
            wheelSelectView.setTag(id);
            wheelSelectView.show();
        } else if (id == R.id.dest_account_rl) {
            wheelSelectView.setTag(id);
            wheelSelectView.show();
        } else if (id == R.id.account_transmit_complete_bt) {
            // Checks run in order: source, destination, a nonempty amount, then a parsable amount.
            // The first failure shows a toast and stops.
            String sourceText = sourceAccountTv.getText().toString().trim();
            if (TextUtils.isEmpty(sourceText)) {
                ToastUtils.showShortToast(mContext, "请选择原账户");
                return;
            }
            String destText = destAccountTv.getText().toString().trim();
            if (TextUtils.isEmpty(destText)) {
                ToastUtils.showShortToast(mContext, "请选择目标账户");
                return;
            }

            double amount;
            String amountText = amountEt.getText().toString().trim();
            if (TextUtils.isEmpty(amountText)) {
                ToastUtils.showShortToast(mContext, "请输入转账金额");
                return;
            } else {
                try {
                    // Accepts text such as "12.5"; text such as "12,5" throws and ends in the
                    // toast.
                    amount = Double.parseDouble(amountText);
                } catch (NumberFormatException e) {
                    ToastUtils.showShortToast(mContext, "转账金额不正确");
                    return;
                }
            }

            // Shown before the presenter call and dismissed in showMessage.
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "转账中..");

            // The position tags are written by onComplete together with the texts checked above.
            // They index balances in the wheel's order.
            int sourcePosition = (int) sourceAccountTv.getTag();
            String sourceAccountUUID = balances.get(sourcePosition).getAccountUUID();
            int destPosition = (int) destAccountTv.getTag();
            String destAccountUUID = balances.get(destPosition).getAccountUUID();
            String memo = memoEt.getText().toString().trim();
            presenter.transfer(sourceAccountUUID, destAccountUUID, amount, memo);
        }
    }

    @Override
    public void showMessage(String message) {
        // An empty message means success: a toast, then the screen closes. Any other message is
        // shown as a long toast and the screen stays open.
        DialogUtils.dismissDialog(loadingDialog);
        if (TextUtils.isEmpty(message)) {
            ToastUtils.showShortToast(mContext, "保存成功");
            onBackPressed();
        } else {
            ToastUtils.showLongToast(mContext, message);
        }
    }

    /**
     * Routes a wheel choice to the field whose row opened the wheel. The displayed name goes into
     * the text and the list position into the tag.
     */
    private class MyWheelSelectListener implements WheelSelectView.OnCompleteClickListener {

        private WheelSelectView wheelSelectView;

        MyWheelSelectListener(WheelSelectView wheelSelectView) {
            this.wheelSelectView = wheelSelectView;
        }

        @Override
        public void onComplete(int position, String selectedValue) {
            Object tag = wheelSelectView.getTag();
            // A tag not set by onClick is ignored, so the choice goes nowhere.
            if (tag instanceof Integer) {
                int id = (int) tag;
                if (id == R.id.source_account_rl) {
                    sourceAccountTv.setText(selectedValue);
                    sourceAccountTv.setTag(position);
                } else if (id == R.id.dest_account_rl) {
                    destAccountTv.setText(selectedValue);
                    destAccountTv.setTag(position);
                }
            }
        }
    }
}
