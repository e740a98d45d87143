/*
 * Presenter that hands a push account string, together with the inherited mContext from
 * BasePresenter, to MMRHandlePushMsgService.setPushAccount. The view passed in at construction
 * goes both to the base class and to mView.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.support.annotation.NonNull;

import com.melvaren.app.view.takeout.IXiaoMiPushView;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.takeout.IXiaoMiPushPresenter;
import com.melvaren.app.service.MMRHandlePushMsgService;

/**
 * PackageName:com.melvaren.app.presenter.impl.takeout
 */
public class XiaoMiPushPresenter extends BasePresenter implements IXiaoMiPushPresenter {

    private IXiaoMiPushView mView;

    public XiaoMiPushPresenter(@NonNull IXiaoMiPushView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void setXiaoMiPushAccount(String account) {
        MMRHandlePushMsgService.setPushAccount(mContext, account);
    }

}
