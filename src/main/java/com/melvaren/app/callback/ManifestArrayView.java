/*
 * A single callback that delivers manifests as a plain array rather than a List.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 单据接口调用
 */

public interface ManifestArrayView extends BaseView {
    void showManifests(Manifest[] manifests);
}
