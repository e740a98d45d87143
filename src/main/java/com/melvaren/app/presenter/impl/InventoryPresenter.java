package com.melvaren.app.presenter.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.callback.InventoryListView;
import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.app.comparator.InventoryCountComparator;
import com.melvaren.app.comparator.PurchasesCountComparator;
import com.melvaren.app.comparator.ShipmentCountComparator;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IInventoryPresenter;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter for the inventory screen. It runs one CursorLoader per query id and keeps the last
 * inventory result in memory, so every search and sort below filters that cached list and never
 * queries again.
 */
public class InventoryPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>,
        IInventoryPresenter {

    private static final String EXTRA_UUID = "uuid";
    private static final String EXTRA_UNIT_UUID = "unitUUid";
    private static final String EXTRA_WAREHOUSE_ID = "wareHouse";

    private InventoryListView mView;
    /**
     * This holds the 102 results after zero-count rows with an invalid unit are dropped. It is
     * only replaced when loader 102 finishes, and all search methods read from it.
     */
    private List<PinYinInventoryDetail> mPinYinInventoryDetailList;
    private String mWarehouseId;
    private QuerySkuBeanTask mSkuBeanTask;

    public InventoryPresenter(@NonNull InventoryListView inventoryListView) {
        super(inventoryListView);
        mView = inventoryListView;
        mPinYinInventoryDetailList = new ArrayList<>();
    }

    /**
     * 销毁查询库存的Loader
     */
    private void destroyInventoryLoader() {
        // The id must match the 102 branch in onCreateLoader and onLoadFinished.
        mLoaderManager.destroyLoader(102);
    }

    /**
     * 销毁查询品类的Loader
     */
    private void destroyInventoryTypeLoader() {
        mLoaderManager.destroyLoader(115);
    }

    /**
     * 销毁查询库存金额的loader
     */
    private void destroyInventoryAmountLoader() {
        mLoaderManager.destroyLoader(203);
    }

    /**
     * Destroys every loader id this presenter creates. A new id added to onCreateLoader must also
     * be destroyed here, or it outlives the view.
     */
    private void destroyLoader() {
        mLoaderManager.destroyLoader(1000);
        mLoaderManager.destroyLoader(1001);
        mLoaderManager.destroyLoader(204);
        mLoaderManager.destroyLoader(205);
        destroyInventoryTypeLoader();
        destroyInventoryAmountLoader();
        destroyInventoryLoader();
    }

    @Override
    public void loadSkuData(String name) {
        if (mView != null) {
            mView.showPinYinList(mPinYinInventoryDetailList);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 203) {
            long warehouseId = -1;
            if (args != null) {
                // getLong returns 0 when the key is absent, so the -1 default only applies when
                // args is null.
                warehouseId = args.getLong(EXTRA_WAREHOUSE_ID);
            }
            String[] selectionArgs = new String[]{String.valueOf(warehouseId)};
            Uri uri = Uri.withAppendedPath(ProviderContracts.Reports.getUri(mActivity.getPackageName()),
                    "calculate/totalInventoryAmount");
            String selection = "warehouseId = ?";
            loader = new CursorLoader(mActivity, uri, null, selection, selectionArgs, null);
        } else if (id == 102) {
            long wareHouse = -1;
            String uuid = "";
            String unitUuid = "";
            if (args != null) {
                wareHouse = args.getLong(EXTRA_WAREHOUSE_ID);
                uuid = args.getString(EXTRA_UUID, "");
                unitUuid = args.getString(EXTRA_UNIT_UUID, "");
            }
            Uri inventoryUri = ProviderContracts.Inventory.getInventoryUri(mContext.getPackageName());
            // Unit validity is checked only when no product uuid is given. For example, uuid ""
            // passes "true" and any non-empty uuid passes "false".
            boolean checkUnitValid = TextUtils.isEmpty(uuid);
            // The warehouse id is remembered here so onLoadFinished can hand it to the view along
            // with the list it belongs to.
            mWarehouseId = String.valueOf(wareHouse);
            String[] selectionArgs = new String[]{uuid, unitUuid, mWarehouseId, String.valueOf(checkUnitValid)};
            // The provider receives this string and the four arguments in this order. The argument
            // array must keep the same order as the placeholders.
            String selection = "uuid = ? , unitUUID = ? , warehouseId = ? , checkUnitValid = ?";
            loader = new CursorLoader(mActivity, inventoryUri, null, selection, selectionArgs, null);
        } else if (id == 115) {
            Uri uri = ProviderContracts.Categories.getCategoriesUri(mActivity.getPackageName());
            loader = new CursorLoader(mActivity, uri, null, null, null, null);
        } else if (id == 204) {
            Uri uri = Uri.withAppendedPath(ProviderContracts.Reports.getUri(mActivity.getPackageName()),
                    "calculate/thisMonthPurchaseAmount");
            loader = new CursorLoader(mActivity, uri, null, null, null, null);
        } else if (id == 205) {
            Uri uri = Uri.withAppendedPath(ProviderContracts.Reports.getUri(mActivity.getPackageName()),
                    "calculate/thisMonthShipmentAmount");
            loader = new CursorLoader(mActivity, uri, null, null, null, null);
        } else if (id == 1000) {
            Uri uri = ProviderContracts.Products.getProductsUri(mActivity.getPackageName());
            // 1000 and 1001 are built from mContext, while the other loaders use mActivity.
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (id == 1001) {
            Uri uri = ProviderContracts.Products.getCuisineUri(mActivity.getPackageName());
            loader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        destroyLoader();

        // Cancelling stops the sku loop between type queries, because doInBackground checks
        // isCancelled() before each type.
        if (mSkuBeanTask != null) {
            mSkuBeanTask.cancel(true);
            mSkuBeanTask = null;
        }

        // mView is cleared after the loaders and the task are stopped. Any callback that still
        // arrives sees null and skips the view.
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 102:// 产品库存
                // The cache is cleared before it is refilled, so a reload never keeps rows from an
                // earlier warehouse or product.
                List<InventoryDetail> list = CursorModelParser.parseInventoryDetails(data);
                // 将获取的库存信息，解析加工成包含拼音的list。
                mPinYinInventoryDetailList.clear();
                for (InventoryDetail inventoryDetail : list) {
                    // 过滤丢失单位且库存為零的信息
                    if (!(inventoryDetail.currentTotalCount == 0 && inventoryDetail.isUnitInvalid)) {
                        PinYinInventoryDetail detail = new PinYinInventoryDetail(inventoryDetail);
                        mPinYinInventoryDetailList.add(detail);
                    }
                }
                if (mView != null) {
                    // 渲染显示
                    mView.showDetails(list, mWarehouseId);
                }
                break;
            case 203:// 总库存金额
                // An empty result shows nothing here. Cases 204 and 205 instead show 0.
                if (data != null && data.moveToFirst()) {
                    double total = data.getDouble(0);
                    if (mView != null) {
                        mView.showTotalA(total);
                    }
                }
                break;
            case 115:// 品类
                List<String> categoryNameList = new ArrayList<>();
                // Unlike case 203, there is no null check on data for this case or for cases 204
                // and 205.
                int nameColumn = data.getColumnIndex("name");
                while (data.moveToNext()) {
                    categoryNameList.add(data.getString(nameColumn));
                }
                if (mView != null) {
                    mView.showLetters(categoryNameList);
                }
                break;
            case 204:// 当月入库金额
                double purchaseTotalAmount = 0;
                if (data.moveToFirst()) {
                    purchaseTotalAmount = data.getDouble(0);
                }
                if (mView != null) {
                    mView.showTotalB(purchaseTotalAmount);
                }
                break;
            case 205:// 当月出库金额
                double shipmentTotalAmount = 0;
                if (data.moveToFirst()) {
                    shipmentTotalAmount = data.getDouble(0);
                }
                if (mView != null) {
                    mView.showTotalC(shipmentTotalAmount);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void queryCategoryNameList() {
        // initLoader reuses an existing loader with the same id and does not query again.
        // Destroying first forces a fresh query on every call.
        destroyInventoryTypeLoader();
        mLoaderManager.initLoader(115, null, this);
    }

    @Override
    public void queryInventory(String uuid, String unitUuid, long wareHouse) {
        // Destroying the loader first is required so the new bundle is used. Otherwise initLoader
        // would keep the old loader and its old arguments.
        destroyInventoryLoader();
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_WAREHOUSE_ID, wareHouse);
        bundle.putString(EXTRA_UUID, uuid);
        bundle.putString(EXTRA_UNIT_UUID, unitUuid);
        mLoaderManager.initLoader(102, bundle, this);
    }

    @Override
    public void querySkuTypeAndSkuValue() {
        // A new task starts only when none is running. A pending or finished task is replaced, and
        // a call made while one runs is dropped.
        if (mSkuBeanTask == null || mSkuBeanTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSkuBeanTask = new QuerySkuBeanTask(mContext);
            mSkuBeanTask.execute();
        }
    }

    @Override
    public void queryThisMonthPurchaseAmount() {
        mLoaderManager.destroyLoader(204);
        mLoaderManager.initLoader(204, null, this);
    }

    @Override
    public void queryThisMonthShipmentAmount() {
        mLoaderManager.destroyLoader(205);
        mLoaderManager.initLoader(205, null, this);
    }

    @Override
    public void queryTotalInventoryAmount(long warehouseId) {
        destroyInventoryAmountLoader();
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_WAREHOUSE_ID, warehouseId);
        mLoaderManager.initLoader(203, bundle, this);
    }

    @Override
    public void searchInventoryByBarCode(String barCode) {
        PinYinInventoryDetail detail = null;
        for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
            // The barcode must not be null. Matching ignores case and returns the first hit, or
            // null when nothing matches.
            if (barCode.equalsIgnoreCase(item.getRawDetail().getProductBarCode())) {
                detail = item;
                break;
            }
        }
        if (mView != null) {
            mView.showDetail(detail);
        }
    }

    @Override
    public void searchInventoryByCategory(String category) {
        List<PinYinInventoryDetail> result = new ArrayList<>();
        // The literal "全部" (all) returns the whole cache. Items without a category never match any
        // other value.
        if ("全部".equalsIgnoreCase(category)) {
            result.addAll(mPinYinInventoryDetailList);
        } else {
            for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
                String productCategory = item.getRawDetail().getProductCategory();
                if (TextUtils.isEmpty(productCategory)) {
                    continue;
                } else if (productCategory.equals(category)) {
                    result.add(item);
                }
            }
        }
        if (mView != null) {
            mView.showSearchResults(result);
        }
    }

    @Override
    public void searchInventoryByInputName(String inputName) {
        List<PinYinInventoryDetail> result = new ArrayList<>();
        // Empty or null input returns everything. Otherwise a match on the raw name, its full
        // pinyin, or its pinyin initials counts.
        if (TextUtils.isEmpty(inputName)) {
            result.addAll(mPinYinInventoryDetailList);
        } else {
            for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
                String productName = item.getRawDetail().getProductName();
                String pinyin = PinyinUtils.getPinyin(productName);
                String initials = PinyinUtils.getPinyinInitials(productName);
                boolean matched = productName.contains(inputName) || pinyin.contains(inputName)
                        || initials.contains(inputName);
                if (matched) {
                    result.add(item);
                }
            }
        }
        if (mView != null) {
            mView.showSearchResults(result);
        }
    }

    @Override
    public void searchInventoryBySize(int type) {
        List<PinYinInventoryDetail> result = new ArrayList<>();
        // 0 is all, 1 is stock > 0, 2 is stock == 0, and 3 is stock < 0. Any other value yields an
        // empty result.
        if (type == 0) {
            // 全部库存
            result.addAll(mPinYinInventoryDetailList);
        } else if (type == 2) {
            // 零库存
            for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
                if (item.getProductStockCount() == 0) {
                    result.add(item);
                }
            }
        } else if (type == 3) {
            // 负库存
            for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
                if (item.getProductStockCount() < 0) {
                    result.add(item);
                }
            }
        } else if (type == 1) {
            // 有库存
            for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
                if (item.getProductStockCount() > 0) {
                    result.add(item);
                }
            }
        }
        if (mView != null) {
            mView.showSearchResults(result);
        }
    }

    @Override
    public void searchInventoryBySku(SkuBean skuBean) {
        List<PinYinInventoryDetail> result = new ArrayList<>();
        if (SkuBean.isEmpty(skuBean)) {// 空的sku，即返回全部
            result.addAll(mPinYinInventoryDetailList);
        } else {
            for (PinYinInventoryDetail item : mPinYinInventoryDetailList) {
                // 遍历该商品的sku值
                for (String[] skuValues : item.getSkuValuesList()) {
                    // A null or too-short value array is skipped; later value arrays of the item
                    // are still checked.
                    if (skuValues == null || skuValues.length < skuBean.getSkuTypeCount()) {
                        continue;
                    }
                    // An item is added at most once, on its first matching value array.
                    if (skuBean.containsAtLeastOneValueEachType(Arrays.asList(skuValues))) {
                        result.add(item);
                        break;
                    }
                }
            }
        }
        if (mView != null) {
            mView.showSearchResults(result);
        }
    }

    @Override
    public void searchInventoryBySort(int sortType) {
        List<PinYinInventoryDetail> result = new ArrayList<>();
        result.addAll(mPinYinInventoryDetailList);
        // An unknown sortType leaves the copy in cache order. The cache itself is never reordered.
        Comparator comparator = null;
        if (sortType == 0) {
            comparator = new PurchasesCountComparator(false);
        } else if (sortType == 1) {
            comparator = new PurchasesCountComparator(true);
        } else if (sortType == 2) {
            comparator = new ShipmentCountComparator(false);
        } else if (sortType == 3) {
            comparator = new ShipmentCountComparator(true);
        } else if (sortType == 4) {
            comparator = new InventoryCountComparator(false);
        } else if (sortType == 5) {
            comparator = new InventoryCountComparator(true);
        }
        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        if (mView != null) {
            mView.showSearchResults(result);
        }
    }

    /**
     * 查询商品的SKU
     */
    class QuerySkuBeanTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> mContextWeakReference;
        private SkuBean mSkuBean;

        public QuerySkuBeanTask(Context context) {
            // A weak reference is used so the running task does not keep the context alive. If the
            // context is gone, mSkuBean stays null.
            mContextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = mContextWeakReference.get();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = ProviderContracts.SkuTypes.getSkuTypesUri(context.getPackageName());
                Cursor cursor = resolver.query(uri, null, null, null, null);
                // typeuuid：typeName
                Map<String, String> skuTypeMap = new HashMap<>();
                if (cursor != null) {
                    int uuidColumn = cursor.getColumnIndex("skuTypeUUID");
                    int nameColumn = cursor.getColumnIndex("skuTypeName");
                    while (cursor.moveToNext()) {
                        String skuTypeUuid = cursor.getString(uuidColumn);
                        String skuType = cursor.getString(nameColumn);
                        // A duplicate type uuid keeps the last name read.
                        skuTypeMap.put(skuTypeUuid, skuType);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                mSkuBean = new SkuBean();
                for (String skuTypeUuid : skuTypeMap.keySet()) {
                    if (isCancelled()) {
                        break;
                    }

                    uri = Uri.parse(ProviderContracts.SkuValues.getSkuValuesByTypeUri(context.getPackageName())
                            + skuTypeUuid);
                    cursor = resolver.query(uri, null, null, null, null);
                    if (cursor != null) {
                        List<SKUValue> skuValues = CursorModelParser.parseSkuValues(cursor);
                        for (SKUValue item : skuValues) {
                            // Each value is tagged with its type uuid and type name, which the
                            // parsed values do not carry themselves.
                            item.setSkuTypeUUID(skuTypeUuid);
                            item.setSkuType(skuTypeMap.get(skuTypeUuid));
                        }
                        mSkuBean.put(skuTypeUuid, skuValues);
                        cursor.close();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // mView is read from the outer presenter, so after onDestroyView nothing is shown.
            if (mView != null) {
                mView.showSku(mSkuBean);
            }
        }
    }
}
