/*
 * Forwards manifest editing requests from the view to a ManifestOperateService supplied through
 * init. Most methods return false or do nothing while no service is set, and return true after
 * delegating. getCurManifestID and startNewShipmentIfNecessary use the service directly, so init
 * must come first for them. A shipment passes 1 and a purchase passes 0 to startAddManifest.
 * Switching or joining an account book discards the operation in progress, and finishing an order
 * runs on a new background thread.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.MarkerView;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public class ManifestOpPresenter extends AbsPresenter implements IManifestOpPresenter {

    private MarkerView mView;
    private ManifestOperateService mManifestOpSrv;

    public ManifestOpPresenter(@NonNull MarkerView view) {
        super(view);
        mView = view;
    }

    @Override
    public void onLocalReceive(Intent intent) {

        String action = intent.getAction();

        if ("action.switchAccountBook".equals(action)
                || "action.joinAccountBook".equals(action)) {
            // The pending operation is discarded before the base class handles the same intent.
            if (mManifestOpSrv != null) {
                mManifestOpSrv.discardOperation();
            }
        }
        super.onLocalReceive(intent);
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void init(ManifestOperateService srv) {
        mManifestOpSrv = srv;
    }

    @Override
    public String getCurManifestID() {
        // The manifest remark serves as the current manifest id, and startNewShipmentIfNecessary
        // treats an empty remark as no current manifest.
        return mManifestOpSrv.getManifestRemark();
    }

    @Override
    public boolean startNewShipment() {
        if (mManifestOpSrv != null) {
            mManifestOpSrv.startAddManifest(1);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean startNewShipment(TableUsage tableUsage) {
        if (mManifestOpSrv != null) {
            mManifestOpSrv.startAddManifest(1);
            // The table id becomes the customer, and the region name plus the table name becomes
            // the remark; for example, region "A" and table "3" give "A3".
            mManifestOpSrv.setCustomerAndRemark(tableUsage.tableID, tableUsage.regionName + tableUsage.tableName);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean startNewPurchase() {
        if (mManifestOpSrv != null) {
            mManifestOpSrv.startAddManifest(0);
            return true;
        }
        return false;
    }

    @Override
    public boolean startNewShipmentIfNecessary() {
        // A remark that is already set means a manifest is in progress, so true is returned
        // without starting a new one.
        if (TextUtils.isEmpty(mManifestOpSrv.getManifestRemark())) {
            return startNewShipment();
        }
        return true;
    }

    @Override
    public boolean setDiningTable(long tableId, String tableName) {
        if (mManifestOpSrv == null) {
            return false;
        }
        mManifestOpSrv.setCustomerAndRemark(tableId, tableName);
        return true;
    }

    @Override
    public void setOldTransactions(Manifest.ManifestTransaction[] transactions) {
        if (mManifestOpSrv != null) {
            mManifestOpSrv.addManifestTransactionArray(transactions);
        }
    }

    @Override
    public boolean recoverManifest(Manifest manifest) {
        if (mManifestOpSrv != null) {
            mManifestOpSrv.startManifestEdit(manifest);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void preInsertManifest(final boolean isPayOnline) {
        if (mManifestOpSrv == null) {
            return;
        }
        // Each call starts a new thread, off the caller's thread. isPayOnline is final so the
        // Runnable can capture it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Online payment is used only when it is requested and host cash register is
                // enabled in preferences. isPhone is true only if the device is not a cash
                // register, not a cloud POS, and not matched by isAny.
                if (isPayOnline && AppPreferences.isHostCashRegisterEnabled()) {
                    // 非收银机 启动在线支付
                    boolean isPhone = !DeviceTypeChecker.isCashRegister()
                            && !DeviceTypeChecker.isCloudPos()
                            && !DeviceTypeChecker.isAny();
                    mManifestOpSrv.payManifestOnline(isPhone);
                } else {
                    mManifestOpSrv.finishOrderManifest();
                }

            }
        }).start();

    }
}
