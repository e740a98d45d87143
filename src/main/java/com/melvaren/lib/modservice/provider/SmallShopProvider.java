package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.request.SmallShopApi;
import com.melvaren.useragent.result.SmallShopResult;

import io.reactivex.Observable;

/**
 * 微店: 开通, 二维码, 同步商品
 */
public class SmallShopProvider extends BaseProvider {

    public SmallShopProvider(Context context) {
        super(context);
    }

    public Observable<SmallShopResult> openSmallShop(OpenSmallShopParamBean bean) {
        return Observable.fromCallable(() -> {
            AccountBookAgent agent = requireAgent();
            return new SmallShopApi().registerMerchant(bean, agent.getCurrentBookId(),
                    agent.getUserInfo().getUserId(), agent.getUserInfo().getToken());
        }).compose(applySchedulers());
    }

    public Observable<SmallShopResult> queryQrCode() {
        return Observable.fromCallable(() -> {
            AccountBookAgent agent = requireAgent();
            return new SmallShopApi().getQrCode(agent.getUserInfo().getUserId(), agent.getCurrentBookId(),
                    agent.getUserInfo().getToken());
        }).compose(applySchedulers());
    }

    public Observable<SmallShopResult> sync() {
        return Observable.fromCallable(() -> {
            AccountBookAgent agent = requireAgent();
            return new SmallShopApi().syncShop(agent.getCurrentBookId(), agent.getUserInfo().getUserId(),
                    agent.getUserInfo().getToken());
        }).compose(applySchedulers());
    }

    public Observable<SmallShopResult> refreshSmallShop() {
        return sync();
    }

    private AccountBookAgent requireAgent() {
        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        if (agent == null) {
            throw new ServiceException("请重新登录");
        }
        return agent;
    }
}
