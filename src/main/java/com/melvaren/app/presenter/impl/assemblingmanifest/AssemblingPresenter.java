/*
 * Shows an assembling manifest's transactions grouped by product. It forwards edits, deletions,
 * the remark and the final save to the manifest operate service. Local broadcasts make it relist,
 * finish the screen or lock editing. initManifestService must be called first; until then every
 * operation returns without doing anything. Listing and broadcast handling run only while the
 * service's operation type is 9, the same value passed to startAddManifest. The grouping map is
 * rebuilt from the service's saved transactions on every listing.
 */
package com.melvaren.app.presenter.impl.assemblingmanifest;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.assemblingmannifest.IAssemblingPresenter;
import com.melvaren.app.callback.product.ManifestDetailView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 组装单表现层
 *
 */

public class AssemblingPresenter extends AbsPresenter implements IAssemblingPresenter {

    /**
     * Groups are keyed by product UUID and keep cache order, e.g. saved transactions A(p1), B(p2),
     * C(p1) give {p1: [A, C], p2: [B]}.
     */
    private ArrayMap<String, List<Manifest.ManifestTransaction>> mAssemblingMap;
    private ManifestOperateService mOperateService;

    private ManifestDetailView mView;

    public AssemblingPresenter(@NonNull ManifestDetailView view) {
        super(view);
        mView = view;
        mAssemblingMap = new ArrayMap<>();
    }

    @Override
    public void initManifestService(@NonNull ManifestOperateService operateService) {
        mOperateService = operateService;
    }

    @Override
    public void listAllAssemblingTransList() {
        if (mOperateService == null) {
            return;
        }
        // 9 为组装单类型
        if (9 != mOperateService.getOperationType()) {
            return;
        }

        List<Manifest.ManifestTransaction> cachedTransactionList = mOperateService.getSavedManifestTransactions();

        // Cleared first so groups from an earlier listing neither linger nor get their
        // transactions added a second time.
        mAssemblingMap.clear();
        String key;
        for (Manifest.ManifestTransaction transaction : cachedTransactionList) {
            key = transaction.getProductUUID();
            List<Manifest.ManifestTransaction> groupList = mAssemblingMap.get(key);
            if (groupList == null) {
                groupList = new ArrayList<>();
            }
            groupList.add(transaction);

            // Putting the list back is only needed for a newly created group; for an existing key
            // it replaces the list with itself.
            mAssemblingMap.put(key, groupList);
        }

        if (mView != null) {
            // The view gets both the flat saved list and the grouping built from it.
            mView.showGroupedTransactions(cachedTransactionList, mAssemblingMap);
        }
    }

    @Override
    public void chooseProduct(Product product) {
        if (mOperateService == null) {
            return;
        }
        List<Manifest.ManifestTransaction> productTransactions = mOperateService.getManifestTransactions(product, null);
        if (mView != null) {
            mView.showProductTransactions(product, productTransactions);
        }
    }

    @Override
    public void updateTransList(List<Manifest.ManifestTransaction> list) {
        if (mOperateService == null) {
            return;
        }
        mOperateService.updateManifestTransactions(list);
    }

    @Override
    public void deleteTransList(List<Manifest.ManifestTransaction> list) {
        if (mOperateService == null) {
            return;
        }
        mOperateService.removeManifestTransactions(list);
    }

    @Override
    public void startAssemblingManifest() {
        if (mOperateService == null) {
            return;
        }
        mOperateService.startAddManifest(9);
    }

    @Override
    public void setAssemblingRemark(String remark) {
        if (mOperateService == null) {
            return;
        }
        // Null and empty remarks are both stored as an empty string, so the service never receives
        // null here.
        if (!TextUtils.isEmpty(remark)) {
            mOperateService.setManifestRemark(remark);
        } else {
            mOperateService.setManifestRemark("");
        }
    }

    @Override
    public void generateManifestTime() {
        if (mOperateService == null) {
            return;
        }
        long manifestTime = mOperateService.getOperationId();

        if (mView != null) {
            // The view receives the operation id, as in DismountingPresenter.
            mView.removeManifest(manifestTime);
        }
    }

    @Override
    public void saveAssemblingTransactionList() {
        if (mOperateService == null) {
            return;
        }

        mOperateService.assembleManifest(true);
    }

    @Override
    public String[] registerLocalReceivers() {
        // Each action listed here is handled in onLocalReceive only while the service holds type
        // 9; otherwise it goes to the base class.
        return new String[]{
                "action.manifestChanged",
                "action.assembleDismountError",
                "action.addManifestFinished"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }

        // Without a service, or while the service runs an operation of another type, broadcasts go
        // straight to the base handler and this presenter does not react to them.
        if (mOperateService == null || 9 != mOperateService.getOperationType()) {
            super.onLocalReceive(intent);
            return;
        }

        final String action = intent.getAction();
        // Calling equalsIgnoreCase on the literal means a null action matches no branch and
        // reaches the base handler.
        if ("action.manifestChanged".equalsIgnoreCase(action)) {
            listAllAssemblingTransList();
        } else if ("action.addManifestFinished".equalsIgnoreCase(action)) {
            // Editing is re-enabled before the view finishes once the add has completed; an
            // assemble error instead leaves the manifest locked.
            mView.setManifestEditable(true);
            mView.finish();
        } else if ("action.assembleDismountError".equalsIgnoreCase(action)) {
            mView.setManifestEditable(false);
        } else {
            super.onLocalReceive(intent);
        }
    }

}
