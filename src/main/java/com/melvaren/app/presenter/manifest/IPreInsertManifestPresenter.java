package com.melvaren.app.presenter.manifest;

import com.melvaren.app.presenter.IPresenter;

/**
 * 待插入单据 基Presenter
 */

public interface IPreInsertManifestPresenter extends IPresenter{

    /**
     * 查询所有待插入单据
     */
    void queryAllPreInsertManifest();


    /**
     * 查询单个待插入单据的销售单信息
     *
     * @param preInsertUUID 待插入单据的 ID
     */
    void queryPreInsertManifest(String preInsertUUID);


    /**
     * 删除待插入单据
     *
     * @param preInsertUUID 待插入单据的 ID
     */
    void deletePreInsertManifest(String preInsertUUID);
}
