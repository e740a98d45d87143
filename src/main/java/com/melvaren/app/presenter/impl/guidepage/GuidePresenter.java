package com.melvaren.app.presenter.impl.guidepage;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.location.LocationActionView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.guidepage.IGuidePresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.List;

/**
 * 进入店铺: 没有账本时先查看会员信息(再去创建), 当前账本可用时进入主界面, 否则选择店铺.
 */
public class GuidePresenter extends AbsPresenter implements IGuidePresenter {

    private LocationActionView mView;

    public GuidePresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof LocationActionView) {
            mView = (LocationActionView) view;
        }
    }

    @Override
    public void enterStore(List<AccountBooksInfo> books) {
        if (mView == null) {
            return;
        }
        if (books == null || books.isEmpty()) {
            mView.hideLocating();
            return;
        }

        AccountBookAgent userAgent = UserManager.getInstance(mContext).getCurrentSession();
        String currentBookId = userAgent == null ? null : userAgent.getCurrentBookId();
        for (AccountBooksInfo info : books) {
            if (info.getAccountBooksId() != null && info.getAccountBooksId().equals(currentBookId)
                    && info.getStatus() != AccountBooksInfo.STATUS_DISABLE) {
                mView.showLocating();
                return;
            }
        }
        mView.disableLocate();
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }
}
