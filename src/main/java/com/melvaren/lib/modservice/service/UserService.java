/*
 * Runs account operations on a background worker: login, registration, password reset codes,
 * joining and managing account book members, membership config checks and user info refresh. Each
 * static start method packs its arguments into an intent with one action string and calls
 * startService; onHandleIntent then picks a handler by that action. Handlers call UserManager or
 * its current AccountBookAgent session, write the outcome back into the same intent as extras, and
 * rebroadcast it through LocalBroadcastManager, so receivers listen for the very action string
 * they sent. Before register, login, logout, migrate, join and user-info refresh, background sync
 * services are stopped first. Successful user or book changes also notify content URIs from
 * ProviderContracts.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.MMRMember;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.request.ControlRequest;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

import java.util.ArrayList;

/**
 * Being an IntentService, it handles one queued intent at a time on a single worker thread, so
 * handlers may block on network calls and never run at the same moment as one another.
 */
public class UserService extends IntentService {

    /**
     * Each action string is also the action of the reply broadcast, because handlers resend the
     * incoming intent without changing its action.
     */
    private static final String ACTION_AUTO_REGISTER = "action.autoRegister";

    private static final String ACTION_REQUEST_REGIST_CODE = "action.requestRegistCode";

    private static final String ACTION_REQUEST_RESET_PWD_CODE = "action.requestResetPwdCode";

    private static final String ACTION_CHECK_RESET_PWD_CODE = "action.checkResetPwdCode";

    private static final String ACTION_RESET_PWD = "action.resetPwd";

    /**
     * handleUserRegister reads the user name, the password and an optional code for this action.
     */
    private static final String ACTION_REGISTER = "action.userRegister";

    /**
     * Used for both password and token login; handleLogin tells them apart only by whether
     * EXTRA_TOKEN is non-empty.
     */
    private static final String ACTION_LOGIN = "action.login";

    private static final String ACTION_LOGOUT = "action.logout";

    /**
     * handleMigrate reads the user id to switch to from EXTRA_USER_ID.
     */
    private static final String ACTION_MIGRATE = "action.migrate";

    /**
     * Used for both QR and SMS joining; when both extras are present the QR code is used and the
     * SMS code is ignored.
     */
    private static final String ACTION_JOIN_ACC_BOOK = "action.joinAccountBook";

    /**
     * Served by handleQueryBookMembers, which uses the action to decide which member type it
     * leaves out of the list.
     */
    private static final String ACTION_QUERY_BOOK_MEMBER_STATUS = "action.queryBookMemberStatus";

    /**
     * 查询收银员状态的动作
     */
    private static final String ACTION_QUERY_CASH_REGISTER_STATUS = "action.queryCashRegisterStatus";


    /**
     * The member id travels under EXTRA_USER_ID.
     */
    private static final String ACTION_REMOVE_BOOK_MEMBER = "action.removeBookMember";

    /**
     * Carries the member id and a disable flag to handleChangeBookMemberStatus.
     */
    private static final String ACTION_CHANGE_BOOK_MEMBER_STATUS = "action.changeBookMemberStatus";

    private static final String ACTION_UPDATE_USER_INFO = "action.updateUserInfo";

    /**
     * Its branch is the only one in onHandleIntent that restarts background sync after its handler
     * returns.
     */
    private static final String ACTION_REQUEST_USER_INFO = "action.requestUserInfo";

    /**
     * Answered with UserManager.isAutoLoginEnabled, broadcast as EXTRA_RESULT.
     */
    private static final String ACTION_MUST_REGISTER = "action.mustRegister";

    /**
     * onHandleIntent compares this one with equalsIgnoreCase, while every other action uses
     * equals.
     */
    private static final String ACTION_VALIDATE_USER = "action.validateUser";

    /**
     * 检查是否是专业版成员
     */
    private static final String ACTION_CHECK_MMR_MEMBER_STATUS = "action.checkMMRMemberStatus";

    /**
     * 检查专业版配置
     */
    private static final String ACTION_CHECK_MMR_MEMBER_CONFIG = "action.checkMMRMemberConfig";

    /**
     * The invitee's phone number travels under EXTRA_PHONE.
     */
    private static final String ACTION_INVITE = "action.invite";


    /**
     * Holds the user name or phone number for login, registration, validation and code requests.
     */
    private static final String EXTRA_USER_NAME = "extra.userName";

    /**
     * For token login this holds the token itself, so the non-empty password check in handleLogin
     * passes.
     */
    private static final String EXTRA_USER_PASSWORD = "extra.userPassword";


    /**
     * Reused across actions: the target member id for remove and status change, the open id for
     * token login, and the user to switch to for migration.
     */
    private static final String EXTRA_USER_ID = "extra.userId";

    /**
     * A non-empty value makes handleLogin use loginWithToken instead of loginWithPassword.
     */
    private static final String EXTRA_TOKEN = "extra.token";

    /**
     * Read with default false, so a missing extra asks for a non-voice code.
     */
    private static final String EXTRA_USER_VOICE = "extra.userVoice";

    /**
     * Output of handleCheckResetPwdCode and input of handleResetPwd, so the value broadcast by the
     * check step can be passed straight to startResetPwd.
     */
    private static final String EXTRA_CHECK_CODE = "extra.checkCode";

    /**
     * Input code for the reset-code check and for registration; it is absent when
     * startUserRegister gets null, and then getStringExtra returns null.
     */
    private static final String EXTRA_CODE = "extra.code";

    /**
     * 是否禁用店铺成员
     */
    private static final String EXTRA_USER_DISABLE_BOOK_MEMBER="extra.disableBookMember";

    /**
     * Boolean success flag; the login, register and migrate handlers use their own result keys,
     * and auto register sends only EXTRA_USER_INFO.
     */
    private static final String EXTRA_RESULT = "extra.result";

    /**
     * Text for the user; handleResetPwd puts the raw server response here, which is "true" on
     * success.
     */
    private static final String EXTRA_RESULT_DESCRIPTION = "extra.resultDescription";

    /**
     * 加入二维码
     */
    private static final String EXTRA_QR_CODE = "extra.qrCode";

    /**
     * Holds the MMRMember found by handleCheckMemberStatus and is set only when that member is
     * non-null.
     */
    private static final String EXTRA_PROFESSION_STATUS = "extra.professionalStatus";

    /**
     * SMS verify user's code.
     */
    private static final String EXTRA_SMS_CODE = "extra.smsCode";

    /**
     * User information.
     */
    private static final String EXTRA_USER_INFO = "extra.userInfo";

    /**
     * Read only by handleInvite.
     */
    private static final String EXTRA_PHONE = "extra.phone";

    /**
     * Created once per service instance and handed out by every onBind call.
     */
    private LocalBinder binder = new LocalBinder();

    public UserService() {
        // The name labels the IntentService worker thread.
        super("UserService");
    }

    /**
     * 启动自动注册
     * @param context 环境
     */
    public static void startAutoRegister(Context context) {
        // Each start method builds an explicit intent for this service with one action and its
        // extras; startService queues it, and the answer arrives later as a local broadcast with
        // that action.
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_AUTO_REGISTER);
        context.startService(service);
    }

    /**
     * 启动修改用户信息服务
     * @param context 环境
     * @param userInfo 修改后的用户信息
     */
    public static void startUpdateUserInfo(Context context, UserInfo userInfo) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_UPDATE_USER_INFO);
        // updateUserInfo reads this object back with getParcelableExtra under the same key.
        service.putExtra(EXTRA_USER_INFO, userInfo);
        context.startService(service);
    }

    /**
     * Start pull password code service.
     *
     * @param context   context.
     * @param telNumber user's telephone number.
     */
    public static void startRequestResetPwdCodeByName(Context context, String telNumber) {
        // Forwards with the voice flag set to false, so this entry point never asks for a voice
        // code.
        startRequestResetPwdCode(context, telNumber, false);
    }

    /**
     * 启动验证用户的服务
     * @param context 环境
     * @param userId 用户名
     * @param userPwd 用户密码
     */
    public static void startValidateUser(Context context, String userId, String userPwd) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_VALIDATE_USER);
        // The id goes under the name key, and handleValidateUser passes it as the name to
        // loginForUserId.
        service.putExtra(EXTRA_USER_NAME, userId);
        service.putExtra(EXTRA_USER_PASSWORD, userPwd);
        context.startService(service);
    }

    /**
     * 启动重置密码服务
     * @param context 环境
     * @param userName 用户名
     * @param pwd 重置密码
     * @param code   检查码
     */
    public static void startResetPwd(Context context, String userName, String pwd, String code) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_RESET_PWD);
        service.putExtra(EXTRA_USER_NAME, userName);
        service.putExtra(EXTRA_USER_PASSWORD, pwd);
        // Stored under EXTRA_CHECK_CODE, the key that handleCheckResetPwdCode fills with the
        // checked code.
        service.putExtra(EXTRA_CHECK_CODE, code);
        context.startService(service);
    }


    /**
     * 启动请求注册验证码的服务
     * @param context 环境
     * @param userName 用户名
     * @param isVoice 是否是语音方式
     */
    public static void startRequestRegistCode(Context context, String userName, boolean isVoice) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_REQUEST_REGIST_CODE);
        service.putExtra(EXTRA_USER_NAME, userName);
        service.putExtra(EXTRA_USER_VOICE, isVoice);
        context.startService(service);
    }

    /**
     * Times only the UserManager.login call through the analytics session, which is started right
     * before it and ended right after it.
     */
    private LoginResult loginWithPassword(String userName, String pwd) {
        UserManager userManager = UserManager.getInstance(this);
        /*统计登录耗时，30秒超时*/
        AnalyticsHub.startSession("用户登录", true);

        LoginResult result = userManager.login(this, userName, pwd);
        // Runs after login returns whatever its outcome, so failed logins are timed as well.
        AnalyticsHub.endTimedEvent("用户登录", 30000L);

        return result;
    }

    /**
     * 启动注销服务
     * @param context 环境
     */
    public static void startLogout(Context context) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_LOGOUT);
        context.startService(service);
    }

    /**
     * 启动邀请员工的服务
     *
     * @param context 环境
     * @param phone   员工的手机号码
     */
    public static void startInvite(Context context, String phone) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_INVITE);
        service.putExtra(EXTRA_PHONE, phone);
        context.startService(service);
    }

    /**
     * 启动检验密码重置码的服务
     * @param context 环境
     * @param userName  用户名
     * @param code   重置密码的code
     */
    public static void startCheckResetPwdCode(Context context, String userName, String code) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_CHECK_RESET_PWD_CODE);
        service.putExtra(EXTRA_USER_NAME, userName);
        // The code to check goes under EXTRA_CODE, while the checked value returns under
        // EXTRA_CHECK_CODE.
        service.putExtra(EXTRA_CODE, code);
        context.startService(service);
    }

    /**
     * 启动注册服务
     * @param context 环境
     * @param userName 用户名
     * @param pwd 注册密码
     * @param code 验证码，可为null
     */
    public static void startUserRegister(Context context, String userName, String pwd, String code) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_REGISTER);
        service.putExtra(EXTRA_USER_NAME, userName);
        service.putExtra(EXTRA_USER_PASSWORD, pwd);
        // Put only when non-null, so handleUserRegister reads null and registerUser picks plain
        // register instead of registerWithExtra.
        if (code != null) {
            service.putExtra(EXTRA_CODE, code);
        }
        context.startService(service);
    }

    /**
     * 获取重置密码的code
     *
     * @param context         context.
     * @param userName        user's name.
     * @param isAllowedPhviat 语音开关
     */
    public static void startRequestResetPwdCode(Context context, String userName, boolean isAllowedPhviat) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_REQUEST_RESET_PWD_CODE);
        service.putExtra(EXTRA_USER_NAME, userName);
        // Uses the same voice key as the registration code request, read with default false.
        service.putExtra(EXTRA_USER_VOICE, isAllowedPhviat);
        context.startService(service);
    }

    /**
     * Called by handleLogin only when a token is present; the password extra is not passed here.
     */
    private LoginResult loginWithToken(String userName, String userId, String token) {
        return UserManager.getInstance(this).loginWithToken(this, userName, userId, token);
    }

    /**
     * Stops the manifest operation service and asks MMRDataService to stop background sync; only
     * the user-info branch in onHandleIntent starts sync again afterwards.
     */
    private void stopBackgroundServices() {
        stopService(ManifestOperateService.createIntent(this));
        MMRDataService.requestStopSyncBackground(this);
    }

    public static void startRequestUserInfo(Context context) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_REQUEST_USER_INFO);
        context.startService(service);
    }

    public static void startJoinAccountBook(Context context, String qRCode) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_JOIN_ACC_BOOK);
        // Read by handleJoinAccountBook, which tries the QR code before any SMS code.
        service.putExtra(EXTRA_QR_CODE, qRCode);
        context.startService(service);
    }

    public static void startLogin(Context context, String name, String password) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_LOGIN);
        service.putExtra(EXTRA_USER_NAME, name);
        service.putExtra(EXTRA_USER_PASSWORD, password);
        context.startService(service);
    }

    /**
     * 通过token登录，token同时作为密码传递。
     *
     * @param context  环境
     * @param phoneNum 用户名
     * @param openId   用户id
     * @param token    登录token
     */
    public static void startLoginWithToken(Context context, String phoneNum, String openId, String token) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_LOGIN);
        service.putExtra(EXTRA_USER_NAME, phoneNum);
        // The token is also put in as the password so handleLogin's empty-password check passes;
        // EXTRA_TOKEN then selects token login.
        service.putExtra(EXTRA_USER_PASSWORD, token);
        service.putExtra(EXTRA_USER_ID, openId);
        service.putExtra(EXTRA_TOKEN, token);
        context.startService(service);
    }

    /**
     * 修改店铺成员状态。
     *
     * @param context 环境
     * @param userId  用户id
     * @param disableBookMember 是否禁用
     */
    public static void startChangeBookMemberStatus(Context context, String userId, boolean disableBookMember) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_CHANGE_BOOK_MEMBER_STATUS);
        service.putExtra(EXTRA_USER_ID, userId);
        // Stored as a boolean that handleChangeBookMemberStatus reads with default false.
        service.putExtra(EXTRA_USER_DISABLE_BOOK_MEMBER, disableBookMember);
        context.startService(service);
    }

    /**
     * Notifies the user info URI and the account book info URI for this package, then
     * ProviderContracts.notifyAllChanged; called after successful register, login and logout.
     */
    private void notifyUserChanged() {
        getContentResolver().notifyChange(ProviderContracts.UserInfo.getUserInfoUri(getPackageName()), null);
        getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(getPackageName()),
                null);
        ProviderContracts.notifyAllChanged(this);
    }

    public static void startQueryBookMemberStatus(Context context) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_QUERY_BOOK_MEMBER_STATUS);
        context.startService(service);
    }

    /**
     * Start join account book through sms.
     *
     * @param context context.
     * @param smsCode sms code.
     */
    public static void startJoinAccountBookBySms(Context context, String smsCode) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_JOIN_ACC_BOOK);
        // Shares the join action with startJoinAccountBook but sets only the SMS extra, so the QR
        // branch is skipped.
        service.putExtra(EXTRA_SMS_CODE, smsCode);
        context.startService(service);
    }

    /**
     * 邀请员工
     * @param intent 意图
     */
    private void handleInvite(Intent intent) {
        // An empty phone gives false with an input prompt; no session gives false with a login
        // prompt; otherwise the result is agent.updateRole, and on failure the agent's error
        // message.
        boolean isSuccess = false;
        String resultDescription = "";
        String phone = intent.getStringExtra(EXTRA_PHONE);
        if (TextUtils.isEmpty(phone)) {
            resultDescription = "请输入被邀请店员的手机号";
        } else {
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent != null) {
                isSuccess = agent.updateRole(phone);
                if (!isSuccess) resultDescription = agent.getErrorMessage();
            } else {
                resultDescription = "请先登录买卖人账号";
            }
        }

        // The incoming intent is sent back as is, so the receiver sees its own action and extras,
        // here the phone, alongside the result.
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDescription);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }

    public static void startQueryCashRegisterStatus(Context context) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_QUERY_CASH_REGISTER_STATUS);
        context.startService(service);
    }

    public static void startRemoveBookMember(Context context, String bookMemberId) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_REMOVE_BOOK_MEMBER);
        service.putExtra(EXTRA_USER_ID, bookMemberId);
        context.startService(service);
    }

    /**
     * 检查专业版配置，根据有效期重置角色并保存配置。没有网络时不处理。
     *
     * @param intent 意图
     */
    private void handleCheckMemberConfig(Intent intent) {
        // Without a network nothing is broadcast at all, so a receiver of this action gets no
        // reply.
        boolean isSuccess = false;
        //没有网络直接不处理
        if (NetworkUtils.isNetworkAvailable(this)) {
            String resultDescription = "";
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent != null) {
                UserInfo userInfo = agent.getUserInfo();
                String token = userInfo.getToken();
                // A session without a token gives false with the relogin prompt and no server
                // request.
                if (TextUtils.isEmpty(token)) {
                    resultDescription = "请重新登录";
                } else {
                    ControlRequest controlRequest = new ControlRequest();
                    MMRMemberConfig memberConfig = controlRequest.getMemberConfig(token);
                    // A null config leaves the result false with an empty description and saves
                    // nothing.
                    if (memberConfig != null) {
                        long endTime = memberConfig.endTime;
                        long millis = System.currentTimeMillis();
                        //认为未过期
                        if (endTime > millis) {
                            isSuccess = true;
                        }

                        // The validity flag is passed either way, so an expired config also
                        // updates roles, with false; the check time is saved only when the config
                        // is valid and the role update succeeded.
                        boolean setRoleSuccess = agent.updateMemberRoles(isSuccess);
                        if (setRoleSuccess) {
                            if (isSuccess) {
                                ServicePrefs.saveMemberCheckTime(this);
                            }
                        } else {
                            resultDescription = "专业版检测设置失败";
                        }
                        //保存专业版配置下来的具体信息
                        ServicePrefs.saveMemberConfig(this, userInfo.getUserId(), memberConfig);
                        // The broadcast result now follows the role update alone: an expired
                        // config whose role update succeeds reports true, a valid one whose update
                        // fails reports false.
                        isSuccess = setRoleSuccess;
                    }

                }
            }
            // With no session this sends false and an empty description.
            intent.putExtra(EXTRA_RESULT, isSuccess);
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDescription);
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.sendBroadcast(intent);
        }
    }

    public static void startCheckMMRMemberConfig(Context context) {
        Intent service = new Intent(context, UserService.class);
        service.setAction(ACTION_CHECK_MMR_MEMBER_CONFIG);
        context.startService(service);
    }

    /**
     * 本地没有用户时自动注册，并广播得到的用户信息
     * @param intent 意图
     */
    private void handleAutoRegister(Intent intent) {
        // getLocalUserInfo returns null when any user already exists, so the broadcast then
        // carries a null user info.
        UserInfo info = getLocalUserInfo();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_USER_INFO, info);
        manager.sendBroadcast(intent);
    }

    /**
     * 处理用户验证
     * @param intent 意图
     */
    private void handleValidateUser(Intent intent) {
        String name = intent.getStringExtra(EXTRA_USER_NAME);
        String pwd = intent.getStringExtra(EXTRA_USER_PASSWORD);

        //得到的用户id不为空则认为验证通过
        String userId = UserManager.getInstance(this).loginForUserId(name, pwd);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // An empty or null id counts as failure.
        intent.putExtra(EXTRA_RESULT, !TextUtils.isEmpty(userId));
        manager.sendBroadcast(intent);
    }

    /**
     * 查询并广播结果
     * @param intent 意图
     */
    private void handleMustRegister(Intent intent) {
        // The result is the auto-login flag from UserManager as it stands.
        boolean result = UserManager.getInstance(this).isAutoLoginEnabled();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, result);
        manager.sendBroadcast(intent);
    }

    /**
     * 修改店铺成员状态
     * @param intent 意图
     */
    private void handleChangeBookMemberStatus(Intent intent) {
        boolean isSuccess = false;
        String resultDescription = "";
        // The finally block sends the broadcast even if an agent call throws, so the receiver
        // still gets false; the exception then propagates.
        try {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent agent = userManager.getCurrentSession();
            // No session gives false with an empty description, unlike handleInvite's login
            // prompt.
            if (agent != null) {
                String userId = intent.getStringExtra(EXTRA_USER_ID);
                if (!TextUtils.isEmpty(userId)) {
                    // A missing flag reads as false, which is passed on to updateAuthorize.
                    boolean disable = intent.getBooleanExtra(EXTRA_USER_DISABLE_BOOK_MEMBER, false);
                    isSuccess = agent.updateAuthorize(userId, disable);
                    if (!isSuccess) {
                        resultDescription = agent.getErrorMessage();
                    }
                } else {
                    resultDescription = "参数错误";
                }
            }
        } finally {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, isSuccess);
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDescription);
            manager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts whether agent.getMember returned a member, attaching it on success and the
     * agent's error message otherwise; no session gives false with an empty description, and the
     * finally block guarantees the broadcast.
     */
    private void handleCheckMemberStatus(Intent intent) {
        boolean isSuccess = false;
        String resultDescription = "";
        try {
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
            if (agent != null) {
                MMRMember professionalStatus = agent.getMember();
                isSuccess = professionalStatus != null;
                if (isSuccess) {
                    intent.putExtra(EXTRA_PROFESSION_STATUS, professionalStatus);
                } else {
                    resultDescription = agent.getErrorMessage();
                }
            }
        } finally {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, isSuccess);
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDescription);
            manager.sendBroadcast(intent);
        }
    }

    /**
     * Serves both the book member query and the cash register query: lists members with
     * listMembers(true, false), filters them by type per action, prefers local member records, and
     * sends the list under extra.bookMemberList.
     */
    private void handleQueryBookMembers(Intent intent) {
        boolean isSuccess = false;

        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        if (agent != null) {
            ArrayList<BookMember> bookMembers = agent.listMembers(true, false);
            isSuccess = bookMembers != null;

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, isSuccess);

            if (isSuccess) {
                ServiceManager serviceManager = agent.getCurrentServiceManager();
                // Without a service manager the server list is sent unfiltered, so the type
                // filtering below does not apply.
                if (serviceManager == null) {
                    intent.putParcelableArrayListExtra("extra.bookMemberList", bookMembers);
                } else {
                    String action = intent.getAction();
                    //用来存放成员的集合
                    ArrayList<BookMember> bookMemberList = new ArrayList<>();

                    PermissionService service = serviceManager.getPermissionService();
                    // For the cash register action a member of type 0 is dropped and type 1 kept;
                    // for the member status action type 1 is dropped and type 0 kept; other types
                    // pass both checks.
                    for (BookMember serverBookMember : bookMembers) {
                        //查询收银员状态时跳过类型为0的成员
                        if (ACTION_QUERY_CASH_REGISTER_STATUS.equals(action) && serverBookMember.getType() == 0) {
                            continue;
                        }
                        //其他查询跳过类型为1的成员
                        if (!ACTION_QUERY_CASH_REGISTER_STATUS.equals(action) && serverBookMember.getType() == 1) {
                            continue;
                        }

                        //优先使用本地成员信息，并同步禁用状态
                        BookMember resultBookMember = service.findMember(serverBookMember.getUserId());
                        // The ids are compared again ignoring case; on a match the local record is
                        // given the server's disabled flag and added in place of the server
                        // record.
                        if (resultBookMember != null && serverBookMember.getUserId().equalsIgnoreCase(resultBookMember.getUserId())) {
                            resultBookMember.setDisable(serverBookMember.isDisable());
                            bookMemberList.add(resultBookMember);
                        } else {
                            bookMemberList.add(serverBookMember);
                        }
                    }
                    intent.putParcelableArrayListExtra("extra.bookMemberList", bookMemberList);
                }
            } else {
                // On failure no list extra is added, only the agent's error message.
                String errorMsg = agent.getErrorMessage();
                intent.putExtra(EXTRA_RESULT_DESCRIPTION, errorMsg);
            }

            manager.sendBroadcast(intent);
        } else {
            // No session gives false with the login prompt.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            intent.putExtra(EXTRA_RESULT, false);
            intent.putExtra(EXTRA_RESULT_DESCRIPTION, "请先登录买卖人账号");
            manager.sendBroadcast(intent);
        }
    }

    private void handleRequestRegistCode(Intent intent) {
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        boolean isVoiceEnabled = intent.getBooleanExtra(EXTRA_USER_VOICE, false);

        // The result is sendRegisterCode's boolean, with no description added.
        boolean isSent = requestRegistCode(userName, isVoiceEnabled);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, isSent);
        manager.sendBroadcast(intent);
    }

    private void handleRequestResetPwdCode(Intent intent) {
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        boolean isVoiceEnabled = intent.getBooleanExtra(EXTRA_USER_VOICE, false);

        // The result is sendPasswordCode's boolean, with no description added.
        boolean isSent = requestResetPwdCode(userName, isVoiceEnabled);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, isSent);
        manager.sendBroadcast(intent);
    }

    private void handleCheckResetPwdCode(Intent intent) {
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        String code = intent.getStringExtra(EXTRA_CODE);

        // The returned string is the check result: null or empty means failure; any other value is
        // broadcast as the code for the reset step.
        String checkCode = checkResetPwdCode(userName, code);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, !TextUtils.isEmpty(checkCode));
        intent.putExtra(EXTRA_CHECK_CODE, checkCode);
        manager.sendBroadcast(intent);
    }

    private void handleResetPwd(Intent intent) {
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        String password = intent.getStringExtra(EXTRA_USER_PASSWORD);
        String code = intent.getStringExtra(EXTRA_CHECK_CODE);

        String response = resetPassword(userName, password, code);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Success only when the response equals the literal "true"; any other string, null
        // included, is failure and is still passed on as the description.
        intent.putExtra(EXTRA_RESULT, "true".equals(response));
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, response);
        manager.sendBroadcast(intent);
    }

    private void handleUserRegister(Intent intent) {
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        String password = intent.getStringExtra(EXTRA_USER_PASSWORD);
        String code = intent.getStringExtra(EXTRA_CODE);
        RegisterResult result = new RegisterResult();
        // An empty name or password is answered locally without contacting the server; the result
        // built here carries only the description.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            result.setDescription("用户名或密码不能为空");
        } else  {
            result = registerUser(userName, password, code);
        }

        // On success roles are refreshed before notifyUserChanged runs.
        if (result.isSuccess()) {
            RolePermissions.refreshRole(this);
            notifyUserChanged();
        }

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra("extra.userRegisterResult", result);
        manager.sendBroadcast(intent);
    }

    private void handleLogin(Intent intent) {
        String name = intent.getStringExtra(EXTRA_USER_NAME);
        String password = intent.getStringExtra(EXTRA_USER_PASSWORD);
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        String token = intent.getStringExtra(EXTRA_TOKEN);

        LoginResult result = new LoginResult();
        // Token login also needs a non-empty password, which startLoginWithToken covers by passing
        // the token as both.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            result.setDescription("用户名或密码不能为空");
        } else {
            // Empty token means password login; a token means loginWithToken, and the password
            // value is then unused.
            if (TextUtils.isEmpty(token)) {
                result = loginWithPassword(name, password);
            } else {
                result = loginWithToken(name, userId, token);
            }
        }

        if (result.isSuccess()) {
            RolePermissions.refreshRole(this);
            notifyUserChanged();
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra("extra.loginResult", result);
        manager.sendBroadcast(intent);
    }

    private void handleLogout(Intent intent) {
        // logout syncs books first when a network is available; observers are notified only when
        // it returns true.
        boolean result = logout();
        if (result) {
            notifyUserChanged();
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, result);
        manager.sendBroadcast(intent);
    }

    private void handleMigrate(Intent intent) {
        boolean isMigrated = false;
        String message = "";
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        UserManager userManager = UserManager.getInstance(this);
        // An existing session short-circuits: it is reported as migrated, with the
        // already-logged-in message and no user switch.
        if (userManager.getCurrentSession() != null) {
            isMigrated = true;
            message = "当前已登录";
        } else if (!TextUtils.isEmpty(userId)) {
            // switchUser makes the given id the current user; if it returns null or migration
            // fails, that user is removed again below.
            AccountBookAgent agent = userManager.switchUser(userId);
            if (agent != null) {
                isMigrated = agent.migrateAccountBooks(this);
                if (!isMigrated) {
                    RequestConfig error = agent.getSyncError();
                    // Only sync error code 20003 passes its message on; other failures leave the
                    // description empty.
                    if (error != null && error.getCode() == 20003) {
                        message = error.getMessage();
                    }
                }
            }
            // Also reached when switchUser returned null, so that user is removed too.
            if (!isMigrated) {
                userManager.removeUser(userId);
            }
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra("extra.migrateResult", isMigrated);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, message);
        manager.sendBroadcast(intent);
    }

    /**
     * 处理加入帐套
     *
     * @param intent 意图
     */
    private void handleJoinAccountBook(Intent intent) {
        // Starts as true and becomes false for any result code other than 1.
        boolean isJoined = true;
        String message = "";
        String qrCode = intent.getStringExtra(EXTRA_QR_CODE);
        String smsCode = intent.getStringExtra(EXTRA_SMS_CODE);
        int resultCode;
        // A QR code takes precedence; the SMS code is used only when the QR code is empty.
        if (!TextUtils.isEmpty(qrCode)) {
            resultCode = queryJoinStatus(qrCode);
        } else if (!TextUtils.isEmpty(smsCode)) {
            resultCode = joinBySmsCode(smsCode);
        } else {
            message = "参数无效";
            // Because the message is already set, the mapping below is skipped, so this case sends
            // the parameter message rather than the QR message that -3006 maps to.
            resultCode = -3006;
        }
        // 结果码1表示加入成功
        if (resultCode != 1) isJoined = false;
        if (TextUtils.isEmpty(message)) {
            // Codes are mapped only when no message is set: -3005 gives the already-a-member text
            // with isJoined false; 0, returned by the join helpers without a session, falls to the
            // generic failure text.
            if (resultCode == -5) {
                message = "验证失败,请重新登录";
            } else if (resultCode == -3005) {
                message = "您已是此店铺的一员";
            } else if (resultCode == -120) {
                message = "您使用的版本过低，请尽快升级";
            } else if (resultCode == -3) {
                message = "网络错误，请重试";
            } else if (resultCode == -3006) {
                message = "二维码无效,请重新扫描";
            } else if (resultCode == -3009) {
                message = "邀请码无效或手机号无授权";
            } else if (resultCode == -3008) {
                message = "已超过人数上限";
            } else if (!isJoined) {
                message = "加入店铺失败";
            }
        }

        // On success roles are refreshed and all contracts plus the account book info URI are
        // notified; the user info URI is not notified here.
        if (isJoined) {
            RolePermissions.refreshRole(this);
            ProviderContracts.notifyAllChanged(this);
            getContentResolver().notifyChange(ProviderContracts.UserInfo.AccountBookInfo.getAccountBookInfoUri(getPackageName()),
                    null);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, isJoined);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, message);
        manager.sendBroadcast(intent);
    }

    /**
     * Returns 0 with no session, which handleJoinAccountBook reports with its generic failure
     * message.
     */
    public int queryJoinStatus(String qrCode) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        return agent != null ? agent.joinAccountBookByQrCode(this, qrCode) : 0;
    }

    /**
     * Registers automatically only when UserManager has no users; otherwise returns null without
     * registering.
     */
    public UserInfo getLocalUserInfo() {
        UserManager userManager = UserManager.getInstance(this);
        return userManager.getAllUsers().isEmpty() ? userManager.autoRegister() : null;
    }

    public String checkResetPwdCode(String userName, String code) {
        return UserManager.getInstance(this).checkPasswordCode(userName, code);
    }

    public String resetPassword(String name, String password, String code) {
        return UserManager.getInstance(this).resetPassword(name, password, code);
    }

    /**
     * An empty id sends false with an empty message; any failure of removeMember sends the same
     * fixed message, whatever the cause.
     */
    public void handleRemoveBookMember(Intent intent) {
        String bookMemberId = intent.getStringExtra(EXTRA_USER_ID);
        boolean isRemoved = false;
        String message = "";
        if (!TextUtils.isEmpty(bookMemberId)) {
            isRemoved = removeMember(bookMemberId);
            if (!isRemoved) {
                message = "删除店铺成员失败,只有店长可以删除成员";
            }
        }

        if (isRemoved) {
            ProviderContracts.notifyAllChanged(this);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, isRemoved);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, message);
        manager.sendBroadcast(intent);
    }

    public boolean requestRegistCode(String name, boolean voice) {
        return UserManager.getInstance(this).sendRegisterCode(name, voice);
    }

    /**
     * 处理通过短信验证码加入帐套
     *
     * @param code 验证码
     * @return 授权状态
     */
    public int joinBySmsCode(String code) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        return agent != null ? agent.joinAccountBookBySms(this, code) : 0;
    }

    /**
     * Only null picks plain register; an empty but non-null code still goes to registerWithExtra.
     */
    public RegisterResult registerUser(String name, String password, String code) {
        UserManager userManager = UserManager.getInstance(this);
        return code == null ? userManager.register(name, password) :
                userManager.registerWithExtra(name, password, code);
    }

    /**
     * Result 1 is success with an empty description; -5 gives the other-device message, -3 the
     * network message, any other value the save-failed message; no session gives the relogin
     * prompt.
     */
    public void updateUserInfo(Intent intent) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        boolean isSuccess = false;
        String resultDescription;
        if (agent != null) {
            // This reads back the object stored by startUpdateUserInfo under the same key.
            UserInfo userInfo = intent.getParcelableExtra(EXTRA_USER_INFO);
            int result = agent.changeUserInfo(userInfo);
            if (result == 1) {
                resultDescription = "";
                isSuccess = true;
            } else if (result == -5) {
                resultDescription = "您的账号已在其他设备登录,请重新登录.";
            } else if (result == -3) {
                resultDescription = "请检查网络连接,稍候再试.";
            } else {
                resultDescription = "用户信息保存失败";
            }
        } else {
            resultDescription = "请重新登录";
        }

        // Only the user info URI is notified, and only on success.
        if (isSuccess) {
            getContentResolver().notifyChange(ProviderContracts.UserInfo.getUserInfoUri(getPackageName()), null);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, isSuccess);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, resultDescription);
        manager.sendBroadcast(intent);
    }

    /**
     * Returns false with no session; otherwise returns agent.logout's result.
     */
    public boolean logout() {
        boolean result = false;
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        if (agent != null) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                // Runs only with a network; its outcome is ignored and logout goes ahead either
                // way.
                agent.syncAllBooks();
            }
            result = agent.logout();
        }
        return result;
    }

    public boolean requestResetPwdCode(String userName, boolean voice) {
        return UserManager.getInstance(this).sendPasswordCode(userName, voice);
    }

    /**
     * A session whose refreshUserInfo returns null is logged out and gets the other-device
     * message; without a session only the relogin prompt is sent, with no URI notify.
     */
    public void handleUserInfoRequest(Intent intent) {
        UserInfo userInfo = null;
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        String description = "";
        if (agent != null) {
            userInfo = agent.refreshUserInfo();
        } else {
            description = "请重新登录";
        }

        if (userInfo != null) {
            getContentResolver().notifyChange(ProviderContracts.UserInfo.getUserInfoUri(getPackageName()), null);
        } else if (agent != null) { // stands for the exception situation
            agent.logout();
            description = "您的账号已在其他设备登录,请重新登录.";

            // The user info URI is notified after the forced logout as well as after a successful
            // refresh.
            getContentResolver().notifyChange(ProviderContracts.UserInfo.getUserInfoUri(getPackageName()), null);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        intent.putExtra(EXTRA_RESULT, userInfo != null);
        intent.putExtra(EXTRA_RESULT_DESCRIPTION, description);
        // May be null, matching a false result.
        intent.putExtra(EXTRA_USER_INFO, userInfo);
        manager.sendBroadcast(intent);
    }

    /**
     * Returns false with no session; otherwise returns removeMemberFromBook's result.
     */
    public boolean removeMember(String bookMemberId) {
        AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();
        return agent != null ? agent.removeMemberFromBook(bookMemberId) : false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An action matching no branch is ignored, and no broadcast is sent for it.
        String action = intent.getAction();
        if (ACTION_AUTO_REGISTER.equals(action)) {
            handleAutoRegister(intent);
        } else if (ACTION_REQUEST_REGIST_CODE.equals(action)) {
            handleRequestRegistCode(intent);
        } else if (ACTION_REQUEST_RESET_PWD_CODE.equals(action)) {
            handleRequestResetPwdCode(intent);
        } else if (ACTION_CHECK_RESET_PWD_CODE.equals(action)) {
            handleCheckResetPwdCode(intent);
        } else if (ACTION_RESET_PWD.equals(action)) {
            handleResetPwd(intent);
        } else if (ACTION_REGISTER.equals(action)) {
            /*停止同步相关服务*/
            stopBackgroundServices();
            handleUserRegister(intent);
        } else if (ACTION_LOGIN.equals(action)) {
            /*停止同步相关服务*/
            stopBackgroundServices();
            handleLogin(intent);
        } else if (ACTION_LOGOUT.equals(action)) {
            stopBackgroundServices();
            handleLogout(intent);
        } else if (ACTION_MIGRATE.equals(action)) {
            stopBackgroundServices();
            handleMigrate(intent);
        } else if (ACTION_JOIN_ACC_BOOK.equals(action)) {
            stopBackgroundServices();
            handleJoinAccountBook(intent);
        } else if (ACTION_REMOVE_BOOK_MEMBER.equals(action)) {
            handleRemoveBookMember(intent);
        } else if (ACTION_UPDATE_USER_INFO.equals(action)) {
            updateUserInfo(intent);
        } else if (ACTION_REQUEST_USER_INFO.equals(action)) {
            // Sync is restarted here whatever the handler's outcome, including after a forced
            // logout.
            stopBackgroundServices();
            handleUserInfoRequest(intent);
            //重新启动后台同步
            MMRDataService.startSyncBackground(this);
        } else if (ACTION_VALIDATE_USER.equalsIgnoreCase(action)) {
            handleValidateUser(intent);
        } else if (ACTION_MUST_REGISTER.equals(action)) {
            handleMustRegister(intent);
        } else if (ACTION_QUERY_BOOK_MEMBER_STATUS.equals(action)) {
            handleQueryBookMembers(intent);
        } else if (ACTION_CHANGE_BOOK_MEMBER_STATUS.equals(action)) {
            handleChangeBookMemberStatus(intent);
        } else if (ACTION_CHECK_MMR_MEMBER_STATUS.equals(action)) {
            handleCheckMemberStatus(intent);
        } else if (ACTION_QUERY_CASH_REGISTER_STATUS.equals(action)) {
            // Shares the handler with the book member query; the action string decides the type
            // filter.
            handleQueryBookMembers(intent);
        } else if (ACTION_INVITE.equals(action)) {
            handleInvite(intent);
        } else if (ACTION_CHECK_MMR_MEMBER_CONFIG.equals(action)) {
            handleCheckMemberConfig(intent);
        }
    }

    /**
     * Declares no members, so a bound client gets only a plain Binder from onBind.
     */
    public class LocalBinder extends Binder {
    }
}
