/*
 * Runs this device's ApiServer, which makes it the main cash register, and answers status checks
 * about which device holds that role. In onStart, an intent with no action (from launch, or a null
 * restart intent) starts the server directly on the main thread. Actioned intents go on to the
 * IntentService worker, where ACTION_CHECK_STATUS reads the book's main host and members, decides
 * the role, sends a heartbeat when not main, and broadcasts the outcome. The webServer field is
 * shared by both threads and is guarded by synchronizing on this. Book data is read under the
 * agent's read lock and the host is written under its write lock.
 */
package com.melvaren.lib.webserver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.api.BookApi;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述:收银机 Web Api 服务, 在本机运行 Api Server.
 * <p>
 *
 */

public class MMRWebService extends IntentService {

    private static final String ACTION_CHECK_STATUS = "action.checkStatus";
    /**
     * Non-null only while this service owns a started or starting server; startWebServer,
     * onDestroy and handleCheckStatus all stop and null it while holding the lock on this.
     */
    private ApiServer webServer;

    public MMRWebService() {
        super("MMRWebServer");
    }

    /**
     * 启动主CR的 Web 服务.
     *
     * @param context Context
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MMRWebService.class);
        context.startService(intent);
    }

    /**
     * 若要切换主CR/本CR, 请调用此方法启动检测动作. 这个方法会检查账簿里是否有主CR设定,
     * 如果有就向主CR发送一个 heartbeat(心跳), 根据回应确定自己是否是主CR.
     * <p>
     * 检测结果以广播发出, "extra.desc" 有内容的话, 表示这个检测结果有错误信息
     *
     * @param context  Context
     * @param showDialog 是否需要显示对话框
     */
    public static void checkStatusWithDialog(Context context, boolean showDialog) {
        Intent intent = new Intent(context, MMRWebService.class);
        intent.putExtra("extra.showDialog", showDialog);
        intent.setAction(ACTION_CHECK_STATUS);
        context.startService(intent);
    }

    /**
     * 服务创建之后, 就要启动这个方法运行 Web 服务.
     * 启动成功后把本机地址设为帐簿的主收银机地址
     */
    private synchronized void startWebServer() {
        // Called from onStart on the main thread. It stops a server whose host no longer matches
        // the book, starts one if none is alive, and then records this device as the book's main
        // host.
        AccountBookAgent agent = UserManager.getInstance(MMRWebService.this).getCurrentSession();
        if (agent == null) {
            return;
        }
        String ip = NetworkUtils.getIpAddress(MMRWebService.this);
        String localHost = "http://" + ip + ":" + ApiServer.port;

        // The read lock covers both the service manager lookup and the host comparison, and
        // finally releases it even on the early return.
        agent.lockRead();
        BookInfoService infoService;
        try {
            ServiceManager serviceManager = agent.getCurrentServiceManager();
            if (serviceManager == null) {
                return;
            }
            infoService = serviceManager.getBookInfoService();

            // 帐簿中的主收银机地址不是本机
            if (!infoService.isLocalServerHostMatch(localHost)) {
                // 关闭之前的 Web Server 实例
                if (webServer != null) {
                    webServer.stop();
                    webServer = null;
                }
            }
        } finally {
            agent.unlockRead();
        }

        if (webServer == null || !webServer.isAlive()) {
            webServer = new ApiServer(MMRWebService.this);
        } else {
            // webServer已经启动, 所以不需要重新启动
            return;
        }

        try {
            // The server starts before the host is written, so the book names this device only
            // after its server is listening. An IOException leaves the stored host unchanged and
            // stops the service.
            webServer.start();
            agent.lockWrite();
            try {
                infoService.setLocalServerHost(localHost);
            } finally {
                agent.unlockWrite();
            }
        } catch (IOException e) {
            // 启动出错, 停止整个服务
            stopSelf();
            return;
        }
        // 这时已经启动成功了, 得通知一下, 刷新帐簿
        ChangeCounter.addSettingsChange(1);

        // The settings change is counted whatever the network state, but the account book refresh
        // is requested only when a connection is available.
        if (NetworkUtils.isNetworkAvailable(MMRWebService.this)) {
            MMRDataService.startRefreshAccountBook(MMRWebService.this);
        }
    }

    /**
     * 停止服务
     *
     * @param context Context
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, MMRWebService.class));
    }

    /**
     * 检测当前收银机的主收银机身份, 不显示对话框.
     *
     * @param context Context
     */
    public static void checkStatusSilently(Context context) {
        checkStatusWithDialog(context, false);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // 服务结束之前, 要停止运行 Web 服务
        synchronized (this) {
            // Holding the lock on this keeps a concurrent startWebServer or status check from
            // using a server that is being stopped.
            if (webServer != null) {
                webServer.stop();
                webServer = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Switching on a null String would throw, but onStart sends null or empty actions to
        // startWebServer, so only non-empty actions reach this point.
        switch (action) {
            case ACTION_CHECK_STATUS:
                handleCheckStatus(intent);
                break;
        }
    }

    /**
     * 检测, 详见{@link #checkStatusSilently(Context)},
     * <p>
     * 检测结果以广播发出, "extra.desc" 有内容的话, 表示这个检测结果有错误信息.
     * 若主收银机有回应, 会启动 {@link HeartbeatService}
     *
     * @param intent 意图
     */
    private void handleCheckStatus(Intent intent) {
        // The broadcast extras start from defaults: not main, no main member, an empty device list
        // and an empty "extra.desc". Only an error path fills desc.
        String ip = NetworkUtils.getIpAddress(this);
        String mainCRHost;
        BookMember mainCR = null;
        String desc = "";
        String bookId;
        String userId;

        boolean isMainCR = false;
        ArrayList<BookMember> recentDevices = new ArrayList<>();
        List<BookMember> bookMembers = new ArrayList<>();

        AccountBookAgent agent = UserManager.getInstance(MMRWebService.this).getCurrentSession();
        ServiceManager manager;

        if (agent == null) {
            desc = "请重新登录";
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            intent.putExtra("extra.desc", desc);
            localBroadcastManager.sendBroadcast(intent);
            return;
        }

        agent.syncCurrentBookAsync();
        agent.lockRead();
        try {
            bookId = agent.getCurrentBookId();
            userId = agent.getUserInfo().getUserId();

            manager = agent.getCurrentServiceManager();
            if (manager == null) {
                desc = "请重新登录";
                intent.putExtra("extra.desc", desc);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }
            // The stored main host is read under the same read lock as the member lists, so both
            // come from one consistent view of the book.
            mainCRHost = manager.getBookInfoService().getLocalServerHost();

            PermissionService permissionService = manager.getPermissionService();
            BookMember[] members = permissionService.listMembers();
            // Both ordinary members and cash registers are collected into one list, so either kind
            // can match a heartbeat's user id below.
            bookMembers.addAll(Arrays.asList(members));
            members = permissionService.listCashRegisters();
            bookMembers.addAll(Arrays.asList(members));
        } finally {
            agent.unlockRead();
        }
        synchronized (this) {
            if (webServer != null && webServer.isAlive()) {
                isMainCR = TextUtils.isEmpty(ip) || mainCRHost.contains("//" + ip + ":");
                if (!isMainCR) {
                    webServer.stop();
                    webServer = null;
                }
            } else {
                // 如果 webServer 不存在, 自己就不是主收银机
                isMainCR = false;
            }
        }

        // As main, members whose user id heartbeated within the last 10 seconds go into the
        // assistant list. This device's own member becomes mainCR only through the else branch,
        // that is, when its id is not also recent.
        if (isMainCR) {
            // 是主CR, 寻找近况设备
            for (BookMember member : bookMembers) {
                // 寻找在 RequestHandler 内记录中的心跳设备
                if (RequestHandler.isRecentDevice(member.getUserId())) {
                    recentDevices.add(member);
                } else if (member.getUserId().equals(userId)) {
                    mainCR = member;
                }
            }
        } else if (StringUtils.isNotEmpty(mainCRHost) && mainCRHost.contains(String.valueOf(ApiServer.port))) {
            BookApi bookApi = new BookApi();
            String heartbeatResult = bookApi.sendHeartbeat(mainCRHost, bookId, userId);
            // 如果 heartbeatResult 是数字, 该数字即主CR的用户Id
            if (TextUtils.isDigitsOnly(heartbeatResult)) {
                // 找不到该Id的账户时为 null
                mainCR = null;
                // 寻找主收银机
                for (BookMember member : bookMembers) {
                    if (member.getUserId().equals(heartbeatResult)) {
                        mainCR = member;
                        break;
                    }
                }
                // HeartbeatService creates its thread only in onCreate, so repeated status checks
                // do not pile up heartbeat threads.
                HeartbeatService.startHeartbeat(this);
            } else {
                // 心跳失败, 返回内容作为错误描述
                desc = heartbeatResult;
            }
        } else {
            // 当前没有设定主收银机
            desc = "当前没有设置主收银机";
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // mainCR can be null here, either when no member matches the replied id or when no main
        // register is set.
        intent.putExtra("extra.mainCR", mainCR);
        intent.putExtra("extra.host", mainCRHost);
        intent.putExtra("extra.isMainCR", isMainCR);
        intent.putExtra("extra.assistantCRList", recentDevices);
        intent.putExtra("extra.desc", desc);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        String action;
        if (intent == null) {
            action = "";
        } else {
            action = intent.getAction();
        }
        if (TextUtils.isEmpty(action)) {
            // This path never calls super.onStart, so the intent is not queued. It also means
            // IntentService does not call stopSelf for this start, so the service and its server
            // keep running.
            startWebServer();
        } else {
            // IntentService calls stopSelf(startId) after handling the intent, and only the most
            // recent real start id stops the service. Passing 0 while the server is alive prevents
            // that stop, so a status check cannot shut down a running server.
            startId = (webServer == null || !webServer.isAlive()) ? startId : 0;
            super.onStart(intent, startId);
        }
    }
}
