/*
 * Shows a read-only view of one manufacturing manifest that arrives in the launching intent. start
 * packs the Parcelable under the "manifest" key, and onCreate reads it back and builds the screen
 * only when the manifest carries an id. findWidget, initWidget and setListener then run in that
 * order, because each step uses what the previous one set up. initWidget fills the header fields,
 * fills the transaction list with a remark footer, and asks detailPresenter to load SKU details
 * for those transactions. showProgress later rebinds the same transactions to the adapter.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ManifestView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.module.res.AppResources;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.ui.manifest.adapter.ManufacturingAdapter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.Arrays;
import java.util.Date;

/**
 * 生产单详情界面
 */
public class ManufacturingDetailActivity extends BaseActivity implements ManifestView {

    protected IManifestDetailPresenter detailPresenter;
    private TextView idTv;
    private TextView dateTv;
    private TextView operatorTv;
    private ListView transactionListView;
    private ManufacturingAdapter transactionAdapter;
    private Manifest manifest;

    /**
     * Callers must pass a manifest with a non-empty id; otherwise onCreate shows a toast and
     * closes the screen.
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ManufacturingDetailActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }

    @Override
    public void showContent() {

    }

    @Override
    public void showManifest(Manifest manifest) {

    }

    @Override
    public void showProgress() {
        // Rebuilds the rows from the manifest's transaction array and refreshes the list; this
        // relies on initWidget having already created transactionAdapter.
        transactionAdapter.setItems(Arrays.asList(manifest.manifestTransactions));
        transactionAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        idTv = (TextView) findViewById(AppResources.id.manufacturing_id_tv);
        dateTv = (TextView) findViewById(AppResources.id.manufacturing_date_tv);
        operatorTv = (TextView) findViewById(AppResources.id.manufacturing_operator_tv);
        transactionListView = (ListView) findViewById(AppResources.id.manufacturing_transaction_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("生产单详情");

        // 初始化,基本信息
        idTv.setText(String.format("单号: %s", manifest.getId()));
        // operateTime is treated as seconds and scaled to milliseconds for Date; for example, 60
        // becomes 60000 ms. The long literal keeps the multiplication in long arithmetic.
        String formatDateTime = DateUtils.formatDateTime(new Date(manifest.getOperateTime() * 1000L));
        dateTv.setText(String.format("日期: %s", formatDateTime));
        operatorTv.setText(String.format("操作人: %s", manifest.getOperator()));

        // 初始化,商品列表和备注信息
        transactionAdapter = new ManufacturingAdapter(mContext, Arrays.asList(manifest.manifestTransactions));
        transactionListView.setAdapter(transactionAdapter);

        // The remark is shown as a padded footer under the transaction rows rather than as a
        // widget in the layout.
        TextView remarkTv = new TextView(mContext);
        int padding = (int) mContext.getResources().getDimension(AppResources.dimen.padding_middle_large);
        remarkTv.setPadding(padding, padding, padding, padding);
        remarkTv.setText(String.format("备注: %s", manifest.getManifestRemark()));
        transactionListView.addFooterView(remarkTv);

        // 初始化商品信息
        detailPresenter.loadDetailSku(Arrays.asList(manifest.getManifestTransactions()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_manufacturing);

        manifest = getIntent().getParcelableExtra("manifest");
        // The return keeps findWidget and initWidget from running, since initWidget reads manifest
        // fields without null checks.
        if (manifest == null || TextUtils.isEmpty(manifest.getId())) {
            ToastUtils.showShortToast(mContext, "货单数据错误");
            finish();
            return;
        }
        findWidget();
        initWidget();
        setListener();
    }
}
