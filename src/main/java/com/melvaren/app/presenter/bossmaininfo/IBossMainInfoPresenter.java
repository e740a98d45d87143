/*
 * Declares five queries for the owner's main screen: today's gross profit, best sellers, shipments
 * and purchases, plus a sales ranking; none returns a value.
 */
package com.melvaren.app.presenter.bossmaininfo;

import com.melvaren.app.presenter.IPresenter;

public interface IBossMainInfoPresenter extends IPresenter {
    /**
     * 营业概况
     */
    void queryTodayGrossProfit();

    /**
     * 畅销商品
     */
    void queryTodayBestSeller();

    /**
     * 销售排行
     */
    void querySalesTop();

    /**
     * 今日出货
     */
    void queryTodayShipmentAmount();

    /**
     * 今日进货
     */
    void queryTodayPurchaseAmount();
}
