/*
 * Drives the device authorization screen. initAuthorize looks at the current session and chooses
 * between an authorization QR code, a member-login QR code, or showing the member who is already
 * logged in. Each QR flow starts an AuthorizeService wait keyed by the uuid parsed from the QR
 * payload. Results come back as the local broadcasts listed in registerLocalReceivers and are
 * handled in onLocalReceive, which updates the BookMemberView and can chain into the next step: a
 * successful authorization leads to the member-login QR. mAuthView is nulled in onDestroyView, so
 * view calls are guarded by null checks.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.callback.BookMemberView;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAuthorizePresenter;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.AuthorizeService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.util.QrCodeParser;
import com.melvaren.useragent.UserManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

/**
 * 授权界面的Presenter实现
 *
 */
public class AuthorizePresenter extends AbsPresenter implements IAuthorizePresenter {

    @Nullable
    private BookMemberView mAuthView;

    public AuthorizePresenter(@NonNull BookMemberView view) {
        super(view);
        mAuthView = view;
    }

    // 获取授权的二维码
    private void refreshAuthQrCode() {
        // Without a view no QR is built and no wait is started.
        if (mAuthView == null) {
            return;
        }

        // No session means the device was never set up, so a toast is shown and nothing else
        // happens.
        AccountBookAgent manager = UserManager.getInstance(mContext).getCurrentSession();
        if (manager == null) {
            ToastUtils.showShortToast(mContext, "\u60a8\u7684\u8bbe\u5907\u5c1a\u672a\u521d\u59cb\u5316");
            return;
        }

        // A system-time check runs on the schedulers from applySchedulers, timed between two
        // analytics events. A nonzero result from isSystemTimeAccurate maps to true, and false
        // hides the progress. QR building below does not wait for this check.
        io.reactivex.Observable.fromCallable(() -> {
            AnalyticsHub.recordEvent("\u65f6\u95f4\u68c0\u67e5", true);
            int result = NetworkUtils.isSystemTimeAccurate();
            AnalyticsHub.endTimedEvent("\u65f6\u95f4\u68c0\u67e5");
            return result != 0;
        }).compose(applySchedulers()).subscribe((Consumer<Boolean>) result -> {
            if(!result && mAuthView != null) mAuthView.hideProgress();
        });

        // The QR link is derived from the session user's id and posted to the view on the UI
        // thread.
        String qrLink = QrCodeParser.buildAuthorizeQrUrl(manager.getUserInfo().getUserId());
        mActivity.runOnUiThread(() -> mAuthView.showError(qrLink));

        // The wait key is the uuid taken from the QR payload, so the service listens for exactly
        // the code now on screen.
        String sessionKey = QrCodeParser.getUuidFromQr(QrCodeParser.getQrPayload(qrLink));
        AuthorizeService.waitForAuthorize(mContext, sessionKey);
    }

    // 获取子账号登录的二维码
    private void refreshBookMemberLoginQrCode() {
        AccountBookAgent manager = UserManager.getInstance(mContext).getCurrentSession();
        if (manager == null) {
            ToastUtils.showShortToast(mContext, "\u60a8\u7684\u8bbe\u5907\u5c1a\u672a\u521d\u59cb\u5316");
            return;
        }

        // The member-login QR is built from the current book id, not the user id.
        String payload = QrCodeParser.buildBookLoginQrUrl(manager.getCurrentBookId());

        // The member-login wait is started only while a view exists to show the code.
        if(mAuthView!= null) {
            mAuthView.showWarning(payload);
            // 等待子账号登录
            AuthorizeService.waitForMemberLogin(mContext, QrCodeParser.getUuidFromQr(QrCodeParser.getQrPayload(payload)));
        }
    }

    /**
     * The crash report user id joins book and member ids with a slash, e.g. book "b1" and member
     * "u7" give "b1/u7". The member's display name becomes the printed shop name.
     */
    private void showAuthorizeSuccess(String bookId, BookMember member) {
        // 记录当前登录的用户信息
        CrashReport.setUserId(bookId + "/" + member.getUserId());
        // 设置店铺名称
        DevicePrintManager.getInstance().setShopName(member.getDisplayName());

        if(mAuthView != null) mAuthView.showMember(member, "");
    }

    @Override
    public void initAuthorize() {

        UserManager userManager = UserManager.getInstance(mContext);
        AccountBookAgent manager = userManager.getCurrentSession();
        // With no active session, the count of persisted users decides whether a login can be
        // restored automatically.
        if (manager == null) {

            // 检查本地持久化的用户
            List<UserInfo> userList = userManager.getAllUsers();
            // Zero users or two or more users (e.g. 0 or 2) show the prompt, because the code will
            // not pick one.
            if (userList.size() != 1) {
                // 本地用户不是恰好一个时直接显示提示
                if (mAuthView != null) {
                    mAuthView.showProgress();
                }
            } else {
                // 只有一个，这个时候手动登录
                UserInfo info = userList.get(0);
                // After switching to the single stored user, refreshAuthQrCode looks up the
                // current session again. A null agent falls back to the prompt.
                AccountBookAgent userAgent = userManager.switchUser(info.getUserId());
                if (userAgent != null) {
                    refreshAuthQrCode();
                } else {
                    if (mAuthView != null) {
                        mAuthView.showProgress();
                    }
                }
            }

        } else {
            // With a session, an empty book id means authorization is still needed. A book without
            // a current member needs the member-login QR. A book with a member goes straight to
            // success.
            if (TextUtils.isEmpty(manager.getCurrentBookId())) {
                refreshAuthQrCode();
            } else {

                BookMember member = manager.getCurrentMember();
                if (member != null) {
                    showAuthorizeSuccess(manager.getCurrentBookId(), member);
                } else {
                    refreshBookMemberLoginQrCode();
                }
            }
        }
    }

    @Override
    public void loginByAccount(String account, String password) {

        // 取消service
        stopService();

        // stopService has already cancelled the pending wait, so the phone login below does not
        // race the QR wait. Its result is handled in the "action.memberLogin" branch.
        AccountBookAgent manager = UserManager.getInstance(mContext).getCurrentSession();
        if (manager == null) {
            ToastUtils.showShortToast(mContext, "\u60a8\u7684\u8bbe\u5907\u5c1a\u672a\u521d\u59cb\u5316");
            return;
        }
        AuthorizeService.memberLoginByPhone(mContext, account, password);
    }

    @Override
    public void onDestroyView() {
        // Pending waits are cancelled before the view is dropped, so later broadcasts find a null
        // view.
        AuthorizeService.cancelAuthorize(mContext);
        mAuthView = null;

        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent) {

        String action = intent.getAction();
        // On a successful authorization the view switches state and the flow moves on to the
        // member-login QR. A failure shows the service's description with no member.
        if ("action.waitForAuthorize".equals(action)) {
            boolean authorizeResult = intent.getBooleanExtra("extra.result", false);
            if (authorizeResult) {
                // 授权成功
                if(mAuthView != null) mAuthView.showRetry();
                refreshBookMemberLoginQrCode();
            } else {
                // 授权失败
                String error = intent.getStringExtra("extra.resultDescription");
                if(mAuthView != null) mAuthView.showMember(null, error);
            }
        } else if ("action.waitForAuthorize_connect".equals(action)) {
            if(mAuthView != null) mAuthView.showMessage("\u83b7\u53d6\u5e97\u94fa\u6570\u636e");
        } else if ("action.waitForAuthorize_push".equals(action)) {
            if(mAuthView != null) mAuthView.showMessage("\u540c\u6b65\u8bbe\u5907\u4fe1\u606f");
        } else if ("action.waitForMemberLogin".equals(action)) {
            // 子账号登录
            boolean isLoginResult = intent.getBooleanExtra("extra.result", false);
            if (isLoginResult) {
                // A successful member login reads the member and book id back from the current
                // session.
                AccountBookAgent manager = UserManager.getInstance(mContext).getCurrentSession();
                // 成功
                BookMember member = manager.getCurrentMember();
                showAuthorizeSuccess(manager.getCurrentBookId(), member);
            } else {
                // 账号登录失败
                String error = intent.getStringExtra("extra.resultDescription");
                if(mAuthView != null) mAuthView.showMember(null, error);
            }

        } else if ("action.syncBackground".equals(action)) {

            // Only a false authority result restarts the whole authorization decision; true leaves
            // the screen as is.
            boolean isAuth = intent.getBooleanExtra("extra.authorityResult", false);
            if(!isAuth) {
                // 没有权限重新拉取授权服务
                initAuthorize();
            }

        } else if ("action.memberLogin".equals(action)) {

            // 账号登录结果
            if(mAuthView != null) {
                // The message starts as the success text. On failure it takes the service's
                // description, or a fixed fallback text when that description is empty.
                boolean result = intent.getBooleanExtra("extra.result", false);
                String error = "\u767b\u5f55\u6210\u529f";
                if (!result) {
                    error = intent.getStringExtra("extra.resultDescription");
                    if(TextUtils.isEmpty(error)) error = "\u767b\u5f55\u5931\u8d25";
                }
                if(result) {
                    AccountBookAgent manager = UserManager.getInstance(mContext).getCurrentSession();
                    BookMember member = manager.getCurrentMember();
                    showAuthorizeSuccess(manager.getCurrentBookId(), member);

                } else {
                    mAuthView.showMember(null, error);
                }
            }

        } else if ("action.tokenInvalid".equals(action)) {
            // token 失效
            if(mAuthView != null) {
                mAuthView.showEmpty();
            }

        }
    }

    @Override
    public void refreshQrCode() {
        initAuthorize();
    }

    @Override
    public String[] registerLocalReceivers() {
        // Every action compared in onLocalReceive appears here, seven in all.
        return new String[] {
                "action.syncBackground",
                "action.waitForAuthorize",
                "action.waitForAuthorize_connect",
                "action.waitForAuthorize_push",
                "action.waitForMemberLogin",
                "action.memberLogin",
                "action.tokenInvalid"

        };
    }

    @Override
    public void stopService() {
        // The same cancel call is also made in onDestroyView.
        AuthorizeService.cancelAuthorize(mContext);
    }
}
