/*
 * Runs a background thread that polls the main cash register with a heartbeat every 5 seconds
 * while this device is not the main register. The thread first needs a session and a service
 * manager. If the book's stored server host matches this device's own address and ApiServer port,
 * it launches MMRWebService and exits without sending heartbeats. Otherwise a digit-only reply
 * resets the retry budget and any other reply uses up one retry. The main host is re-read from the
 * book after every sleep. onDestroy interrupts the thread, which ends the loop and leads to
 * stopSelf.
 */
package com.melvaren.lib.webserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

/**
 * 描述:一个后台线程轮询检测主收银机心跳
 * <p>
 *
 */

public class HeartbeatService extends Service {

    /**
     * Assigned only in onCreate, so calling startHeartbeat again while the service is alive does
     * not start a second thread.
     */
    private Thread heartbeatThread = null;

    public static void startHeartbeat(Context context) {
        Intent intent = new Intent(context, HeartbeatService.class);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();
    }

    @Override
    public void onDestroy() {
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        super.onDestroy();
    }

    private class HeartbeatThread extends Thread {

        /**
         * This is only a substring test: any non-empty host whose text contains the port digits
         * anywhere passes.
         */
        private boolean isValidHost(String host) {
            return StringUtils.isNotEmpty(host) && host.contains(String.valueOf(ApiServer.port));
        }

        @Override
        public void run() {
            super.run();
            AccountBookAgent agent = UserManager.getInstance(HeartbeatService.this).getCurrentSession();
            if (agent == null) {
                return;
            }
            ServiceManager manager = agent.getCurrentServiceManager();
            if (manager == null) {
                return;
            }
            String ip = NetworkUtils.getIpAddress(HeartbeatService.this);
            String localHost = "http://" + ip + ":" + ApiServer.port;

            BookInfoService infoService = manager.getBookInfoService();
            if (infoService.isLocalServerHostMatch(localHost)) {
                // 本机即主收银机, 启动 Web 服务, 不需要心跳
                MMRWebService.launch(HeartbeatService.this);
                return;
            }
            String mainCRHost = infoService.getLocalServerHost();
            if (!isValidHost(mainCRHost)) {
                return;
            }
            String bookId = agent.getCurrentBookId();
            String userId = agent.getUserInfo().getUserId();
            BookApi bookApi = new BookApi();
            // Trace: starting at 3, consecutive failures give 2, 1, 0 and then -1, which breaks
            // the loop. That means four failed heartbeats in a row, and any digit-only reply in
            // between resets the count to 3.
            int maxRetries = 3;

            do {
                // 如果 heartbeatResult 是数字, 该数字即主CR的用户Id
                String heartbeatResult = bookApi.sendHeartbeat(mainCRHost, bookId, userId);
                if (TextUtils.isDigitsOnly(heartbeatResult)) {
                    maxRetries = 3;
                } else {
                    maxRetries--;
                }

                if (maxRetries < 0) {
                    // 一直联系不上主收银机, 就应该中断心跳线程了!
                    String desc = "无法连接至主收银机";
                    ToastUtils.showShortToast(HeartbeatService.this, desc);
                    break;
                }

                try {
                    // 每 5 秒联系一次主CR
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // onDestroy interrupts the thread, which usually lands here during the sleep;
                    // breaking out leads to stopSelf below.
                    break;
                }

                // 重新确定主CR
                mainCRHost = infoService.getLocalServerHost();
                if (!isValidHost(mainCRHost)) {
                    // This path returns without calling stopSelf, so the service keeps running
                    // with its thread finished.
                    return;
                }
            } while (!isInterrupted());

            // Reached after repeated failures, an interrupt, or the isInterrupted check in the
            // loop condition.
            stopSelf();
        }
    }
}
