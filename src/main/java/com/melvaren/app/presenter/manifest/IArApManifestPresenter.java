package com.melvaren.app.presenter.manifest;

import com.melvaren.app.presenter.IPresenter;

/**
 * 应收应付单 基Presenter
 */

public interface IArApManifestPresenter extends IPresenter {

    /**
     *  获取相应联系人的应收应付单(单个联系人)
     *
     * @param mode 应收 应付
     * @param contactId 联系人 ID
     */
    void loadArApManifestByContact(int mode , String contactId);

}
