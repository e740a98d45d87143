/*
 * Starts, stops and binds the app's background services on behalf of a view.
 * startBackgroundService launches the core, messaging, sync and heartbeat services and sets a flag
 * that makes onDestroyView stop them again. stopBackgroundService also stops the database upgrade,
 * web and sound services and disconnects Bluetooth devices. bindService picks the return service
 * or the manifest operation service and hands it to the view through helpers inherited from
 * AbsPresenter.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.application.MMRService;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.ServiceBindingView;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.service.SoundPlayService;
import com.melvaren.lib.modservice.service.DbUpgradeService;
import com.melvaren.lib.modservice.service.IMService;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.manifest.ReturnService;
import com.melvaren.lib.webserver.HeartbeatService;
import com.melvaren.lib.webserver.MMRWebService;

/**
 * 启动及绑定后台服务。
 */

public class ServicePresenter extends AbsPresenter implements IServicePresenter {

    /**
     * Set only when the supplied view implements ServiceBindingView; otherwise bound services are
     * discarded.
     */
    @Nullable
    private ServiceBindingView mView;

    /**
     * True once this presenter has started the services, so onDestroyView stops them only in that
     * case.
     */
    private boolean mHasStartBackgroundSrv = false;

    public ServicePresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof ServiceBindingView) {
            mView = (ServiceBindingView) view;
        }
    }

    @Override
    public void onDestroyView() {
        if (mHasStartBackgroundSrv) {
            stopBackgroundService();
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void startBackgroundService() {
        MMRService.start(mContext);
        // 即时通讯
        IMService.start(mContext);
        // 数据同步服务
        if (!DbUpgradeService.isRunning(mContext)) {
            // Background sync is skipped while a database upgrade is running.
            MMRDataService.startSyncBackground(mContext);
        }
        // 反馈心跳
        if (DeviceTypeChecker.isTypeOne()) {
            // Heartbeats are sent only on devices for which isTypeOne is true.
            HeartbeatService.startHeartbeat(mContext);
        }
        mHasStartBackgroundSrv = true;
    }

    @Override
    public void stopBackgroundService() {
        // 即时通讯
        IMService.stop(mContext);
        // Stopping does not check the started flag, so it can be called directly as well as from
        // onDestroyView.
        DbUpgradeService.stop(mContext);
        // 反馈心跳
        mContext.stopService(new Intent(mContext, HeartbeatService.class));
        MMRWebService.stop(mContext);
        // 关闭声音服务
        SoundPlayService.stopSoundService(mContext);
        // 关闭蓝牙
        BluetoothDeviceManager.getInstance().disconnectAll();
        // 数据同步服务
        MMRDataService.requestStopSyncBackground(mContext);
    }

    @Override
    public void bindManifestOpService() {
        withManifestSrv((ManifestOperateService manifestOperateService) -> {
            if (mView != null) {
                mView.bindService(manifestOperateService);
            }
        });
    }

    /**
     * 根据订单类型，绑定合适的订单操作服务
     *
     * @param type 订单类型
     */
    @Override
    public void bindService(int type) {
        // Types 2 and 3 share the return service; every other type, including unknown values, gets
        // the manifest operation service.
        switch (type) {
            case 3:
            case 2:
                bindReturnService();
                break;
            default:
                bindManifestOpService();
        }
    }

    private void bindReturnService() {
        // The service arrives through a callback, so the view is checked again inside it in case
        // it was destroyed meanwhile.
        withReturnSrv((ReturnService returnService) -> {
            if (mView != null) {
                mView.bindService(returnService);
            }
        });
    }
}
