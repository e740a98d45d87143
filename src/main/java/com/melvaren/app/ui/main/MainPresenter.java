/*
 * Drives the main screen's lifecycle: init keeps the CPU awake and starts the account book upgrade
 * check, and the outcome arrives later as the "action.upgradeFinish" local broadcast. On success,
 * role permissions are refreshed off the calling thread, printing is bound to the current book,
 * the main page is shown and background services start. Other local broadcasts re-evaluate the
 * page layout, prompt for login, online upgrade or joining a book, or restart services after a
 * book change. Destroying the view releases the wake lock, stops services and, when the checks in
 * startExitSync pass, pushes account book data to the server.
 */
package com.melvaren.app.ui.main;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.application.MMRService;
import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.helper.WakeLockHelper;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.service.SoundPlayService;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.service.DbUpgradeService;
import com.melvaren.lib.modservice.service.IMService;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.lib.modservice.sync.SyncStates;
import com.melvaren.lib.webserver.HeartbeatService;
import com.melvaren.lib.webserver.MMRWebService;
import com.melvaren.sync.SyncAgentStrategy;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import java.util.concurrent.Callable;

public final class MainPresenter extends AbsPresenter {

    /**
     * Acquired in init and released both when the upgrade finishes and in onDestroyView, so
     * releaseWakeLock is reached on both paths.
     */
    private final WakeLockHelper mWakeLockHelper;
    private MainView view;

    public MainPresenter(MainView view) {
        super(view);
        this.view = view;
        mWakeLockHelper = new WakeLockHelper();
    }

    /**
     * 初始化页面
     */
    public final void init() {
        // The wake lock is taken before DbUpgradeService starts so the CPU stays awake during the
        // upgrade check; the wake lock is not released here but when onLocalReceive handles the
        // upgrade-finished broadcast.
        AnalyticsHub.startSession();
        // 保存第一次打开主页面标志
        new MmrPrefs(this.mContext).setFirstTime(false);

        // 保持CPU唤醒
        mWakeLockHelper.acquireWakeLock(this.mContext.getApplicationContext(), MainPresenter.class.getSimpleName());

        // 开始检测帐套升级
        DbUpgradeService.start(this.mContext);
    }

    /**
     * 初始化权限信息
     */
    private void initPermission() {
        // Without a view there is nowhere to show the page or the error, so no refresh work is
        // started at all.
        if (view == null) {
            return;
        }
        final UserManager manager = UserManager.getInstance(mContext);
        Observable.fromCallable(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // 刷新角色, 失败时退出当前帐套后重试
                        boolean isRefreshed = false;
                        // Retries until a refresh succeeds; each failure exits the current books,
                        // and the loop repeats only while a session with a service manager still
                        // exists. Example: the first refresh fails, the session's service manager
                        // is null, so the loop breaks with isRefreshed false.
                        while (!isRefreshed) {
                            isRefreshed = RolePermissions.refreshRole(mContext);
                            if (isRefreshed) {
                                // isRefreshed is now true, so continue re-tests the loop condition
                                // and the loop ends.
                                continue;
                            }
                            AccountBookAgent userAgent = manager.getCurrentSession();
                            if (userAgent != null) {
                                userAgent.exitCurrentAccountBooks();
                            }
                            // The empty branch means another refresh attempt; only a missing
                            // session or service manager stops retrying.
                            if (userAgent != null && userAgent.getCurrentServiceManager() != null) {
                            } else {
                                break;
                            }
                        }
                        // Only reached false through the break; throwing routes the failure to the
                        // error consumer, which shows the permission error.
                        if (!isRefreshed) {
                            throw new ServiceException("权限初始化失败");
                        }
                        return isRefreshed;
                    }
                })
                .compose(this.<Boolean>applySchedulers())
                .compose(this.<Boolean>bindToPresenter())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // The current book id from the session keys both the pending sync task id
                        // and the print manager binding.
                        AccountBookAgent userAgent = manager.getCurrentSession();
                        // 设置同步序号
                        SyncAgentStrategy.setPendingTaskId(AppPreferences.getPreserveMonth(userAgent.getCurrentBookId()));

                        // 打印管理绑定当前店铺, 每个主页面都需要(店员没有老板首页)
                        DevicePrintManager.getInstance().init(mContext, userAgent.getCurrentBookId());
                        // 设置打印名称
                        BookMember bookMember = userAgent.getCurrentMember();
                        // Without a current member setShopName is skipped.
                        if (bookMember != null) {
                            DevicePrintManager.getInstance().setShopName(bookMember.getDisplayName());
                        }

                        // 显示主页面显示
                        showMainView();
                        // 开始后台服务
                        startBackgroundService();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Any error from the refresh chain, including the ServiceException thrown
                        // above, ends up here.
                        if (view != null) {
                            view.showPermissionError();
                        }
                    }
                });
    }

    /**
     * 显示主页面
     */
    private void showMainView() {
        // Parts of the page stay hidden unless the current role is privileged or the user is a
        // super admin; e.g. an ordinary role yields updateMainView(true, isMainPage).
        boolean isHidden = true;
        String accountBooksId = getCurBookInfo().accountBooksId;
        // The main page type is looked up per account book id and user id, so the same user can
        // see different layouts in different books.
        boolean isMainPage = AppPreferences.isMainPageType(accountBooksId, getUserInfo().getUserId());
        if (RolePermissions.isCurrentRolePrivileged() || RolePermissions.isSuperAdmin()) {
            isHidden = false;
        }
        if (view != null) {
            view.updateMainView(isHidden, isMainPage);
        }
    }

    /**
     * 开始服务
     */
    private void startBackgroundService() {
        // 开始服务
        MMRService.start(this.mContext);

        IMService.start(this.mContext);

        // 开启后台同步服务
        // 正在升级时不执行后台同步
        if (!DbUpgradeService.isRunning(this.mContext)) {
            MMRDataService.startSyncBackground(this.mContext);
        }

        if (DeviceTypeChecker.isTypeOne()) {
            // 开启心跳服务
            HeartbeatService.startHeartbeat(this.mContext);
        }
    }

    /**
     * Called from onDestroyView after services are stopped. Pushes all account books only when the
     * device is neither a cash register nor matched by isAny, no upgrade is running, the network
     * is available and a session exists; with network but no session nothing happens, and without
     * network UserManager is released instead.
     */
    private void startExitSync() {
        // 将数据推送到服务器
        if (!DeviceTypeChecker.isCashRegister() && !DeviceTypeChecker.isAny()
                && !DbUpgradeService.isRunning(this.mContext)) {
            if (NetworkUtils.isNetworkAvailable(this.mContext)) {
                UserManager userManager = UserManager.getInstance(mContext);
                if (userManager.getCurrentSession() != null) {
                    MMRDataService.startPushAllAccountBooks(this.mContext);
                }
            } else {
                // 释放资源
                UserManager.release();
            }
        }
    }

    /**
     * 关闭服务
     */
    private void stopBackgroundService() {
        // 停止消息服务
        IMService.stop(this.mContext);

        // 停止帐套升级服务
        DbUpgradeService.stop(this.mContext);

        // 停止心跳服务
        this.mContext.stopService(new Intent(this.mContext, HeartbeatService.class));

        // 停止Web服务
        MMRWebService.stop(this.mContext);

        // 停止语音服务
        SoundPlayService.stopSoundService(this.mContext);

        // 断开蓝牙连接
        BluetoothDeviceManager.getInstance().disconnectAll();

        // 停止后台同步数据服务
        MMRDataService.requestStopSyncBackground(this.mContext);
    }

    /**
     * Order matters: services are stopped before the exit push is requested, and the superclass
     * teardown runs last.
     */
    @Override
    public void onDestroyView() {
        // 释放WakeLock
        mWakeLockHelper.releaseWakeLock();

        // 关闭后台服务
        stopBackgroundService();

        // 退出时同步数据
        startExitSync();
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // Every handled action either calls the view or leads to it, so nothing is processed once
        // the view is gone.
        if (view == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The cases here must match the actions returned by registerLocalReceivers; anything else
        // falls to default and is ignored.
        switch (action) {
            case "action.upgradeFinish": {
                // 进行权限设置, 并开启后台服务
                mWakeLockHelper.releaseWakeLock();

                // Missing extras default to false, so an intent without extra.result is treated as
                // a failed upgrade.
                boolean result = intent.getBooleanExtra("extra.result", false);
                String desc = intent.getStringExtra("extra.resultDescription");
                boolean needLogin = intent.getBooleanExtra("extra.needLogin", false);

                // On success the view gets empty uid and description and permissions are
                // initialised; on failure a login requirement takes precedence over showing the
                // error description.
                if (result) {
                    view.showUpgradeResult(true, "", "");
                    initPermission();
                } else {
                    String userId = getUserInfo().getUserId();
                    if (needLogin) {
                        // 升级后登录
                        view.showLoginPrompt(userId);
                    } else {
                        String realDesc = desc;
                        // TextUtils.isEmpty is true for both null and "", so either gets the
                        // default failure message.
                        if (TextUtils.isEmpty(desc)) {
                            realDesc = "数据升级失败.请尝试重新打开应用";
                        }
                        view.showUpgradeResult(false, userId, realDesc);
                    }
                }
                break;
            }
            case "action.needOnlineUpgrade": {
                view.showOnlineUpgradePrompt();
                break;
            }
            case "action.activateBossRoleFinished":
                // 激活店长角色完成后更新主页, 否则提示加入帐套
                String accountBooksId = getCurBookInfo().accountBooksId;
                // Uses the same per-book, per-user preference as showMainView; when no main page
                // type is stored the user is asked to join a book instead.
                if (AppPreferences.isMainPageType(accountBooksId, getUserInfo().getUserId())) {
                    showMainView();
                } else {
                    view.showJoinAccountPrompt();
                }
                break;
            case "action.switchMainPageType":
                showMainView();
                break;
            case "action.requestUserInfo":
                // 请求到用户信息结束
                if (!intent.getBooleanExtra("extra.result", false)) {
                    String desc = intent.getStringExtra("extra.resultDescription");
                    ToastUtils.showShortToast(mActivity, desc);
                }
                break;
            // Both actions fall through to the same handling: the page is re-evaluated and
            // background services are started again for the now-current book.
            case "action.switchAccountBook":
            case "action.joinAccountBook":
                showMainView();
                startBackgroundService();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        // Each action listed has a case in onLocalReceive; an action added to only one of the two
        // places is either never delivered or silently ignored.
        return new String[]{
                "action.needOnlineUpgrade",// 需要从老版本升级到新版本
                "action.upgradeFinish",// 升级完成
                "action.activateBossRoleFinished",// 激活店长角色完成
                "action.switchMainPageType",// 切换主页显示
                "action.requestUserInfo",// 请求用户信息完成
                "action.switchAccountBook",// 切换帐套(数据库打开和关闭)
                "action.joinAccountBook",// 加入帐套
        };
    }

    /**
     * 启动同步
     */
    public final void startSync() {
        // Emitted Integer values are discarded by NoopConsumer; only errors surface, as a toast
        // built by msgOrError with the fallback text.
        SyncStates.Companion.observeSync(mContext, true)
                .compose(this.<Integer>applySchedulers())
                .compose(this.<Integer>bindToPresenter())
                .subscribe(NoopConsumer.instance, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        ToastUtils.showShortToast(mContext, msgOrError(throwable, "同步失败"));
                    }
                });
    }

    /**
     * Callbacks the presenter drives; calls into it in this class are guarded by null checks on
     * the view.
     */
    public interface MainView extends BaseView {
        /**
         * 提示用户重新登录
         *
         * @param uid 用户ID
         */
        void showLoginPrompt(String uid);

        /**
         * 提醒在线更新
         */
        void showOnlineUpgradePrompt();

        /**
         * 显示数据升级结果
         *
         * @param result 是否升级成功
         * @param uid    用户ID
         * @param desc   结果描述
         */
        void showUpgradeResult(boolean result, String uid, String desc);

        /**
         * 权限初始化失败
         */
        void showPermissionError();

        /**
         * 显示提醒加入店铺的对话框
         */
        void showJoinAccountPrompt();

        /**
         * 更新主页面
         */
        void updateMainView(boolean hidden, boolean isMainPage);
    }
}
