/*
 * Runs device authorization and staff login on the IntentService worker thread; each job is
 * started by a static helper that sends an action and its parameters. onHandleIntent records its
 * thread in authorizeThread and dispatches by action to a handler. The handler calls the current
 * session and broadcasts the outcome locally on the same intent, with a success flag and a
 * description. The wait variants first call cancelAuthorize, which clears authorizeThread, stops
 * the service and interrupts the old thread. An older wait handler that is still running then no
 * longer owns authorizeThread and drops its result.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.DigestUtils;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.callback.JoinCallback;

public class AuthorizeService extends IntentService {

    /**
     * 当前处理请求的线程，用于判断请求是否已被取消
     */
    private static volatile Thread authorizeThread;

    /**
     * 将错误码转换为错误描述；设备验证失败且请求未被取消时，同时广播token失效
     *
     * @param errorCode 错误码
     * @return Error description
     */
    private String getErrorMessage(int errorCode) {
        // Codes that are not listed return null. Each caller checks with TextUtils.isEmpty and
        // substitutes its own fallback text.
        String msg = null;
        if (errorCode == -5) {
            msg = "设备验证失败";
            // The token-invalid broadcast is sent in addition to returning the message. It goes
            // out only while this thread still owns the request, so a cancelled request does not
            // trigger it.
            if (authorizeThread == Thread.currentThread()) {
                Intent intent = new Intent("action.tokenInvalid");
                sendResult(intent, false, "设备验证失败");
            }
        } else if (errorCode == -3) {
            msg = "网络错误，请重试";
        } else if (errorCode == -1) {
            msg = "初始化店铺失败";
        } else if (errorCode == -4) {
            msg = "获取店铺数据失败";
        } else if (errorCode == -6) {
            msg = "您不是此店铺成员";
        }
        return msg;
    }

    public AuthorizeService() {
        super("AuthorizeService");
    }

    /**
     * 取消授权。会停止AuthorizeService
     *
     * @param context context
     */
    public static void cancelAuthorize(Context context) {
        // The field is read into a local before it is cleared, so the interrupted thread is the
        // one that held the request. Clearing the field makes that handler's ownership checks
        // fail.
        Thread thread = authorizeThread;
        authorizeThread = null;
        context.stopService(new Intent(context, AuthorizeService.class));
        if (thread != null) {
            // Interrupting only signals the old worker thread. The ownership checks in the wait
            // handlers are what suppress its stale result.
            thread.interrupt();
        }
    }

    /**
     * 开始授权服务
     *
     * @param context context
     * @param qrParam 二维码解析后的参数
     */
    public static void authorize(Context context, String qrParam) {
        Intent intent = new Intent(context, AuthorizeService.class);
        intent.setAction("action.authorize");
        intent.putExtra("extra.qrParam", qrParam);
        context.startService(intent);
    }

    /**
     * 开始手机登录服务
     *
     * @param context  context
     * @param phone    手机号码
     * @param password 用于验证的密码，可为用户ID或帐套登录密码
     */
    public static void memberLoginByPhone(Context context, String phone, String password) {
        Intent intent = new Intent(context, AuthorizeService.class);
        // Shares its action with memberLogin. handleMemberLogin tells the two apart by whether a
        // QR parameter is present.
        intent.setAction("action.memberLogin");
        intent.putExtra("extra.phone", phone);
        intent.putExtra("extra.password", password);
        context.startService(intent);
    }

    /**
     * 分配授权服务
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Set for every intent, so a request queued after a cancel becomes the owner again.
        authorizeThread = Thread.currentThread();
        String action = intent.getAction();
        if ("action.authorize".equals(action)) {
            handleAuthorize(intent);
        } else if ("action.waitForAuthorize".equals(action)) {
            handleWaitForAuthorize(intent);
        } else if ("action.memberLogin".equals(action)) {
            handleMemberLogin(intent);
        } else if ("action.waitForMemberLogin".equals(action)) {
            handleWaitForMemberLogin(intent);
        }
    }

    /**
     * 处理授权操作
     *
     * @param intent 请求数据
     */
    private void handleAuthorize(Intent intent) {
        // This handler has no ownership check, so its result is broadcast even after a cancel. It
        // also maps -5 itself and never sends the token-invalid broadcast that getErrorMessage
        // sends.
        boolean isSuccess = false;
        String msg = "";

        String qrParam = intent.getStringExtra("extra.qrParam");
        if (TextUtils.isEmpty(qrParam)) {
            msg = "无效二维码";
        } else {
            AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
            if (session != null) {
                int ret = session.windowAuthorize(qrParam);
                if (ret == 1) {
                    isSuccess = true;
                } else if (ret == -5) {
                    msg = "设备验证失败";
                } else if (ret == -3007) {
                    msg = "设备授权个数已超过限制";
                } else if (ret == -3) {
                    msg = "网络错误，请重试";
                } else if (ret == -6) {
                    msg = "只能授权自己创建的店铺";
                } else {
                    // Codes that are not listed are appended to the message. For example, a return
                    // of -9 gives the retry text ending in (-9).
                    msg = "授权失败, 请重试(" + ret + ")";
                }
            } else {
                msg = "请先登录小店宝账号";
            }
        }
        sendResult(intent, isSuccess, msg);
    }

    /**
     * 通知外界操作成功或者失败
     *
     * @param intent       传入的原始意图
     * @param isSuccessful 是否成功
     * @param desc         当失败时的描述
     */
    private void sendResult(Intent intent, boolean isSuccessful, String desc) {
        // Extras are added to the given intent, so the reply keeps the request's action and its
        // original extras.
        intent.putExtra("extra.result", isSuccessful);
        intent.putExtra("extra.resultDescription", desc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 请求授权，会先取消正在进行的授权
     *
     * @param context context
     * @param qrParam 二维码参数
     */
    public static void waitForAuthorize(Context context, String qrParam) {
        // Cancelling first makes any running request stale, so only this new one reports back.
        cancelAuthorize(context);
        Intent intent = new Intent(context, AuthorizeService.class);
        intent.setAction("action.waitForAuthorize");
        intent.putExtra("extra.qrParam", qrParam);
        context.startService(intent);
    }

    private void handleWaitForAuthorize(Intent intent) {
        boolean isSuccess = false;
        String errorMsg = "";

        String qrParam = intent.getStringExtra("extra.qrParam");
        if (TextUtils.isEmpty(qrParam)) {
            errorMsg = "无效二维码";
        } else {
            AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
            if (session != null) {
                // The callbacks broadcast new intents with their own _connect and _push actions.
                // They are sent without the ownership check.
                int ret = session.joinAccountBook(this, qrParam, new JoinCallback() {
                    @Override
                    public void onConnect() {
                        Intent intent = new Intent("action.waitForAuthorize_connect");
                        sendResult(intent, true, "");
                    }

                    @Override
                    public void onPush() {
                        Intent intent = new Intent("action.waitForAuthorize_push");
                        sendResult(intent, true, "");
                    }
                });
                // A return of -3005 is treated the same as 1.
                if (ret == 1 || ret == -3005) {
                    isSuccess = true;
                } else {
                    errorMsg = getErrorMessage(ret);
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "授权失败, 请重试";
                    }
                }
            } else {
                errorMsg = "设备初始化失败";
            }
        }

        // 请求未被取消时才通知结果
        if (authorizeThread == Thread.currentThread()) {
            if (isSuccess) {
                // Provider observers are told that all data changed before the result broadcast
                // goes out, and only on success.
                ProviderContracts.notifyAllChanged(this);
            }
            sendResult(intent, isSuccess, errorMsg);
        }
    }

    /**
     * 开始店员登录服务
     *
     * @param context context
     * @param qrParam 二维码解析后的参数
     */
    public static void memberLogin(Context context, String qrParam) {
        Intent intent = new Intent(context, AuthorizeService.class);
        intent.setAction("action.memberLogin");
        intent.putExtra("extra.qrParam", qrParam);
        context.startService(intent);
    }

    /**
     * 处理手机登录操作
     *
     * @param intent 请求数据
     */
    private void handleMemberLogin(Intent intent) {
        boolean isSuccess = false;
        String msg = "";

        // When a QR parameter is present, the phone and password extras are ignored.
        String qrParam = intent.getStringExtra("extra.qrParam");
        // 二维码登录请求
        if (!TextUtils.isEmpty(qrParam)) {
            AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
            if (session != null) {
                int ret = session.scanLogin(qrParam);
                if (ret == 1) {
                    isSuccess = true;
                } else {
                    msg = getErrorMessage(ret);
                    if (TextUtils.isEmpty(msg)) {
                        msg = "登录设备失败";
                    }
                }
            } else {
                msg = "请先登录小店宝账号";
            }
        } else {
            // 手机号与密码登录
            String phone = intent.getStringExtra("extra.phone");
            String password = intent.getStringExtra("extra.password");
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
                if (session != null) {
                    ServiceManager manager = session.getCurrentServiceManager();
                    // 优先查找本地数据库中是否已存有该账户
                    if (manager != null) {
                        for (BookMember member : manager.getPermissionService().listMembers()) {
                            // Only members of type 0 are matched by phone. The loop stops at the
                            // first match whether or not the password matched, so a wrong local
                            // password falls through to the server check.
                            if (member.getType() == 0 && member.phone.equals(phone)) {
                                // 查找是否有离线登录密码，有的话先对比离线密码
                                String offlinePwd = ServicePrefs.getOfflinePwd(this, phone);
                                // With no stored offline password, the member's user ID acts as
                                // the password. Otherwise the stored value is compared with the
                                // hex digest of the input, so it must be stored in that digest
                                // form.
                                if (TextUtils.isEmpty(offlinePwd)) {
                                    if (member.userId.equals(password)) {
                                        manager.setCurrentMember(member);
                                        isSuccess = true;
                                    }
                                } else {
                                    if (offlinePwd.equals(DigestUtils.digestToHex(password))) {
                                        manager.setCurrentMember(member);
                                        isSuccess = true;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // 本地验证未通过时，从服务器获取验证
                    if (!isSuccess) {
                        // The server path runs whenever local matching fails, including when there
                        // is no service manager or no matching member. Without a network it fails
                        // with the network-settings message.
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            isSuccess = session.joinAccountBookByPassword(this, phone, password);
                            if (!isSuccess) {
                                msg = "登录设备失败";
                            }
                        } else {
                            msg = "请检查网络设置";
                        }
                    }
                    if (isSuccess) {
                        // Role permissions are refreshed after either local or server success,
                        // before the result is broadcast.
                        RolePermissions.refreshRole(this);
                    }
                } else {
                    msg = "设备状态有误，请联系客服";
                }
            } else {
                msg = "请扫描登录二维码或输入登录密码进行登录";
            }
        }
        sendResult(intent, isSuccess, msg);
    }

    /**
     * 请求店员登录，会先取消正在进行的授权
     *
     * @param context context
     * @param qrParam 二维码参数
     */
    public static void waitForMemberLogin(Context context, String qrParam) {
        cancelAuthorize(context);
        Intent intent = new Intent(context, AuthorizeService.class);
        intent.setAction("action.waitForMemberLogin");
        intent.putExtra("extra.qrParam", qrParam);
        context.startService(intent);
    }

    private void handleWaitForMemberLogin(Intent intent) {
        boolean isSuccess = false;
        String errorMsg = "";

        String qrParam = intent.getStringExtra("extra.qrParam");
        if (TextUtils.isEmpty(qrParam)) {
            errorMsg = "无效二维码";
        } else {
            AccountBookAgent session = UserManager.getInstance(this).getCurrentSession();
            if (session != null) {
                int ret = session.joinAccountBookBySms(this, qrParam);
                if (ret == 1) {
                    RolePermissions.refreshRole(this);
                    isSuccess = true;
                } else {
                    errorMsg = getErrorMessage(ret);
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "店员登录失败.请重试";
                    }
                }
            } else {
                errorMsg = "设备初始化失败";
            }
        }
        // Unlike handleMemberLogin, this handler drops its result if the request was cancelled.
        // The role refresh above has already run by then.
        if (authorizeThread == Thread.currentThread()) {
            sendResult(intent, isSuccess, errorMsg);
        }
    }

}
