/*
 * Manifest detail contract: loading or reloading a manifest by ID, loading transaction SKUs,
 * preparing print data and checking online payment.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 业务接口
 */
public interface IManifestDetailPresenter extends IPresenter {

    void loadManifest(String ManifestID);

    void reloadManifest(String ManifestID);

    void loadDetailSku(List<Manifest.ManifestTransaction> transactionBeanList);

    void preparePrintData(Manifest manifest);


    boolean isManifestPayByOnline(String id, int payType);
}
