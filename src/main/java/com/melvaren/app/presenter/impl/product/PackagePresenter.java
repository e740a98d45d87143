/*
 * Loads package products for a selection screen through two cursor loaders and shows the result as
 * a product list. Loader 123 lists every product from the package URI. Loader 117 fetches one
 * product by the UUID passed under EXTRA_PRODUCT_UUID and wraps it in a one-element list. Both
 * results go to the same showProductList call, and only while the view is set.
 */
package com.melvaren.app.presenter.impl.product;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.warehouse.ProductSelectView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.product.IPackagePresenter;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品套餐列表界面
 */
public class PackagePresenter extends AbsPresenter implements IPackagePresenter, LoaderManager.LoaderCallbacks<Cursor> {

    private ProductSelectView mView;

    /**
     * 商品UUID
     */
    public static final String EXTRA_PRODUCT_UUID = "extra.productUUID";

    public PackagePresenter(@NonNull ProductSelectView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadPackageProduct() {
        // initLoader keeps an existing loader with this id, so a repeated call redelivers the
        // previous cursor instead of querying again.
        mLoaderManager.initLoader(123, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String accountName = mContext.getPackageName();
        CursorLoader cursorLoader = null;
        if (id == 123) {
            Uri uri = ProviderContracts.Products.getProductPackageUri(accountName);

            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        } else if (id == 117) {
            // The args Bundle is read here, and queryPackageProductById always supplies one
            // carrying the UUID.
            String productUUID = args.getString(EXTRA_PRODUCT_UUID);

            Uri rawUri = ProviderContracts.Products.getProductUri(accountName);

            Uri uri = Uri.withAppendedPath(rawUri, productUUID);

            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mView != null) {
            if (loader.getId() == 123) {
                List<Product> products = CursorModelParser.parseProducts(data);
                // A null parse result becomes an empty list, so the view always receives a list.
                if (products == null) {
                    products = new ArrayList<>();
                }
                mView.showProductList(products);
            } else if (loader.getId() == 117) {
                Product product = CursorModelParser.parseProduct(data);
                // The single product is wrapped in a list so both loaders share one view method.
                List<Product> products = new ArrayList<>();
                products.add(product);
                mView.showProductList(products);
            }
        }
    }

    @Override
    public void queryPackageProductById(String productUUID) {
        Bundle args = new Bundle();
        args.putString(EXTRA_PRODUCT_UUID, productUUID);

        // The UUID is read only when loader 117 is first created, because initLoader keeps an
        // existing loader together with its original arguments.
        mLoaderManager.initLoader(117, args, this);
    }
}
