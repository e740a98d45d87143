/*
 * Declares paged loading of stock-count manifests and a lookup of one manifest by id; neither
 * returns a value.
 */
package com.melvaren.app.presenter.countmanifest;

import com.melvaren.app.presenter.IPresenter;

public interface ICountManifestPresenter extends IPresenter {
    /**
     * 查询盘点清单列表
     */
    void loadMoreCountManifest();

    /**
     * 请求查询一个盘点清单
     */
    void queryOneCountManifest(String manifestId);
}
