/*
 * Manages the app's user accounts: registration, password or token login, silent registration,
 * switching the active user, listing stored users and releasing resources. Most account paths
 * first call a remote UserRequest, then open that user's local ModCoreDatabase through
 * openUserDatabase and save the returned UserInfo into it. switchUser then builds an
 * AccountBookAgent and makes it the current session, closing the previous user's database. Logins
 * must finish through finishLogin, which switches user, reconnects the account books and then
 * either syncs or repairs data. The singleton instance, session and currentDatabase are shared
 * state, partly guarded by synchronized(this).
 */
package com.melvaren.useragent;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.ModCoreDatabase;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.UserDataOpService;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.request.UserRequest;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;
import com.melvaren.useragent.storage.UserDirectories;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户管理类
 */
public class UserManager {

    /**
     * 唯一实例
     */
    private volatile static UserManager instance = null;

    /**
     * Resolves the per-user root directory and each user's database path, so every database open
     * and directory scan goes through it.
     */
    private BookPathHelper userStorage = null;

    /**
     * Database behind the current session; switchUser closes it when moving to a different user,
     * and release closes it.
     */
    private ModCoreDatabase currentDatabase = null;

    /**
     * Active account context; null when no user could be loaded or after finishLogin rejects a
     * login.
     */
    private AccountBookAgent session = null;

    /**
     * Reopens the user last marked active under the root directory. If that id is empty or its
     * database or stored UserInfo can't be read, switchUser returns null and the manager starts
     * with no session.
     */
    public UserManager(Context context) {
        userStorage = new BookPathHelper(context);
        String latestUserId = UserDirectories.getLatestUserId(userStorage.getUserRootDir().getAbsolutePath());
        // 尝试打开最后的账号
        session = switchUser(latestUserId);
    }

    /**
     * 获取用户管理类实例
     */
    public static UserManager getInstance(Context context) {
        // Double-checked locking on a volatile field; the Context is used only by the call that
        // creates the instance, and later calls ignore their argument.
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 录入用户信息
     */
    private RegisterResult registerInternal(String userName, String account, String password,
                                            @Nullable String verifyCode) {
        final UserRequest request = new UserRequest();
        RegisterResult result;
        // Only a null verifyCode selects name-based registration; any non-null code, even an empty
        // one, takes the verification-code request.
        if (verifyCode == null) {
            result = request.registerByName(userName, account, password);
        } else {
            result = request.registerWithCode(userName, account, password, verifyCode);
        }
        // 判断结果
        if (result.isSuccess()) {
            final UserInfo userInfo = result.getUserInfo();
            // A remote success is only kept if the new user's local database opens and
            // saveUserInfo returns 0; otherwise the result is flipped to failure with a
            // description.
            ModCoreDatabase database = openUserDatabase(userInfo.getUserId());
            if (database != null) {
                UserDataOpService service = database.getUserDataOpService();
                if (service.saveUserInfo(userInfo) == 0) {
                    result.setSuccess(true);
                    result.setUserInfo(userInfo);
                } else {
                    Log.d("UserManager", "保存注册结果失败. userInfo: " + userInfo.toString());
                    result.setSuccess(false);
                    result.setDescription("保存注册信息失败");
                }
            } else {
                Log.d("UserManager", "初始化目录结构及打开数据库失败");
                result.setSuccess(false);
                result.setDescription("初始化用户失败");
            }
        }
        return result;
    }

    /**
     * 远程验证登录
     */
    private LoginResult loginInternal(String account, String password, boolean forAutoLogin) {
        final UserRequest request = new UserRequest();
        LoginResult result = request.login(account, password, forAutoLogin);
        // 判断结果
        if (result.isSuccess() && !forAutoLogin) {
            final UserInfo userInfo = result.getUserInfo();
            ModCoreDatabase database = openUserDatabase(userInfo.getUserId());
            if (database != null) {
                UserDataOpService service = database.getUserDataOpService();
                if (service.saveUserInfo(userInfo) != 0) {
                    Log.d("UserManager", "更新登录结果失败. userInfo: " + userInfo.toString());
                    result.setSuccess(false);
                    result.setDescription("更新登录信息失败");
                }
            } else {
                Log.d("UserManager", "初始化目录结构及打开数据库失败");
                result.setSuccess(false);
                result.setDescription("初始化用户失败");
            }
        }
        return result;

    }

    /**
     * 完成登录动作
     * 1. 切换当前用户到登陆用户
     * 2. 连接并同步账本
     * 3. 修复数据完整性
     * 4. 处理可能的登陆错误并返回登录结果
     */
    private LoginResult finishLogin(Context context, LoginResult result) {
        // Switching first makes the logged-in user's database and agent current, since the book
        // reconnect below runs on that agent.
        AccountBookAgent workSession = switchUser(result.getUserInfo().getUserId());
        if (workSession == null) {
            result.setSuccess(false);
            result.setDescription("无法切换到登录账户");
        } else {
            // 采集登录情况
            boolean hasCurrent = !TextUtils.isEmpty(workSession.getCurrentBookId());
            AnalyticsHub.startSession("/T/UserManager/login/connect", true);
            boolean connected = workSession.reconnectBooks(context);
            AnalyticsHub.endTimedEvent("/T/UserManager/login/connect", 30000L);
            if (!connected) {
                result.setSuccess(false);
                // 连接失败，获取失败原因
                RequestConfig config = workSession.getSyncError();
                // A sync error whose status isn't "success" supplies the server's message; the
                // generic text is used only if no description exists after that.
                if (config != null && !config.getStatus().equals("success")) {
                    result.setDescription(config.getErrorMessage());
                }
                if (TextUtils.isEmpty(result.getDescription())) {
                    result.setDescription("连接店铺失败,无法获取店铺基本信息");
                }

            }
            // 连接失败则登录失败，修复数据必须在连接之后，（这保证了基本数据，如产品，材料等的存在）
            if (!result.isSuccess()) {
                // This second pass can override the connect message: with no sync error recorded
                // the text becomes a network retry prompt, and codes 20003 or 20004 force the
                // server's own message.
                RequestConfig config = workSession.getSyncError();
                if (config == null) {
                    result.setDescription("网络错误，请重试");
                } else {
                    if (20003 == config.getCode() || config.getCode() == 20004) {
                        result.setDescription(config.getErrorMessage());
                    }
                }
                // A failed connect undoes the switch by logging the agent out and clearing
                // session, so callers see no current user; currentDatabase is left as set by
                // switchUser.
                workSession.logout();
                session = null;
            } else if (hasCurrent) {
                // 之前已有选中账本，连接后同步
                workSession.syncCurrentBook();
            } else {
                // 修复在此时进行，因为只有账本数据连上后用于修复的基本信息（产品list等）才存在
                AnalyticsHub.startSession("fixDataAfterSync", true);
                // No service manager means no repair; a nonzero repair result is only logged and
                // does not fail the login.
                ServiceManager manager = workSession.getCurrentServiceManager();
                if (manager != null) {
                    int fixResult = manager.getDatabaseService().fixupAfterSync();
                    if (fixResult != 0) {
                        Log.d("UserManager", "fixDataAfterSync result: " + fixResult);
                    }
                }
                AnalyticsHub.endSession("fixDataAfterSync");
            }
        }
        return result;
    }

    /**
     * 登录
     *
     * @param userName 用户名
     * @param password 密码
     * @return 登录结果, 当前用户信息在LoginResult.userInfo中
     */
    private LoginResult loginWithPassword(String userName, String password) {
        // Passing false makes loginInternal persist the returned user info locally.
        return loginInternal(userName, password, false);
    }

    /**
     * 登录
     *
     * @param userName 用户名
     * @param password 密码
     * @return 登录结果, 当前用户信息在LoginResult.userInfo中
     */
    public LoginResult login(Context context, String userName, String password) {
        // The timed analytics session covers only the remote check and local save; finishLogin
        // runs outside it.
        AnalyticsHub.startSession("/T/UserManager/login", true);
        LoginResult result = loginWithPassword(userName, password);
        AnalyticsHub.endSession("/T/UserManager/login");
        if (result.isSuccess()) {
            return finishLogin(context, result);
        }
        return result;
    }

    /**
     * 根据ServiceInfo登录
     *
     * @param token 用户token
     * @return 登录结果, 当前用户信息在LoginResult.userInfo中
     */
    private LoginResult loginWithServiceInfo(String userName, String userId, String token) {
        // Builds the UserInfo from the given name, id and token with no network call; success
        // depends only on opening the user's database and saveUserInfo returning 0.
        LoginResult result = new LoginResult();
        result.setSuccess(true);
        final UserInfo userInfo = new UserInfo();
        userInfo.setUserName(userName);
        userInfo.setUserId(userId);
        userInfo.setToken(token);
        result.setUserInfo(userInfo);
        ModCoreDatabase database = openUserDatabase(userInfo.getUserId());
        if (database != null) {
            UserDataOpService service = database.getUserDataOpService();
            if (service.saveUserInfo(userInfo) != 0) {
                Log.d("UserManager", "更新登录结果失败. userInfo: " + userInfo.toString());
                result.setSuccess(false);
                result.setDescription("更新登录信息失败");
            }
        } else {
            Log.d("UserManager", "初始化目录结构及打开数据库失败");
            result.setSuccess(false);
            result.setDescription("初始化用户失败");
        }
        return result;
    }

    /**
     * 根据ServiceInfo登录
     *
     * @param userName 用户名
     * @param token    用户token
     * @return 登录结果, 当前用户信息在LoginResult.userInfo中
     */
    public LoginResult loginWithToken(Context context, String userName, String userId, String token) {
        // Same shape as login: local save first, then finishLogin only on success, so a failed
        // save never switches the current user.
        AnalyticsHub.startSession("/T/UserManager/login", true);
        final LoginResult result = loginWithServiceInfo(userName, userId, token);
        AnalyticsHub.endSession("/T/UserManager/login");
        if (result.isSuccess()) {
            return finishLogin(context, result);
        }
        return result;
    }

    /**
     * 获取密码时，校验验证码
     */
    public String checkPasswordCode(String account, String code) {
        final UserRequest request = new UserRequest();
        // The "getpwd" argument tells the server which code type is being checked; the server's
        // string reply is returned unchanged.
        return request.checkCode(account, code, "getpwd");
    }

    /**
     * 重置密码
     */
    public String resetPassword(String account, String password, String code) {
        final UserRequest request = new  UserRequest();
        // Returns the server's string reply as is; the local database and session are untouched.
        return request.resetPassword(account, password, code);
    }

    /**
     * 移除用户
     */
    public boolean removeUser(@NonNull String userId) {
        // Delegates to UserDirectories with the root path; the current session and currentDatabase
        // are not touched, even if userId is the active user.
        return UserDirectories.clearActive(userStorage.getUserRootDir().getAbsolutePath(), userId);
    }

    public boolean sendRegisterCode(String account, boolean voice) {
        final UserRequest request = new UserRequest();
        // The voice flag is passed through to pick how the code is delivered.
        return  request.sendRegisterCode(account, voice);
    }

    /**
     * 注册为静默用户
     */
    public UserInfo autoRegister() {
        // Asks the server for a silent account and returns it only after saving it locally; null
        // covers a server miss, an unopenable database and a failed save. The session is not
        // switched.
        AnalyticsHub.startSession("/T/UserManager/autoRegister", true);
        final UserRequest request = new UserRequest();
        UserInfo userInfo = request.getCurrentUser();
        AnalyticsHub.endSession("/T/UserManager/autoRegister");
        if (userInfo != null) {
            ModCoreDatabase database = openUserDatabase(userInfo.getUserId());
            if (database != null) {
                UserDataOpService service = database.getUserDataOpService();
                if (service.saveUserInfo(userInfo) != 0) {
                    Log.d("UserManager", "保存静默注册结果失败. userInfo: " + userInfo.toString());
                    return null;
                } else {
                    return userInfo;
                }
            } else {
                Log.d("UserManager", "初始化目录结构及打开数据库失败");
            }
        }
        return null;
    }

    /**
     * 切换当前工作账户
     */
    @Nullable
    public AccountBookAgent switchUser(String userId) {
        // An empty id returns null at once and leaves the current session untouched.
        if (!TextUtils.isEmpty(userId)) {
            synchronized (this) {
                final ModCoreDatabase database = openUserDatabase(userId);
                if (database != null) {
                    UserDataOpService service = database.getUserDataOpService();
                    // A database without a data service is closed here before giving up.
                    if (service == null) {
                        database.closeDatabaseConnection();
                        Log.e("UserManager", "init user data op service fail.");
                        return null;
                    } else {
                        UserInfo user = service.getUserInfo();
                        if (user != null) {
                            // With no session this stays empty, which never equals a real user id,
                            // so the old-resource close below is only skipped when switching to
                            // the same user.
                            String currentUserId = "";
                            if (session != null) {
                                currentUserId = session.getUserInfo().getUserId();
                            }
                            AccountBookAgent agent = session;
                            try {
                                if (agent != null) {
                                    // Write-locking the outgoing agent keeps writes out while its
                                    // database and managers are closed and replaced; the finally
                                    // unlocks it even if a step throws.
                                    agent.lockWrite();
                                }
                                if (!currentUserId.equals(user.getUserId())) {
                                    if (currentDatabase != null) {
                                        currentDatabase.closeDatabaseConnection();
                                    }
                                    if (session != null) {
                                        session.closeAllManagers();
                                    }
                                }
                                currentDatabase = database;
                                // A fresh agent is built even when the user is unchanged, and it
                                // becomes current before the global user id and crash tag are
                                // updated.
                                session = new AccountBookAgent(service, user, userStorage);
                                ServiceManager.setCurrentUserId(userId);
                                CrashReport.setUserId(user.getUserId() + "/" + user.getPhone());
                                // Marking the directory active is what lets the constructor reopen
                                // this user on the next start.
                                UserDirectories.markActive(userStorage.getUserRootDir().getAbsolutePath(), userId);
                                return session;
                            } finally {
                                if (agent != null) {
                                    agent.unlockWrite();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 注册
     *
     * @return 注册结果, 当前用户信息在RegisterResult.userInfo中
     */
    public RegisterResult register(String userName, String password) {
        return registerWithExtra(userName, password, null);
    }

    /**
     * 注册
     *
     * @return 注册结果, 当前用户信息在RegisterResult.userInfo中
     */
    public RegisterResult registerWithExtra(String userName, String password, String verifyCode) {
        // An empty UserInfo stands in when there is no session, so the display-name check below
        // still runs.
        UserInfo current = new UserInfo();
        if (session != null) {
            current = session.getUserInfo();
        }
        AnalyticsHub.startSession("/T/UserManager/userRegister", true);
        try {
            // 查看是否自动登录用户首次注册
            String id = "";
            // An empty display name marks a silent auto-registered user awaiting upgrade; its id
            // is then passed to registerInternal as the first argument, with userName passed as
            // the account.
            if (TextUtils.isEmpty(current.getDisplayName())) {
                // 为空代表自动登录用户角色待升级
                id = current.getUserId();

            }
            final String originId = id;
            AnalyticsHub.startSession("/T/UserManager/bindUser", true);
            RegisterResult result = registerInternal(originId, userName, password, verifyCode);
            AnalyticsHub.endSession("/T/UserManager/bindUser");
            if (result.isSuccess()) {
                UserInfo userInfo = result.getUserInfo();
                // A registration only counts once the new user can be made current; if switching
                // fails the result is flipped to failure.
                if (switchUser(userInfo.getUserId()) == null) {
                    result.setSuccess(false);
                    result.setDescription("无法加载用户" + userName + ",请重新登录");
                }
            }
            return result;
        } finally {
            // Runs on every exit, including exceptions, so the outer analytics session is always
            // closed.
            AnalyticsHub.endSession("/T/UserManager/userRegister");
        }
    }

    public boolean sendPasswordCode(String account, boolean voice) {
        final UserRequest request = new UserRequest();
        return request.sendPasswordCode(account, voice);
    }

    /**
     * 登录获取用户id
     */
    @Nullable
    public String loginForUserId(String account, String password) {
        // The auto-login flag skips the local save, so this only confirms credentials and yields
        // the id, or null on failure.
        LoginResult result = loginInternal(account, password, true);
        return result.isSuccess() ? result.getUserInfo().getUserId() : null;
    }

    /**
     * 判断是否自动登录
     */
    public boolean isAutoLoginEnabled() {
        final UserRequest request = new UserRequest();
        // Returns true only when the server's number is exactly 1; any other value means disabled.
        return request.getRandomNumber() == 1;
    }

    /**
     * 当前上下文
     */
    @Nullable
    public AccountBookAgent getCurrentSession() {
        // Locks on this so the read is ordered with the assignment inside switchUser's
        // synchronized block.
        synchronized (this) {
            return session;
        }
    }

    @Nullable
    public UserInfo getCurrentUserInfo() {
        synchronized (this) {
            return session != null ? session.getUserInfo() : null;
        }
    }

    /**
     * 获取所有注册用户
     */
    public List<UserInfo> getAllUsers() {
        // Treats every subdirectory name of the user root as a user id and keeps only those whose
        // database opens and holds a UserInfo.
        List<UserInfo> resultList = new ArrayList<>();
        File[] roots = userStorage.getUserRootDir().listFiles();
        if (roots != null) {
            String currentUserId = "";
            if (session != null) {
                currentUserId = session.getUserInfo().getUserId();
            }
            UserInfo info;
            for (File orig: roots) {
                if (orig.isDirectory()) {
                    String userId = orig.getName();
                    ModCoreDatabase database = openUserDatabase(userId);
                    if (database != null) {
                        UserDataOpService service = database.getUserDataOpService();
                        if (service != null && (info = service.getUserInfo()) != null) {
                            resultList.add(info);
                        }
                        // An empty currentUserId, meaning no session, matches no directory name, so every
                        // database opened here is closed.
                        if (!userId.equals(currentUserId)) {
                            database.closeDatabaseConnection();
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 释放资源
     */
    public synchronized static void release() {
        // Static synchronized locks the class, the same monitor getInstance uses, so creation and
        // release don't interleave. Clearing instance makes the next getInstance build a new
        // manager.
        if (instance != null) {
            if (instance.session != null) {
                instance.session.closeAllManagers();
            }
            if (instance.currentDatabase != null) {
                instance.currentDatabase.closeDatabaseConnection();
            }
        }
        instance = null;
    }

    // --------------------------------- inner ------------------------------------------
    private ModCoreDatabase openUserDatabase(String userId) {
        // ModCoreDatabase.open yields null on failure; that is only logged here, and every caller
        // checks for null before use.
        String databasePath = userStorage.getDatabasePath(userId);
        ModCoreDatabase result = ModCoreDatabase.open(databasePath);
        if (result == null) {
            Log.i("UserManager", "open database fail. user id = " + userId);
        }
        return result;
    }


}
