/*
 * Shows one inventory item: its image, name, category, unit, stock count, stock value and optional
 * fields, plus a per-SKU breakdown. onCreate takes an InventoryDetail from the intent and closes
 * the screen if it is missing. If the detail has no SKU inventories, loader 0 re-reads the item
 * from the inventory provider by product, unit and warehouse behind a loading dialog, and onLoadFinished
 * then swaps in the first row and fills the views. Otherwise the views are filled at once. Cost
 * values are hidden from clerks (RolePermissions.isClerk()).
 */
package com.melvaren.app.ui.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.RolePermissions;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ImageView iconView;
    private TextView nameView;
    private TextView categoryView;
    private TextView unitView;
    private TextView countView;
    private MoneyTextView totalPriceView;
    private LinearLayout skuRootLayout;
    private LinearLayout skuContainer;
    private TextView skuAverageCostTitle;
    private TextView manufactureView;
    private TextView barcodeView;
    private TextView remarkView;

    private InventoryDetail inventoryDetail;

    private long warehouseId;

    private Dialog loadingDialog;

    @Override
    protected void findWidget() {
        super.findWidget();
        iconView = (ImageView) findViewById(R.id.product_detail_icon_iv);
        nameView = (TextView) findViewById(R.id.product_detail_name_tv);
        categoryView = (TextView) findViewById(R.id.product_detail_category_tv);
        unitView = (TextView) findViewById(R.id.product_detail_unit_tv);
        countView = (TextView) findViewById(R.id.product_detail_count_tv);
        totalPriceView = (MoneyTextView) findViewById(R.id.product_detail_total_price_tv);
        skuRootLayout = (LinearLayout) findViewById(R.id.product_detail_sku_root_ll);
        skuContainer = (LinearLayout) findViewById(R.id.product_detail_sku_container_ll);
        skuAverageCostTitle = (TextView) findViewById(R.id.product_detail_sku_title_average_cost);
        manufactureView = (TextView) findViewById(R.id.product_detail_manufacture_tv);
        barcodeView = (TextView) findViewById(R.id.product_detail_barcode_tv);
        remarkView = (TextView) findViewById(R.id.product_detail_remark_tv);
    }


    private void initData() {
        // Requires findWidget to have run and inventoryDetail to be set, which both onCreate paths
        // ensure before calling this method.
        setTitle("库存商品详情");
        //image
        String imageName = inventoryDetail.getProductImageName();
        AvatarUtils.displayImage(mContext, imageName, iconView, R.drawable.inventory_detail_normal);

        nameView.setText(inventoryDetail.getProductName());
        categoryView.setText(inventoryDetail.getProductCategory());
        unitView.setText(inventoryDetail.getProductUnit());
        // Stock on hand is total purchases minus total shipments.
        double count = inventoryDetail.getCurrentTotalPurchasesCount() - inventoryDetail.getCurrentTotalShipmentCount();
        // Whole quantities are shown without decimals. Example: 3.0 gives (int)300.0 % 100 == 0,
        // so "3" is shown. 2.5 gives 250 % 100 = 50, so it goes to formatDecimal. 2.004 truncates
        // to 200 and shows "2".
        if ((int) (100.0 * count) % 100 == 0) {
            countView.setText(String.valueOf((int) count));
        } else {
            countView.setText(NumberUtils.formatDecimal(count, 2));
        }
        //总资产
        totalPriceView.setAmount(count * inventoryDetail.getAverageCostPrice());
        //sku展示
        initSkuViews();
        //生产商
        if (!TextUtils.isEmpty(inventoryDetail.getProductMerchantCode())) {
            // The manufacturer, barcode and remark rows are filled only when their value is
            // non-empty. Otherwise each view keeps its layout default.
            String mh = String.format(getString(R.string.product_detail_manufacture), inventoryDetail.getProductMerchantCode());
            manufactureView.setText(mh);
        }
        //条形码等
        if (!TextUtils.isEmpty(inventoryDetail.getProductBarCode())) {
            String bc = String.format(getString(R.string.product_detail_barcode), inventoryDetail.getProductBarCode());
            barcodeView.setText(bc);
        }
        //备注
        if (!TextUtils.isEmpty(inventoryDetail.getProductRemark())) {
            String remark = String.format(getString(R.string.product_detail_remark), inventoryDetail.getProductRemark());
            remarkView.setText(remark);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        findWidget();
        initWidget();

        // Read after findWidget and initWidget, but before any data binding. A null extra ends
        // the activity without filling views.
        inventoryDetail = getIntent().getParcelableExtra("extra.itemDetail");
        warehouseId = getIntent().getLongExtra("extra.warehouseId", 0);

        if (inventoryDetail == null) {
            finish();
        } else {
            if (inventoryDetail.getSkuInventories() == null || inventoryDetail.getSkuInventories().length == 0) {
                // Fetching by loader happens only when the passed detail has no SKU inventories.
                // The dialog is kept so onLoadFinished can dismiss it.
                getSupportLoaderManager().initLoader(0, null, this);
                loadingDialog = LoadingDialogHelper.showLoadingDialog(this);
            } else {
                initData();
            }
        }

    }


    private void initSkuViews() {
        LayoutInflater inflater = LayoutInflater.from(this);

        SKUInventory[] skuInventories = inventoryDetail.getSkuInventories();
        // Only the first entry's SKU value text is checked. If it is empty, the whole SKU section
        // is hidden even when there are more entries.
        if (skuInventories == null || skuInventories.length == 0 || TextUtils.isEmpty(skuInventories[0].getProductSkuValue())) {
            skuRootLayout.setVisibility(View.GONE);
        } else {
            skuRootLayout.setVisibility(View.VISIBLE);
            // The cost column header follows the same permission check as each row's cost cell in
            // createSkuItemView, so the header and cells stay aligned.
            if(!RolePermissions.isClerk()){
                skuAverageCostTitle.setVisibility(View.VISIBLE);
            }else{
                skuAverageCostTitle.setVisibility(View.GONE);
            }
            for (SKUInventory skuInventory : skuInventories) {
                View skuItemView = createSkuItemView(inflater, skuContainer, skuInventory);
                skuContainer.addView(skuItemView);
            }
        }
    }

    private View createSkuItemView(LayoutInflater inflater, ViewGroup container, SKUInventory skuInventory) {
        View view = inflater.inflate(R.layout.activity_product_detail_sku_item, container, false);
        TextView valuesTv = (TextView) view.findViewById(R.id.product_detail_sku_item_values_tv);
        TextView countTv = (TextView) view.findViewById(R.id.product_detail_sku_item_count_tv);
        TextView averagecostTv = (TextView) view.findViewById(R.id.product_detail_sku_item_average_cost_tv);
        TextView shipmentTv = (TextView) view.findViewById(R.id.product_detail_sku_item_shipment_tv);
        
        // An inventory without SKU text is labelled with the no-SKU string resource.
        if(TextUtils.isEmpty(skuInventory.getProductSkuValue())){
            valuesTv.setText(R.string.no_sku);
        }else{
            valuesTv.setText(skuInventory.getProductSkuValue());
        }

        // Per-SKU stock uses the same purchases minus shipments formula as the item total.
        countTv.setText(String.valueOf(skuInventory.getCurrentTotalPurchasesCount() - skuInventory.getCurrentTotalShipmentCount()));
        if(!RolePermissions.isClerk()){
            averagecostTv.setVisibility(View.VISIBLE);
            averagecostTv.setText(String.valueOf(skuInventory.getAverageCostPrice()));
        }else{
            averagecostTv.setVisibility(View.GONE);
        }
        shipmentTv.setText(String.valueOf(skuInventory.getShipmentPrice()));
        return view;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is ignored, because this activity only ever starts loader 0.
        Uri uri = ProviderContracts.Inventory.getInventoryUri(getPackageName());

        String[] selectionArgs = new String[3];
        selectionArgs[0] = inventoryDetail.getProductUUID();
        selectionArgs[1] = inventoryDetail.getProductUnitUUID();
        selectionArgs[2] = String.valueOf(warehouseId);
        // The inventory provider builds one product's detail row from its uuid, unit and the
        // warehouse the list was showing, passed as selection arguments.
        String selection = "uuid=? and unitUUID=? and warehouseId=? ";
        return new CursorLoader(this, uri, null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        List<InventoryDetail> inventoryDetails = CursorModelParser.parseInventoryDetails(data);
        if (inventoryDetails != null && inventoryDetails.size() > 0) {
            // If nothing matches, the detail from the intent is kept, and initData still runs with
            // it.
            inventoryDetail = inventoryDetails.get(0);
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // initData runs here in place of the direct call in onCreate, so the views are filled only
        // once the query returns.
        initData();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The detail is carried under the same extra key that onCreate reads, with the warehouse the
     * inventory list was showing.
     */
    public static void start(Context context, InventoryDetail inventoryDetail, long warehouseId, ArrayList<Warehouse> warehouses) {
        Intent intent = new Intent(context, ProductDetailActivity.class);
        intent.putExtra("extra.itemDetail", inventoryDetail);
        intent.putExtra("extra.warehouseId", warehouseId);
        intent.putParcelableArrayListExtra("extra.warehouses", warehouses);
        context.startActivity(intent);
    }
}
