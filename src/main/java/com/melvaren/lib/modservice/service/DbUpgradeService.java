/*
 * Runs a data upgrade for every account book of the current session and reports one combined
 * result. onCreate builds one UpgradeThread per book id on a helper thread, then posts to the
 * main-thread resultHandler, which records the threads and starts them. Each thread syncs its book
 * through a BackupManager and sends numbered messages back to resultHandler. Codes 0 and 1 count
 * pendingCount down and broadcast action.upgradeFinish when it reaches zero. Code 2 asks for an
 * online upgrade, code 3 asks for a re-login, and code 4 removes a finished thread, stopping the
 * service when none remain.
 */
package com.melvaren.lib.modservice.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.sync.BackupManager;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据升级服务
 */
public class DbUpgradeService extends Service {

    /**
     * Books whose first sync result has not yet arrived. It is set to the book count in onCreate
     * and decremented by finishIfDone, so the finish broadcast goes out once, on reaching zero,
     * possibly while threads are still processing history partitions.
     */
    private int pendingCount;
    /**
     * Filled and emptied only on the main thread, so the list needs no lock.
     */
    private List<Thread> upgradeThreads = new ArrayList<>();
    /**
     * Network availability, sampled once in onCreate before any thread is built and handed to each
     * BackupManager.
     */
    private boolean needsOnlineUpgrade = false;

    /**
     * 启动服务
     *
     * @param context Context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DbUpgradeService.class);
        context.startService(intent);
    }

    /**
     * 停止服务
     *
     * @param context Context
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, DbUpgradeService.class);
        context.stopService(intent);
    }

    /**
     * 服务是否运行
     *
     * @param context Context
     * @return 是否运行
     */
    public static boolean isRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are inspected, so a match beyond that count reads as
        // not running.
        List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(30);
        if (running == null || running.isEmpty()) {
            return false;
        }

        for (int i = 0; i < running.size(); i++) {
            String name = running.get(i).service.getClassName();
            if (name.equals(DbUpgradeService.class.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 绑定Service
     *
     * @param intent 意图
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 创建服务回调
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // 网络是否可用
        needsOnlineUpgrade = NetworkUtils.isNetworkAvailable(this);

        // 获取每个账本的数据升级管理类
        AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
        if (session == null) {
            // With no session or no books there is nothing to upgrade, and no finish broadcast is
            // sent.
            stopSelf();
        } else {
            final List<String> bookIds = session.listBookIds();
            if (bookIds.isEmpty()) {
                stopSelf();
            } else {
                // Set before any thread exists so that no result can decrement it early. Example:
                // three books give 3, and the broadcast fires on the third result.
                pendingCount = bookIds.size();
                // The UpgradeThread constructors open book databases, so they run off the main
                // thread. Adding and starting the threads is posted back through resultHandler,
                // which keeps upgradeThreads on the main thread only.
                new Thread(() -> {
                    final List<Thread> threads = new ArrayList<>();
                    for (String bookId : bookIds) {
                        threads.add(new UpgradeThread(session, bookId));
                    }
                    resultHandler.post(() -> {
                        for (Thread thread : threads) {
                            upgradeThreads.add(thread);
                            thread.start();
                        }
                    });
                }).start();
            }
        }
    }

    /**
     * 销毁服务回调
     */
    @Override
    public void onDestroy() {
        // Clearing the queue first also drops a start runnable that has not yet run, so no thread
        // starts after destruction; the threads already started are then interrupted.
        resultHandler.removeCallbacksAndMessages(null);

        for (Thread thread : upgradeThreads) {
            thread.interrupt();
        }

        super.onDestroy();
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the service, which is
     * the main thread. Its success, description and intent fields accumulate across the messages
     * from all books, so the last failure's description wins.
     */
    private Handler resultHandler = new Handler() {

        /** 升级完成结果extra*/
        Intent intent = new Intent("action.upgradeFinish");
        /** 升级结果*/
        boolean success = true;
        /** 升级结果描述*/
        String description = "";

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    finishIfDone();
                    break;

                case 1:
                    this.success = false;
                    // One failure flips the shared result to false, and later successes don't
                    // restore it.
                    this.description = (String) msg.obj;
                    finishIfDone();
                    break;

                case 2:
                    LocalBroadcastManager.getInstance(DbUpgradeService.this).sendBroadcast(new Intent("action.needOnlineUpgrade"));
                    break;

                case 3:
                    // Only adds extras; finishIfDone sends the broadcast later and writes
                    // resultDescription again from description.
                    this.intent.putExtra("extra.resultDescription", "请重新登录完成数据升级");
                    this.intent.putExtra("extra.needLogin", true);
                    break;

                case 4:
                    Thread thread = (Thread) msg.obj;
                    upgradeThreads.remove(thread);
                    // A thread finishes only after any background history syncs are done; the
                    // service stops when the last thread is removed.
                    if (upgradeThreads.isEmpty()) {
                        stopSelf();
                    }
                    break;
            }
        }

        private void finishIfDone() {
            synchronized (DbUpgradeService.this) {
                pendingCount--;
                if (pendingCount <= 0) {
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(DbUpgradeService.this);
                    intent.putExtra("extra.result", success);
                    intent.putExtra("extra.resultDescription", description);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * 打开账本的数据升级处理逻辑
     */
    private class UpgradeThread extends Thread {

        private BackupManager upgrader = null;

        /**
         * 构造数据升级管理线程
         *
         * @param session  账户会话
         * @param bookId   需要升级的账本Id
         */
        private UpgradeThread(final AccountBookAgent session, final String bookId) {
            // A book without a service manager keeps upgrader null, and run reports that book as a
            // success.
            if (session.getServiceManager(bookId) != null) {
                this.upgrader = new BackupManager(session.openBookDatabase(bookId), session.getUserInfo().getToken(), needsOnlineUpgrade);
            }
        }

        /**
         * 处理sync的结果
         *
         * @param result 结果
         */
        private void handleResult(int result) {
            String msgResult;
            switch (result) {
                case 0:
                    // 升级成功
                    msgResult = "";
                    break;

                case -1:
                    msgResult = "升级初始化失败";
                    break;

                case -2:
                    msgResult = "本次数据升级需要联网,请连接WIFI或3G网络后重试.";
                    break;

                case -3:
                    msgResult = "请等待其他设备升级完成";
                    break;

                case -4:
                    msgResult = "检测到您已不是此店铺成员";
                    break;

                case -5:
                    // Queued ahead of the failure message, so the needLogin extra is already in
                    // the intent when finishIfDone broadcasts it.
                    resultHandler.sendEmptyMessage(3);
                    msgResult = "请重新登录完成数据升级";
                    break;

                case -6:
                    msgResult = "结构升级失败";
                    break;

                case -7:
                    msgResult = "数据升级失败";
                    break;

                case -8:
                    msgResult = "升级过程请保持网络稳定[" + upgrader.getLocalVersion() + "]";
                    break;

                case -9:
                    msgResult = "升级过程本地数据同步失败，不要删除应用，请重新尝试";
                    break;

                case -10:
                    msgResult = "启动升级失败";
                    break;

                default:
                    msgResult = "升级失败,请重试";
                    break;
            }
            // Only code 0 maps to empty text; every other code, including unknown ones, is
            // reported as a failure carrying its message.
            if (TextUtils.isEmpty(msgResult)) {
                resultHandler.sendEmptyMessage(0);
            } else {
                Message msg = resultHandler.obtainMessage(1);
                msg.obj = msgResult;
                resultHandler.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            if (upgrader == null) {
                handleResult(0);
            } else {
                if (upgrader.needsUpgrade() || upgrader.hasPendingChanges()) {
                    // Tells listeners through a local broadcast that an online upgrade is needed.
                    resultHandler.sendEmptyMessage(2);
                }

                // sync for the first partition
                int result = upgrader.sync();
                // Only this first result counts toward pendingCount. History-partition failures
                // below are only logged, and they end the loop.
                handleResult(result);

                // then process the history partitions in the background
                while (result == 0 && upgrader.hasPendingChanges()) {
                    Log.d(DbUpgradeService.class.getSimpleName(), "后台处理历史分区");
                    result = upgrader.sync();
                    if (result != 0) {
                        Log.e(DbUpgradeService.class.getSimpleName(), "历史分区处理失败 result = " + result);
                    }
                }
            }

            // 完成
            Message msg = resultHandler.obtainMessage(4);
            // The current thread is this UpgradeThread, the same object stored in upgradeThreads,
            // so the removal in case 4 finds it.
            msg.obj = Thread.currentThread();
            resultHandler.sendMessage(msg);
        }
    }
}
