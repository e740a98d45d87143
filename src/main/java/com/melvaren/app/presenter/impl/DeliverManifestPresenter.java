package com.melvaren.app.presenter.impl;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.ConfirmResultView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IDeliverManifestPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.SmallShopApi;
import com.melvaren.useragent.result.SmallShopResult;

import io.reactivex.Observable;

/**
 * 微店订单发货: 把快递公司和运单号报给微店服务器.
 */
public class DeliverManifestPresenter extends AbsPresenter implements IDeliverManifestPresenter {

    private ConfirmResultView mView;

    public DeliverManifestPresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof ConfirmResultView) {
            mView = (ConfirmResultView) view;
        }
    }

    @Override
    public void deliverManifest(final Manifest manifest) {
        Observable.fromCallable(() -> {
            AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
            if (agent == null) {
                throw new ServiceException("请重新登录");
            }
            return new SmallShopApi().deliverOrder(agent.getUserInfo().getToken(), manifest.thirdPartOrderId,
                    manifest.expressCompany, manifest.expressNumber);
        }).compose(applySchedulers()).compose(bindToPresenter()).subscribe((SmallShopResult result) -> {
            if (mView != null) {
                mView.showResult(result.success, result.errorMsg);
            }
        }, throwable -> {
            if (mView != null) {
                mView.showResult(false, msgOrError(throwable, "发货失败"));
            }
        });
    }
}
