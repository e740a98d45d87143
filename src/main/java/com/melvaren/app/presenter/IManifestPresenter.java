/*
 * Manifest list contract: filtering, searching and paging manifests, deleting or returning them,
 * and cleaning up the loader.
 */
package com.melvaren.app.presenter;

import android.os.Bundle;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 业务接口,定义处理单据的业务
 */
public interface IManifestPresenter extends IPresenter {
    /**
     * 重置查询的条件
     */
    void resetFilterCondition();

    /**
     * 查询需要支付的单据
     */
    void queryAwaitPayManifest(boolean initOrReset);

    /**
     * 加载更多单据
     */
    boolean loadMoreManifest();

    /**
     * 删除单据
     *
     * @param manifestID
     */
    void deleteManifest(String manifestID, int manifestType);

    /**
     * 退货
     *
     * @param manifest
     * @param batchNumber 进货批次
     */
    void returnManifest(Manifest manifest, String batchNumber);

    /**
     * Filter conditions arrive as a Bundle, so the view and the implementation must agree on its
     * keys.
     */
    void screenManifest(Bundle filterCondition);

    void searchManifest(String searchKey);

    void destroyLoader();

    /**
     * Lets the view check whether a manifest can be deleted before calling deleteManifest with the
     * same ID and type.
     */
    boolean isManifestCanBeDeleted(String manifestID, int manifestType);

    List<Manifest> filterShipmentManifestIfNecessary(List<Manifest> data);
}
