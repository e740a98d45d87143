/*
 * Lets the user enter a new balance for one account and saves the change. start opens the screen
 * for a result, passing the AccountBalance under "extra_balance". onCreate sets the layout, then
 * runs findWidget, initWidget and setListener in that order, since each step uses views found by
 * the one before. The complete button is enabled only while the amount field holds non-blank text.
 * Tapping it validates the amount and runs UpdateBalanceTask, which writes the difference from the
 * current balance through the ContentResolver. On exactly one updated row, the task returns the
 * entered amount with RESULT_OK.
 */
package com.melvaren.app.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.AppResources;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modservice.provider.ProviderContracts.Accounts;

/**
 * 余额调整页面
 */

public class AccountAdjustActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private MoneyTextView amountTv;
    private EditText amountEt;
    private Button completeBt;
    private EditText memoEt;

    private AccountBalance accountBalance;

    /**
     * 打开余额调整页面
     */
    public static void start(Activity activity, int requestCode, AccountBalance balance) {
        Intent intent = new Intent(activity, AccountAdjustActivity.class);
        intent.putExtra("extra_balance", balance);
        activity.startActivityForResult(intent, requestCode);
        // Plays the open animation for the incoming screen and no exit animation for the calling
        // one.
        activity.overridePendingTransition(AppResources.anim.activity_open, 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String amount = s.toString().trim();
        // The text is trimmed first, so text made only of spaces leaves the button disabled.
        completeBt.setEnabled(TextUtils.isEmpty(amount) ? false : true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        amountTv = (MoneyTextView) findViewById(AppResources.IdRes2.account_adjust_amount_tv);
        amountEt = (EditText) findViewById(AppResources.IdRes2.account_adjust_amount_et);
        completeBt = (Button) findViewById(AppResources.IdRes2.account_adjust_complete_bt);
        memoEt = (EditText) findViewById(AppResources.IdRes2.account_adjust_memo_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("余额调整");
        mTitleTv.setTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(AppResources.DrawableRes2.icon_close);
        Intent intent = getIntent();
        Parcelable parcelable = intent.getParcelableExtra("extra_balance");
        // If the extra is missing or of another type, accountBalance stays null and onClick later
        // returns without any message.
        if (parcelable != null && parcelable instanceof AccountBalance) {
            accountBalance = (AccountBalance) parcelable;
            double balance = accountBalance.getBalance();
            amountTv.setAmount(balance);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, AppResources.anim.activity_close);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes2.account_adjust_complete_bt) {
            String amountStr = amountEt.getText().toString().trim();
            if (TextUtils.isEmpty(amountStr)) {
                ToastUtils.showShortToast(mContext, "请输入调整金额");
                return;
            }
            // Non-numeric text such as "-" or "." throws NumberFormatException, which is caught
            // here and answered with a prompt.
            double amount;
            try {
                amount = Double.parseDouble(amountStr);
            } catch (NumberFormatException e) {
                ToastUtils.showShortToast(mContext, "请输入调整金额");
                return;
            }
            // Only an upper bound is checked; zero and negative amounts pass.
            if (amount > 1e10) {
                ToastUtils.showShortToast(mContext, "输入的金额过大");
                return;
            }

            if (accountBalance == null) {
                return;
            }

            String accountUUID = accountBalance.getAccountUUID();

            // At most one save runs at a time: taps while a task is RUNNING are ignored. A
            // finished task is replaced by a new one, since an AsyncTask can execute only once.
            if (updateTask == null || updateTask.getStatus() != AsyncTask.Status.RUNNING) {
                updateTask = new UpdateBalanceTask(accountUUID, accountBalance.getBalance(), amount, memoEt.getText().toString().trim());
                // execute runs doInBackground on a background thread and onPostExecute back on the
                // UI thread.
                updateTask.execute(new Void[0]);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_account_adjust);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    protected void setListener() {
        super.setListener();
        completeBt.setOnClickListener(this);
        amountEt.addTextChangedListener(this);
    }

    private UpdateBalanceTask updateTask;
    class UpdateBalanceTask extends AsyncTask {

        private String accountUUID;
        //新余额
        private double adjustAmount;
        //原有余额
        private double balance;
        //备注
        private String memo;
        private Dialog progressDialog;

        /**
         * Note the argument order: the current balance comes before the entered amount.
         */
        public UpdateBalanceTask(String accountUUID, double balance, double adjustAmount, String memo) {
            this.accountUUID = accountUUID;
            this.adjustAmount = adjustAmount;
            this.memo = memo;
            this.balance = balance;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts; handleResult dismisses it
            // whatever the outcome.
            progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在保存");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updateAccountBalance((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Integer) result);
        }

        private Integer updateAccountBalance(Void... params) {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Accounts.getBeginBalanceUri(mContext.getPackageName());
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("fromAccountUUID").append(" = ? , ");
            whereClause.append("transferAmount").append(" = ? , ");
            whereClause.append("remark").append(" = ?");
            // The value written is the change, not the new balance. With a balance of 100 and 150
            // entered, amount is 50.0 and is sent as "50.0"; entering 80 gives "-20.0".
            double amount = adjustAmount - balance;
            // Bound in order to the three ? placeholders of the clause: account UUID, then
            // difference, then memo.
            String[] selectionArguments = new String[]{accountUUID, String.valueOf(amount), memo};
            int result = resolver.update(uri, null, whereClause.toString(), selectionArguments);
            return result;
        }

        private void handleResult(Integer result) {
            DialogUtils.dismissDialog(progressDialog);
            // update returns the number of rows affected. Both 0 and more than one count as
            // failure and keep the screen open.
            if (result != 1) {
                ToastUtils.showShortToast(mContext, "保存失败");
                return;
            }

            ToastUtils.showShortToast(mContext, "保存成功");
            Intent intent = getIntent();
            // The launching intent is reused as the result, so "extra_balance" now holds a double
            // (the entered amount) instead of the AccountBalance.
            intent.putExtra("extra_balance", adjustAmount);

            setResult(RESULT_OK, intent);
            finish();
            // Uses the same close animation as onBackPressed.
            overridePendingTransition(0, AppResources.anim.activity_close);
        }
    }
}
