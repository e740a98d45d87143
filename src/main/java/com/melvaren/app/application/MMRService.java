/*
 * Runs background work started through start(). On its worker thread it syncs user data when a
 * network is available and, on Wi-Fi, also starts product image uploads.
 */
package com.melvaren.app.application;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modservice.service.ContactsUpgradeService;
import com.melvaren.lib.modservice.service.ProductImageUploadService;
import com.melvaren.lib.modservice.service.UserService;

/**
 * Description：APP后台Service
 */
public class MMRService extends IntentService {

    public MMRService() {
        super("MMRService");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MMRService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no network nothing is done. Wi-Fi is checked only after the sync has been started.
        if (NetworkUtils.isNetworkAvailable(this)) {
            syncData();
            if (NetworkUtils.isWifiAvailable(this)) {
                uploadProductImages();
            }
        }
    }

    private void syncData() {
        // 收银机和收银台，不需要同步数据
        if (!DeviceTypeChecker.isCashRegister() && !DeviceTypeChecker.isCloudPos()) {
            // 获取“当前登录用户”的信息
            UserService.startRequestUserInfo(this);
            // 检查会员配置
            UserService.startCheckMMRMemberConfig(this);
            // 检查系统时间是否准确
            if (NetworkUtils.checkSystemTime() == 0) {
                ToastUtils.showShortToast(this, "检测到设备时间不正确!请重新设置");
            }
        }
        // 尝试更新联系人
        ContactsUpgradeService.start(this);
    }

    private void uploadProductImages() {
        ProductImageUploadService.startUpload(this);
    }
}
