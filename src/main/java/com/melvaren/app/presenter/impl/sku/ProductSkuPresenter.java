/*
 * Manages the SKU values attached to one product. It loads them through a CursorLoader, checks
 * whether values may be removed, deletes product-to-value link rows and rebuilds the product's
 * item list when the chosen values change. Loaded rows are parsed and passed to
 * SkuValueView.showValues. Each write method ends with setEditable, reporting whether every
 * provider operation gave the expected result. saveProductSku groups the chosen values by type and
 * forms every combination with one value per type. It reuses an existing ProductItem whose SKU
 * UUID set matches, creates the rest, then deletes dropped links and inserts added ones.
 */
package com.melvaren.app.presenter.impl.sku;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.view.sku.SkuValueView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.sku.IProductSkuPresenter;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Description:商品规格
 */

public class ProductSkuPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IProductSkuPresenter {

    /**
     * Loader id that the loader callbacks use to recognise this presenter's product SKU load.
     */
    private static final int LOAD_PRODUCT_SKU = 108;

    @Nullable
    private SkuValueView mView;

    /**
     * Set by loadProductSku and read later by onCreateLoader to build the query URI.
     */
    private String mProductSKUUUID;

    public ProductSkuPresenter(@NonNull SkuValueView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void checkRemoveSkuValue(String productUUID, SKUValue... skuValue) {
        if (mView != null) {
            // The usage check runs off the main thread. Its answer comes back through
            // showSelectedValue, where null means that none of the given values is in use.
            new SkuValueRemoveCheckTask(productUUID, skuValue).execute();
        }
    }

    @Override
    public void loadProductSku(String uuid) {
        mProductSKUUUID = uuid;
        // Destroying the old loader first forces a new one, because initLoader would otherwise
        // return the existing loader built with the previous UUID.
        mLoaderManager.destroyLoader(LOAD_PRODUCT_SKU);
        mLoaderManager.initLoader(LOAD_PRODUCT_SKU, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOAD_PRODUCT_SKU) {
            Uri uri = Uri.withAppendedPath(
                    ProviderContracts.SkuValues.getSkuValuesByProductUri(mContext.getPackageName()),
                    mProductSKUUUID
            );

            loader = new CursorLoader(mContext, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_PRODUCT_SKU: {
                // The cursor is parsed on the thread that delivers loader results, and the list
                // goes to the view only if one is attached.
                List<SKUValue> skuValues = CursorModelParser.parseSkuValues(data);
                if (mView != null) {
                    mView.showValues(skuValues);
                }
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void removeProductSku(final Product product, final List<SKUValue> values) {
        if (mView != null) {
            // Unlike checkRemoveSkuValue, this usage check and the deletes below run on the
            // calling thread.
            final SKUService manager = UserManager.getInstance(mContext).getCurrentSession().getCurrentServiceManager().getSkuService();
            SKUValue usedSKUValue = null;
            // The loop stops at the first value used in a manifest. That value is shown and
            // nothing is deleted, so no value is removed while any one of them is in use.
            for (SKUValue value : values) {
                String valueUUID = value.getSkuValueUUID();
                if (manager.isSkuValueUsedInManifest(product.getUuid(), valueUUID)) {
                    usedSKUValue = value;
                    break;
                }
            }

            if (mView == null) {
                return;
            }
            if (usedSKUValue != null) {
                mView.showSelectedValue(usedSKUValue);
                return;
            }

            boolean succeed = true;
            if (mView != null) {
                ContentResolver resolver = mContext.getContentResolver();
                Uri uri = ProviderContracts.Products.getSkusUri(mContext.getPackageName());
                for (SKUValue value : values) {
                    String valueUUID = value.getSkuValueUUID();
                    // The usage check above keys on product.getUuid(), while the delete matches
                    // product.getSkuUUID(). succeed ends true only if every delete removed exactly
                    // one row. One mismatch makes the result false, but the earlier deletes
                    // remain.
                    int delete = resolver.delete(uri, "productSKUUUID = ? AND skuValueUUID = ? ", new String[]{product.getSkuUUID(), valueUUID});
                    succeed = succeed && (delete == 1);
                }
                if (mView != null) {
                    mView.setEditable(succeed);
                }
            }
        }
    }

    /**
     * 保存规格对应的所有商品条目
     *
     * @param product     商品
     * @param valueUnSave 已经保存的Value集合
     * @param values      需要保存的Value集合
     */
    @Override
    public void saveProductSku(Product product, List<SKUValue> valueUnSave, List<SKUValue> values) {
        // This UUID keys the product-to-value link rows that are deleted and inserted below.
        String productSKUUUID = product.skuUUID;

        //构建productItem
        Map<String, List<SKUValue>> skuMap = generateSkuMap(values);
        // Values are grouped by type UUID in a HashMap, so the order of types inside each
        // combination follows map iteration. getProductItemBySkuUUIDs sorts the UUIDs, so matching
        // does not depend on that order.
        List<List<SKUValue>> skuValueCompositions = calculateSkuValueComposition(new ArrayList<>(skuMap.values()));

        List<ProductItem> productItemList = new ArrayList<>();


        for (List<SKUValue> skuValueComposition : skuValueCompositions) {
            String[] skuUUIDs = new String[skuValueComposition.size()];
            for (int i = 0; i < skuValueComposition.size(); i++) {
                skuUUIDs[i] = skuValueComposition.get(i).getSkuValueUUID();
            }

            // A matching existing item keeps all its own fields. Only a combination with no match
            // gets a new item carrying the product's UUID and unit.
            ProductItem productItem = getProductItemBySkuUUIDs(product, skuUUIDs);

            if (productItem == null) {
                productItem = new ProductItem();

                productItem.goodsUUID = product.uuid;
                productItem.skuUUIDs = skuUUIDs;
                productItem.skuValues = skuValueComposition.toArray(new SKUValue[skuValueComposition.size()]);

                productItem.unitUUID = product.unitUUID;
                productItem.unitName = product.unit;
            }

            productItemList.add(productItem);
        }

        // The item array is replaced as a whole, so items whose combination is no longer produced
        // are dropped.
        product.productItems = productItemList.toArray(new ProductItem[0]);


        // The set starts with every UUID in values, and the loop below strikes out those also in
        // valueUnSave, leaving only the UUIDs to insert. Example: with valueUnSave {A, B} and
        // values {B, C}, A's link is deleted, B is left alone and struck out, and only C is
        // inserted.
        HashSet<String> uuIdSet = new HashSet<>();
        for (SKUValue v : values) {
            uuIdSet.add(v.getSkuValueUUID());
        }

        ContentValues cv = new ContentValues();

        ContentResolver resolver = mContext.getContentResolver();

        boolean succeed = true;
        if (mView != null) {
            Uri uri = ProviderContracts.Products.getSkusUri(mContext.getPackageName());


            for (SKUValue value : valueUnSave) {
                String valueUUID = value.getSkuValueUUID();
                if (uuIdSet.contains(valueUUID)) {
                    uuIdSet.remove(valueUUID);
                    continue;
                }

                int delete = resolver.delete(uri, "productSKUUUID = ? AND skuValueUUID = ? ", new String[]{productSKUUUID, valueUUID});
                succeed = succeed && (delete == 1);
            }

            if (mView != null) {
                uri = ProviderContracts.Products.getSkusUri(mContext.getPackageName());

                for (SKUValue value : values) {
                    String valueUUID = value.getSkuValueUUID();
                    if (uuIdSet.contains(valueUUID)) {
                        cv.clear();
                        cv.put("productSKUUUID", productSKUUUID);
                        cv.put("skuValueUUID", valueUUID);
                        Uri insertionUri = resolver.insert(uri, cv);
                        // An insert counts as a success only when the provider returns a URI.
                        succeed = succeed && (insertionUri != null);
                    }
                }
                if (mView != null) {
                    mView.setEditable(succeed);
                }
            }
        }
    }

    /**
     * 每个列表中存放一个规格，所有规格项在一个列表中的所有可能搭配。
     *
     * @param skuCompositions 规格集合
     * @return 生产的所有搭配集合(每个集合中规格不重复。)
     */
    private List<List<SKUValue>> calculateSkuValueComposition(List<List<SKUValue>> skuCompositions) {
        // count is the number of combinations, the product of all list sizes. It is 0 when any
        // list is empty and 1 when there are no lists, and in both cases the result is an empty
        // list.
        int count = 1;
        for (List<SKUValue> skuCompositionList : skuCompositions) {
            int size = skuCompositionList.size();
            count = count * size;
        }

        List<List<SKUValue>> skuValueCompositions = new ArrayList<>();

        // multiple is the product of the sizes of the lists already placed, so the index i /
        // multiple % size makes the first list change fastest. Example with [[S, M], [Red, Blue,
        // Green]]: count is 6 and the first pass gives S, M, S, M, S, M. With multiple at 2, the
        // second pass gives Red, Red, Blue, Blue, Green, Green, producing (S, Red), (M, Red), (S,
        // Blue), (M, Blue), (S, Green), (M, Green).
        int multiple = 1;
        int nL = skuCompositions.size();

        for (int n = 0; n < nL; n++) {
            List<SKUValue> skuCompositionList = skuCompositions.get(n);
            int size = skuCompositionList.size();
            for (int i = 0; i < count; i++) {
                List<SKUValue> skuComposition;
                // The first pass creates all count result lists, and each later pass appends one
                // value to each of them by position.
                if (n == 0) {
                    skuComposition = new ArrayList<>();
                    skuValueCompositions.add(skuComposition);
                } else {
                    skuComposition = skuValueCompositions.get(i);
                }

                int index = i / multiple % size;
                SKUValue sku = skuCompositionList.get(index);
                skuComposition.add(sku);
            }
            multiple = multiple * size;
        }
        return skuValueCompositions;
    }

    /**
     * 将skuValue生成集合
     */
    private Map<String, List<SKUValue>> generateSkuMap(List<SKUValue> values) {
        Map<String, List<SKUValue>> skuMap = new HashMap<>();
        List<SKUValue> skuList;
        // Input order is kept within each type, and a value listed twice appears twice in its
        // group.
        for (SKUValue skuValue : values) {
            String valueTypeUUID = skuValue.getSkuTypeUUID();
            if (skuMap.containsKey(valueTypeUUID)) {
                skuList = skuMap.get(valueTypeUUID);
            } else {
                skuList = new ArrayList<>();
            }
            skuList.add(skuValue);
            skuMap.put(valueTypeUUID, skuList);
        }
        return skuMap;
    }

    /**
     * 通过skuUUIDs获取对应的productItem
     */
    private ProductItem getProductItemBySkuUUIDs(Product product, String[] skuUUIDs) {
        // Both arrays are sorted as clones, so neither the caller's array nor the stored item's
        // array is reordered. Comparing sorted copies matches the same UUIDs in any order, for
        // example {b, a} matches an item holding {a, b}.
        skuUUIDs = skuUUIDs.clone();
        Arrays.sort(skuUUIDs);
        if (product.productItems != null) {
            for (ProductItem pI : product.productItems) {
                String[] skuUUIDsOfItem = pI.skuUUIDs.clone();
                Arrays.sort(skuUUIDsOfItem);
                if (Arrays.equals(skuUUIDs, skuUUIDsOfItem)) {
                    return pI;
                }
            }
        }
        return null;
    }

    /**
     * 功能:验证规格是否可删除
     */
    private class SkuValueRemoveCheckTask extends AsyncTask<Void, Void, Boolean> {

        private String productUUID;
        private SKUValue[] skuValues;
        private SKUValue skuValueInUsed;
        /**
         * Assigned in onPreExecute on the main thread, which runs before doInBackground reads it.
         */
        private SKUService skuService;

        public SkuValueRemoveCheckTask(String productUUID, SKUValue... skuValue) {
            this.productUUID = productUUID;
            this.skuValues = skuValue;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (SKUValue skuValue : skuValues) {
                // Stops at the first value in use and keeps it for onPostExecute.
                if (skuService.isSkuValueUsedInManifest(productUUID, skuValue.getSkuValueUUID())) {
                    skuValueInUsed = skuValue;
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            skuService = UserManager.getInstance(mContext).getCurrentSession().getCurrentServiceManager().getSkuService();
        }

        @Override
        protected void onPostExecute(Boolean isUsed) {
            if (mView != null) {
                if (isUsed) {
                    mView.showSelectedValue(skuValueInUsed);
                } else {
                    mView.showSelectedValue(null);
                }
            }
        }
    }
}
