package com.melvaren.app.presenter.settings;

import com.melvaren.app.presenter.IPresenter;

/**
 * 用户反馈
 */
public interface IFeedbackPresenter extends IPresenter {

    /**
     * 提交反馈
     *
     */
    void commit(int storeId, String userId, String feedContent, boolean isAnonymous);

}
