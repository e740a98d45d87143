/*
 * View contract for one takeout order's detail, with order-status selection, a refreshing flag and
 * a request to refresh orders.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;
import com.melvaren.useragent.bean.takeout.OrderManifest;

public interface TakeoutOrderDetailView extends BaseView {

    void showOrderDetail(OrderManifest orderInfo);

    void selectOrder(int orderStatus);

    void setOrderRefreshing(boolean refreshing);

    void refreshOrders();
}
