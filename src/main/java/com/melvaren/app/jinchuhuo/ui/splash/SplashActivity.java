/*
 * Shows a splash screen that fades in, then sends the user to the guide, login, protect-password
 * or main page and finishes. proceed is the single routing gate: it returns early while any of
 * three flags is set (fade-in running, upgrade running, local-user switch running). Each of those
 * jobs clears its flag and calls proceed again when it ends, so routing happens only after all of
 * them have finished. When the user agent is not ready, proceed shows the syncing text and
 * schedules itself again every second until it is.
 */
package com.melvaren.app.jinchuhuo.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.application.AppConfig;
import com.melvaren.app.jinchuhuo.ui.guide.GuideActivity;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;
import com.melvaren.app.jinchuhuo.ui.safecenter.SafeCenterProtectPasswordActivity;
import com.melvaren.app.jinchuhuo.ui.user.LoginSplashActivity;
import com.melvaren.lib.common.util.NetworkUtil;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.LocalUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

/**
 * 欢迎界面
 */
public class SplashActivity extends BaseActivity {
    /**
     * True from startSplashAnimation until the fade-in ends; while true, proceed does nothing.
     */
    boolean animating = false;
    private boolean upgrading = false;
    private boolean switchingLocalUser = false;
    private RelativeLayout splashLayout;
    private TextView syncingText;
    /**
     * Kept as a field so the same instance can be posted for retries and removed in onDestroy.
     */
    private final Runnable retryProceed = new Runnable() {
        @Override
        public void run() {
            proceed();
        }
    };

    /**
     * Picks the next page from the first-run flag and the user's phone and token. It finishes the
     * splash on every branch.
     */
    private void routeByUser(UserInfo user) {
        if (AppConfig.isFirstRun()) {
            GuideActivity.start(context);
            AppConfig.setFirstRun(false);
        } else {
            // A null user is treated as having an empty phone and an empty token.
            String phone = user == null ? "" : user.getPhone();
            String token = user == null ? "" : user.getToken();
            // A phone with no token goes to login, for example phone set and token empty. An empty
            // phone with any token falls through to the password check.
            if (TextUtils.isEmpty(token) && !TextUtils.isEmpty(phone)) {
                LoginSplashActivity.start(context);
            } else {
                String protectPwd;
                if (!TextUtils.isEmpty(phone)) {
                    // The protect password is looked up per phone, or under the "guest" key when
                    // there is no phone.
                    protectPwd = AppConfig.getPassword(phone);
                } else {
                    protectPwd = AppConfig.getPassword("guest");
                }

                if (!TextUtils.isEmpty(protectPwd)) {
                    SafeCenterProtectPasswordActivity.start(this, true);
                } else {
                    MainActivity.start(context);
                }
            }
        }
        finish();
    }

    final void proceed() {
        // Example: after a failed migration, upgrading is false but switchingLocalUser is still
        // true, so this returns until "action.switchLocalUser" arrives.
        if (animating || upgrading || switchingLocalUser) {
            return;
        }
        UserAgentManager userAgentManager = UserAgentManager.getInstance(context);
        UserAgent userAgent = userAgentManager.getUserAgent();

        boolean isReady = userAgent.isReady();

        if (isReady) {
            // prepare runs before the current user is read for routing.
            userAgent.prepare();
            routeByUser(userAgentManager.getCurrentUser());
        } else {
            syncingText.setVisibility(View.VISIBLE);
            // Retries after 1000 ms. This repeats each second while the agent stays not ready.
            syncingText.postDelayed(retryProceed, 1000);
        }
    }

    /**
     * Starts a migration only when a pending user is stored and the current agent is a
     * LocalUserAgent. It sets upgrading so proceed waits for the "action.migrate" result.
     */
    private void startUpgrade() {
        String pendingUser = AppConfig.getPendingMigrateUser();
        // 如果pending user不是空
        if (!TextUtils.isEmpty(pendingUser)) {
            // 如果是本地账本
            if (UserAgentManager.getInstance(context).getUserAgent() instanceof LocalUserAgent) {
                ToastUtil.showLongToast(context, "正在升级为同步账本,请稍候..");
                upgrading = true;
                UserService.migrate(context, pendingUser);
            }
        }
    }

    @Override
    protected void onActionReceived(Intent intent) {
        String action = intent.getAction();
        if ("action.migrate".equals(action)) {
            // A missing extra defaults to false, so it counts as a failed upgrade.
            boolean result = intent.getBooleanExtra("extra.migrateResult", false);
            if (result) {
                // Clearing the pending user makes startUpgrade skip migration on later launches.
                AppConfig.setPendingMigrateUser("");
                ToastUtil.showLongToast(context, "升级成功!");
            } else {
                String resultDescription = intent.getStringExtra("extra.resultDescription");

                if (!TextUtils.isEmpty(resultDescription)) {
                    ToastUtil.showToast(context, resultDescription);
                }

                ToastUtil.showLongToast(context, "升级失败,正在切换本地账本..");
                // Set before upgrading is cleared, so the proceed call below still returns and
                // routing waits for the local-user switch to finish.
                switchingLocalUser = true;
                UserService.switchLocalUser(context);
            }
            upgrading = false;
            proceed();
        } else if ("action.switchLocalUser".equals(action)) {
            switchingLocalUser = false;
            proceed();
        }

    }

    @Override
    protected String getPageName() {
        return "SplashActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        splashLayout = (RelativeLayout) findViewById(R.id.splash_page_rl);
        syncingText = (TextView) findViewById(R.id.splash_syncing_tv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initViews();
        initData();
        startSplashAnimation();
        // Without a network, no upgrade starts and upgrading stays false.
        if (NetworkUtil.isNetworkAvailable(context)) {
            startUpgrade();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending retry so proceed does not run after the activity is destroyed.
        syncingText.removeCallbacks(retryProceed);
        super.onDestroy();
    }

    @Override
    protected String[] getActions() {
        // These are the two actions matched in onActionReceived.
        return new String[]{"action.migrate", "action.switchLocalUser"};
    }

    /**
     * 启动欢迎界面动画
     */
    protected void startSplashAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Keeps the layout fully opaque after the 500 ms fade ends.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                proceed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Set before starting, so any proceed call made during the fade returns early.
        animating = true;
        splashLayout.startAnimation(alphaAnimation);
    }

}
