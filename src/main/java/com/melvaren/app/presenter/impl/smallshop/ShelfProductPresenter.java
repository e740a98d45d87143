/*
 * Manages putting products on a shop shelf. It queries shelf items per warehouse and converts a
 * product and its shelf items into a JSON array of SmallShopSku records for SmallShopService. It
 * also loads inventory detail rows off the main thread. Requests go out as service calls, and
 * their results come back as local broadcasts handled in onLocalReceive. Inventory lookups run in
 * QueryInventoryDetailTask, which reads the content provider once per product item, with at most
 * one task running at a time. onDestroyView cancels that task and clears mView, and each callback
 * checks mView so late results are dropped.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.melvaren.app.bean.ShelfProductItem;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.IShelfProductPresenter;
import com.melvaren.app.view.smallshop.IShelfProductView;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorParser;
import com.melvaren.lib.modservice.provider.ProviderContract;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.bean.smallshop.SmallShopGoods;
import com.melvaren.useragent.bean.smallshop.SmallShopSku;
import com.melvaren.useragent.bean.smallshop.SmallShopSkuSpecificationDTO;
import com.melvaren.useragent.MerchantUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;
import java.util.List;

public class ShelfProductPresenter extends BasePresenter implements IShelfProductPresenter {

    private IShelfProductView mView;
    /**
     * Kept so a running inventory query isn't started twice and can be cancelled on teardown.
     */
    private QueryInventoryDetailTask mQueryInventoryDetailTask;

    public ShelfProductPresenter(@NonNull IShelfProductView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void queryShelfProduct(String warehouseId) {
        SmallShopService.queryShelfProduct(mContext, warehouseId);
    }

    @Override
    public void shelfOnProduct(Product product, List<ShelfProductItem> productItemList) {
        // The item list is serialized first because the service takes it as a single string next
        // to the product.
        String productItems = getProductItemListString(product, productItemList);
        SmallShopService.shelfOnProduct(mContext, productItems, product);
    }

    /**
     * 多规格商品上架获取商品项字符串
     */
    private String getProductItemListString(Product product, List<ShelfProductItem> productItemList) {
        // Merchant id stays empty unless the current user agent is a MerchantUserAgent. The SKU,
        // goods and specification records built below all get this same value.
        UserAgent userAgent = UserAgentManager.getInstance(mContext).getCurrentUserAgent();
        String merchantId = "";
        if (userAgent instanceof MerchantUserAgent) {
            merchantId = ((MerchantUserAgent) userAgent).getMerchantId();
        }
        List<SmallShopSku> list = new ArrayList<>();
        // Builds one SmallShopSku per shelf item, each with its own new SmallShopGoods and its own
        // specification list.
        for (int i = 0; i < productItemList.size(); i++) {
            ShelfProductItem productItem = productItemList.get(i);
            SmallShopSku smallShopSku = new SmallShopSku();
            smallShopSku.merchantId = merchantId;
            smallShopSku.goodsId = product.uuid;
            smallShopSku.bindId = String.valueOf(productItem.itemId);
            smallShopSku.onShelf = productItem.onShelf;
            // Inventory depends on shelf state and product kind. Off shelf (onShelf not 1), it is
            // shopCount. On shelf, a non-Cuisine product uses shelfCount. For a Cuisine, both
            // counts at 0 gives 999999.0. shelfCount 0 with shopCount 3 gives 0. shelfCount 10
            // with shopCount 3 gives 10 - 3 = 7.
            if (smallShopSku.onShelf == 1) {
                if (product instanceof Cuisine) {
                    if (productItem.shelfCount == 0 && productItem.shopCount == 0) {
                        // 无限量供应
                        smallShopSku.inventory = 999999.0;
                    } else if (productItem.shelfCount == 0) {
                        smallShopSku.inventory = 0.0;
                    } else {
                        // 上架数量 - 商城已买的数量为可售库存
                        smallShopSku.inventory = productItem.shelfCount - productItem.shopCount;
                    }
                } else {
                    smallShopSku.inventory = productItem.shelfCount;
                }
            } else {
                smallShopSku.inventory = productItem.shopCount;
            }

            smallShopSku.price = productItem.price;
            smallShopSku.salePrice = productItem.shelfPrice;

            SmallShopGoods smallShopGoods = new SmallShopGoods();
            smallShopGoods.name = product.name;
            // 单位真是位数
            smallShopGoods.unitDigit = String.valueOf(product.unitDigit);
            smallShopGoods.unitName = productItem.unitName;
            smallShopGoods.unitId = productItem.unitUUID;
            smallShopGoods.categoryId = product.categoryUUID;
            smallShopGoods.categoryName = product.getType();
            smallShopGoods.merchantId = merchantId;
            // Goods bind to the product uuid while the SKU binds to the item id, so every SKU of
            // one product carries the same goods bindId.
            smallShopGoods.bindId = product.uuid;
            if (product instanceof Cuisine) {
                smallShopGoods.properties = ((Cuisine) product).cuisineProperty;
            }
            smallShopSku.goods = smallShopGoods;

            List<SmallShopSkuSpecificationDTO> smallShopSkuSpecificationDTOList = new ArrayList<>();
            // Each SKU value becomes one specification. Its skuId links it back to this SKU and
            // equals the SKU's bindId, the item id as a string.
            for (SKUValue skuValue : productItem.skuValues) {
                SmallShopSkuSpecificationDTO spec = new SmallShopSkuSpecificationDTO();
                spec.merchantId = merchantId;
                spec.skuId = smallShopSku.bindId;
                spec.valueId = skuValue.getSkuValueUUID();
                spec.valueName = skuValue.getSkuValue();
                spec.name = skuValue.getSkuType();
                spec.bindId = skuValue.getSkuTypeUUID();
                smallShopSkuSpecificationDTOList.add(spec);
            }
            smallShopSku.skuSpecificationDTOList = smallShopSkuSpecificationDTOList;
            list.add(smallShopSku);
        }
        // fastjson writes the whole SKU list, with the nested goods and specification lists, as
        // one JSON array string.
        return JSONArray.toJSONString(list);
    }

    @Override
    public void onDestroyView() {
        // cancel(true) means onPostExecute will not run for this task, and clearing mView stops
        // later broadcast callbacks from reaching the view.
        if (mQueryInventoryDetailTask != null) {
            mQueryInventoryDetailTask.cancel(true);
            mQueryInventoryDetailTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.shelfOnProduct", "action.queryShelfProduct"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // Both actions use the extra key "result" but with different types: a SmallShopResult
        // here, and a list of ShelfProductItem in the branch below.
        if (action.equals("action.shelfOnProduct")) {
            SmallShopResult result = intent.getParcelableExtra("result");
            if (result != null && mView != null) {
                if (result.success) {
                    // 上架操作成功
                    mView.onShelfOnSuccess();
                } else {
                    mView.onShelfOnFailed(result.message);
                }
            }
        } else if (action.equals("action.queryShelfProduct")) {
            ArrayList<ShelfProductItem> shelfProductItemList
                    = intent.getParcelableArrayListExtra("result");
            if (shelfProductItemList != null && mView != null) {
                mView.showShelfProducts(shelfProductItemList);
            }
        }
    }

    @Override
    public void queryProductInventory(Product product, String warehouse) {
        // A request made while a task is running is ignored, not queued. A finished task is
        // replaced by a new one.
        if (mQueryInventoryDetailTask == null || mQueryInventoryDetailTask.getStatus() != AsyncTask.Status.RUNNING) {
            mQueryInventoryDetailTask = new QueryInventoryDetailTask(mContext, product, warehouse);
            mQueryInventoryDetailTask.execute();
        }
    }

    /**
     * 查询商品库存信息【库存详情】
     */
    private class QueryInventoryDetailTask extends AsyncTask<Void, Void, List<InventoryDetail>> {
        private Context context;
        private Product product;
        private String warehouse;

        QueryInventoryDetailTask(Context context, Product product, String warehouse) {
            this.context = context;
            this.product = product;
            this.warehouse = warehouse;
        }

        @Override
        protected List<InventoryDetail> doInBackground(Void... params) {
            List<InventoryDetail> inventoryDetailList = new ArrayList<>();
            // Runs one provider query per product item, filtered by product uuid, the item's unit
            // uuid and the warehouse. The rows from every item are merged into one list.
            for (ProductItem productItem : product.productItems) {
                String[] args = new String[]{product.uuid, productItem.unitUUID, warehouse};
                String appPackageName = context.getPackageName();
                Uri uri = ProviderContract.InventoryDetailTable.getContentUri(appPackageName);
                Cursor cursor = context.getContentResolver().query(uri, null,
                        "uuid=?, unitUUID=?, warehouseId=?",
                        args, null);
                List<InventoryDetail> detailList = CursorParser.toInventoryDetailList(cursor);
                inventoryDetailList.addAll(detailList);
                // The cursor is closed only after CursorParser has read it.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return inventoryDetailList;
        }

        @Override
        protected void onPostExecute(List<InventoryDetail> inventoryDetailList) {
            // mView may be cleared by onDestroyView while the query runs in the background.
            if (mView != null && inventoryDetailList != null) {
                mView.showInventoryDetails(inventoryDetailList);
            }
        }

        @Override
        protected void onPreExecute() {
            // When the view is already gone, the task is cancelled here, so its result never
            // reaches onPostExecute.
            if (mView == null) {
                cancel(false);
                return;
            }
            super.onPreExecute();
        }
    }
}
