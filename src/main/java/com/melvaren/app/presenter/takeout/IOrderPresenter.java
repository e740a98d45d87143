/*
 * Presenter contract for takeout orders. It declares paged and unpaged queries by status, a lookup
 * by order id and provider, display by type, and manifest insert and back calls. It also declares
 * the order lifecycle actions, all of which take an OrderManifest except agreeOrder, which takes
 * an order id and an int.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.useragent.bean.takeout.OrderManifest;

public interface IOrderPresenter extends IPresenter {

    /**
     * Overload of query(int status) below; this form adds page and pageSize.
     */
    void query(int status, int page, int pageSize);

    void query(int status);

    void queryOrderById(String orderId, int provider);

    void queryAllTypeOrder();

    void showOrderByType(int type);

    void insertManifest();

    void backManifest();

    /**
     *接单
     */
    void receiverOrder(OrderManifest manifest);
    /**
     * 商家配送
     */
    void deliveringOrder(OrderManifest manifest);
    /**
     * 取消配送
     */
    void deliveringCancel(OrderManifest manifest);
    /**
     * 订单完成
     */
    void deliveringFinish(OrderManifest manifest);
    /**
     * 订单取消
     */
    void cancel(OrderManifest manifest, String reason);
    /**
     * 拒绝接单
     */
    void rejectOrder(OrderManifest manifest, String reason);

    /**
     *同意订单
     */
    void agreeOrder(String orderId, int rawOrderData);

}
