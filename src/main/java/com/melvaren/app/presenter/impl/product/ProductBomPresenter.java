/*
 * Manages a product's bill of materials: querying it, saving it and starting a manufacturing run
 * from its items. queryBom restarts loader 121 with the product UUID as the query argument and
 * passes the parsed Bom rows to the view. addOrUpdateBom inserts a list through AddOrUpdateBomTask
 * on a background thread. manufacturingProduct turns item beans into a Manifest and hands it to
 * ManifestOperateService. The outcome returns as a local broadcast with action
 * "action.productManufacturing", which onLocalReceive forwards to the view. onDestroyView clears
 * the view and destroys the loader.
 */
package com.melvaren.app.presenter.impl.product;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.bean.ProductItemBean;
import com.melvaren.app.callback.warehouse.BomView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.product.IProductBomPresenter;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.lang.ref.WeakReference;
import java.util.List;

public class ProductBomPresenter extends AbsPresenter implements IProductBomPresenter, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key that carries the product UUID from queryBom into onCreateLoader.
     */
    private static final String EXTRA_QUERY_ITEMES = "queryItems";

    private BomView mView;

    private AddOrUpdateBomTask mAddOrUpdateTask;

    public ProductBomPresenter(@NonNull BomView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        // This is the only action handled in onLocalReceive. Its boolean result and description
        // extras go to onSaveResult.
        return new String[]{"action.productManufacturing"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if (action.equals("action.productManufacturing")) {
            // The result defaults to false when the extra is missing.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String desc = intent.getStringExtra("extra.resultDesc");
            if (mView != null)
                mView.onSaveResult(result, desc);
        }
    }

    private void destroyLoader() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(121);
        }
    }

    @Override
    public void addOrUpdateBom(List<Bom> boms) {
        // A request made while a save is running is dropped. The task clears this field when it
        // finishes, which lets the next call start.
        if (mAddOrUpdateTask == null || mAddOrUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAddOrUpdateTask = new AddOrUpdateBomTask(mContext, boms);
            mAddOrUpdateTask.execute();
        }
    }

    @Override
    public void manufacturingProduct(Product product, List<ProductItemBean> items) {

        // With null items nothing is built and no manifest is sent.
        if (items != null) {
            int size = items.size();
            // One transaction per item, in the same index order.
            Manifest.ManifestTransaction[] transactions = new Manifest.ManifestTransaction[size];

            for (int i = 0; i < size; i++) {
                ProductItemBean itemBean = items.get(i);
                Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
                // Item-specific fields come from each bean. The category and name come from the
                // parent product, so every transaction carries the same product name and category,
                // with warehouse 0 and the bean's count.
                transaction.productUUID = itemBean.productItem.goodsUUID;
                transaction.productUnit = itemBean.productItem.unitName;
                transaction.productUnitUUID = itemBean.productItem.unitUUID;
                transaction.skuUUIDs = itemBean.productItem.skuUUIDs;
                transaction.productCategory = product.type;
                transaction.productCategoryUUID = product.categoryUUID;
                transaction.productName = product.name;
                transaction.warehouseID = 0;
                transaction.productCount = itemBean.count;
                transactions[i] = transaction;
            }

            Manifest manifest = new Manifest();
            manifest.manifestTransactions = transactions;

            // For a product named X the remark reads "生成【X】生产单".
            manifest.manifestRemark = "生成【" + product.name + "】生产单";

            // The outcome is not returned here; it arrives later through the broadcast handled in
            // onLocalReceive.
            ManifestOperateService.startProductManufacturing(mContext, manifest);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        destroyLoader();
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == 121) {
            String accountName = mContext.getPackageName();
            Uri uri = ProviderContracts.Products.getProductBomUri(accountName);

            String selection = SqlArgs.buildAssignmentList(new String[]{"queryItemIds"});
            // Falls back to an empty string when the key is missing.
            String selectionArgs[] = new String[]{args.getString(EXTRA_QUERY_ITEMES, "")};

            cursorLoader = new CursorLoader(mContext, uri, null, selection, selectionArgs, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 121) {
            List<Bom> boms = CursorModelParser.parseBoms(data);

            if (mView != null)
                mView.showBoms(boms);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void queryBom(String productUUID) {
        // Destroying first makes the new UUID take effect, since initLoader would otherwise keep
        // the old loader and its old arguments.
        mLoaderManager.destroyLoader(121);

        Bundle args = new Bundle();
        args.putString(EXTRA_QUERY_ITEMES, productUUID);

        mLoaderManager.initLoader(121, args, this);
    }

    private class AddOrUpdateBomTask extends AsyncTask<Void, Void, Uri> {

        private List<Bom> mBomList;

        /**
         * The context is read through a weak reference. If it has been collected, doInBackground
         * does nothing and returns null.
         */
        WeakReference<Context> mContextWeakReference;

        public AddOrUpdateBomTask(Context context, List<Bom> boms) {
            mContextWeakReference = new WeakReference<Context>(context);
            mBomList = boms;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri uri = null;

            Context context = mContextWeakReference.get();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                String accountName = context.getPackageName();
                uri = ProviderContracts.Products.getProductBomUri(accountName);

                // With a null list no insert runs and the base BOM URI is returned, which
                // onPostExecute treats as success.
                if (mBomList != null) {
                    // The whole list goes into one insert call. The provider's returned URI
                    // replaces the base URI, and a null return is what marks the save as failed.
                    uri = resolver.insert(uri, ModelValues.toBomListValues(mBomList));
                }
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            mAddOrUpdateTask = null;

            // The message stays empty on success. showBomError is called in both cases, carrying
            // "保存失败" only when the insert returned null.
            String msg = "";
            if (result == null) {
                msg = "保存失败";
            }
            if (mView != null) {
                mView.showBomError(msg);
            }
        }
    }
}
