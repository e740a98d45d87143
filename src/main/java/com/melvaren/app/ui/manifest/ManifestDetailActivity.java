/*
 * Shows one manifest's details and can print it. The manifest arrives either as a Parcelable extra
 * or, when only an id is given, from manifestPresenter.loadManifest; both paths end in
 * showManifest. That method stores the manifest, attaches the adapter and sends every transaction,
 * including those of return manifests, to the presenter for SKU details. Depending on boolean
 * resources it also queries the warehouse and table usage, whose callbacks update single adapter
 * rows. The print icon asks the presenter to prepare print data, and printing itself starts in
 * hideProgress.
 */
package com.melvaren.app.ui.manifest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.adapter.ManifestDetailAdapter;
import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ManifestView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManifestDetailActivity extends BaseActivity implements View.OnClickListener, ManifestView,
        WarehouseView, TableUsageView {

    protected IManifestDetailPresenter manifestPresenter;
    protected IWareHousePresenter warehousePresenter;
    protected ITableUsagePresenter tableUsagePresenter;

    private TextView titleContentText;
    private TextView manifestIdText;
    private ImageView titleFunctionIcon;
    private RecyclerView manifestRecyclerView;
    private ManifestDetailAdapter manifestAdapter;
    private View titleBackButton;

    private Manifest manifest;
    /**
     * Comes from the parcelled manifest when present, otherwise from the "manifestId" extra; an
     * empty value makes onCreate finish at once.
     */
    private String manifestId = "";

    private Dialog loadingDialog;

    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ManifestDetailActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }

    /**
     * Starts with only an id, so initWidget fetches the manifest through the presenter.
     */
    public static void start(Context context, String id, int type) {
        Intent intent = new Intent(context, ManifestDetailActivity.class);
        intent.putExtra("manifestId", id);
        intent.putExtra("manifestType", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_manifest_detail_new);
        manifest = getIntent().getParcelableExtra("manifest");
        if (manifest == null) {
            manifestId = getIntent().getStringExtra("manifestId");
        } else {
            manifestId = manifest.getId();
        }
        // With no id there is nothing to load: showContent shows the "wrong number" toast, and the
        // activity finishes without setting up its views or listeners.
        if (TextUtils.isEmpty(manifestId)) {
            showContent();
            finish();
        } else {
            // findWidget must come before initWidget, because initWidget writes to the found views
            // and may call showManifest, which sets the adapter on manifestRecyclerView.
            initData();
            findWidget();
            initWidget();
            setListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog so it does not outlive the activity, for example when the
        // screen closes before the manifest loads.
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    private void initData() {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        manifestIdText = (TextView) findViewById(R2.IdRes.new_manifest_detail_id_tv);
        manifestRecyclerView = (RecyclerView) findViewById(R2.IdRes.new_manifest_detail_rv);
        titleBackButton = findViewById(R2.IdRes.common_title_back_btn);
        titleFunctionIcon = (ImageView) findViewById(R2.IdRes.common_title_function_iv);
        titleContentText = (TextView) findViewById(R2.IdRes.common_title_content_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        titleContentText.setText(getString(R2.StringRes.manifest_detail_title));
        String text = String.format(getString(R2.StringRes.manifest_detail_manifest_id), manifestId);
        manifestIdText.setText(text);
        titleFunctionIcon.setVisibility(View.VISIBLE);
        titleFunctionIcon.setImageResource(R2.DrawableRes.manifest_detail_blue_tooth_print);
        // showManifest or showContent closes this dialog; when the manifest is already at hand,
        // showManifest runs right away on the next lines and closes it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "加载中");
        if (manifest != null) {
            showManifest(manifest);
        } else {
            manifestPresenter.loadManifest(manifestId);
        }
        manifestRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void setListener() {
        super.setListener();
        TouchFeedbackListener listener = new TouchFeedbackListener();
        titleBackButton.setOnClickListener(this);
        titleBackButton.setOnTouchListener(listener);
        titleFunctionIcon.setOnClickListener(this);
        titleFunctionIcon.setOnTouchListener(listener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R2.IdRes.common_title_back_btn) {
            onBackPressed();
        } else if (id == R2.IdRes.common_title_function_iv) {
            // Printing depends on a stored preference; when printing is allowed but the manifest
            // has not arrived yet, the tap does nothing.
            if (new MmrPrefs(this).isShowPrintInManifestDetail()) {
                if (manifest != null) {
                    manifestPresenter.preparePrintData(manifest);
                }
            } else {
                showNotPrintable();
            }
        }
    }

    @Override
    public void showContent() {
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(this, "货单号有误");
    }


    @Override
    public void showManifest(Manifest manifest) {
        DialogUtils.dismissDialog(loadingDialog);
        // A null manifest only closes the loading dialog, and the list stays without an adapter.
        if (manifest != null) {
            this.manifest = manifest;
            manifestAdapter = new ManifestDetailAdapter(mContext, manifest);
            manifestRecyclerView.setAdapter(manifestAdapter);
            // Must run after this.manifest is assigned, because loadAllSku reads the field.
            loadAllSku();

            //加载仓库信息
            Resources resources = mContext.getResources();
            if (resources.getBoolean(R2.BoolRes.manifest_detail_show_warehouse)) {
                warehousePresenter.queryWarehouse(String.valueOf(this.manifest.sourceWarehouseID));
            }
            //查询桌位信息
            if (resources.getBoolean(R2.BoolRes.manifest_detail_load_table_usage)) {
                tableUsagePresenter.queryTableUsage(manifestId);
            }
        }
    }


    public void showNotPrintable() {
        ToastUtils.showShortToast(mContext, "货单详情已被设备为不可打印");
    }

    @Override
    public void showWarehouse(Warehouse result) {
        if (manifestAdapter != null) {
            manifestAdapter.setWarehouseName(result.warehouseName);
            // The warehouse name is shown in the adapter's last item, so only that row is rebound.
            manifestAdapter.notifyItemChanged(manifestAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void showWarehouses(List<Warehouse> list) {

    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    @Override
    public void showUsage(boolean success, String msg, TableUsage tableUsage) {

    }

    @Override
    public void showUsages(List<TableUsage> list) {
        // Only the first usage in the list is used, and only if its orderID equals this manifest's
        // id; it is shown in item 0.
        if (manifestAdapter != null && !list.isEmpty()) {
            TableUsage tableUsage = list.get(0);
            if (tableUsage.orderID.equals(manifestId)) {
                manifestAdapter.setTableUsage(tableUsage);
                manifestAdapter.notifyItemChanged(0);
            }
        }
    }

    @Override
    public void showUsageError(boolean success, String msg) {

    }

    @Override
    public void showUsageDetail(boolean success, String msg, TableUsage tableUsage) {

    }

    /**
     * Gathers the manifest's own transactions and those of each returned manifest into one list
     * for the presenter. For example, 3 own transactions plus returns holding 1 and 2 give 6
     * entries. The list is copied into a new ArrayList because the list from Arrays.asList has a
     * fixed size and addAll on it would throw.
     */
    private void loadAllSku() {
        List<Manifest.ManifestTransaction> transactionList = new ArrayList<>(Arrays.asList(manifest
                .manifestTransactions));
        Manifest[] refundManifestList = manifest.returnManifests;
        // The loop variable hides the field: inside the loop, manifest means each returned
        // manifest, not the one shown.
        for (Manifest manifest : refundManifestList) {
            transactionList.addAll(Arrays.asList(manifest.manifestTransactions));
        }
        manifestPresenter.loadDetailSku(transactionList);
    }

    @Override
    public void showProgress() {
        // Rebinds the whole list; it does nothing until showManifest has created the adapter.
        if (manifestAdapter != null) {
            manifestAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideProgress() {
        // Prints the current manifest with template 3 through the device print manager; a false
        // return means no printer could be used, and a toast says so.
        boolean doPrint = DevicePrintManager.getInstance().printByTemplate(3, manifest, null, null);
        if (!doPrint){
            ToastUtils.showShortToast(mContext, "暂无可用的打印机");
        }
    }

}
