/*
 * Shows four guide options that open the clerk, agent, trial and upgrade screens. It closes itself
 * when either of two local broadcasts arrives. Back asks for confirmation to log out. showEditable
 * receives the logout result and either returns to the login splash or shows a toast.
 */
package com.melvaren.app.ui.guidepage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.EditableView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.R;
import com.melvaren.app.presenter.ILogoutPresenter;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

import java.util.Set;

public class UserGuideActivity extends BaseActivity implements View.OnClickListener, EditableView {

    protected ILogoutPresenter logoutPresenter;

    private LinearLayout clerkLayout;
    private LinearLayout agentLayout;
    private LinearLayout trialLayout;
    private LinearLayout buyLayout;

    public static void start(Context context) {
        Intent intent = new Intent(context, UserGuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_guide);
        findWidget();
        initWidget();
        setListener();
    }

    /**
     * local广播接收
     *
     * @param intent intent
     */
    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        String action = intent.getAction();
        // TrialGuideActivity sends this action after the account book is saved. Finishing here
        // keeps the guide from staying under the next screen.
        if ("action.activateSuccess".equals(action)) {
            finish();
        } else if ("action.activateBossRoleFinished".equals(action)) {
            ChooseRoleActivity.start(mContext);
            finish();
        }
    }

    /**
     * 返回需要注册本地广播的action
     *
     * @return action列表
     */
    @Override
    public Set<String> registerLocalReceivers() {
        // Adds to the set from the superclass so its actions stay registered. These strings must
        // match the ones checked in onLocalReceive.
        Set<String> set = super.registerLocalReceivers();
        set.add("action.activateSuccess");
        set.add("action.activateBossRoleFinished");
        return set;
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so it does not close this screen by itself. The screen leaves
        // only after a confirmed logout reports success, or when one of the broadcasts arrives.
        String title = "温馨提示";
        String message = "是否退出并返回登录页?";
        String positive = "退出";
        String negative = "取消";
        DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutPresenter.logout();
            }
        };
        // Null is passed for the negative button, so choosing cancel runs no code in this class.
        DialogUtils.showTwoButtonDialog(mContext, title, message, positive, negative, onPositiveClickListener, null);
    }

    @Override
    public void showEditable(boolean result) {
        // Success opens the login splash and finishes this screen. Failure keeps the user here
        // with a toast.
        if (result) {
            LoginSplashActivity.start(mContext);
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "退出登录失败");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // None of these branches finishes this screen, so pressing back on the opened screen
        // returns here.
        if (id == R.id.guide_clerk_ll) {
            ClerkGuideActivity.start(mContext);
        } else if (id == R.id.guide_agent_ll) {
            AgentGuideActivity.start(mContext);
        } else if (id == R.id.guide_trial_ll) {
            TrialGuideActivity.start(mContext);
        } else if (id == R.id.guide_buy_ll) {
            UpgradeProfessionalActivity.start(mContext);
        }
    }

    /**
     * find the widget
     */
    protected void findWidget() {
        super.findWidget();

        clerkLayout = (LinearLayout) findViewById(R.id.guide_clerk_ll);
        agentLayout = (LinearLayout) findViewById(R.id.guide_agent_ll);
        trialLayout = (LinearLayout) findViewById(R.id.guide_trial_ll);
        buyLayout = (LinearLayout) findViewById(R.id.guide_buy_ll);
    }

    /**
     * set the listener
     */
    protected void setListener() {
        super.setListener();

        clerkLayout.setOnClickListener(this);
        agentLayout.setOnClickListener(this);
        trialLayout.setOnClickListener(this);
        buyLayout.setOnClickListener(this);

        clerkLayout.setOnTouchListener(new TouchFeedbackListener());
        agentLayout.setOnTouchListener(new TouchFeedbackListener());
        trialLayout.setOnTouchListener(new TouchFeedbackListener());
        buyLayout.setOnTouchListener(new TouchFeedbackListener());
    }
}
