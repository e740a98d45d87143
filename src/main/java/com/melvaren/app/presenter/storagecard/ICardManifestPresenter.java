/*
 * Presenter contract for card transaction record queries, either for all cards or for one card
 * number.
 */
package com.melvaren.app.presenter.storagecard;

import com.melvaren.app.presenter.IPresenter;

/**
 * Description:查询会员卡交易记录
 */

public interface ICardManifestPresenter extends IPresenter {
    void queryAllCardManifest();

    void queryCardManifest(String cardNo);
}
