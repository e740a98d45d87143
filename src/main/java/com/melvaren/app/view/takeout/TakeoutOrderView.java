/*
 * View contract for a takeout order list; the refresh flag tells the list and error calls whether
 * a refresh produced them.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;
import com.melvaren.useragent.bean.takeout.OrderManifest;

import java.util.List;

public interface TakeoutOrderView extends BaseView {
    void showOrders(boolean isRefresh, List<OrderManifest> orderList, int orderStatus);
    void showOrderError(boolean isRefresh, String message);
}
