/*
 * Presents a purchase, shipment or warehouse-transfer manifest held by a ManifestOperateService
 * and keeps a TransactionView in step with it. init stores the service, draws the view and starts
 * loader 104 on the book-info provider; that loader's result decides whether negative inventory is
 * allowed, and the flag stays true until it arrives. Local broadcasts redraw the view, finish it
 * or refresh it, and every edit goes to the service first, after which updateView redraws the list
 * and the totals. Inventory for a product is queried once by an AsyncTask and cached by product
 * UUID, so later requests for that product are drawn from the cache.
 */
package com.melvaren.app.presenter.impl;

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

import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.callback.TransactionView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IPurchaseShipmentPresenter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 采购 出货 仓库调拨 模块
 */
public class PurchaseShipmentPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IPurchaseShipmentPresenter {

    //清单对应的视图
    private TransactionView mView;

    //清单操作者
    private ManifestOperateService mManifestOpService;

    // 查询库存详情
    private QueryInventoryDetailTask mQueryInventoryDetailTask;
    //库存缓存
    private Map<String, InventoryDetail> mInventoryCache = new HashMap<>();

    // 是否允许负库存
    private boolean mEnableNegativeInventory = true;

    /**
     * Keeps the view so it can be cleared in onDestroyView; the drawing paths skip their work once
     * it is null.
     */
    public PurchaseShipmentPresenter(@NonNull TransactionView view) {
        super(view);

        this.mView = view;
    }

    /**
     * Must run before getManifestType, getPlateNumber, getRemark and the setters that use the
     * service without a null check, because those calls need a service to be set.
     */
    @Override
    public void init(ManifestOperateService manifestOpService) {
        this.mManifestOpService = manifestOpService;
        initView();
        // Loader 104 reads book info; onLoadFinished copies its negative-inventory setting into
        // mEnableNegativeInventory.
        mLoaderManager.initLoader(104, null, this);
    }

    @Override
    public long getTargetWarehouse() {
        // Returns 0 while init has not supplied a service; getSourceWarehouse does the same.
        return mManifestOpService == null ? 0 : mManifestOpService.getTargetWarehouse();
    }

    @Override
    public void setTargetWarehouse(long warehouseId) {
        if (mManifestOpService != null) {
            mManifestOpService.setTargetWarehouse(warehouseId);
        }
    }

    @Override
    public long getSourceWarehouse() {
        return mManifestOpService == null ? 0 : mManifestOpService.getSourceWarehouse();
    }

    @Override
    public void setSourceWarehouse(long warehouseId) {
        if (mManifestOpService != null) {
            mManifestOpService.setSourceWarehouse(warehouseId);
            //设置源仓库后将已经选择的item的warehouse Id 置为0
            List<Manifest.ManifestTransaction> manifestTransactions = mManifestOpService.getTransactions();
            // Once the source changes, each transaction's warehouseID becomes 0, so
            // QueryInventoryDetailTask queries with warehouse "0" for those lines until they are
            // given a warehouse again.
            for (Manifest.ManifestTransaction transaction : manifestTransactions) {
                transaction.warehouseID = 0;
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // These are the three actions that onLocalReceive handles.
        return new String[]{"action.addManifestStart", "action.addManifestFinished", "action.manifestChanged"};
    }

    @Override
    public void onLocalReceive(Intent intent) {

        // Broadcasts that arrive after onDestroyView are ignored.
        if (mView == null) {
            return;
        }

        final String action = intent.getAction();
        if ("action.addManifestStart".equals(action)) {

            // A new manifest start redraws the header and the list from the service, and can also
            // set the source warehouse from the first transaction.
            initView();

        } else if ("action.addManifestFinished".equals(action)) {

            mView.finish();

        } else if ("action.manifestChanged".equals(action)) {

            updateView();
        }
    }

    @Override
    public int getManifestType() {
        return mManifestOpService.getManifestType();
    }

    @Override
    public void saveTransferManifest() {
        if (mManifestOpService != null) {
            mManifestOpService.saveTransferManifest();
        }
    }

    @Override
    public String getPlateNumber() {
        return mManifestOpService.getPlateNumber();
    }

    @Override
    public String getRemark() {
        return mManifestOpService.getRemark();
    }

    @Override
    public void setPlateNumber(String plateNumber) {
        mManifestOpService.setPlateNumber(plateNumber);
    }

    @Override
    public void changeManifestDate(long timeInMillis) {
        // Integer division truncates: 1,699,500 ms becomes 1,699 s. initView multiplies by 1000
        // again, so the sub-second part is lost.
        long timeInSecond = timeInMillis / 1000;
        mManifestOpService.setManifestDate(timeInSecond);
    }

    @Override
    public void changeRemark(String remark) {
        mManifestOpService.setRemark(remark);
    }

    @Override
    public void removeManifestTransaction(Manifest.ManifestTransaction manifestTransaction) {
        mManifestOpService.removeTransaction(manifestTransaction);
        updateView();
    }

    @Override
    public boolean updateManifestTransaction(List<TransactionBean> transactionBeans) {
        // An empty list counts as success and changes nothing.
        if (transactionBeans.isEmpty()) {
            return true;
        }

        // Only the first bean is applied; the full list reaches the view only through
        // showInventoryShortage.
        TransactionBean transactionBean = transactionBeans.get(0);
        Manifest.ManifestTransaction transaction = transactionBean.getManifestTransaction();

        //  判断是否允许负库存
        if (mManifestOpService.getManifestType() != 1 || mEnableNegativeInventory) {
            // Manifest types other than 1, and books that allow negative inventory, skip the stock
            // check and save straight away.
            mManifestOpService.updateTransaction(transaction);
            updateView();
            return true;
        }

        // Example: if the transaction holds 5 and the bean count is 3, the amount is a decrease
        // and is rejected; counts from 0, or increases such as 3 to 5, are saved.
        double totalUnitCount = Double.valueOf(transactionBean.getCount());
        double productCount = transaction.getProductCount();


        //原来数量为0则不用再判断
        //原来数量不为0，现在数量变小，这种情况判断库存
        if (productCount != 0 && productCount > totalUnitCount) {
            if (mView != null) {
                mView.showInventoryShortage(transactionBeans);
            }
            // Returns false without telling the service, so the edit is not applied.
            return false;

        } else {

            mManifestOpService.updateTransaction(transaction);
            updateView();
            return true;
        }
    }

    @Override
    public void updateManifestTransactionPrice(Manifest.ManifestTransaction manifestTransaction) {
        mManifestOpService.updateTransaction(manifestTransaction);
        updateView();
    }

    @Override
    public void loadInventoryDetail(Manifest.ManifestTransaction transaction) {

        if (mView == null) {
            return;
        }

        String productUuid = transaction.getProductUUID();
        InventoryDetail inventoryDetail = mInventoryCache.get(productUuid);
        // The query runs when the cache has no entry or when the cached detail has no SKU
        // inventories; otherwise the view is drawn from the cache straight away.
        if (inventoryDetail == null || inventoryDetail.getSkuInventories().length == 0) {
            // Each call replaces the stored task, so onDestroyView can cancel only the most recent
            // one.
            mQueryInventoryDetailTask = new QueryInventoryDetailTask(mContext, transaction);
            mQueryInventoryDetailTask.execute();
            return;
        }

        List<TransactionBean> transactionBeans = getTransactionWithInventory(transaction, mInventoryCache.get(productUuid));
        int manifestType = mManifestOpService.getManifestType();
        mView.showTransactionInventory(transactionBeans, manifestType);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Only id 104 builds a loader; any other id returns null.
        switch (id) {
            case 104:

                String packageName = mContext.getPackageName();
                Uri uri = ProviderContracts.BookInfo.getContentUri(packageName);
                loader = new CursorLoader(mContext, uri, null, null, null, null);
                break;


        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();
        switch (id) {
            case 104:

                BookInfo bookInfo = CursorModelParser.parseBookInfo(data);
                // If parsing returns null, the flag keeps its previous value, which starts as
                // true.
                if (bookInfo != null) {
                    mEnableNegativeInventory = bookInfo.isEnableNegativeInventory();
                }
                break;

        }
    }

    /**
     * The cursor is parsed inside onLoadFinished and no reference to it is kept, so a reset has
     * nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        mView = null;

        // cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so neither the cache nor the view is updated.
        if (mQueryInventoryDetailTask != null && mQueryInventoryDetailTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryInventoryDetailTask.cancel(false);
        }

        mLoaderManager.destroyLoader(104);

        super.onDestroyView();
    }

    /**
     * 初始化视图。
     */
    private void initView() {

        // Runs only after both the view and the service are set; init and the start broadcast can
        // each trigger it.
        if (mView == null || mManifestOpService == null) {
            return;
        }

        int type = mManifestOpService.getManifestType();
        String manifestNumber = mManifestOpService.getManifestNumber();
        // The manifest date is stored in seconds and the view needs milliseconds.
        long date = mManifestOpService.getManifestDate() * 1000L;
        String remark = mManifestOpService.getRemark();
        String plateNumber = mManifestOpService.getPlateNumber();
        List<Manifest.ManifestTransaction> transactions = mManifestOpService.getTransactions();

        //如果上次保存的有仓库，拿来设置一下
        if (transactions.size() > 0) {

            // The first transaction's warehouse becomes the source. This calls the service
            // directly, not setSourceWarehouse on this class, so the transactions' warehouse ids
            // are not reset. With no transactions the source is left as it is.
            long warehouseID = transactions.get(0).warehouseID;
            mManifestOpService.setSourceWarehouse(warehouseID);
        }


        mView.showManifestInfo(type, manifestNumber, date, remark, plateNumber);
        mView.showTransactions(type, transactions);
        updateAmount();
    }

    /**
     * 更新列表。
     */
    private void updateView() {
        // Redraws only the transaction list and the totals, not the header information that
        // initView shows.
        if (mView == null || mManifestOpService == null) {
            return;
        }

        int type = mManifestOpService.getManifestType();
        List<Manifest.ManifestTransaction> transactions = mManifestOpService.getTransactions();
        mView.showTransactions(type, transactions);
        updateAmount();
    }

    /**
     * 更新商品总数
     */
    private void updateAmount() {
        if (mView == null || mManifestOpService == null) {
            return;
        }

        //数量
        double itemCount = mManifestOpService.getTotalCount();
        //总额
        double totalAmount = mManifestOpService.getTotalAmount();
        //已付金额
        double paidAmount = mManifestOpService.getPaidAmount();
        //折率
        double discountRate = mManifestOpService.getDiscountRate();
        //状态
        int paidStatus = mManifestOpService.getPaidStatus();
        //折后金额
        double discountAmount = mManifestOpService.getDiscountAmount();

        // Every figure comes from the service's current state, so the totals are read again after
        // each change to a transaction.
        mView.showPaidStatus(paidStatus);
        mView.showAmount(totalAmount, discountRate, itemCount, discountAmount, paidAmount);
    }

    /**
     * 获取给定交易及其库存数量
     */
    private List<TransactionBean> getTransactionWithInventory(Manifest.ManifestTransaction manifestTransaction, InventoryDetail inventoryDetail) {

        // Stays "0" when the product has no SKUs and no inventory detail is given.
        String inventoryCount = "0";
        //判断商品是否有SKU
        SKUValue[] skuValues = manifestTransaction.getSkuValues();
        if (skuValues == null || skuValues.length == 0) {
            if (inventoryDetail != null) {
                // For a product without SKUs, the product's whole current total count is used.
                inventoryCount = String.valueOf(inventoryDetail.currentTotalCount);
            }
        } else {

            //有SKU，获取该SKU的库存
            List<Manifest.ManifestTransaction> transactions = new ArrayList<>();
            transactions.add(manifestTransaction);

            Map map = mManifestOpService.getSkuInventoryMap(inventoryDetail, transactions);
            inventoryCount = (String) map.get(mManifestOpService.getTransactionKey(manifestTransaction));
        }

        // Returns a one-element list because showTransactionInventory and showInventoryShortage
        // both take a list of beans.
        TransactionBean transactionBean = new TransactionBean(manifestTransaction, inventoryCount);
        List<TransactionBean> transactionBeans = new ArrayList<>();
        transactionBeans.add(transactionBean);
        return transactionBeans;
    }

    /**
     * 查询库存详情
     */
    private class QueryInventoryDetailTask extends AsyncTask<Void, Void, InventoryDetail> {

        /**
         * Keeps the context and the transaction it was started for, so the result is cached under
         * that transaction's product.
         */
        public QueryInventoryDetailTask(Context context, Manifest.ManifestTransaction manifestTransaction) {
            this.context = context;
            this.manifestTransaction = manifestTransaction;
        }

        private Context context;
        private Manifest.ManifestTransaction manifestTransaction;

        @Override
        protected InventoryDetail doInBackground(Void... params) {

            // Selects by product UUID, unit UUID and warehouse id, in that order of arguments.
            String productUuid = manifestTransaction.getProductUUID();
            String productUnitUUID = manifestTransaction.getProductUnitUUID();
            String warehouseId = String.valueOf(manifestTransaction.warehouseID);
            String[] selectionArgs = new String[]{productUuid, productUnitUUID, warehouseId};
            String packageName = context.getPackageName();
            Cursor cursor = context.getContentResolver().query(ProviderContracts.Inventory.getContentUri(packageName), null, "uuid=? , unitUUID=? , warehouseId = ?", selectionArgs, null);

            // The cursor is closed once it has been parsed; only the first detail is returned, or
            // null when there is none.
            List<InventoryDetail> inventoryDetails = CursorModelParser.parseInventoryDetails(cursor);
            if (cursor != null) {
                cursor.close();
            }

            return (inventoryDetails!= null && inventoryDetails.size() > 0) ? inventoryDetails.get(0) : null;
        }

        @Override
        protected void onPostExecute(InventoryDetail inventoryDetail) {

            if (mView == null) { return; }

            // A null result leaves the cache untouched, so the next loadInventoryDetail queries
            // again.
            if (inventoryDetail == null) { return; }

            String productUuid = manifestTransaction.getProductUUID();
            // The key is the product UUID alone, so later calls for any transaction of this
            // product read this detail, whatever their unit or warehouse.
            mInventoryCache.put(productUuid, inventoryDetail);
            List<TransactionBean> transactionBeans = getTransactionWithInventory(manifestTransaction, inventoryDetail);
            int manifestType = mManifestOpService.getManifestType();
            mView.showTransactionInventory(transactionBeans, manifestType);
        }

        @Override
        protected void onPreExecute() {

            // If the view is already gone, the task is marked cancelled before any background work
            // starts, so onPostExecute is not called.
            if (mView == null) {
                cancel(false);
            } else {
                super.onPreExecute();
            }
        }
    }
}
