/*
 * Shows the account overview, of which only the cash account is filled in. initData starts a
 * CursorLoader with id 1 on the provider path calculate/accountBalance. When results arrive,
 * loadBalances converts them to AccountBalance objects, picks the one named 现金 and writes its
 * balance to the amount views, keeping the object as the tag of cashAmountTv. Tapping the cash row
 * reads that tag back and opens AccountDetailActivity with it. The loader id appears in
 * initLoader, onCreateLoader, loadBalances and destroyLoader, so all four must change together.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.ProviderUris;

import java.util.List;

/**
 * 描述：账户列表
 */

public class AccountListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private MoneyTextView netAssetsTv;
    private MoneyTextView assetsTv;
    private MoneyTextView debtTv;

    private RelativeLayout cashLayout; // 现金ViewGroup
    private MoneyTextView cashTotalTv;
    private MoneyTextView cashAmountTv;

    /**
     * 打开<code>AccountListActivity</code>
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AccountListActivity.class);
        context.startActivity(intent);
    }

    /**
     * 加载账目余额
     *
     * @param loader {@link Loader}
     * @param data   {@link Cursor}
     */
    public void loadBalances(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();

        if (id == 1) {
            List<AccountBalance> balances = SkuDataHelper.toAccountBalances(data);
            // An empty result leaves every amount view as it was.
            if (!balances.isEmpty()) {

                // 目前仅显示现金账目的余额
                for (AccountBalance payment : balances) {
                    // Only the first balance whose name equals 现金 exactly is used; the loop stops
                    // there.
                    if ("现金".equals(payment.getAccountName())) {
                        double cash = payment.getBalance();

                        cashAmountTv.setAmount(cash);
                        // Kept on the view so that onClick can pass the same object to the detail
                        // screen. Until a cash balance has loaded, the tag stays unset.
                        cashAmountTv.setTag(payment);

                        // Net assets, assets and the cash total all show the cash balance alone.
                        // For example, a cash balance of 120.5 shows 120.5 in all four amount
                        // views.
                        netAssetsTv.setAmount(cash);
                        assetsTv.setAmount(cash);
                        cashTotalTv.setAmount(cash);
                        break;
                    }
                }
            }
        }

    }

    @Override
    protected String getTitleText() {
        return "账本";
    }

    @Override
    protected void initViews() {
        super.initViews();

        netAssetsTv = (MoneyTextView) findViewById(R.id.account_list_net_assets_tv);
        assetsTv = (MoneyTextView) findViewById(R.id.account_list_assets_tv);
        debtTv = (MoneyTextView) findViewById(R.id.account_list_debt_tv);
        cashLayout = (RelativeLayout) findViewById(R.id.account_list_cash_ry);
        cashTotalTv = (MoneyTextView) findViewById(R.id.account_list_cash_total_amount_tv);
        cashAmountTv = (MoneyTextView) findViewById(R.id.account_list_cash_amount_tv);
    }

    @Override
    protected void initData() {
        super.initData();

        setTitle("账本");

        // 初始化账目余额加载器
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // 点击现金账目打开流水详情
        cashLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.account_list_cash_ry:
                // This is the tag set in loadBalances. If no cash balance has loaded yet it is
                // null, and AccountDetailActivity finishes itself when it receives no balance.
                AccountBalance accountBalance = (AccountBalance) cashAmountTv.getTag();
                AccountDetailActivity.start(context, accountBalance);
                break;
        }

    }

    // ---------------------------------------- 系统方法 ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first, then initViews runs before initData and initListeners, since
        // both later steps use the views it finds.
        setContentView(R.layout.activity_account_list);

        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // 销毁账目余额加载器
        getLoaderManager().destroyLoader(1);

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == 1) {
            String path = "calculate/accountBalance";
            // The balance query URI is the provider base URI for this package with the calculate
            // path appended.
            Uri uri = Uri.withAppendedPath(ProviderUris.getBaseUri(getPackageName()), path);
            loader = new CursorLoader(context, uri, null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadBalances(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
