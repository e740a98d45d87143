/*
 * Shows one account's balance and its money flow records. The AccountBalance arrives through the
 * launching intent; its name and balance fill the title and the list header, and initData starts a
 * CursorLoader with id 1 on the manifest URI. When the cursor arrives, loadManifests turns it into
 * Manifest objects, sums inflow and outflow by manifest type into the header, and hands the list
 * to AccountDetailAdapter. onCreate must run initViews before initData, because initData writes to
 * the header views.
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
import android.view.LayoutInflater;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.widget.PinnedSectionListView;
import com.melvaren.app.jinchuhuo.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.AccountBalance;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.ManifestUris;

import java.util.List;

/**
 * 描述：账户收支明细
 */

public class AccountDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private MoneyTextView balanceTv;
    private MoneyTextView inflowTv;
    private MoneyTextView outflowTv;

    private PinnedSectionListView manifestListView;

    /**
     * Read from the intent extra "extra.accountBalance" in onCreate. It supplies the title and the
     * header balance, which are not recomputed from the loaded records.
     */
    private AccountBalance accountBalance;

    /**
     * 打开<code>AccountDetailActivity</code>
     *
     * @param context 上下文<code>Context</code>
     * @param balance {@link AccountBalance}，账目余额
     */
    public static void start(Context context, AccountBalance balance) {
        Intent intent = new Intent(context, AccountDetailActivity.class);
        // The key must match the one onCreate reads. If the balance passed here is null, the new
        // screen finishes at once.
        intent.putExtra("extra.accountBalance", balance);
        context.startActivity(intent);
    }

    /**
     * 加载流水详情
     *
     * @param loader {@link Loader}
     * @param data   {@link Cursor}
     */
    public void loadManifests(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();

        // Only loader id 1, the one started in initData, is handled. Results from any other id are
        // ignored.
        if (id == 1) {
            List<Manifest> manifests = SkuDataHelper.toManifests(data);

            double inflow = 0, outflow = 0;

            for (Manifest manifest : manifests) {
                int type = manifest.getType();

                // Types 0 and 3 add to outflow, and types 1 and 2 add to inflow. Any other type is
                // left out of both totals but is still listed. Example: a type 0 record of 30 and
                // a type 2 record of 50 give outflow 30 and inflow 50.
                switch (type) {
                    case 0:
                    case 3:
                        outflow += manifest.caculateFinalAmount();
                        break;
                    case 1:
                    case 2:
                        inflow += manifest.caculateFinalAmount();
                        break;
                }
            }

            inflowTv.setAmount(inflow);
            outflowTv.setAmount(outflow);

            // A new adapter is built for every load result, so a re-delivered cursor replaces the
            // whole list.
            AccountDetailAdapter adapter = new AccountDetailAdapter(context, manifests);
            manifestListView.setAdapter(adapter);
        }

    }

    @Override
    protected String getTitleText() {
        return "账户流水详情";
    }

    @Override
    protected void initViews() {
        super.initViews();

        LayoutInflater inflater = LayoutInflater.from(context);

        manifestListView = (PinnedSectionListView) findViewById(R.id.account_detail_manifest_lv);

        // Inflated against the list for its layout params but not attached. addHeaderView adds it
        // just below, before loadManifests sets any adapter.
        View headerView = inflater.inflate(R.layout.header_account_detail, manifestListView, false);
        balanceTv = (MoneyTextView) headerView.findViewById(R.id.account_detail_balance_tv);
        inflowTv = (MoneyTextView) headerView.findViewById(R.id.account_detail_inflow_tv);
        outflowTv = (MoneyTextView) headerView.findViewById(R.id.account_detail_outflow_tv);

        manifestListView.addHeaderView(headerView);
    }

    @Override
    protected void initData() {
        super.initData();

        // 设置账本名称
        setTitle(accountBalance.getAccountName() + "账本");

        // 设置余额
        balanceTv.setAmount(accountBalance.getBalance());

        // 加载流水详情
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    // ---------------------------------------- 系统方法 ----------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountBalance = getIntent().getParcelableExtra("extra.accountBalance");
        if (accountBalance == null) {
            // Without a balance the screen closes before setContentView. Returning here skips
            // initViews and initData, which would otherwise read the missing balance.
            finish();
            return;
        }
        setContentView(R.layout.activity_account_detail);

        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // 销毁流水加载器
        getLoaderManager().destroyLoader(1);

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader = null;

        if (id == 1) {
            Uri uri = ManifestUris.getManifestUri(getPackageName());
            // No projection, selection or sort order is passed, so the query covers whatever the
            // manifest URI returns.
            loader = new CursorLoader(context, uri, null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadManifests(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
