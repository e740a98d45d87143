/*
 * Callbacks for a manifest list: a count shown separately from the list, and a refreshing
 * indicator toggle.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 单据列表接口调用
 */

public interface ManifestListView extends BaseView {
    void showCount(int count);
    void showManifests(List<Manifest> manifests);

    void setRefreshing(boolean show);
}
