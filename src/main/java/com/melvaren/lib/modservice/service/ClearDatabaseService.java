/*
 * Runs two database jobs on the IntentService worker thread. Each is started by a static helper
 * and answered by rebroadcasting the request intent locally with an extra.result flag. One job
 * notifies all providers of a change when the current book version is 0. The other force-deletes a
 * product while holding the session's write lock. If the product can be deleted directly it is
 * removed at once; otherwise the job posts a stock-counting manifest per warehouse that brings
 * every nonzero stock to zero, removes the product, and on success notifies the manifest, product
 * and inventory URIs.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.modcore.FinanceCalculateService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.UnitService;
import com.melvaren.lib.modcore.WarehouseService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUInventory;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Clear Database
 */

public class ClearDatabaseService extends IntentService {

    public ClearDatabaseService() {
        super("ClearDatabaseService");
    }

    public static void clearDatabase(Context context) {
        Intent intent = new Intent(context, ClearDatabaseService.class);
        intent.setAction("action.clearDatabase");
        context.startService(intent);
    }

    /**
     * 强制把某个商品删除
     *
     * @param context     context
     * @param productUUID 商品ID
     */
    public static void forceDeleteProduct(Context context, String productUUID) {
        Intent intent = new Intent(context, ClearDatabaseService.class);
        intent.putExtra("extra.productUUID", productUUID);
        intent.setAction("action.forceDeleteProduct");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("action.clearDatabase".equals(action)) {
            handleClearDatabase(intent);
        } else if ("action.forceDeleteProduct".equals(action)) {
            handleForceDeleteProduct(intent);
        }
    }

    private void handleClearDatabase(Intent intent) {
        boolean result = false;
        AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
        // result stays false when there is no session or the book version is not 0. The broadcast
        // still goes out, so the caller always gets a reply.
        if (session != null && session.getBookVersion() == 0) {
            ProviderContracts.notifyAllChanged(this);
            result = true;
        }
        intent.putExtra("extra.result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleForceDeleteProduct(Intent intent) {
        boolean success = false;
        String desc = "";
        String productUUID = intent.getStringExtra("extra.productUUID");
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        if (agent != null) {
            try {
                // All work up to unlockWrite in the finally block runs under the write lock. The
                // lock is released on every exit, including when a service call throws.
                agent.lockWrite();

                ServiceManager manager = agent.getCurrentServiceManager();
                ProductService productService = manager.getProductService();
                // In both paths, a removeProduct return of 0 counts as success.
                if (productService.canProductBeDeleted(productUUID)) {
                    // 商品可直接删除
                    success = productService.removeProduct(productUUID) == 0;
                } else {
                    // 否则先将各仓库的库存盘点清零，然后再进行删除
                    WarehouseService warehouseService = manager.getWarehouseService();
                    FinanceCalculateService financeService = manager.getFinanceCalculateService();
                    UnitService unitService = manager.getUnitService();
                    SKUService skuService = manager.getSkuService();
                    ManifestService manifestService = manager.getManifestService();

                    // userId stays 0 when there is no current member. Otherwise the member's user
                    // ID string is parsed as an int and recorded on the manifest.
                    int userId = 0;
                    BookMember member = agent.getCurrentMember();
                    if (member != null) {
                        userId = Integer.parseInt(member.getUserId());
                    }
                    // Units are loaded once and then searched for each SKU row to fill in the unit
                    // name and decimal digits.
                    Unit[] units = unitService.getUnits();
                    for (Warehouse warehouse : warehouseService.getWarehouses()) {
                        InventoryDetail detail = financeService.getSingleProductInventoryInfo(productUUID, "", warehouse
                                .warehouseID);
                        SKUInventory[] skuInventories = detail.getSkuInventories();

                        // This template holds the product and warehouse fields shared by every
                        // transaction in this warehouse. SKU rows are cloned from it, while the
                        // no-SKU branch fills in and uses the template itself.
                        CountingTransaction fakeTransaction = new CountingTransaction();
                        fakeTransaction.productUUID = detail.getProductUUID();
                        fakeTransaction.productName = detail.getProductName();
                        fakeTransaction.productCategory = detail.getProductCategory();
                        fakeTransaction.productCategoryUUID = detail.getProductCategoryUUID();
                        fakeTransaction.productImageName = detail.getProductImageName();
                        fakeTransaction.warehouseID = warehouse.warehouseID;

                        List<CountingTransaction> transactionList = new ArrayList<>();
                        if (skuInventories.length > 0) {
                            for (SKUInventory skuInventory : skuInventories) {
                                // SKU rows already at zero need no counting entry. For example,
                                // rows with counts 5 and 0 give one transaction, from 5 to 0.
                                if (skuInventory.currentTotalCount == 0) {
                                    continue;
                                }
                                CountingTransaction transaction = fakeTransaction.clone();
                                String unitUUID = skuInventory.unitUUID;
                                transaction.unitUUID = unitUUID;
                                transaction.productCountBefore = skuInventory.currentTotalCount;
                                transaction.productCountAfter = 0;
                                // The average cost is written unchanged as both the before and
                                // after value, so only the count changes.
                                transaction.averagePriceBefore = skuInventory.getAverageCostPrice();
                                transaction.averagePriceAfter = skuInventory.getAverageCostPrice();

                                // If no unit matches, the name and digits keep the values cloned
                                // from the template.
                                for (Unit unit : units) {
                                    if (unit.getUuid().equals(unitUUID)) {
                                        transaction.productUnit = unit.getName();
                                        transaction.unitDigits = unit.getDecimalDigits();
                                        break;
                                    }
                                }

                                String skuUUID = skuInventory.getProductSKUUUID();
                                // Rows with an SKU ID get the UUIDs of that SKU's values, in the
                                // order the SKU returns them.
                                if (!TextUtils.isEmpty(skuUUID)) {
                                    SKUValue[] skuValues = skuService.findGoodsSku(skuUUID).getSkuValues();
                                    String[] skuValueUUIDs = new String[skuValues.length];
                                    for (int i = 0; i < skuValues.length; i++) {
                                        skuValueUUIDs[i] = skuValues[i].getSkuValueUUID();
                                    }
                                    transaction.productSKUUUIDs = skuValueUUIDs;
                                }
                                transactionList.add(transaction);
                            }
                        } else {
                            // 此处是处理无多规格的情况
                            fakeTransaction.unitUUID = detail.getProductUnitUUID();
                            fakeTransaction.unitDigits = detail.getUnitDigitCount();
                            fakeTransaction.productUnit = detail.getProductUnit();
                            fakeTransaction.productCountBefore = detail.currentTotalCount;
                            fakeTransaction.productCountAfter = 0;
                            fakeTransaction.averagePriceBefore = detail.getAverageCostPrice();
                            fakeTransaction.averagePriceAfter = detail.getAverageCostPrice();

                            // A zero total means there is nothing to count, so this warehouse adds
                            // no transaction.
                            if (detail.currentTotalCount != 0) {
                                transactionList.add(fakeTransaction);
                            }
                        }

                        // 修改库存至0
                        CountingTransaction[] transactions = transactionList.toArray(new CountingTransaction[transactionList.size()]);
                        // A warehouse with nothing to zero counts as success and posts no
                        // manifest.
                        if (transactions.length == 0) {
                            success = true;
                            continue;
                        }
                        String manifestID = manifestService.generateManifestId(8);
                        // The manifest time is in seconds. A nonzero return stops at this
                        // warehouse with success false, so the product is not removed. Manifests
                        // already posted for earlier warehouses are not undone here.
                        if (manifestService.countingManifest2(manifestID, System.currentTimeMillis() / 1000,
                                warehouse
                                        .warehouseID, transactions, "强制删除，自动盘点", userId) != 0) {
                            success = false;
                            break;
                        }
                        success = true;
                    }

                    // 操作完成后，删除商品
                    if (success) {
                        // success is true here only if there was at least one warehouse and none
                        // failed. With no warehouses it is still false, and the product is kept.
                        success = productService.removeProduct(productUUID) == 0;
                    }
                }
            } finally {
                agent.unlockWrite();
            }
        } else {
            desc = "请重新登录小店宝账号";
        }
        if (success) {
            // The notified URIs are built from this app's own package name.
            String callingPackage = getPackageName();
            getContentResolver().notifyChange(ProviderContracts.Manifests
                    .getManifestsUri(callingPackage), null);
            getContentResolver().notifyChange(ProviderContracts.Products
                    .getProductsUri(callingPackage), null);
            getContentResolver().notifyChange(ProviderContracts.Inventory
                    .getInventoryUri(callingPackage), null);
        }
        // desc is set only when there is no session. Every other failure sends an empty
        // description.
        intent.putExtra("extra.result", success);
        intent.putExtra("extra.desc", desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


}
