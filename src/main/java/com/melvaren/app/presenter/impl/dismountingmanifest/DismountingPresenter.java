/*
 * Drives the dismounting bill screen. Each user action is forwarded to a ManifestOperateService
 * injected through initManifestService, and results go to an InventoryDetailView. Most service
 * calls are skipped silently while no service is set. The bill is started with operation type 7,
 * and broadcasts are handled here only while a view is attached and the service reports that same
 * type; other cases fall through to the base presenter. A manifest-changed broadcast reloads the
 * saved transaction list, and an add-finished broadcast closes the view.
 */
package com.melvaren.app.presenter.impl.dismountingmanifest;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.callback.sku.InventoryDetailView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.dismountingmanifest.IDismountingPresenter;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.List;

/**
 * 描述：拆装P
 *
 */
public class DismountingPresenter extends AbsPresenter implements IDismountingPresenter {

    private InventoryDetailView mView;

    private ManifestOperateService mOperateService;

    public DismountingPresenter(@NonNull InventoryDetailView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void chooseDismountProduct(Product product, InventoryDetail inventoryDetail, Product assembledProduct) {
        if (mView != null) {
            // Nothing happens when no view is attached; a missing detail or a stock of zero or
            // less (currentTotalCount 0 or -3, say) is rejected with an error message.
            if (inventoryDetail == null || inventoryDetail.currentTotalCount <= 0) {
                mView.showError("负库存及零库存单品不支持拆装");
                return;
            }
            // The first transaction the service builds for the product, with null as its second
            // argument, is shown together with the stock detail and the assembled product.
            List<Manifest.ManifestTransaction> list = mOperateService.getManifestTransactions(product,null);
            mView.showInventoryChange(list.get(0), inventoryDetail, assembledProduct);
        }

    }

    @Override
    public void generateManifestTime() {
        if (mOperateService == null) {
            return;
        }
        // The operation id is handed to the view's removeTransaction callback as its time value.
        long time = mOperateService.getOperationId();
        if (mView != null) {
            mView.removeTransaction(time);
        }
    }

    @Override
    public void initManifestService(@NonNull ManifestOperateService service) {
        this.mOperateService = service;
    }

    @Override
    public void listAllDismountingManifest() {
        if (mOperateService == null) {
            return;
        }
        List<Manifest.ManifestTransaction> transactionList = mOperateService.getSavedManifestTransactions();
        if (mView != null) {
            mView.showTransactions(transactionList);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // With no view attached every broadcast is dropped, and the base handler isn't called
        // either.
        if (mView == null) {
            return;
        }

        // 7: dismounting manifest type
        if (mOperateService == null || 7 != mOperateService.getOperationType()) {
            super.onLocalReceive(intent);
            return;
        }

        String action = intent.getAction();
        if ("action.manifestChanged".equalsIgnoreCase(action)) {
            listAllDismountingManifest();
        } else if ("action.addManifestFinished".equalsIgnoreCase(action)) {
            // On commit success the refreshing indicator is cleared before the view finishes.
            mView.setRefreshing(false);
            mView.finish();
        } else if ("action.assembleDismountError".equals(action)) {
            mView.setRefreshing(false);
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.manifestChanged",
                "action.assembleDismountError",
                "action.addManifestFinished"
        };
    }

    @Override
    public void removeTransaction(Manifest.ManifestTransaction transaction) {
        if (mOperateService == null) {
            return;
        }

        mOperateService.removeManifestTransaction(transaction);
    }

    @Override
    public void saveAllTransactionList() {
        if (mOperateService == null) {
            return;
        }

        mOperateService.assembleManifest(false);
    }

    @Override
    public void setRemark(String remark) {

        if (mOperateService == null) {
            return;
        }

        // A null or empty remark is stored as an empty string, so the service never receives null
        // from here.
        if (!TextUtils.isEmpty(remark)) {
            mOperateService.setTransactionRemark(remark);
        } else {
            mOperateService.setTransactionRemark("");
        }
    }

    @Override
    public void startDismountingManifest() {
        if (mOperateService == null) {
            return;
        }

        // Uses the same type value that onLocalReceive compares with getOperationType().
        mOperateService.startAddManifest(7);
    }

    @Override
    public void updateTransaction(Manifest.ManifestTransaction transaction) {
        if (mOperateService == null) {
            return;
        }

        // An edited transaction goes back through addManifestTransaction; the list is re-shown
        // when the manifest-changed broadcast arrives.
        mOperateService.addManifestTransaction(transaction);
    }

}
