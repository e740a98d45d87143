/*
 * Starts the product import service and relays its outcome to a ResultView. The action returned by
 * registerLocalReceivers is the same one onLocalReceive checks. It carries a success flag and a
 * description, and these go to showResult while the view is still attached.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.ResultView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IProductImportPresenter;
import com.melvaren.lib.modservice.service.ProductImportService;

public class ProductImportPresenter extends AbsPresenter implements IProductImportPresenter {

    private ResultView mView;

    public ProductImportPresenter(@NonNull ResultView baseView) {
        super(baseView);
        this.mView = baseView;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[] { "action.importProduct" };
    }

    @Override
    public void importProduct() {
        ProductImportService.startImport(mContext);
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // equalsIgnoreCase returns false for a null action, so intents without an action are
        // ignored.
        if ("action.importProduct".equalsIgnoreCase(action)) {
            // A missing result extra counts as failure; desc may be null if the extra is absent.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String desc = intent.getStringExtra("extra.resultDesc");
            if (mView != null) {
                mView.showResult(result, desc);
            }
        }
    }
}
