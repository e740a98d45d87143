/*
 * Return management callbacks: a Manifest list, error text, two no-argument click hooks for time
 * and amount, and a save outcome with a flag and a message.
 */
package com.melvaren.app.callback.returns;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 退货管理界面
 */

public interface ReturnManageView extends BaseView {

    /**
     * 显示全部流水
     */
    void showManifests(List<Manifest> manifests);

    void showError(String message);

    void onTimeClick();

    void onAmountClick();

    void onSaveResult(boolean success, String message);
}
