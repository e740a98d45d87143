/*
 * Loads one manifest through a cursor loader and fills in missing SKU values on its transactions
 * in the background. loadManifest and reloadManifest drive loader 113 with the manifest id in a
 * Bundle, and onLoadFinished hands the parsed manifest to the view. loadDetailSku and
 * preparePrintData run LoadSkuDetailTask, which writes SKU values straight into the transaction
 * objects it was given. A run started by preparePrintData sets mHasLoadAllSku, after which both
 * methods stop loading until reloadManifest clears the flag.
 */
package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.melvaren.app.callback.ManifestView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductSKU;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestDetailPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IManifestDetailPresenter {

    private static final String EXTRA_KEY_MANIFEST_DETAIL = "extra_key_manifest_detail";

    private final ManifestView mView;

    private LoadSkuDetailTask mSkuTask;

    private LoadSkuDetailTask mLoadAllSkuTask;

    /**
     * True once a full SKU load has finished. Only reloadManifest resets it, because the reloaded
     * manifest's transactions come from a fresh parse without filled values.
     */
    private boolean mHasLoadAllSku = false;

    public ManifestDetailPresenter(@NonNull ManifestView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadDetailSku(List<Manifest.ManifestTransaction> transactionList) {

        if (!mHasLoadAllSku) {
            // A running partial load is cancelled cooperatively with cancel(false), so it stops at
            // its next per-transaction check rather than mid-query, and the new task replaces it.
            if (mSkuTask != null && mSkuTask.getStatus() == AsyncTask.Status.RUNNING) {
                mSkuTask.cancel(false);
            }
            mSkuTask = new LoadSkuDetailTask(transactionList);
            mSkuTask.execute();
        }

    }

    @Override
    public void preparePrintData(Manifest manifest) {
        if (mHasLoadAllSku) {
            mView.hideProgress();
        } else {
            // A full load that is already running is left to finish rather than started twice. A
            // finished or never-started one is replaced.
            if (mLoadAllSkuTask == null || mLoadAllSkuTask.getStatus() != AsyncTask.Status.RUNNING) {
                mLoadAllSkuTask = new LoadSkuDetailTask(Arrays.asList(manifest.getManifestTransactions()), true);
                mLoadAllSkuTask.execute();
            }
        }
    }

    @Override
    public void loadManifest(String manifestID) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_MANIFEST_DETAIL, manifestID);
        // initLoader keeps an existing loader 113 and ignores the new Bundle, so a different
        // manifest id has no effect here once the loader exists. reloadManifest uses restartLoader
        // to apply a new id.
        mLoaderManager.initLoader(113, bundle, this);
    }

    /**
     * 初始化后, 从数据库再加载一次流水信息<br/>
     * @param manifestID
     */
    @Override
    public void reloadManifest(String manifestID) {
        mHasLoadAllSku = false;
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_MANIFEST_DETAIL, manifestID);
        mLoaderManager.restartLoader(113, bundle, this);
    }


    @Override
    public void onDestroyView() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(104);
            mLoaderManager.destroyLoader(113);
        }
        // After cancellation, AsyncTask calls onCancelled instead of onPostExecute, so a task that
        // finishes its loop after teardown does not reach the view.
        if (mSkuTask != null && mSkuTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSkuTask.cancel(false);
        }
        if (mLoadAllSkuTask != null && mLoadAllSkuTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadAllSkuTask.cancel(false);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Only id 113 with a non-empty manifest id yields a loader; every other case returns null.
        if (id != 113 || args == null) {
            return null;
        }

        String manifestID = args.getString(EXTRA_KEY_MANIFEST_DETAIL);
        if (TextUtils.isEmpty(manifestID)) {
            return null;
        }

        // The manifest id is appended as the last path segment of the manifests directory URI.
        Uri uri = Uri.withAppendedPath(ProviderContracts.Manifests.getManifestDirUri(mActivity.getPackageName()), manifestID);
        return new CursorLoader(mContext, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() != 113 || mView == null) {
            return;
        }
        List<Manifest> manifestList = CursorModelParser.parseManifests(data);
        // 正常情况下, 只会查询出一条数据
        if (manifestList.size() != 1) {
            // Zero rows and several rows both fall back to showContent without a manifest.
            mView.showContent();
        } else {
            mView.showManifest(manifestList.get(0));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returns null when there is no current session; otherwise returns the manifest service of the
     * session's current service manager.
     */
    protected ManifestService getManifestService() {

        UserManager userManager = UserManager.getInstance(mContext);
        AccountBookAgent agent = userManager.getCurrentSession();
        if (agent == null) {
            return null;
        }
        return agent.getCurrentServiceManager().getManifestService();
    }

    @Override
    public boolean isManifestPayByOnline(String manifestID, int manifestStatus) {
        return getManifestService().isManifestPaidOnline(manifestID, manifestStatus);
    }

    private class LoadSkuDetailTask extends AsyncTask<Void, Void, Void> {

        private boolean isLoadAll = false;

        /**
         * The cache belongs to one task instance. Repeated SKU ids within one run hit the database
         * once, but nothing is shared between runs.
         */
        private Map<String, SKUValue[]> skuCache = new HashMap<>();
        private List<Manifest.ManifestTransaction> mTransactionList;

        public LoadSkuDetailTask(List<Manifest.ManifestTransaction> transactionList) {
            this(transactionList, false);
        }

        public LoadSkuDetailTask(List<Manifest.ManifestTransaction> transactionList, boolean isLoadAll) {
            mTransactionList = transactionList;
            this.isLoadAll = isLoadAll;
        }

        /**
         * 读取商品的sku。如果没有子线程缓存，则从数据库读取
         * 并缓存到子线程
         * @param skuUuid sku的uuid
         * @param skuService skuService.
         * @return 该商品对应的sku数组.
         */
        private SKUValue[] getGoodsSKU(String skuUuid, SKUService skuService) {
            SKUValue[] skuValues;
            // Lookups that find no ProductSKU are not cached, so a missing id is queried again
            // each time it appears.
            if (skuCache.containsKey(skuUuid)) {
                skuValues = skuCache.get(skuUuid);
            } else {
                ProductSKU productSKU = skuService.findGoodsSku(skuUuid);
                if (productSKU != null) {
                    skuCache.put(skuUuid, productSKU.getSkuValues());
                    skuValues = productSKU.getSkuValues();
                } else {
                    skuValues = null;
                }
            }
            return skuValues;
        }

        @Override
        protected Void doInBackground(Void... params) {

            UserManager userManager = UserManager.getInstance(mContext);
            AccountBookAgent agent = userManager.getCurrentSession();
            SKUService skuService = agent.getCurrentServiceManager().getSkuService();
            try {
                // The read lock is held for the whole loop and released in finally, including on
                // the early return after cancellation.
                agent.lockRead();
                for (Manifest.ManifestTransaction transaction : mTransactionList) {
                    if (isCancelled()) {
                        return null;
                    }
                    // need to check whether it's a bom. if so, load every material
                    if (transaction.bom != null && transaction.bom.materials != null && transaction.bom.materials.length > 0) {
                        for (ProductItem material : transaction.bom.materials) {
                            SKUValue[] skuValues = material.skuValues;
                            if (skuValues == null || skuValues.length <= 0) {
                                SKUValue[] goodsSKUS = getGoodsSKU(material.goodsSkuUUID, skuService);
                                if (goodsSKUS != null) {
                                    material.skuValues = goodsSKUS;
                                }
                            }
                        }
                    } else {
                        SKUValue[] skuValues = transaction.getSkuValues();
                        if (skuValues == null || skuValues.length <= 0) {
                            SKUValue[] goodsSKUS = getGoodsSKU(transaction.getProductSKUUUID(), skuService);
                            if (goodsSKUS != null) {
                                transaction.setSkuValues(goodsSKUS);
                            }
                        }
                    }
                }
            } finally {
                agent.unlockRead();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread and only for tasks that were not cancelled. Only a full load
            // (isLoadAll) sets mHasLoadAllSku.
            if (isLoadAll) {
                mHasLoadAllSku = true;
                mView.hideProgress();
            }
            mView.showProgress();
        }
    }
}
