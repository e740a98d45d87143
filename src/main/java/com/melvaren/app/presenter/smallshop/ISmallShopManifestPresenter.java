package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * PackageName:com.melvaren.app.presenter.smallshop
 */
public interface ISmallShopManifestPresenter extends IPresenter {

    /**
     * 发货
     */
    void deliverManifest(Manifest manifest);
}
