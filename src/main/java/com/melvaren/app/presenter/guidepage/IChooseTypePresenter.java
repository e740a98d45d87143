/*
 * Declares loading a store's industry category and updating it to a given type string.
 */
package com.melvaren.app.presenter.guidepage;

import com.melvaren.app.presenter.IPresenter;

public interface IChooseTypePresenter extends IPresenter {

    /**
     * 加载店铺的行业分类信息
     */
    void loadBookInfoData();

    /**
     * 更新指定店铺的分类信息
     */
    void updateBookInfo(String type);

}
