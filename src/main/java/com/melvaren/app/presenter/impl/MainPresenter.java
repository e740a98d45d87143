/*
 * Drives app start-up and shutdown around a database upgrade and account permissions. init holds a
 * wake lock and starts DbUpgradeService, which reports back through local broadcasts. On
 * "action.upgradeFinish" the lock is released and either initPermission runs or an error is shown.
 * initPermission retries refreshRole, leaving the current account books after each failure, and
 * then shows or hides the empty state. onDestroyView releases the lock and runs startExitSync,
 * which pushes all account books when a network and a token are present.
 */
package com.melvaren.app.presenter.impl;

import android.content.Intent;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.ProgressView;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.helper.CloudBackupNotifier;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.helper.WakeLockHelper;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IInitPresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.DbUpgradeService;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.sync.SyncAgentStrategy;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

public class MainPresenter extends AbsPresenter implements IInitPresenter {


    private ProgressView mInitView;

    /**
     * Acquired in init. Both the upgrade result and onDestroyView call releaseWakeLock, so either
     * one can end it.
     */
    private WakeLockHelper mWakeLockHelper = new WakeLockHelper();

    public MainPresenter(ProgressView view) {
        super(view);
        mInitView = view;
    }

    @Override
    public void init() {
        mWakeLockHelper.acquireWakeLock(mContext.getApplicationContext(), MainPresenter.class.getSimpleName());
        DbUpgradeService.start(mContext);
    }

    @Override
    public void onDestroyView() {
        mInitView = null;
        mWakeLockHelper.releaseWakeLock();
        // Exit sync runs after the view is cleared and does not use it.
        startExitSync();
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.needOnlineUpgrade",
                "action.upgradeFinish",
                "action.requestUserInfo",
                "action.switchAccountBook",
                "action.syncBackground",
                "action.joinAccountBook"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // All actions are ignored once onDestroyView has cleared the view.
        if (mInitView == null) {
            return;
        }

        String action = intent.getAction();
        // firstly show progress
        if ("action.needOnlineUpgrade".equals(action)) {
            mInitView.showProgress();
        }
        // then show result
        else if ("action.upgradeFinish".equals(action)) {

            // The lock is released on every upgrade outcome, before the result is inspected.
            mWakeLockHelper.releaseWakeLock();

            boolean result = intent.getBooleanExtra("extra.result", false);
            String description = intent.getStringExtra("extra.resultDescription");

            boolean needLogin = intent.getBooleanExtra("extra.needLogin", false);
            if (result) {
                mInitView.showResult(true, "", "");
                // Runs on the receiving thread, and its loop may call exitCurrentAccountBooks repeatedly.
                initPermission();
            } else {
                String account = "";
                AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
                if (agent != null) {
                    account = agent.getUserInfo().getUserId();
                }

                // A login-required failure shows only the account. Other failures also show a
                // description, which falls back to a fixed text when the broadcast carries none.
                if (needLogin) {
                    mInitView.showError(account);
                } else {
                    if (TextUtils.isEmpty(description)) {
                        description = "数据升级失败.请尝试重新打开应用";
                    }
                    mInitView.showResult(false, account, description);
                }

            }
        }
        else if ("action.requestUserInfo".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (!result) {
                String desc = intent.getStringExtra("extra.resultDescription");
                ToastUtils.showShortToast(mActivity, desc);
            }
        } else if ("action.switchAccountBook".equals(action) || "action.joinAccountBook".equals(action)) {
            // Switching or joining an account book hides the empty state that initPermission shows
            // when no permission is found.
            mInitView.hideEmpty();
        } else if ("action.syncBackground".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (!result) {
                String description = intent.getStringExtra("extra.resultDescription");
                if (TextUtils.isEmpty(description)) {
                    description = "后台自动同步已停止";
                }
                // A failed background sync only raises a debug toast, while a failed user-info
                // request shows the received description as a normal toast.
                ToastUtils.showDebugToast(mContext, description);
            }
        }
    }

    /**
     * 初始化权限.
     */
    private void initPermission() {
        UserManager instance = UserManager.getInstance(mContext);
        boolean hasPermission = false;
        // Example: refreshRole returns false, the books are exited and a service manager remains,
        // then refreshRole returns true on the second pass and the loop breaks with hasPermission
        // true. If exiting leaves no service manager, the method returns with only the progress
        // hidden.
        while (!hasPermission) {
            hasPermission = RolePermissions.refreshRole(mContext);

            if (hasPermission) {
                break;
            }

            AccountBookAgent agent = instance.getCurrentSession();
            if (agent == null) {
                break;
            }

            agent.exitCurrentAccountBooks();
            if (agent.getCurrentServiceManager() == null) {
                if (mInitView != null) {
                    mInitView.hideProgress();
                }
                return;
            }
        }

        if (mInitView == null) {
            return;
        }
        // hasPermission is false here only when the loop broke because there was no session.
        if (hasPermission) {
            AccountBookAgent agent = instance.getCurrentSession();
            // The current book id is looked up in AppPreferences, and the result is handed to
            // SyncAgentStrategy.
            SyncAgentStrategy.setPendingTaskId(AppPreferences.getPreserveMonth(agent.getCurrentBookId()));

            BookMember member = agent.getCurrentMember();
            if (member != null) {
                DevicePrintManager.getInstance().setShopAddress(member.getDisplayName());
            }

            mInitView.hideEmpty();
        } else {
            mInitView.showEmpty();
        }
    }

    // exit sync.
    @Override
    public void startExitSync() {
        // Cash registers and devices matched by isAny skip exit sync entirely.
        if (DeviceTypeChecker.isCashRegister() || DeviceTypeChecker.isAny()) {
            return;
        }

        // 正在处理数据升级的情况下, 需要忽略上传.
        if (DbUpgradeService.isRunning(mContext)) {
            return;
        }

        AccountBookAgent currentSession = UserManager.getInstance(mContext).getCurrentSession();
        // 判断当前是否有网络.
        if (NetworkUtils.isNetworkAvailable(mContext)) {

            if (currentSession != null) {
                UserInfo userInfo = currentSession.getUserInfo();
                // Without a token, the session's managers are closed instead of pushed. With a
                // token, all account books are pushed, and the backup progress notice is shown
                // only to logged-in users.
                if (TextUtils.isEmpty(userInfo.getToken())) {
                    currentSession.closeAllManagers();
                } else {
                    if (userInfo.isLogin()) {
                        CloudBackupNotifier.showBackupProgress(mContext);
                    }
                    MMRDataService.startPushAllAccountBooks(mContext);
                }
            }

        } else { //  没有网络只做基本的操作.
            // When offline, the user manager is released and nothing is pushed or closed through
            // the session.
            UserManager.release();
        }
    }
}
