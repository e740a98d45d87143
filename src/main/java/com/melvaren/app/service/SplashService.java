package com.melvaren.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class SplashService extends Service {

    public static void start(Context context) {
        Intent serviceIntent = new Intent(context, SplashService.class);
        context.startService(serviceIntent);
    }

    volatile SplashWorkerHandler workerHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread workerThread = new HandlerThread("SplashService");
        workerThread.start();
        // Work runs on the private looper thread; results come back through the main-thread
        // handler, which forwards follow-up work to this handler.
        workerHandler = new SplashWorkerHandler(this, workerThread.getLooper());

        workerHandler.post(new SplashInitTask(this));
    }

    @Override
    public void onDestroy() {
        // Drop pending tasks before quitting the looper, so no queued work runs after the service
        // is destroyed.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quit();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    // 在主线程处理后台任务的结果，并广播给界面
    Handler handler = new SplashService$1(this);

}
