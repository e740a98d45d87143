/*
 * Loads what a product list screen needs in one call: products, categories, unit names and SKU
 * types, each through its own cursor loader. loadProductListInfo stores the product type and
 * starts loaders 103, 105, 116 and 106. onCreateLoader maps each id to a provider URI, choosing
 * the all-cuisine URI for 103 when the type is 2. onLoadFinished turns each cursor into what the
 * view expects: a product list, an ordered category map, a unit-name list and a SKU type map.
 * onDestroyView clears the view first, then destroys all four loaders.
 */
package com.melvaren.app.presenter.impl.product;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.warehouse.ProductTagView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.product.IProductListPresenter;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductListPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IProductListPresenter {

    /**
     * Null after onDestroyView, and onLoadFinished returns early in that case.
     */
    @Nullable
    private ProductTagView mView;

    /*全部*/
    public static final String CONDITION_ALL = "全部";

    /**
     * Read by onCreateLoader to pick the URI for loader 103 and by onLoadFinished to pick the
     * parser, so it is set before the loaders start.
     */
    private int mProductType;

    public ProductListPresenter(@NonNull ProductTagView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadProductListInfo(int productType) {
        mProductType = productType;
        // Because initLoader keeps existing loaders, the URI for 103 is chosen only the first
        // time. A later call still updates mProductType, which onLoadFinished uses to choose the
        // parser.
        mLoaderManager.initLoader(103, null, this);
        mLoaderManager.initLoader(105, null, this);
        mLoaderManager.initLoader(116, null, this);
        mLoaderManager.initLoader(106, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String accountName = mContext.getPackageName();
        CursorLoader cursorLoader = null;

        switch (id) {
            case 103:
                // Switch cases share one scope, so this uri is reused by the later cases, and each
                // assigns it before use.
                Uri uri;
                // product type 2 lists cuisines
                if (mProductType == 2) {
                    uri = ProviderContracts.Products.getAllCuisineUri(accountName);
                } else {
                    uri = ProviderContracts.Products.getProductsUri(accountName);
                }

                cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
                break;

            case 105:
                uri = ProviderContracts.Categories.getCategoriesUri(accountName);

                cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
                break;

            case 116:
                uri = ProviderContracts.Units.getUnitsUri(accountName);

                cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
                break;

            case 106:
                uri = ProviderContracts.SkuTypes.getSkuTypesUri(accountName);

                cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
                break;

        }

        // Any unknown id gets a null loader.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (mView == null) {
            return;
        }

        switch (loader.getId()) {
            case 103:
                if (mProductType == 2) {
                    List<? extends Product> cuisines = CursorModelParser.parseCuisines(data);
                    // The copy widens List<? extends Product> into the List<Product> the view
                    // method takes.
                    List<Product> products = new ArrayList<Product>(cuisines);
                    mView.showProductItems(products);
                } else {
                    List<Product> products = CursorModelParser.parseProducts(data);
                    mView.showProductItems(products);
                }
                break;

            case 105:
                // Insertion order is kept, so "全部" stays first; a repeated category UUID
                // overwrites its name in place.
                LinkedHashMap<String, String> productFields = new LinkedHashMap<>();
                productFields.put("", CONDITION_ALL);
                int categoryNameColumnIndex = data.getColumnIndex("name");
                int categoryUUIDColumnIndex = data.getColumnIndex("uuid");
                String categoryName;
                while (data.moveToNext()) {
                    categoryName = data.getString(categoryNameColumnIndex);
                    productFields.put(data.getString(categoryUUIDColumnIndex), categoryName);
                }

                mView.showProductFields(productFields);

                break;

            case 116:
                // Unit names start with "全部" and keep cursor order. Duplicates stay, because this
                // is a list.
                List<String> unitNames = new ArrayList<String>();
                unitNames.add(CONDITION_ALL);
                int unitNameColumnIndex = data.getColumnIndex("name");
                while (data.moveToNext()) {
                    String unitName = data.getString(unitNameColumnIndex);
                    unitNames.add(unitName);
                }

                mView.showTagNames(unitNames);

                break;

            case 106:
                // HashMap keeps no order, a repeated SKU type UUID keeps the last name, and unlike
                // categories and units no "全部" entry is added.
                Map<String, String> productTags = new HashMap<>();
                int skuTypeColumnIndex = data.getColumnIndex("skuTypeUUID");
                int nameColumnIndex = data.getColumnIndex("skuTypeName");
                while (data.moveToNext()) {
                    productTags.put(data.getString(skuTypeColumnIndex), data.getString(nameColumnIndex));
                }

                mView.showTags(productTags);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void onDestroyView() {

        // The view is cleared before the loaders are destroyed, so any late onLoadFinished returns
        // early.
        mView = null;

        mLoaderManager.destroyLoader(103);
        mLoaderManager.destroyLoader(105);
        mLoaderManager.destroyLoader(116);
        mLoaderManager.destroyLoader(106);

        super.onDestroyView();
    }
}
