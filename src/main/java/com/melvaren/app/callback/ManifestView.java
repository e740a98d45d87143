/*
 * Callbacks for a single manifest screen: content, progress show and hide, and the manifest
 * itself.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 单据接口调用
 */

public interface ManifestView extends BaseView {
    void showContent();

    void showProgress();

    void hideProgress();

    void showManifest(Manifest manifest);
}
