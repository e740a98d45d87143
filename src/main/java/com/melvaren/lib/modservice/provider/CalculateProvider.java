package com.melvaren.lib.modservice.provider;

import android.content.Context;

import io.reactivex.Observable;

/**
 * 统计
 */
public class CalculateProvider extends BaseProvider {

    public CalculateProvider(Context context) {
        super(context);
    }

    /**
     * 本月进货金额
     */
    public Observable<Double> thisMonthPurchaseAmount() {
        return Observable.fromCallable(() -> read(manager -> manager.getFinanceCalculateService().getThisMonthPurchaseAmount()))
                .compose(applySchedulers());
    }

    /**
     * 本月出货金额
     */
    public Observable<Double> thisMonthShipmentAmount() {
        return Observable.fromCallable(() -> read(manager -> manager.getFinanceCalculateService().getThisMonthShipmentAmount()))
                .compose(applySchedulers());
    }
}
