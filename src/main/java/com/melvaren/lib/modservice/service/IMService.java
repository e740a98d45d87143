/*
 * Keeps an IM client connected for the current account book and uses it to tell other book members
 * about unsynced changes. On start, AccountMapTask fetches the map from user id to IM account from
 * the server, stores it in ServicePrefs, reloads members and logs the current user in.
 * MemberInitTask fills bookMembers, keyed by IM account, from every book. MemberObserver repeats
 * that load when the members provider changes, and userInfoProvider reads the cache to give the IM
 * SDK names and avatars. Successful push or refresh broadcasts start NotifyTask, which sends
 * type-coded notifications, and onCustomNotification handles incoming ones for the current book.
 */
package com.melvaren.lib.modservice.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.bean.CustomNimUserInfo;
import com.melvaren.lib.modservice.cursor.ChangeCounter;
import com.melvaren.lib.modservice.cursor.ImClient;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind through LocalBinder to call loadMembers, refreshAccountMap or the member lookups,
 * and ImClient calls back into onCustomNotification and onTextMessages.
 */
public class IMService extends Service implements ImClient.MessageListener {

    /**
     * Only a flag for callers: it is set from outside through setRunning and reset in onDestroy.
     */
    private boolean running = false;
    private LocalBinder binder = new LocalBinder();

    /**
     * Maps IM account id to member. A MemberInitTask worker thread writes it while the provider
     * callbacks read it, hence the concurrent map. Entries are added or overwritten, never
     * removed.
     */
    private Map<String, BookMember> bookMembers = new ConcurrentHashMap<>();
    private QuerySuccessListener querySuccessListener = null;
    /**
     * One task per notification type; a new one starts only when none exists or the last one has
     * finished.
     */
    private NotifyTask manifestNotifyTask = null;
    private NotifyTask baseSettingsNotifyTask = null;
    /**
     * Replaced on each refresh or reload after the previous task is cancelled; onDestroy cancels
     * both.
     */
    private AccountMapTask accountMapTask = null;
    private MemberInitTask memberInitTask = null;

    private MemberObserver memberObserver;
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.backgroundPushingSuccess".equals(action)
                    || "action.refreshAccountBook".equals(action)
                    || "action.pushAllAccountBooks".equals(action)) {

                // Failed operations are ignored; only a true extra.result can trigger
                // notifications.
                boolean success = intent.getBooleanExtra("extra.result", false);
                if (success) {
                    // 收到后台推送/刷新/备份数据成功的通知后，检测是否有未同步的数据
                    if (ChangeCounter.hasPendingChanges() && (manifestNotifyTask == null || manifestNotifyTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        // 当且仅当有数据未同步的时候才通知
                        // 且该任务未在执行的状态才能执行

                        // 该方法必须在主线程调用
                        manifestNotifyTask = new NotifyTask(10001);
                        manifestNotifyTask.execute();
                    }
                    // Checked independently of the manifest branch, so one broadcast can start
                    // both tasks.
                    if (ChangeCounter.hasSettingsChanges() && (baseSettingsNotifyTask == null || baseSettingsNotifyTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        // 当且仅当有数据未同步的时候才通知
                        // 且该任务未在执行的状态才能执行

                        // 该方法必须在主线程调用
                        baseSettingsNotifyTask = new NotifyTask(10002);
                        baseSettingsNotifyTask.execute();
                    }
                }
            }
        }
    };
    /**
     * Accounts not yet in bookMembers, for example before MemberInitTask finishes, get the name
     * 未知. getUserInfo then gives no avatar, while the notifier methods use avatar_default.
     */
    private UserInfoProvider userInfoProvider = new UserInfoProvider() {


        /**
         * 获取用户信息
         * @param account 网易云信IM账户
         * @return 用户信息
         */
        @Override
        public UserInfoProvider.UserInfo getUserInfo(String account) {
            CustomNimUserInfo customNimUserInfo;

            if (bookMembers.containsKey(account)) {
                String nickname = bookMembers.get(account).getDisplayName();
                // The avatar is passed on as the decimal text of a drawable resource id, not as a
                // URL.
                String iconResId = (getAvatarResId(bookMembers.get(account).getAvatarUrl())) + "";

                customNimUserInfo = new CustomNimUserInfo(account, nickname, iconResId);

            } else {
                // 这里不显示用户的头像
                customNimUserInfo = new CustomNimUserInfo(account, "未知", null);
            }


            return customNimUserInfo;
        }

        /**
         * 默认头像的资源id
         *
         * @return 资源id
         */
        @Override
        public int getDefaultIconResId() {
            return getResourceId("avatar_default", "drawable");
        }

        @Override
        public Bitmap getTeamIcon(String teamId) {
            // 获取群或群消息的头像
            // teamId: 群或群消息对应群的id.
            // 返回：该群对应的头像，默认情况下返回null，也可以替换成应用默认的头像
            return null;
        }

        @Override
        public Bitmap getAvatarForMessageNotifier(String account) {

            int iconResId;
            if (bookMembers.containsKey(account)) {


                iconResId = getAvatarResId(bookMembers.get(account).getAvatarUrl());

            } else {
                iconResId = getResourceId("avatar_default", "drawable");
            }

            Drawable drawable = getResources().getDrawable(iconResId);
            // The cast requires the resolved resource to be a bitmap drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        @Override
        public String getDisplayNameForMessageNotifier(String account, String sessionId, SessionTypeEnum sessionType) {
            String nameForNotifier;
            if (bookMembers.containsKey(account)) {
                nameForNotifier = bookMembers.get(account).getDisplayName();

            } else {
                nameForNotifier = "未知";
            }

            return nameForNotifier;
        }

        /**
         * 根据传入的头像url，返回当前头像的resId
         *
         * @param avatarUrl 传入的头像url
         * @return int
         */
        private int getAvatarResId(String avatarUrl) {
            String avatarName = "avatar_default";
            if (!TextUtils.isEmpty(avatarUrl) && avatarUrl.startsWith("file://")) {
                avatarName = avatarUrl.substring("file://".length()).replaceAll("\\..*", "");
            }
            return getResourceId(avatarName, "drawable");
        }

        private int getResourceId(String name, String type) {
            // Resolves by name within this app's package; getIdentifier returns 0 when no resource
            // has that name.
            return getResources().getIdentifier(name, type, getPackageName());
        }

    };

    /**
     * 生成一个json格式的完整的string类型的字符串，包含了发送者信息和消息内容。
     *
     * @param content 聊天界面发送的消息内容
     * @return 返回的String 可直接解析为： {"userID": "xxx", "content": "xxx", "type": "xxx", "userName": "xxx", "bookId": "xxx", "bookName": "xxx", "isManager": true }
     */
    private String wrapMessage(String content, int type) {
        // Requires a current session and current user info. The bookId in the payload lets
        // receivers drop notifications meant for other books, as onCustomNotification does.
        UserManager userManager = UserManager.getInstance(this);
        UserInfo sender = userManager.getCurrentUserInfo();
        AccountBookAgent currentSession = userManager.getCurrentSession();
        String bookName = "";

        ServiceManager currentServiceManager = currentSession.getCurrentServiceManager();
        if (currentServiceManager != null) {
            bookName = currentServiceManager.getBookInfoService().getBookInfo().getBookName();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
            jsonObject.put("isManager", !RolePermissions.isClerk());
            jsonObject.put("type", type);
            jsonObject.put("userID", sender.getUserId());
            jsonObject.put("userName", sender.getDisplayName());
            jsonObject.put("bookId", currentSession.getCurrentBookId());
            jsonObject.put("bookName", bookName);
        } catch (JSONException e) {
            // On a JSON failure the partly filled object is still returned.
            Log.i("IMService", "msg wrap fail");
        }

        return jsonObject.toString();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, IMService.class);
        context.startService(intent);
    }

    public static void unbind(Context context, ServiceConnection serviceConnection) {
        // With a null connection, both bind and unbind do nothing.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }

    public static void bind(Context context, ServiceConnection serviceConnection, int flag) {
        if (serviceConnection != null) {
            Intent intent = new Intent(context, IMService.class);
            context.bindService(intent, serviceConnection, flag);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, IMService.class);
        context.stopService(intent);
    }

    /**
     * 加载账本的成员账号信息
     */
    public void loadMembers() {
        // cancel(true) interrupts the old task's worker, and a cancelled AsyncTask skips
        // onPostExecute, so only the newest load calls querySuccessListener. Must be called on the
        // main thread, as AsyncTask.execute requires.
        if (memberInitTask != null) {
            memberInitTask.cancel(true);
        }
        memberInitTask = new MemberInitTask();
        memberInitTask.execute();
    }

    /**
     * 更新用户的IM账号信息
     */
    public void refreshAccountMap(@Nullable ImClient.LoginListener loginListener) {
        // The listener is kept on ImClient so that AccountMapTask can reach it after the fetch;
        // onStartCommand passes null.
        ImClient.setLoginListener(loginListener);

        if (accountMapTask != null) {
            accountMapTask.cancel(true);
        }

        accountMapTask = new AccountMapTask();
        accountMapTask.execute();
    }

    public void setQuerySuccessListener(QuerySuccessListener querySuccessListener) {
        this.querySuccessListener = querySuccessListener;
    }

    // 处理收到的通知消息
    @Override
    public void onCustomNotification(String msg) {
        UserManager userManager = UserManager.getInstance(this);
        AccountBookAgent session = userManager.getCurrentSession();
        if (session == null) {
            return;
        }

        Log.d("IMService", "收到通知: " + msg);

        // Compared with the bookId that wrapMessage puts into outgoing payloads.
        String bookId = session.getCurrentBookId();

        try {

            JSONObject msgJson = new JSONObject(msg);

            // 通过JSON解析 判断收到的消息是否是当前账本下的消息
            if (!bookId.equals(msgJson.optString("bookId"))) {
                // 如果不是当前账本的新消息 则忽略
                return;
            }

            // These are the type codes NotifyTask sends: 10001 announces a new manifest to local
            // listeners, and 10002 starts an account-book refresh. A missing or non-integer type
            // throws JSONException and is only logged; other codes are ignored.
            switch (msgJson.getInt("type")) {
                case 10001:
                    Intent intent = new Intent("action.newManifest");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case 10002:
                    MMRDataService.startRefreshAccountBook(this);
                    break;
            }
        } catch (JSONException e) {
            Log.e("IMService", "通知解析失败: " + msg);
        }
    }

    // 记录收到的消息
    @Override
    public void onTextMessages(List<String> msgList) {
        UserManager userManager = UserManager.getInstance(this);
        if (userManager.getCurrentSession() == null) {
            return;
        }

        // Text messages are only logged; nothing is stored.
        for (String msg : msgList) {
            Log.d("IMService", "收到消息: " + msg);
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    /**
     * Maps a user id to the same IM account id that keys bookMembers.
     */
    public String getMemberKey(String userId) {
        return ServicePrefs.getNimAccountId(this, userId);
    }

    // 根据account获取BookMember
    public BookMember getBookMember(String account) {
        return bookMembers.get(account);
    }

    public boolean isRunning() {
        return running;
    }

    public class LocalBinder extends Binder {

        /**
         * Binding callers get the service object itself.
         */
        public IMService getService() {
            return IMService.this;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.backgroundPushingSuccess");
        filter.addAction("action.refreshAccountBook");
        filter.addAction("action.pushAllAccountBooks");
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, filter);
        ImClient.setMessageListener(this);
        ImClient.setUserInfoProvider(userInfoProvider);

        //注册成员监听器
        memberObserver = new MemberObserver();
        // Descendant URIs are included, so any change under the members URI reloads all books.
        getContentResolver().registerContentObserver(ProviderContracts.BookMembers.getBookMembersUri(getPackageName()), true, memberObserver);
    }

    @Override
    public void onDestroy() {
        // Cancelled tasks skip their onPostExecute, although doInBackground work that is already
        // running may still complete.
        ImClient.removeObservers();
        if (accountMapTask != null) {
            accountMapTask.cancel(true);
        }

        if (manifestNotifyTask != null) {
            manifestNotifyTask.cancel(true);
        }

        if (baseSettingsNotifyTask != null) {
            baseSettingsNotifyTask.cancel(true);
        }

        if (memberInitTask != null) {
            memberInitTask.cancel(true);
        }

        setRunning(false);

        //注销成员监听器
        getContentResolver().unregisterContentObserver(memberObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command refetches the account map, then reloads members and attempts a
        // login, with no login listener.
        refreshAccountMap(null);
        return super.onStartCommand(intent, flags, startId);
    }


    public interface QuerySuccessListener {
        void onQuerySuccess();
    }

    // 获取所有账本下的Members(对应的account等信息)
    private class MemberInitTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the session read lock across all books. A RuntimeException, including one from a
         * book with no service manager, yields false, but members saved before it stay in the
         * cache.
         */
        protected Boolean initMembers(Void... params) {

            UserManager userManager = UserManager.getInstance(IMService.this);
            AccountBookAgent session = userManager.getCurrentSession();
            if (session == null) {
                return false;
            }

            // Paired with the unlock in finally, so the lock is released on both success and
            // exception.
            session.lockRead();
            try {

                List<String> bookIds = session.listBookIds();
                for (String bookId : bookIds) {
                    saveMembers(session.getServiceManager(bookId).getPermissionService().listMembers());
                }
                return true;
            } catch (RuntimeException e) {
                return false;
            } finally {
                session.unlockRead();
            }
        }

        // 把获取到的BookMembers保存到成员缓存
        private void saveMembers(BookMember[] array) {
            for (BookMember bookMember : array) {
                // 云端的userId数据类型为String
                // account 数据类型 也为 String
                String key = ServicePrefs.getNimAccountId(IMService.this, bookMember.getUserId());
                // A user in several books maps to one key, so the member from the last listed book
                // wins.
                bookMembers.put(key, bookMember);
                Log.d("IMService", "获取到店员信息：userId + " + bookMember.getUserId());
            }
        }

        protected void onResult(Boolean result) {
            super.onPostExecute(result);
            // The listener fires only after every book has loaded.
            if (result) {
                Log.d("IMService", "Successfully query all users‘ bookMember into mBookMemberMap.");
                if (querySuccessListener != null) {
                    querySuccessListener.onQuerySuccess();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return initMembers(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }
    }

    // 通知IM服务器 指定account某些数据发生了改变
    private class NotifyTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled in the background, manifestMembers from listMembers and baseSettingsMembers from
         * listCashRegisters; both groups get the same message whatever the type.
         */
        BookMember[] manifestMembers = new BookMember[0];
        BookMember[] baseSettingsMembers = new BookMember[0];
        String notifyMessage = "";
        private int type = 0;

        public NotifyTask(int type) {
            this.type = type;
        }

        /**
         * 查询member相关信息
         */
        protected Boolean queryMembers(Void... params) {
            // Requires a current session with a current service manager. A RuntimeException from
            // the query is logged and yields false.
            UserManager userManager = UserManager.getInstance(IMService.this);
            AccountBookAgent session = userManager.getCurrentSession();
            session.lockRead();
            try {
                PermissionService permissionService = session.getCurrentServiceManager().getPermissionService();
                manifestMembers = permissionService.listMembers();
                baseSettingsMembers = permissionService.listCashRegisters();
                // Any type other than 10001 or 10002 leaves notifyMessage empty.
                switch (type) {
                    case 10001:
                        String msg1 = "您有新的货单变更数据未同步，请及时同步数据";
                        notifyMessage = wrapMessage(msg1, 10001);
                        break;
                    case 10002:
                        String msg2 = "基础设置发生改变，请及时同步数据";
                        notifyMessage = wrapMessage(msg2, 10002);
                        Log.d("IMService", "基础设置发生改变，发出notification");
                        break;

                }

                return true;
            } catch (RuntimeException e) {
                // The exception message may be null, so it is passed through String.valueOf.
                Log.e("IMService", String.valueOf(e.getMessage()));
                return false;
            } finally {
                session.unlockRead();
            }
        }

        protected void notifyMembers(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                UserManager userManager = UserManager.getInstance(IMService.this);
                UserInfo userInfo = userManager.getCurrentUserInfo();
                if (userInfo == null) {
                    return;
                }
                String userId = userInfo.getUserId();
                // The sender and members without a user id are skipped; a user found in both
                // arrays is notified twice.
                for (BookMember member : manifestMembers) {
                    String toUserId = member.getUserId();
                    if (StringUtils.isNotEmpty(toUserId) && !userId.equals(toUserId)) {
                        ImClient.sendNotification(ServicePrefs.getNimAccountId(IMService.this, toUserId), notifyMessage);
                    }
                }
                for (BookMember member : baseSettingsMembers) {
                    String toUserId = member.getUserId();
                    if (StringUtils.isNotEmpty(toUserId) && !userId.equals(toUserId)) {
                        ImClient.sendNotification(ServicePrefs.getNimAccountId(IMService.this, toUserId), notifyMessage);
                    }
                }
                // The counter is cleared only after a successful query with a known current user,
                // so a failed pass leaves the changes pending for the next broadcast.
                ChangeCounter.clear();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryMembers(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyMembers(result);
        }
    }

    // 从服务器获取所有的Account信息 保存到本地
    private class AccountMapTask extends AsyncTask<Void, Void, HashMap<String, String>> {

        /**
         * A missing session, user, token or book id returns an empty map without calling the
         * server or saving anything.
         */
        protected HashMap<String, String> loadTokenMap(Void... params) {

            HashMap<String, String> tokenMap = new HashMap<>();

            UserManager userManager = UserManager.getInstance(IMService.this);
            AccountBookAgent session = userManager.getCurrentSession();
            if (session == null) {
                return tokenMap;
            }

            UserInfo userInfo = session.getUserInfo();
            if (userInfo == null) {
                return tokenMap;
            }

            String token = userInfo.getToken();
            if (TextUtils.isEmpty(token)) {
                return tokenMap;
            }

            String bookId = session.getCurrentBookId();
            if (TextUtils.isEmpty(bookId)) {
                return tokenMap;
            }

            BookRequest bookRequest = new BookRequest();

            tokenMap = bookRequest.getNimInfos(token, bookId);


            // Saved before returning, so loadMembers, which runs next on the main thread, builds
            // its keys from the new mapping.
            ServicePrefs.saveNimAccounts(IMService.this, tokenMap);

            return tokenMap;
        }

        protected void onTokenMapLoaded(HashMap<String, String> tokenMap) {
            super.onPostExecute(tokenMap);

            // Members are reloaded even when the map is empty.
            loadMembers();

            UserManager userManager = UserManager.getInstance(IMService.this);
            UserInfo userBaseData = userManager.getCurrentUserInfo();
            if (userBaseData == null) {
                return;
            }

            // Keys are user ids. Example: the value "x,y" splits into two parts, and login gets y
            // as its first argument and x as its second; any other part count skips login without
            // notice.
            String nimData = tokenMap.get(userBaseData.getUserId());
            // When this user has no entry, onLocalNoAccount goes to the listener set in
            // refreshAccountMap.
            if (nimData == null) {
                ImClient.LoginListener loginListener = ImClient.getLoginListener();
                if (loginListener != null) {
                    loginListener.onLocalNoAccount();
                }
                return;
            }

            String[] item = nimData.split(",");
            if (item.length == 2) {
                ImClient.login(item[1], item[0]);
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            return loadTokenMap(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> strings) {
            onTokenMapLoaded(strings);
        }
    }

    /**
     * 实现成员监听器
     */
    private class MemberObserver extends ContentObserver {
        MemberObserver() {
            // The observer is built in onCreate, so this handler binds to the main thread and
            // onChange runs where loadMembers may call AsyncTask.execute.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadMembers();
        }
    }

}
