/*
 * Lets the user pick the type of account to create from five rows, all routed to one onClick that
 * branches on the tapped view's id. A tap on the cash row opens CreateAccountCashActivity and
 * finishes this chooser, so going back from the cash screen skips it. onCreate must set the layout
 * before findWidget, and findWidget must run before setListener; otherwise the layout fields would
 * be null when the listeners are attached.
 */
package com.melvaren.app.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.generated.res.AppResources;

public class AccountCreateChooseTypeActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout cashLayout;
    private RelativeLayout bankLayout;
    private RelativeLayout walletLayout;
    private RelativeLayout debtLayout;
    private RelativeLayout creditorLayout;

    @Override
    protected void findWidget() {
        super.findWidget();
        cashLayout = (RelativeLayout) findViewById(AppResources.IdRes2.create_choose_type_cash_rl);
        bankLayout = (RelativeLayout) findViewById(AppResources.IdRes2.create_choose_type_bank_rl);
        walletLayout = (RelativeLayout) findViewById(AppResources.IdRes2.create_choose_type_wallet_rl);
        debtLayout = (RelativeLayout) findViewById(AppResources.IdRes2.create_choose_type_debt_rl);
        creditorLayout = (RelativeLayout) findViewById(AppResources.IdRes2.create_choose_type_creditor_rl);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("选择账户类型");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes2.create_choose_type_cash_rl) {
            CreateAccountCashActivity.start(mContext);
            // finish removes this chooser from the back stack once the cash screen has been
            // started.
            finish();
        } else if (id == AppResources.IdRes2.create_choose_type_bank_rl) {

        } else if (id == AppResources.IdRes2.create_choose_type_wallet_rl) {

        } else if (id == AppResources.IdRes2.create_choose_type_debt_rl) {

        } else if (id == AppResources.IdRes2.create_choose_type_creditor_rl) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_account_create_choose_type);
        findWidget();
        initWidget();
        setListener();
    }

    /**
     * Every row gets this activity as its listener, so adding a type needs both a view here and a
     * branch in onClick.
     */
    @Override
    protected void setListener() {
        super.setListener();
        cashLayout.setOnClickListener(this);
        bankLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        debtLayout.setOnClickListener(this);
        creditorLayout.setOnClickListener(this);
    }
}
