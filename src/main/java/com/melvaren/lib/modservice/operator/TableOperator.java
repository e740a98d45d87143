/*
 * Changes, frees and locks dining tables in the local table usage store, then reports each change
 * to the remote shop service through SmallShopApi.updateDeskStatus with the action "change",
 * "free" or "lock". Every method holds the agent's write lock across both the local change and the
 * remote report, and releases it in finally. The String methods return empty text on success and a
 * short error text otherwise. A failed local step returns before anything is reported, and the
 * outcome of updateDeskStatus never affects the result. buildChangeTableIntent performs the same
 * change but packs its outcome, the table names and any pre-inserted manifest into an Intent.
 */
package com.melvaren.lib.modservice.operator;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.TableUsageService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.request.SmallShopApi;

public class TableOperator {

    /**
     * Agent that supplies the service manager, the read/write lock, the user token and the current
     * book id; subclasses use it directly.
     */
    protected AccountBookAgent context;

    public TableOperator(@NonNull AccountBookAgent context) {
        this.context = context;
    }


    /**
     * 转台
     *
     * @param newTableId 新台位餐桌id
     * @param oldTableId 原台位餐桌id
     * @return 空值/错误描述
     */
    public String changeTable(long newTableId, long oldTableId) {
        context.lockWrite();
        try {
            ServiceManager serviceManager = context.getCurrentServiceManager();
            TableUsageService usageService = serviceManager.getTableUsageService();
            // A non-zero result means the local change failed, so nothing is reported remotely.
            int changeResult = usageService.changeTableUsage(oldTableId, newTableId);
            if (changeResult != 0) {
                return "换桌失败";
            }
            String userToken = context.getUserInfo().getToken();
            String storeId = context.getCurrentBookId();
            SmallShopApi api = new SmallShopApi();
            api.updateDeskStatus(userToken, storeId, oldTableId, "change", newTableId);
        } finally {
            context.unlockWrite();
        }
        return "";
    }

    /**
     * 释放餐桌
     *
     * @param tableId    餐桌id
     * @param manifestId 预录单id
     * @return 空值/错误描述
     */
    public String freeTable(long tableId, String manifestId) {
        try {
            context.lockWrite();
            ServiceManager serviceManager = context.getCurrentServiceManager();
            TableUsageService usageService = serviceManager.getTableUsageService();
            // 释放预录单
            if (StringUtils.isNotEmpty(manifestId)) {
                String userToken = context.getUserInfo().getToken();
                SmallShopApi apiService = new SmallShopApi();
                String cancelResult = apiService.cancelOrder(userToken, manifestId, "撤台");
                if (StringUtils.isNotEmpty(cancelResult)) {
                    return cancelResult;
                }
            }
            int freeResult = usageService.releaseTableLock(tableId);
            if (freeResult != 0) {
                return "餐桌解锁失败";
            }
            String userToken = context.getUserInfo().getToken();
            String storeId = context.getCurrentBookId();
            SmallShopApi api = new SmallShopApi();
            // A release has no target table, so 0 is sent in that position.
            api.updateDeskStatus(userToken, storeId, tableId, "free", 0);
        } finally {
            context.unlockWrite();
        }
        return "";
    }

    /**
     * 锁定台位（开台）
     *
     * @param usage 台位使用数据
     * @return 空值/错误描述
     */
    public String lockTable(TableUsage usage) {
        context.lockWrite();
        try {
            ServiceManager serviceManager = context.getCurrentServiceManager();
            TableUsageService usageService = serviceManager.getTableUsageService();
            // This check comes after the lock is taken; finally still releases the lock on this
            // return.
            if (usage == null) {
                return "参数错误";
            }
            // A missing operator id (zero or below) is filled from the current member's user id;
            // parseInt throws NumberFormatException if that id is not numeric, and the lock is
            // still released. With no current member, the id is left as given.
            if (usage.operatorID <= 0) {
                BookMember currentMember = context.getCurrentMember();
                if (currentMember != null) {
                    usage.operatorID = Integer.parseInt(currentMember.getUserId());
                }
            }
            int lockResult = usageService.lockTable(usage);
            if (lockResult != 0) {
                return "开台失败";
            }
            String userToken = context.getUserInfo().getToken();
            String storeId = context.getCurrentBookId();
            SmallShopApi api = new SmallShopApi();
            api.updateDeskStatus(userToken, storeId, usage.tableID, "lock", 0);
        } finally {
            context.unlockWrite();
        }

        return "";
    }


    /**
     * 转台并返回包含换台信息的Intent
     *
     * @param newTableId 新台位餐桌id
     * @param oldTableId 原台位餐桌id
     * @param manifestId 台位预录单对应的manifestId
     * @return 跳转意图
     */
    public Intent buildChangeTableIntent(long newTableId, long oldTableId, String manifestId) {
        Intent intent = new Intent();
        context.lockWrite();
        try {
            ServiceManager serviceManager = context.getCurrentServiceManager();
            TableUsageService usageService = serviceManager.getTableUsageService();
            DiningTableService tableService = serviceManager.getDiningTableService();
            ManifestService manifestService = serviceManager.getManifestService();
            int changeResult = usageService.changeTableUsage(oldTableId, newTableId);
            if (changeResult != 0) {
                // On failure the intent carries only this error text; on success extra.desc is set
                // to empty text.
                intent.putExtra("extra.desc", "换桌失败");
                return intent;
            }
            intent.putExtra("extra.desc", "");
            String userToken = context.getUserInfo().getToken();
            String storeId = context.getCurrentBookId();
            SmallShopApi api = new SmallShopApi();
            api.updateDeskStatus(userToken, storeId, oldTableId, "change", newTableId);
            DiningTable oldTable = tableService.queryDiningTableById(oldTableId);
            DiningTable newTable = tableService.queryDiningTableById(newTableId);
            // For example, region "Hall" with table "3" moving to region "Patio" with table "5"
            // gives "Hall3->Patio5".
            String nameDesc = oldTable.regionName + oldTable.tableName
                    + "->" + newTable.regionName + newTable.tableName;
            intent.putExtra("extra.tableName", nameDesc);
            intent.putExtra("extra.headInfo", "(换台)");
            if (!TextUtils.isEmpty(manifestId)) {
                // Each line of the table's pre-inserted manifest gets its SKU values from the SKU
                // service before the manifest is attached as extra.manifest.
                Manifest manifest = manifestService.getPreInsertManifest(manifestId);
                Manifest.ManifestTransaction[] transactions = manifest.getManifestTransactions();
                if (transactions != null && transactions.length > 0) {
                    SKUService skuService = serviceManager.getSkuService();
                    for (Manifest.ManifestTransaction transaction : transactions) {
                        transaction.setSkuValues(skuService.findGoodsSku(transaction.getProductSKUUUID()).getSkuValues());
                    }
                }
                intent.putExtra("extra.manifest", manifest);
            }
        } finally {
            context.unlockWrite();
        }
        return intent;
    }
}
