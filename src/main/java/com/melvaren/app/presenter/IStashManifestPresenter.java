/*
 * Declares counting, loading and deleting stashed manifests, and stopping their query.
 */
package com.melvaren.app.presenter;

public interface IStashManifestPresenter extends IPresenter {

    void calcStashManifestCount();

    void deleteManifest(String manifestId);

    void loadStashManifest();

    void stopQueryStashManifest();
}
