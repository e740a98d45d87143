/*
 * Sends order actions to OrderService and collects the query results that return as local
 * broadcasts into lists for TakeoutOrderView. It runs in one of two modes. After query, only
 * results for mOrderType are kept, in mOrderList. After queryAllTypeOrder, mOrderListArray exists
 * and results for every type are stored per type, so showOrderByType can switch tabs without a new
 * query. mOrderType is also passed with each order action and decides whether a result broadcast
 * belongs to the page currently shown. Nothing here resets mOrderListArray to null, so once
 * created the presenter stays in all-types mode.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.IOrderPresenter;
import com.melvaren.app.view.takeout.TakeoutOrderView;
import com.melvaren.lib.modservice.service.takeout.OrderService;
import com.melvaren.useragent.bean.takeout.OrderManifest;

import java.util.ArrayList;
import java.util.List;

/**
 * 外卖订单相关的presenter
 */

public class OrderPresenter extends AbsPresenter implements IOrderPresenter {

    /**
     * Set to null in onDestroyView; onLocalReceive ignores everything after that.
     */
    private TakeoutOrderView mView;
    // 当前查询的订单类型
    private int mOrderType;

    // 单独查询某页
    private List<OrderManifest> mOrderList;
    // 查询全部
    private SparseArray<List<OrderManifest>> mOrderListArray;

    public OrderPresenter(@NonNull TakeoutOrderView view) {
        super(view);
        this.mView = view;
        // Type 0 is the page assumed before any query call.
        mOrderType = 0;
        // In single-type mode a result with offset 0 replaces this list's contents, and a later
        // offset appends to it.
        mOrderList = new ArrayList<>();
    }

    @Override
    public void receiverOrder(OrderManifest manifest) {
        // mOrderType is passed along with the order; the result handler compares the
        // extra.orderType it receives against mOrderType.
        OrderService.receiveOrder(mContext, manifest.resource, manifest.orderId, mOrderType);
    }

    @Override
    public void deliveringOrder(OrderManifest manifest) {
        // logisticsCode is sent as its decimal string form.
        OrderService.delivering(mContext, manifest.resource, manifest.orderId, String.valueOf(manifest.logisticsCode), mOrderType);
    }

    @Override
    public void deliveringFinish(OrderManifest manifest) {
        OrderService.deliveringFinish(mContext, manifest.resource, manifest.orderId, String.valueOf(manifest.logisticsCode), mOrderType);
    }

    @Override
    public void deliveringCancel(OrderManifest manifest) {
        OrderService.deliveringCancel(mContext, manifest.resource, manifest.orderId, String.valueOf(manifest.logisticsCode), mOrderType);
    }

    @Override
    public void cancel(OrderManifest manifest, String desc) {
        OrderService.cancel(mContext, manifest.resource, manifest.orderId, desc, mOrderType);
    }

    private void refreshPages(Intent intent) {
        // extra.updatePages lists the order types whose data changed; if the extra is missing,
        // nothing is refreshed.
        List<Integer> orderLists = intent.getIntegerArrayListExtra("extra.updatePages");
        if (orderLists != null) {
            // In all-types mode every changed type is queried again from offset 0. In single-type
            // mode only the current type is, and only if it is in the list: pages [1, 4] while
            // type 2 is shown trigger no query.
            if (mOrderListArray != null) {
                // 刷新全部页
                for (int orderType : orderLists) {
                    // Type 4 is queried with count 10 here, the same as in queryAllTypeOrder;
                    // every other type uses count 0.
                    if (orderType == 4) {
                        OrderService.query(mContext, orderType, 10, 0);
                    } else {
                        OrderService.query(mContext, orderType, 0, 0);
                    }
                }
            } else {
                // 刷新当前页
                if (orderLists.contains(mOrderType)) {
                    // Goes through query(type), so mOrderType is set again and the request
                    // restarts at offset 0.
                    query(mOrderType);
                }
            }
        }
    }

    @Override
    public void query(int type) {
        // Shorthand for count 0 and offset 0.
        query(type, 0, 0);
    }

    @Override
    public void agreeOrder(String orderId, int resource) {
        OrderService.agreeOrder(mContext, resource, orderId, mOrderType);
    }

    @Override
    public void rejectOrder(OrderManifest manifest, String reason) {
        OrderService.rejectOrder(mContext, manifest.resource, manifest.orderId, reason, mOrderType);
    }

    @Override
    public void queryOrderById(String orderId, int resource) {
        List<String> ids = new ArrayList<>();
        ids.add(orderId);
        OrderService.queryOrderById(mContext, resource, ids);
    }

    @Override
    public void query(int type, int count, int offset) {
        // mOrderType changes before the request is sent, so in single-type mode, results that
        // arrive later for the previous type no longer match and are dropped.
        this.mOrderType = type;
        OrderService.query(mContext, type, count, offset);
    }

    @Override
    public void queryAllTypeOrder() {
        // A new SparseArray drops any lists cached by an earlier call and switches to all-types
        // mode; the five queries cover types 0 to 4.
        mOrderListArray = new SparseArray<>();
        OrderService.query(mContext, 0, 0, 0);
        OrderService.query(mContext, 1, 0, 0);
        OrderService.query(mContext, 2, 0, 0);
        OrderService.query(mContext, 3, 0, 0);
        OrderService.query(mContext, 4, 10, 0);
    }

    @Override
    public void showOrderByType(int type) {
        if (mView != null && mOrderListArray != null) {
            // get returns null for a type whose result has not arrived yet, and showOrders then
            // receives null.
            List<OrderManifest> orderManifestList = mOrderListArray.get(type);
            mView.showOrders(true, orderManifestList, type);
        }
    }

    @Override
    public void insertManifest() {
        // The flag is true on every device that DeviceTypeChecker does not report as a cash
        // register.
        OrderService.insertManifest(mContext, !DeviceTypeChecker.isCashRegister());
    }

    @Override
    public void backManifest() {
        OrderService.backManifest(mContext);
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.query",
                "action.confirm",
                "action.cancel",
                "action.delivering",
                "action.deliveringCancel",
                "action.deliveringFinish",
                "action.rejectRefund",
                "action.agreeRefund",
                "action.takeoutOrderUpdate"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // Every action, including those passed to the base handler in the final else branch, is
        // ignored once the view is gone.
        if (mView != null) {
            String action = intent.getAction();
            if ("action.query".equalsIgnoreCase(action)) {
                //查询外卖平台订单
                int orderType = intent.getIntExtra("extra.orderType", 0);
                // A failed query clears the view only when it is for the type currently shown; a
                // failure for another type is dropped.
                boolean result = intent.getBooleanExtra("extra.result", false);
                if (mView != null) {
                    if (!result) {
                        if (mOrderType == orderType) mView.showOrders(false, null, mOrderType);
                    } else {
                        ArrayList<OrderManifest> ommList = intent.getParcelableArrayListExtra("extra.manifest");
                        int queryOffset = intent.getIntExtra("extra.queryOffset", 0);
                        // A successful result is used in all-types mode, or when its type equals
                        // the current one. Otherwise it is discarded, e.g. a late type-1 result
                        // after switching to type 3 in single-type mode.
                        if (mOrderListArray != null || orderType == mOrderType) {
                            if (mOrderListArray != null) {
                                // 页面总体查询
                                List<OrderManifest> orderList = mOrderListArray.get(orderType);
                                if (orderList == null) {
                                    orderList = new ArrayList<>();
                                    mOrderListArray.put(orderType, orderList);
                                }
                                // Offset 0 marks a first page, so the cached list is cleared
                                // before appending; a non-zero offset adds the next page after
                                // what is already there.
                                if (queryOffset == 0) orderList.clear();
                                orderList.addAll(ommList);
                                mView.showOrders(true, orderList, orderType);
                            } else if (ommList != null) {
                                if (queryOffset == 0) mOrderList.clear();
                                mOrderList.addAll(ommList);
                                // 页面单独查询
                                mView.showOrders(true, mOrderList, orderType);
                            }
                        }
                    }
                }
            } else if ("action.confirm".equals(action) ||
                    "action.cancel".equals(action) ||
                    "action.delivering".equals(action) ||
                    "action.deliveringCancel".equals(action) ||
                    "action.deliveringFinish".equals(action) ||
                    "action.rejectRefund".equals(action) ||
                    "action.agreeRefund".equals(action)) {
                boolean result = intent.getBooleanExtra("extra.result", false);
                String desc = intent.getStringExtra("extra.desc");
                // A missing extra.orderType reads as -1, so in single-type mode that error is
                // shown only if the current type is also -1.
                int type = intent.getIntExtra("extra.orderType", -1);
                if (type == mOrderType || mOrderListArray != null) {
                    mView.showOrderError(result, desc);
                }
            } else if ("action.takeoutOrderUpdate".equals(action)) {
                // 订单有更新，刷新页面
                refreshPages(intent);
            } else {
                // Actions not handled above go to the base handler, but only while the view
                // exists.
                super.onLocalReceive(intent);
            }
        }
    }
}
