/*
 * Runs the app's startup work on a private background thread and reports the outcome to the UI
 * through local broadcasts. onCreate starts a worker looper and posts the first task. Result codes
 * come back to ResultHandler, which either queues a follow-up task on the worker or broadcasts a
 * result action and stops the service. onDestroy tears down both queues.
 */
package com.melvaren.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public class SplashService extends Service {

    /**
     * Each call goes through startService, so an instance that is already running is reused rather
     * than created again.
     */
    public static void start(Context context) {
        Intent serviceIntent = new Intent(context, SplashService.class);
        context.startService(serviceIntent);
    }

    /**
     * Set once in onCreate and read again when code 10 arrives, so the follow-up task runs on the
     * same worker thread as the first task.
     */
    volatile SplashWorkerHandler workerHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so bind requests get no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread workerThread = new HandlerThread("SplashService");
        workerThread.start();
        workerHandler = new SplashWorkerHandler(this, workerThread.getLooper());

        workerHandler.post(new SplashInitTask(this));
    }

    @Override
    public void onDestroy() {
        // Clearing the worker queue before quitting its looper drops pending tasks. Clearing the
        // main-thread handler keeps a queued result from broadcasting or calling stopSelf after
        // teardown.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quit();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    // 在主线程处理后台任务的结果，并广播给界面
    Handler handler = new ResultHandler(this);

    static class ResultHandler extends Handler {
        final SplashService service;

        ResultHandler(SplashService service) {
            this.service = service;
        }

        private void broadcastResult(String action, String description) {
            Intent intent = new Intent(action);
            intent.putExtra("extra.resultDescription", description);
            LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
        }

        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Codes 11, 12, 20 and 21 broadcast and then stop the service. Code 13 only
            // broadcasts, so the service keeps running. Code 10 hands work back to the worker
            // thread.
            switch(message.what) {
            case 10:
                this.service.workerHandler.post(new SplashFollowUpTask(this.service));
                break;
            case 11:
                String upgradeFailedDesc = (String)message.obj;
                this.broadcastResult("action.splashService.dbUpgradeFail", upgradeFailedDesc);
                this.service.stopSelf();
                break;
            case 12:
                String errorInfo = (String)message.obj;
                String description = errorInfo;
                // A null or empty error text is replaced by a default prompt, so the needLogin
                // broadcast for code 12 always carries a description.
                if(TextUtils.isEmpty(errorInfo)) {
                    description = "请重新登录完成数据升级";
                }

                this.broadcastResult("action.splashService.needLogin", description);
                this.service.stopSelf();
                break;
            case 13:
                this.broadcastResult("action.splashService.dbUpgradeNeedOnline", "数据升级需要联网");
                break;
            case 20:
                this.broadcastResult("action.splashService.finished", "");
                this.service.stopSelf();
                break;
            case 21:
                this.broadcastResult("action.splashService.needLogin", "初始化失败,请重新登录.");
                this.service.stopSelf();
            }

        }
    }
}
