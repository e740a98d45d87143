/*
 * Forwards table changes, releases and locks to a cashier host over BookApi, instead of going
 * through the local table service that TableOperator uses. The host address is read once in the
 * constructor from the book info service, under the agent's read lock. Each request method returns
 * a fixed no-authorized-cashier text and makes no call when that address is empty. After each
 * call, a last response status of "exception" replaces the returned text with a
 * cannot-reach-cashier message.
 */
package com.melvaren.lib.modservice.operator;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.useragent.AccountBookAgent;

public class CashierOperator extends TableOperator {

    /**
     * Stays empty when the agent has no current service manager, so every request method then
     * fails fast without a network call.
     */
    private String cashierAddress = "";
    private boolean printEnabled = true;

    public CashierOperator(@NonNull AccountBookAgent context) {
        this(context, true);
    }

    public CashierOperator(@NonNull AccountBookAgent context, boolean printEnabled) {
        super(context);
        // The read lock guards access to the current service manager, and finally releases it on
        // the early return as well.
        try {
            this.context.lockRead();
            ServiceManager serviceManager = this.context.getCurrentServiceManager();
            if (serviceManager == null) {
                return;
            }
            cashierAddress = serviceManager.getBookInfoService().getLocalServerHost();
        } finally {
            this.context.unlockRead();
        }
        this.printEnabled = printEnabled;
    }


    /**
     * 更换台位上可能存在的预录订单
     *
     * @param newTableId 新的餐桌id
     * @param oldTableId 原先的餐桌id
     * @param manifestId 预录单id
     * @return 空值/错误描述
     */
    public String changeTableBill(long newTableId, long oldTableId, String manifestId) {
        String message;
        if (TextUtils.isEmpty(cashierAddress)) {
            return "未找到此店铺授权的收银机";
        }
        String bookId = context != null ? context.getCurrentBookId() : "";
        BookApi api = new BookApi();
        // A null or empty message means the cashier accepted the change; any other text is the
        // error to show.
        message = api.changeTable(cashierAddress, bookId, oldTableId, newTableId, manifestId, printEnabled);
        // "exception" marks a transport failure, so whatever changeTable returned is replaced by
        // the cannot-reach-cashier text.
        if ("exception".equals(api.getLastResponse().getStatus())) {
            message = "无法连接至主收银机";
        }
        return message;
    }

    /**
     * 释放餐桌
     *
     * @param tableId    餐桌id
     * @param manifestId 预录单
     * @return 空值/错误描述
     */
    @Override
    public String freeTable(long tableId, String manifestId) {
        String message;
        if (TextUtils.isEmpty(cashierAddress)) {
            return "未找到此店铺授权的收银机";
        }
        String bookId = context != null ? context.getCurrentBookId() : "";
        BookApi api = new BookApi();
        message = api.releaseTable(cashierAddress, bookId, tableId, manifestId);
        if ("exception".equals(api.getLastResponse().getStatus())) {
            message = "无法连接至主收银机";
        }
        return message;
    }

    @Nullable
    @Override
    public String lockTable(TableUsage usage) {
        String message;
        if (TextUtils.isEmpty(cashierAddress)) {
            return "未找到此店铺授权的收银机";
        }
        String bookId = context != null ? context.getCurrentBookId() : "";
        BookApi api = new BookApi();
        // Unlike the base class, no operator id is filled in from the current member here; the
        // usage goes to the cashier exactly as given.
        message = api.lockTable(cashierAddress, bookId, usage);
        if ("exception".equals(api.getLastResponse().getStatus())) {
            message = "无法连接至主收银机";
        }
        return message;
    }
}
