/*
 * Drives a partial return of an order. init hands a ReturnService the manifest and remark and
 * shows its transactions, and the choose and reset methods let the service keep the selected
 * products and total, then echo both to the ReturnProductView. returnProducts sets the refund
 * amount and starts the refund. A successful action.partReturnManifest broadcast prints the
 * returned manifest and closes the view. init must run with a non-null manifest before any other
 * call does work, since check only passes once the service is stored.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.returns.ReturnProductView;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.manifest.IPartReturnPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PartReturnProduct;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

import java.util.List;

/**
 * 订货单部分退货
 */
public class PartReturnPresenter extends AbsPresenter implements IPartReturnPresenter {

    private ReturnProductView mView;
    private ReturnService mService;

    public PartReturnPresenter(@NonNull ReturnProductView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init(ReturnService service, Manifest manifest, String manifestUUID) {
        if (this.mView != null) {
            // A null manifest leaves mService unset, so every later call fails check and shows the
            // unbound-service message.
            if (manifest == null) {
                this.mView.showMessage("货单有误，请重新操作");
            } else {
                this.mService = service;
                this.mService.setManifest(manifest);
                this.mService.setRemark(manifestUUID);
                this.mView.showTransactions(this.mService.calculateTransList());
            }
        }
    }

    @Override
    public void setRemark(String manifestUUID) {
        if (this.mView != null && this.mService != null) {
            this.mService.setRemark(manifestUUID);
        }
    }

    @Override
    public void returnProducts(double refundAmount) {
        // The amount is stored on the service before startRefund is called; nothing in this method
        // reports the outcome to the view.
        if (check()) {
            this.mService.setRefundAmount(refundAmount);
            this.mService.startRefund();
        }
    }

    @Override
    public void chooseAll() {
        if (check()) {
            double returnTotal = this.mService.selectAllProducts();
            List<PartReturnProduct> returnProductList = this.mService.getReturnProducts();
            this.mView.showReturnTotal(returnProductList, returnTotal);
        }
    }

    @Override
    public void reset() {
        if (check()) {
            this.mService.reset();
            List<PartReturnProduct> returnProductList = this.mService.getReturnProducts();
            // After a reset the total shown is fixed at zero rather than asked of the service,
            // while the product list is still read back from it.
            this.mView.showReturnTotal(returnProductList, 0.00);
        }
    }

    @Override
    public void chooseProduct(PartReturnProduct returnProduct) {
        if (check()) {
            double returnTotal = this.mService.updateReturnProduct(returnProduct);
            List<PartReturnProduct> returnProductList = this.mService.getReturnProducts();
            this.mView.showReturnTotal(returnProductList, returnTotal);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.partReturnManifest"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (this.mView != null) {
            super.onLocalReceive(intent);

            String action = intent.getAction();
            if ("action.partReturnManifest".equals(action)) {
                // A missing or false result extra is ignored and leaves the screen open; only a
                // success prints the returned manifest and closes the view.
                boolean result = intent.getBooleanExtra("extra.result", false);
                if (result) {
                    Manifest returnManifest = intent.getParcelableExtra("extra.manifest");
                    DevicePrintManager.getInstance().printManifest(returnManifest);
                    this.mView.finish();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        this.mView = null;
        super.onDestroyView();
    }

    /**
     * Gate for every action that needs the service: false with no message once the view is
     * destroyed, false with a message when init has not stored a service, true otherwise.
     */
    private boolean check() {
        boolean isFine = false;

        if (this.mView != null) {
            //判断service是否正确
            if (mService == null) {
                this.mView.showMessage("服务未绑定");
            } else {
                isFine = true;
            }
        }
        return isFine;
    }
}
