/*
 * Startup screen that first sets up NIM, may route a NIM push notification, then starts auto
 * registration through splashPresenter. It is the view for several presenters, and each callback
 * picks the next screen, mostly finishing this one. Two chains run through it: showEmpty pulls the
 * account books, which arrive in showAccountBookList and go to guidePresenter.enterStore.
 * hideLocating asks for the member config, which arrives in showMemberConfig.
 */
package com.melvaren.app.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.LoadStateView;
import com.melvaren.app.callback.book.AccountBookListView;
import com.melvaren.app.callback.location.LocationActionView;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.ISplashPresenter;
import com.melvaren.app.presenter.accountbook.IAccountBookPresenter;
import com.melvaren.app.presenter.guidepage.IGuidePresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.res.generated.R;
import com.melvaren.app.ui.chat.helper.ChatHelper;
import com.melvaren.app.ui.guidepage.ChooseRoleActivity;
import com.melvaren.app.ui.guidepage.UserGuideActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.professional.ActivateTakeOutActivity;
import com.melvaren.app.ui.safecenter.ProtectPasswordActivity;
import com.melvaren.app.ui.user.ChooseStoreActivity;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.netease.nim.uikit.NimUIKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SplashActivity extends BaseActivity implements LoadStateView, AccountBookListView, LocationActionView, MemberConfigView {

    /**
     * Not assigned in this class; it must be non-null before onCreate reaches autoRegister.
     */
    protected ISplashPresenter splashPresenter;
    protected IAccountBookPresenter accountBookPresenter;
    protected IGuidePresenter guidePresenter;
    private Handler handler;
    private TextView syncingTextView;

    protected IMemberConfigPresenter memberConfigPresenter;

    /**
     * Set only in hideLocating and cleared on the first showMemberConfig, so any other
     * member-config delivery is ignored.
     */
    private boolean waitingMemberConfig = false;

    /**
     * 初始化网易云信IM
     */
    private void initNim() {
        NimUIKit.init(this);
        NIMClient.toggleNotification(true);
        ChatHelper.setup();
    }

    /**
     * 处理云信推送消息通知
     */
    private void handleNotificationIntent(){
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) {
            return;
        }

        ArrayList<IMMessage> messages = (ArrayList<IMMessage>) getIntent().getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");
        if (messages == null || messages.size() <= 0) {
            return;
        }

        // Only the last message in the list decides where to go.
        IMMessage message = messages.get(messages.size() - 1);
        switch (message.getSessionType()) {
            case P2P:
                // finish() does not end onCreate; the handler and autoRegister still run after
                // this returns.
                NimUIKit.startP2PSession(this, message.getSessionId());
                finish();
                break;
            case Team:
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        syncingTextView = (TextView) findViewById(R.id.splash_syncing_tv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the value showRetry passes to ProtectPasswordActivity. On success the
        // book list is pulled; any other result closes the splash.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                showEmpty();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        findWidget();
        initWidget();

        // NimUIKit is initialised before handleNotificationIntent, which may call startP2PSession.
        initNim();
        handleNotificationIntent();

        handler = new Handler();
        splashPresenter.autoRegister();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // Registered in registerLocalReceivers below; a successful activation elsewhere closes
        // this screen.
        if ("action.activateSuccess".equals(intent.getAction())) {
            finish();
        }
    }

    @Override
    protected Set<String> registerLocalReceivers() {
        // The base set must be mutable, because the action is added to it.
        Set<String> set = super.registerLocalReceivers();
        set.add("action.activateSuccess");
        return set;
    }

    /* ******************************* Splash相关回调 *************************************/

    @Override
    public void showLoading() {
        // Despite its name, this callback leaves for the login splash and closes this screen.
        LoginSplashActivity.start(mContext);
        finish();
    }

    @Override
    public void showAccountBookList(final String userId, List<AccountBooksInfo> bookList) {
        // Hands the list to guidePresenter.enterStore; userId is not used here.
        guidePresenter.enterStore(bookList);
    }

    @Override
    public void showMemberConfig(boolean enable, MMRMemberConfig config) {
        if (waitingMemberConfig) {
            waitingMemberConfig = false;

            if (enable) {
                boolean isDeviceTypeTwo = DeviceTypeChecker.isTypeTwo();

                // 判断会员是否已过期
                boolean isExpire = config.endTime < System.currentTimeMillis();

                // Expired with isTypeTwo goes to ActivateTakeOutActivity, otherwise to
                // UserGuideActivity, and neither branch finishes. Not expired with isTypeTwo goes
                // to the login splash and finishes; otherwise enableLocate starts the next screen
                // and finishes. An endTime equal to the current millisecond counts as not expired.
                if (isExpire) {
                    if (isDeviceTypeTwo) {
                        ActivateTakeOutActivity.start(mContext, true);
                    } else {
                        UserGuideActivity.start(mContext);
                    }
                } else {
                    if (isDeviceTypeTwo) {
                        LoginSplashActivity.start(mContext);
                        finish();
                    } else {
                        enableLocate();
                    }
                }
            } else {
                // Member config disabled sends the user to the login splash in every case.
                LoginSplashActivity.start(mContext);
                finish();
            }
        }
    }

    @Override
    public void hideLoading() {
        // Only shows the syncing label; nothing hides it again in this class.
        syncingTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmpty() {
        accountBookPresenter.pullAccountBookList();
    }

    @Override
    public void showRetry() {
        // The result comes back in onActivityResult under request code 1.
        ProtectPasswordActivity.start(this, 1, 0);
    }

    /* ***************************** 账本位置相关回调 ******************************/

    @Override
    public void showLocating() {
        MainActivity.start(mContext);
        finish();
    }

    @Override
    public void hideLocating() {
        // 获取会员信息
        waitingMemberConfig = true;
        // The flag is set before the request, so its reply is accepted in showMemberConfig.
        memberConfigPresenter.startGetMemberConfig(true);
    }

    @Override
    public void enableLocate() {
        // Both branches finish, so the splash never stays below the started screen.
        if (DeviceTypeChecker.isTypeTwo()) {
            ActivateTakeOutActivity.start(mContext, true);
        } else {
            ChooseRoleActivity.start(mContext);
        }
        finish();
    }

    @Override
    public void disableLocate() {
        // Opens store selection and closes the splash.
        ChooseStoreActivity.start(mContext);
        finish();
    }

}
