package com.melvaren.app.callback.manifest;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.CountManifest;

import java.util.List;

/**
 * 盘点界面
 */
public interface StocktakingView extends BaseView {

    /**
     * 显示盘点清单
     */
    void showCountManifest(CountManifest manifest);

    /**
     * 显示盘点列表
     */
    void showCountManifests(List<CountManifest> pendingManifests, List<CountManifest> finishedManifests);

    /**
     * 显示空界面
     */
    void showEmpty();
}
