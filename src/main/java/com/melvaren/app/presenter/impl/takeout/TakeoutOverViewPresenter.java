/*
 * Drives the takeout overview: pending-order count, binding check, lookup of single orders and
 * finishing of manifests, all through OrderService and BindService, with results returning as
 * local broadcasts. An order-update broadcast may start a by-id query for printing, and always
 * asks for a new pending-order count, which reaches the view through selectOrder. A successful
 * binding query that finds unsynced platforms refreshes the order list and starts one sync per
 * platform. Every handler is skipped while mView is null.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.ITakeoutOverviewPresenter;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.view.takeout.TakeoutOrderDetailView;
import com.melvaren.lib.modservice.service.takeout.BindService;
import com.melvaren.lib.modservice.service.takeout.OrderService;
import com.melvaren.useragent.bean.takeout.OrderManifest;
import com.melvaren.useragent.bean.takeout.TakeoutBindBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 外卖订单总览已经相关操作
 */

public class TakeoutOverViewPresenter extends AbsPresenter implements ITakeoutOverviewPresenter {

    private TakeoutOrderDetailView mView;

    public TakeoutOverViewPresenter(@NonNull BaseView view) {
        super(view);
        // The constructor accepts any BaseView but casts it, so a view that is not a
        // TakeoutOrderDetailView fails here with a ClassCastException.
        this.mView = (TakeoutOrderDetailView) view;
    }

    @Override
    public void checkTakeoutBindInfo() {
        //查询外卖绑定状态
        BindService.queryTakeoutBindInfo(mContext);
    }

    @Override
    public void getNotDealOrderCount() {
        OrderService.getNotDealOrderCount(mContext);
    }

    @Override
    public void dealFinishedOrder() {
        // insertManifest is requested before backManifest, and no result for either is handled in
        // this class; the flag is true on every device that is not reported as a cash register.
        OrderService.insertManifest(mContext, !DeviceTypeChecker.isCashRegister());
        OrderService.backManifest(mContext);
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.getNotDealWithCount",                   // 查询待处理的订单的数量
                "action.queryOrderById",                           // 根据id查单条订单
                "action.queryTakeoutBindInfo",                     // 查询平台绑定数据
                "action.syncDataAfterBind",            // 同步数据
                "action.takeoutOrderUpdate"                     //更新订单数
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView != null) {
            String action = intent.getAction();
            if ("action.getNotDealWithCount".equals(action)) {
                //处理待处理订单的数量
                int orderCount = intent.getIntExtra("extra.notDealWithOrderCount", 0);
                // A missing count extra reads as 0.
                mView.selectOrder(orderCount);
            } else if ("action.queryOrderById".equals(action)) {
                // 处理根据id查询订单的结果
                boolean success = intent.getBooleanExtra("extra.result", false);
                if (success) {
                    //查询成功，显示订单
                    ArrayList<OrderManifest> ommList = intent
                            .getParcelableArrayListExtra("extra.orderList");
                    // Only the first order of the returned list is shown; an empty or missing list
                    // shows nothing.
                    if (ommList != null && ommList.size() > 0) {
                        mView.showOrderDetail(ommList.get(0));
                    }
                }
            } else if ("action.queryTakeoutBindInfo".equals(action)) {
                // syncTimes < 1 表示还没有执行过同步,然后去同步
                boolean ok = intent.getBooleanExtra("extra.result", false);
                ArrayList<TakeoutBindBean> list = intent.getParcelableArrayListExtra("extra.takeoutBindList");
                if (ok) {
                    // Each platform with syncTimes below 1 triggers refreshOrders and its own sync
                    // request, so with two unsynced platforms the view is refreshed twice.
                    for (TakeoutBindBean item : list) {
                        if (item.syncTimes < 1) {
                            mView.refreshOrders();
                            // 前去同步
                            BindService.syncDataAfterBind(mContext, item.type);
                        }
                    }
                }
            } else if ("action.syncDataAfterBind".equals(action)) {
                //同步外卖平台数据的结果
                boolean result = intent.getBooleanExtra("extra.result", false);
                // A missing extra.result reads as false.
                mView.setOrderRefreshing(result);
            } else if ("action.takeoutOrderUpdate".equals(action)) {
                // 处理订单更新
                boolean needPrint = intent.getBooleanExtra("key.needPrint", false);
                // The by-id query runs only when printing is needed and both an order id and a
                // positive platform code are present, so resource 0 or an empty id skips it; the
                // pending-count request below is sent on every update either way.
                if (needPrint) {
                    // 需要打印时，查询该订单
                    String orderId = intent.getStringExtra("key.orderId");
                    int platform = intent.getIntExtra("key.resource", 0);
                    if (!TextUtils.isEmpty(orderId) && platform > 0) {
                        List<String> ids = new ArrayList<>();
                        ids.add(orderId);
                        // The service takes a list of ids, so the single id is wrapped in a
                        // one-element list.
                        OrderService.queryOrderById(mContext, platform, ids);
                    }
                }
                // 请求待处理订单数
                OrderService.getNotDealOrderCount(mContext);
            }
        }
    }
}
