/*
 * Contract for delivering a single manifest.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;

public interface IDeliverManifestPresenter extends IPresenter {

    /**
     * 发货
     * @param manifest
     */
    void deliverManifest(Manifest manifest);
}
