/*
 * Return selection contract: a single Manifest, a Manifest list, a loading flag, and a pair of
 * Manifests named replace and alter that are passed together in one call.
 */
package com.melvaren.app.callback.returns;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

public interface ReturnSelectView extends BaseView {

    /**
     * 显示销售单退货界面
     */
    void showReturn(Manifest manifest);

    /**
     * 显示我要退货界面
     */
    void showReturns(List<Manifest> manifests);

    /**
     * 显示加载信息
     */
    void setLoading(boolean isLoading);

    void showReturnPair(Manifest replace, Manifest alter);
}
