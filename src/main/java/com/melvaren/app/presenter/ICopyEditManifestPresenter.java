package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 套打单据
 */
public interface ICopyEditManifestPresenter extends IPresenter {
    /**
     * 套打单据
     */
    void copyManifest(Manifest manifest);

    /**
     * 编辑较早时间的单据
     */
    void checkAndEditManifest(Manifest manifest);
}
