/*
 * Hosts an AccountFragment created with newInstance(true) in the account_content_fl container and
 * adds no logic of its own.
 */
package com.melvaren.app.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resource.base.R;
import com.melvaren.app.ui.main.AccountFragment;

/**
 * 账户列表界面
 */
public class AccountListActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, AccountListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_list);

        // 加载 AccountFragment
        AccountFragment accountFragment = AccountFragment.newInstance(true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.account_content_fl, accountFragment);
        ft.commit();
        // commit only schedules the add, and lazyLoad is then called directly on the new instance.
        accountFragment.lazyLoad();
    }
}
