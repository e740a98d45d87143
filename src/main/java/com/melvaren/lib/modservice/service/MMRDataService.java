/*
 * Runs account-book sync and shop management requests one at a time on the IntentService worker
 * thread, and reports each outcome by re-broadcasting the request intent locally with result
 * extras. Static start methods build explicit intents whose action selects a handler in
 * onHandleIntent. Each handler takes the current session from UserManager, calls the agent, may
 * reload role permissions and notify content URIs, then sends the broadcast. The background-sync
 * action runs a long loop that pushes and pulls on backed-off timers while the volatile syncing
 * flag stays true. onStart, on the main thread, drops repeat background-sync requests while one is
 * pending or running; for any other action it clears the flag and interrupts the worker so the
 * queued request can run next.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import java.util.concurrent.TimeUnit;

/**
 * 数据同步服务
 */
public class MMRDataService extends IntentService {

    /**
     * tag
     */
    private static final String TAG = "MMRDataService";

    /**
     * 推送所有本地数据到服务端
     */
    private static final String ACTION_PUSH_ALL_ACCOUNT_BOOK = "action.pushAllAccountBooks";

    /**
     * 刷新本地数据库
     */
    private static final String ACTION_REFRESH_ACCOUNT_BOOK = "action.refreshAccountBook";

    /**
     * 从服务器获取所有账本数据
     */
    private static final String ACTION_CONNECT = "action.connect";

    /**
     * 从后台同步
     */
    private static final String ACTION_SYNC_BACKGROUND = "action.syncBackground";

    /**
     * 停止后台同步
     */
    private static final String ACTION_STOP_SYNC_BACKGROUND = "action.stopSyncBackground";

    /**
     * 切换账本
     */
    private static final String ACTION_SWITCH_ACCOUNT_BOOK = "action.switchAccountBook";

    /**
     * 启用账本
     */
    private static final String ACTION_ENABLE_ACCOUNT_BOOK = "action.enableAccountBook";

    /**
     * 删除账本
     */
    private static final String ACTION_DELETE_ACCOUNT_BOOK = "action.deleteAccountBook";

    /**
     * 退出当前使用的账本
     */
    private static final String ACTION_QUIT_THIS_ACCOUNT_BOOK = "action.quitThisAccountBook";

    /**
     * 成为店长
     */
    public static final String ACTION_BECOME_BOSS = "action.becomeBoss";

    /**
     * 开始后台同步
     */
    public static final String ACTION_BACKGROUND_SYNCING_RESUME = "action.backgroundSyncingResume";

    /**
     * 暂停后台同步
     */
    public static final String ACTION_BACKGROUND_SYNCING_PAUSE = "action.backgroundSyncingPause";

    /**
     * 后台推送成功
     */
    public static final String ACTION_BACKGROUND_PUSHING_SUCCESS = "action.backgroundPushingSuccess";

    /**
     * Input extra holding the target book id; handlers treat a missing or empty value as meaning
     * the current book, or a new shop when enabling.
     */
    public static final String EXTRA_BOOK_ID = "extra.accountBookId";
    /**
     * Result extras written onto the broadcast intent: EXTRA_RESULT is the success flag,
     * EXTRA_RESULT_DESCRIPTION the user-facing text, and EXTRA_AUTHORITY_RESULT is false only when
     * the code is -5.
     */
    public static final String EXTRA_RESULT = "extra.result";
    public static final String EXTRA_AUTHORITY_RESULT = "extra.authorityResult";
    public static final String EXTRA_RESULT_DESCRIPTION = "extra.resultDescription";
    public static final String EXTRA_USER_INFO = "extra.userInfo";

    private LocalBinder binder = new LocalBinder();

    /**
     * The name passed to IntentService names its single worker thread, so intents are handled
     * there one after another in arrival order.
     */
    public MMRDataService() {
        super("MMRDataService");
    }

    /**
     * LocalBinder declares no members, so a bound client receives only a plain Binder handle and
     * must talk to the service through intents.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * 全量推送
     */
    private void handlePushAllAccountBooks(Intent intent) {
        // With no session, or while DbUpgradeService reports running, the sync is skipped and
        // EXTRA_RESULT true is still broadcast, so receivers see no error.
        String tip = "";
        int errorCode = 0;
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        if (accountBookAgent != null && !DbUpgradeService.isRunning(this)) {
            Log.d(TAG, "即将同步,用户ID为: " + accountBookAgent.getUserInfo().getUserId());
            AnalyticsHub.recordEvent("/T/MMRDataService/pushAllAccountBooks/syncbooks", true);
            errorCode = accountBookAgent.syncAllBooks();
            AnalyticsHub.endTimedEvent("/T/MMRDataService/pushAllAccountBooks/syncbooks");
            Log.d(TAG, "同步结束,结果为: " + errorCode);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            // The incoming intent is reused as the broadcast, so receivers listen for the same
            // action that started the request.
            intent.putExtra(EXTRA_USER_INFO, accountBookAgent.getUserInfo());
            tip = buildErrorMessage(errorCode, accountBookAgent.getSyncError());
            // Success means buildErrorMessage returned empty text: code 1 gives "" and so true,
            // while code 0 gives the network message and so false.
            intent.putExtra(EXTRA_RESULT, TextUtils.isEmpty(tip));
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, tip);
            intent.putExtra(EXTRA_AUTHORITY_RESULT, errorCode != -5);
            lbm.sendBroadcast(intent);
        } else {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, true);
            lbm.sendBroadcast(intent);
        }
    }

    /**
     * 刷新本地数据库
     */
    private void handleRefreshAccountBook(Intent intent) {
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        if (accountBookAgent != null && !DbUpgradeService.isRunning(this)) {
            Log.d(TAG, "即将刷新,用户ID为: " + accountBookAgent.getUserInfo().getUserId());
            AnalyticsHub.recordEvent("/T/MMRDataService/refreshAccountBook", true);
            int errorCode = accountBookAgent.syncCurrentBook();
            AnalyticsHub.endTimedEvent("/T/MMRDataService/refreshAccountBook", TimeUnit.SECONDS.toMillis(10));
            Log.d(TAG, "刷新结果为: " + errorCode);
            String errorMsg = "";

            // Code 2 and non-positive codes skip the role reload; a failed reload is turned into
            // -6, so it is reported the same way as losing shop membership.
            if (errorCode > 0 && errorCode != 2) { // 本次刷新成功时重新加载权限信息
                boolean refreshResult = RolePermissions.refreshRole(this);

                if (refreshResult) {
                    ProviderContracts.notifyAllChanged(this);
                } else {
                    errorCode = -6;
                }
            }

            // 处理错误
            if (errorCode == -5) { // 用户在其他设备登录
                getContentResolver().notifyChange(ProviderContracts.UserInfo.getUserInfoUri(this.getPackageName()), null);
            } else if (errorCode == -6) { // 已不是店铺成员
                // Prefers a message naming the shop; the generic text below covers a missing
                // service manager or book info.
                ServiceManager serviceManager = accountBookAgent.getCurrentServiceManager();
                if (serviceManager != null) {
                    BookInfo accountBookInfo = serviceManager.getBookInfoService().getBookInfo();
                    if (accountBookInfo != null) {
                        errorMsg = String.format("您已不是店铺[%s]的一员,请联系店长咨询", accountBookInfo.getBookName());
                    }
                }
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = "您已不是此店铺的一员,请联系店长咨询.";
                }
                // Notifying the account-book URI lets observers reload the shop list after
                // membership is lost.
                getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(this.getPackageName()), null);
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            // buildErrorMessage runs only when no -6 text was set; for -5 it supplies the
            // logged-in-elsewhere message, and for most positive codes it returns "", which marks
            // success.
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = buildErrorMessage(errorCode, accountBookAgent.getSyncError());
            }
            intent.putExtra(EXTRA_RESULT, TextUtils.isEmpty(errorMsg));
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, errorMsg);
            intent.putExtra(EXTRA_AUTHORITY_RESULT, errorCode != -5);
            lbm.sendBroadcast(intent);
        } else {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, true);
            lbm.sendBroadcast(intent);
        }
    }

    /**
     * Maps a sync result code to user-facing text, where empty text means success; positive codes
     * other than 3 and 10 give "". The specific negative codes are tested before the general
     * non-positive branch, so they never reach it.
     */
    private String buildErrorMessage(int errorCode, RequestConfig requestError) {
        String errorMsg = "";
        if (errorCode == 3) {
            errorMsg = "您的手机时间有误，请及时修改。";
        } else if (errorCode == -5) {
            errorMsg = "您的账号已在其他设备登录,请重新登录.";
        } else if (errorCode == -120) {
            errorMsg = "您的本地数据异常,请联系客服";
        } else if (errorCode == 10) {
            errorMsg = "店铺数据校验失败,请重试";
        } else if (errorCode == -140) {
            errorMsg = "店铺数据不匹配,请尝试重新登录";
        } else if (errorCode == -6) {
            errorMsg = "您已不是此店铺的一员,请联系店长咨询";
        } else if (errorCode == -7) {
            errorMsg = "当前同步人数过多,请稍候再试";
        } else if (errorCode <= 0) {
            // For other codes at or below zero, the request's message is used when its status is
            // not "success" (compared ignoring case); otherwise code -1 gives "请检查网络连接,稍候再试(-1).".
            if (requestError != null && !"success".equalsIgnoreCase(requestError.getStatus())) {
                errorMsg = requestError.getMessage();
            }
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "请检查网络连接,稍候再试(" + errorCode + ").";
            }
        }
        return errorMsg;
    }

    /**
     * 从服务器获取所有账本数据
     */
    private void handleConnect(Intent intent) {
        // Without a session, result stays false and the description stays empty.
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        boolean result = false;
        String message = "";
        if (accountBookAgent != null) {
            // reconnectBooks runs only after the book list sync succeeds; either failure yields
            // the same message.
            result = accountBookAgent.syncBookList();

            if (result) {
                result = accountBookAgent.reconnectBooks(this);
            }

            if (!result) {
                message = "更新店铺列表失败";
            }
        }
        // The account-book URI is notified only on full success.
        if (result) {
            getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(this.getPackageName()), null);
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, message);
        lbm.sendBroadcast(intent);
    }

    /**
     * Uses ManifestOperateService's own intent factory to stop it; it is called before a book
     * switch.
     */
    private void stopManifestService() {
        Intent stopIntent = ManifestOperateService.createIntent(this);
        stopService(stopIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Recorded so onStart can interrupt this thread to end a running background loop.
        workerThread = Thread.currentThread();
        // Clears any interrupt left by an earlier onStart, so a stale interrupt cannot cut short
        // the first sleep of the next background loop.
        Thread.interrupted();

        String action = intent.getAction();
        if (ACTION_SWITCH_ACCOUNT_BOOK.equals(action)) {
            stopManifestService(); // 切换账本时停止 ManifestOperateService
            handleSwitchAccountBook(intent);
            // Called from the worker, this passes through onStart; syncing was cleared by the
            // switch request, so the new sync intent is queued to run after this one.
            startSyncBackground(this); // 启动后台同步
        } else if (ACTION_PUSH_ALL_ACCOUNT_BOOK.equals(action)) {
            handlePushAllAccountBooks(intent);
        } else if (ACTION_REFRESH_ACCOUNT_BOOK.equals(action)) {
            handleRefreshAccountBook(intent);
            startSyncBackground(this); // 启动后台同步
        } else if (ACTION_CONNECT.equals(action)) {
            handleConnect(intent);
        } else if (ACTION_SYNC_BACKGROUND.equals(action)) {
            Log.d(TAG, "syncBackground start");
            handleSyncBackground(intent);
            // Clearing the flag after the loop lets the next background request be queued instead
            // of dropped by onStart.
            syncing = false;
        } else if (ACTION_STOP_SYNC_BACKGROUND.equals(action)) {
            // 停止后台同步已在 onStart 中处理
        } else if (ACTION_QUIT_THIS_ACCOUNT_BOOK.equals(action)) {
            handleQuitAccountBook(intent);
        } else if (ACTION_ENABLE_ACCOUNT_BOOK.equals(action)) {
            handleEnableAccountBook(intent);
        } else if (ACTION_DELETE_ACCOUNT_BOOK.equals(action)) {
            handleDeleteAccountBook(intent);
        } else if (ACTION_BECOME_BOSS.equals(action)) {
            handleBecomeBoss(intent);
        }
    }

    /**
     * 处理成为店长的逻辑
     */
    private void handleBecomeBoss(Intent intent) {
        boolean result = false;
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        if (accountBookAgent != null) {
            // EXTRA_RESULT reflects only updateMemberRoles; the outcome of the role reload below
            // is not used.
            result = accountBookAgent.updateMemberRoles(true);
            if (result) {
                RolePermissions.refreshRole(this);
            }
        }
        intent.putExtra(EXTRA_RESULT, result);
        // The description is always empty, even on failure.
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, "");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * 处理删除账本的逻辑
     */
    private void handleDeleteAccountBook(Intent intent) {
        boolean result = false;
        String errorMsg = "";
        // Network is checked before the session, so an offline device gets the network message
        // even when no one is logged in.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
            if (accountBookAgent != null) {
                String bookToken = intent.getStringExtra(EXTRA_BOOK_ID);
                // A missing or empty id deletes the current shop, which is the path
                // startDeleteCurrentAccountBook takes.
                if (TextUtils.isEmpty(bookToken)) {
                    result = accountBookAgent.deleteCurrentShop();
                } else {
                    result = accountBookAgent.deleteShop(bookToken);
                }
                if (!result) {
                    // The agent's own error text is preferred, and the generic text is used only
                    // when that is empty.
                    errorMsg = accountBookAgent.getErrorMessage();
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "删除失败.";
                    }
                }
            } else {
                errorMsg = "请先登录店汇账号";
            }
        } else {
            errorMsg = "请打开网络后重试";
        }
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, errorMsg);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * 处理启用账本的逻辑
     */
    private void handleEnableAccountBook(Intent intent) {
        boolean result = false;
        String errorMsg = "";

        // Read before the network check because the id also decides the follow-up steps after a
        // success.
        String bookToken = intent.getStringExtra(EXTRA_BOOK_ID);
        if (NetworkUtils.isNetworkAvailable(this)) {
            AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
            if (accountBookAgent != null) {
                // An empty id takes the migrate path, which the messages below treat as creating a
                // new shop; otherwise the shop with that id is joined.
                if (TextUtils.isEmpty(bookToken)) {
                    result = accountBookAgent.migrateAccountBooks(this);
                } else {
                    result = accountBookAgent.joinAccountBookByWindow(this, bookToken);
                }
                if (!result) {
                    errorMsg = accountBookAgent.getErrorMessage();
                    if (TextUtils.isEmpty(errorMsg)) {
                        if (TextUtils.isEmpty(bookToken)) {
                            errorMsg = "创建新店铺失败.";
                        } else {
                            errorMsg = "启用店铺失败";
                        }
                    }
                }
            } else {
                errorMsg = "请先登录店汇账号";
            }
        } else {
            errorMsg = "请打开网络后重试";
        }

        if (result) {
            // A new shop needs roles reloaded before use; if the reload fails, the overall result
            // becomes false even though the shop was created.
            if (TextUtils.isEmpty(bookToken)) { // 新店铺
                if (RolePermissions.refreshRole(this)) {
                    ProviderContracts.notifyAllChanged(this);
                } else {
                    result = false;
                    errorMsg = "初始化权限失败";
                }
            } else { // 老店铺
                // An existing shop only needs the shop list observers notified.
                getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(this.getPackageName()), null);
            }
        }
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, errorMsg);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * 退出店铺的逻辑
     */
    private void handleQuitAccountBook(Intent intent) {
        boolean result = false;
        String errorMessage = "";
        if (NetworkUtils.isNetworkAvailable(this)) {
            AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
            if (accountBookAgent != null) {
                // Follows the same pattern as delete: network first, then session, and the agent's
                // message before the generic one.
                result = accountBookAgent.exitCurrentAccountBooks();
                if (!result) {
                    errorMessage = accountBookAgent.getErrorMessage();
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = "退店失败.";
                    }
                }
            } else {
                errorMessage = "请先登录店汇账号";
            }
        } else {
            errorMessage = "请打开网络后重试";
        }
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, errorMessage);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * 处理后台同步的逻辑
     */
    private void handleSyncBackground(Intent intent) {
        // When the gate fails, success is broadcast without entering the loop.
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        if (accountBookAgent != null && !DbUpgradeService.isRunning(this)) {
            Log.d(TAG, "syncBackground,用户ID为: " + accountBookAgent.getUserInfo().getUserId());
            // backoff and bgBackoff are multipliers on the pull and push intervals; failures raise
            // them and successes lower them toward 1.
            int backoff = 1;// 初始backoff
            int bgBackoff = 1;
            final long initPushInterval = TimeUnit.MINUTES.toMillis(2);// 推送成功后面两分钟推送
            final long initPullInterval = TimeUnit.HOURS.toMillis(3);// 拉取成功后面3小时拉取
            long currentTimeMillis = System.currentTimeMillis();
            long backgroundPushRequestMillis = currentTimeMillis + initPushInterval;
            long backgroundPullRequestMillis = currentTimeMillis + initPullInterval;

            // Starting at 1 lets shouldContinueSync pass before any sync runs; if the loop never
            // runs, buildErrorMessage(1) returns "".
            int errorCode = 1;

            Log.d(TAG, "syncBackground can sync: " + syncing);
            // Rechecked on every pass; leaving through this condition keeps the last errorCode for
            // the report below.
            while (syncing && !TextUtils.isEmpty(accountBookAgent.getCurrentBookId()) && !DbUpgradeService.isRunning(this) && NetworkUtils.isNetworkAvailable(this)) {
                // A resume broadcast starts each pass and a pause broadcast comes before each
                // sleep, so listeners can show an active state.
                broadcastSyncResume();
                long timeMillis = System.currentTimeMillis();

                // On the first pass the deadlines are 2 minutes and 3 hours ahead, so nothing runs
                // and the loop sleeps about 2 minutes.
                if (syncing && backgroundPushRequestMillis <= timeMillis) {// 循环推送超时了，再次推送
                    AnalyticsHub.recordEvent("/T/MMRDataService/pushBackground", true);
                    errorCode = accountBookAgent.syncCurrentBookAuto();
                    AnalyticsHub.endTimedEvent("/T/MMRDataService/pushBackground");
                    // Two failed pushes take bgBackoff from 1 to 3, so the next push comes 6
                    // minutes later; a success then lowers it to 2, or 4 minutes, and never below
                    // 1.
                    if (errorCode < 0) {// 推送失败
                        // 失败时延长等待时间
                        bgBackoff++;
                    } else {
                        broadcastPushSuccess();
                        bgBackoff--;
                        if (bgBackoff < 1) bgBackoff = 1;
                    }

                    timeMillis = System.currentTimeMillis();
                    // The deadline counts from the time after the call, so a slow sync does not
                    // shorten the next wait.
                    backgroundPushRequestMillis = timeMillis + initPushInterval * bgBackoff;
                }

                // Stops before the pull when the code is -5, -6 or -120, or when onStart cleared
                // the flag.
                if (!shouldContinueSync(errorCode)) {
                    break;
                }

                if (syncing && backgroundPullRequestMillis <= timeMillis) {// 循环拉取超时了，再次拉取
                    AnalyticsHub.recordEvent("/T/MMRDataService/pullBackground", true);
                    // One failed pull raises the next pull interval from 3 to 6 hours; each
                    // success lowers it by 3 hours, down to the 3-hour floor.
                    errorCode = accountBookAgent.syncCurrentBookAsync();
                    AnalyticsHub.endTimedEvent("/T/MMRDataService/pullBackground");
                    if (errorCode < 0) {// 拉取失败
                        // 失败时延长等待时间
                        backoff++;
                    } else {
                        backoff--;
                        if (backoff < 1) backoff = 1;
                    }

                    timeMillis = System.currentTimeMillis();
                    backgroundPullRequestMillis = timeMillis + initPullInterval * backoff;

                    // Uses the same changed-data test as a refresh, so observers reload only after
                    // a pull that brought changes.
                    if (errorCode > 0 && errorCode != 2) {
                        ProviderContracts.notifyAllChanged(this); //有数据更改，向ContentResolver发送更新数据通知
                    }

                }

                if (!shouldContinueSync(errorCode)) {
                    break;
                }

                // 计算下次更新同步时间
                broadcastSyncPause();
                // The loop sleeps until the earlier of the two deadlines. Math.max keeps the value
                // passed to sleep non-negative, so a deadline that has already passed runs at once.
                long nextRequestInterval = Math.min(backgroundPushRequestMillis, backgroundPullRequestMillis);
                long sleepTime = Math.max(0, nextRequestInterval - timeMillis);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    if (Thread.interrupted()) {
                        Log.d(TAG, "syncBackground sleep interrupt");
                    }
                    break;
                }
            }

            // Reports the last code from the loop, using the same message rules as a refresh.
            String errorMessage = "";
            if (errorCode == -5) { // 在其他设备登录了
                getContentResolver().notifyChange(ProviderContracts.UserInfo.getUserInfoUri(this.getPackageName()), null);
            } else if (errorCode == -6) {
                // A missing service manager gets its own message instead of the membership text.
                ServiceManager serviceManager = accountBookAgent.getCurrentServiceManager();
                if (serviceManager == null) {
                    errorMessage = "无法加载店铺数据";
                } else {
                    BookInfo accountBookInfo = serviceManager.getBookInfoService().getBookInfo();
                    if (accountBookInfo != null) {
                        errorMessage = String.format("您已不是店铺[%s]的一员,请联系店长咨询", accountBookInfo.getBookName());
                    } else {
                        errorMessage = "您已不是此店铺的一员,请联系店长咨询. 将为您切换至其他店铺";
                    }
                }
                getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(this.getPackageName()), null);
            }
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = buildErrorMessage(errorCode, accountBookAgent.getSyncError());
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            // Success also needs a current book id: a loop that ended because the book id became
            // empty, with code 1, reports false with an empty description.
            intent.putExtra(EXTRA_RESULT, TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(accountBookAgent.getCurrentBookId()));
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, errorMessage);
            intent.putExtra(EXTRA_AUTHORITY_RESULT, errorCode != -5);
            lbm.sendBroadcast(intent);
        } else {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, true);
            lbm.sendBroadcast(intent);
        }
    }

    /**
     * Returns false when syncing was cleared or the code is -5, -6 or -120; other negative codes
     * only raise the backoff.
     */
    private boolean shouldContinueSync(int errorCode) {
        return syncing && errorCode != -5 && errorCode != -6 && errorCode != -120;
    }

    /**
     * Status broadcasts use the public action constants and carry no extras, unlike the
     * per-request result broadcasts.
     */
    private void broadcastSyncResume() {
        Intent intent = new Intent(ACTION_BACKGROUND_SYNCING_RESUME);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    private void broadcastSyncPause() {
        Intent intent = new Intent(ACTION_BACKGROUND_SYNCING_PAUSE);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * Sent after each successful background push, with EXTRA_RESULT set to true.
     */
    private void broadcastPushSuccess() {
        Intent intent = new Intent(ACTION_BACKGROUND_PUSHING_SUCCESS);
        intent.putExtra(EXTRA_RESULT, true);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * 是否允许后台同步
     */
    private volatile boolean syncing = false;
    /**
     * Set in onHandleIntent; onStart interrupts it only while the volatile syncing flag, written
     * on the main thread and read by the loop, is also true.
     */
    private Thread workerThread = null;

    /**
     * 处理切换账本的逻辑
     */
    private void handleSwitchAccountBook(Intent intent) {
        String message = "";
        // A missing extra passes null on to needsAccountBookSwitch.
        String accountBookId = intent.getStringExtra(EXTRA_BOOK_ID);
        boolean result = needsAccountBookSwitch(accountBookId);
        if (result) {
            // Roles are reloaded for the newly selected book; only when that succeeds are all
            // observers notified.
            result = RolePermissions.refreshRole(this);
            if (!result) {
                message = "权限初始化失败";
            } else {
                ProviderContracts.notifyAllChanged(this);
            }
        } else {
            message = "无法切换到此店铺";
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, message);
        lbm.sendBroadcast(intent);
    }

    /**
     * Returns true if the id is already the current book, or if it is opened as the current book
     * with a different, non-null service manager. If there is no logged-in agent it returns false.
     */
    public boolean needsAccountBookSwitch(String accountBookId) {
        boolean result = false;
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        if (accountBookAgent != null) {
            // The current id is compared first, so choosing the book already in use needs no
            // service manager to be opened.
            result = accountBookAgent.getCurrentBookId().equals(accountBookId);
            if (!result) {
                ServiceManager oldManager,
                        newManager;
                oldManager = accountBookAgent.getCurrentServiceManager();
                newManager = accountBookAgent.openServiceManager(accountBookId);
                // The managers are compared by reference, so getting back the same instance counts
                // as no switch.
                result = newManager != null && oldManager != newManager;
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same LocalBinder instance is returned to every client.
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Runs on the main thread for every startService call, before the intent reaches the
        // worker queue.
        String action = intent.getAction();
        // Computed before syncing changes, so it reflects whether a background loop was already
        // pending or running.
        boolean running = syncing && workerThread != null;

        if (ACTION_SYNC_BACKGROUND.equals(action)) {
            // The flag is set before the check, so a running loop keeps going; if one is running,
            // this intent is not queued and gets no result broadcast of its own.
            syncing = true;
            if (!running) {
                super.onStart(intent, startId);
            }
        } else {
            // The intent is queued first; then the flag is cleared and the worker interrupted, so
            // the loop exits and this request runs next.
            super.onStart(intent, startId);
            syncing = false;
            if (running) { //后台服务正在运行
                workerThread.interrupt();
            }
        }
    }

    // ================================static

    /**
     * 启动推送
     */
    public static void startPushAllAccountBooks(Context context) {
        // Each static starter builds an explicit intent and goes through onStart, so any starter
        // except startSyncBackground also stops a running background loop.
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_PUSH_ALL_ACCOUNT_BOOK);
        context.startService(service);
    }

    /**
     * 启动刷新
     */
    public static void startRefreshAccountBook(Context context) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_REFRESH_ACCOUNT_BOOK);
        context.startService(service);
    }

    /**
     * 同步账本
     */
    public static void startConnect(Context context) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_CONNECT);
        context.startService(service);
    }

    /**
     * 后台同步
     */
    public static void startSyncBackground(Context context) {
        // Ignored while a background loop is pending or running, because onStart does not queue
        // it.
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_SYNC_BACKGROUND);
        context.startService(service);
    }

    /**
     * 停止后台同步
     */
    public static void requestStopSyncBackground(Context context) {
        // The handler does nothing for this action; clearing the flag and interrupting the loop
        // happen in onStart.
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_STOP_SYNC_BACKGROUND);
        context.startService(service);
    }

    /**
     * 切换账本
     */
    public static void startSwitchAccountBook(Context context, String accountBookId) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_SWITCH_ACCOUNT_BOOK);
        service.putExtra(EXTRA_BOOK_ID, accountBookId);
        context.startService(service);
    }

    /**
     * 启用账本(不带店铺ID时创建新店铺)
     */
    public static void startEnableCurrentAccountBook(Context context) {
        // Leaves out EXTRA_BOOK_ID, so the handler takes the empty-id path that migrates books
        // into a new shop.
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_ENABLE_ACCOUNT_BOOK);
        context.startService(service);
    }

    /**
     * 启用账本
     */
    public static void startEnableAccountBook(Context context, String accountBookId) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_ENABLE_ACCOUNT_BOOK);
        service.putExtra(EXTRA_BOOK_ID, accountBookId);
        context.startService(service);
    }

    /**
     * 删除账本
     */
    public static void startDeleteCurrentAccountBook(Context context) {
        // Leaves out EXTRA_BOOK_ID, so the handler deletes the current shop.
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_DELETE_ACCOUNT_BOOK);
        context.startService(service);
    }

    /**
     * 删除账本
     */
    public static void startDeleteAccountBook(Context context, String accountBookId) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_DELETE_ACCOUNT_BOOK);
        service.putExtra(EXTRA_BOOK_ID, accountBookId);
        context.startService(service);
    }

    /**
     * 退出当前使用的账本
     */
    public static void startQuitAccountBook(Context context) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_QUIT_THIS_ACCOUNT_BOOK);
        context.startService(service);
    }

    /**
     * 成为店长
     */
    public static void startBecomeBoss(Context context) {
        Intent service = new Intent(context, MMRDataService.class);
        service.setAction(ACTION_BECOME_BOSS);
        context.startService(service);
    }
}
