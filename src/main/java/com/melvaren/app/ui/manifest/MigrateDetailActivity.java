/*
 * Shows one warehouse-transfer manifest. initWidget reads the manifest from the intent, adds a
 * title and a divider to bottomLayout, and asks detailPresenter to reload the manifest by id.
 * showManifest keeps the reloaded copy, builds a vertical list of its transactions, requests their
 * SKU details and starts a two-step warehouse lookup. The source warehouse is queried first, and
 * its reply in showWarehouse stores the name and then queries the target; the shared
 * expectingSource flag tracks which reply is pending. Once both names are known, showManifestInfo
 * appends the summary rows.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.callback.ManifestView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.module.res.AppResources;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.manifest.adapter.MigrateAdapter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 移库单详情
 */
public class MigrateDetailActivity extends ManifestBaseDetailActivity implements ManifestView, WarehouseView {

    protected IManifestDetailPresenter detailPresenter;
    protected IWareHousePresenter warehousePresenter;
    private String sourceWarehouseName;
    private String targetWarehouseName;
    private Manifest manifest;
    /**
     * True while the pending warehouse reply is for the source warehouse and false while it is for
     * the target. The target query is sent only from the source-reply branch, so the two requests
     * run one after the other.
     */
    private boolean expectingSource;
    private Manifest.ManifestTransaction[] transactions;
    private MigrateAdapter transactionAdapter;

    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, MigrateDetailActivity.class);
        intent.putExtra("extra.manifest", manifest);
        context.startActivity(intent);
    }

    private void addHeaderViews() {
        // 添加单号信息
        View infoTitleView = View.inflate(mContext, AppResources.layout.base_detail_title_view, null);
        bottomLayout.addView(infoTitleView);

        View view = View.inflate(mContext, AppResources.layout.divider_horizontal_px, null);
        // Set explicitly because inflating with a null parent drops the root's layout attributes;
        // this gives a full-width divider 1 px high.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(layoutParams);
        bottomLayout.addView(view);
    }

    @Override
    public void showContent() {

    }

    @Override
    public void showManifest(Manifest manifest) {

        this.manifest = manifest;
        expectingSource = true;
        warehousePresenter.queryWarehouse(String.valueOf(this.manifest.sourceWarehouseID));

        RecyclerView recyclerView = new RecyclerView(mContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);

        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        transactions = this.manifest.getManifestTransactions();
        // With no transaction array, no adapter is created and no SKU details are requested, but
        // the empty RecyclerView is still added.
        if (transactions != null) {
            transactionAdapter = new MigrateAdapter(mContext);
            transactionAdapter.setTransactions(transactions);
            recyclerView.setAdapter(transactionAdapter);

            detailPresenter.loadDetailSku(Arrays.asList(transactions));
        }

        bottomLayout.addView(recyclerView);
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {
        if (warehouse != null) {
            // Example: the source reply "A" stores A, queries the target and flips the flag to
            // false, and showManifestInfo returns because the target name is still empty. The
            // target reply "B" stores B, flips the flag back to true, and the rows are added. A
            // null reply leaves the flag and both names unchanged, so the chain stops there.
            if (expectingSource) {
                this.sourceWarehouseName = warehouse.warehouseName;
                warehousePresenter.queryWarehouse(String.valueOf(this.manifest.targetWarehouseID));
            } else {
                this.targetWarehouseName = warehouse.warehouseName;
            }

            expectingSource = !expectingSource;
            showManifestInfo();
        }
    }

    @Override
    public void showWarehouses(List<Warehouse> warehouseList) {

    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    @Override
    public void showProgress() {
        // 添加商品信息
        transactionAdapter.setTransactions(transactions);
    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("移库单详情");

        Intent intent = getIntent();
        manifest = intent.getParcelableExtra("extra.manifest");

        addHeaderViews();

        detailPresenter.loadManifest(manifest.getId());
    }

    private void showManifestInfo() {
        // Both names must be non-empty before any row is added, so the rows appear only after the
        // second warehouse reply.
        if (TextUtils.isEmpty(sourceWarehouseName) || TextUtils.isEmpty(targetWarehouseName)) {
            return;
        }

        if (!TextUtils.isEmpty(manifest.getId())) {
            addInfoRow("单号: " + manifest.getId());
        }

        // An operate time of 0 counts as unset and leaves out the date row; any other value is
        // seconds scaled to milliseconds.
        if (manifest.getOperateTime() != 0) {
            addInfoRow("日期: " + DateUtils.formatDateTime(new Date(manifest.getOperateTime() * 1000L)));
        }

        if (!TextUtils.isEmpty(manifest.getOperator())) {
            addInfoRow("移库人: " + manifest.getOperator());
        }

        addInfoRow("源仓库: " + sourceWarehouseName + "  目标仓库: " + targetWarehouseName);

        if (manifest.getManifestTransactions() != null) {
            // The count is the number of transaction entries; for example, three transactions give
            // "共移出3种商品".
            addInfoRow("共移出" + manifest.getManifestTransactions().length + "种商品");
        }
    }
}
