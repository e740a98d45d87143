/*
 * Callbacks for a manifest edit screen: running totals, progress, the current record, the saved
 * manifest result, and its state.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 单据编辑接口调用
 */

public interface ManifestEditView extends BaseView {
    void showTotals(double count, double amountTotal, double discountAmount, double shouldPay, double actualPay);
    void showProgress();
    void hideProgress();
    /**
     * Count arrives as a long, while amount and mode are strings; change and isFocusChange travel
     * with each record update.
     */
    void showRecord(int focus, String category, long count, String amount, String mode, String marker
            , double change, boolean isFocusChange);
    void showManifestResult(Manifest manifest, String measureProductCount);
    void showManifestState(Manifest manifest, boolean dispatch);
}
