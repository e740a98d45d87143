/*
 * Shows the "me" screen for the current user and keeps its action view in step with login state.
 * onCreate builds the views, reads the user from UserManager in updateLoginState, and adds
 * MeFragment to the me_fragment container only when a user object exists. updateLoginState also
 * registers this activity as a listener, so later changes arrive in onUserInfoChanged. That method
 * updates the cached user and the action view, and it moves to the login splash screen when the
 * token is empty but a display name remains.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.user.UserInfoListener;
import com.melvaren.lib.modcore.model.UserInfo;

/**
 * description: “我的”界面
 */
public class MeActivity extends BaseActivity implements UserInfoListener {

    /**
     * Latest user seen, set by updateLoginState and by onUserInfoChanged; null means there is no
     * user.
     */
    private UserInfo userInfo;

    @Override
    protected String getPageName() {
        return "MeActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);

        initViews();
        initData();

        // Must run before the fragment check below, because it is what fills userInfo.
        updateLoginState();
        titleTextView.setText(R.string.me);
        if (userInfo != null) {
            replaceFragment(MeFragment.newInstance(), R.id.me_fragment);
        }
    }

    private void updateLoginState() {
        userInfo = com.melvaren.app.jinchuhuo.user.UserManager.getInstance().getUserInfo();
        // The action view shows only for a logged-in user; a null user hides it.
        if (userInfo != null && userInfo.isLogin()) {
            actionView.setVisibility(View.VISIBLE);
        } else {
            actionView.setVisibility(View.GONE);
        }
        // From here on, user changes are pushed to onUserInfoChanged.
        com.melvaren.app.jinchuhuo.user.UserManager.getInstance().addUserInfoListener(this);
    }

    /**
     * Replaces whatever fragment is in the given container; commit schedules the change rather
     * than applying it at once.
     */
    protected void replaceFragment(Fragment fragment, int id) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(id, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        this.userInfo = userInfo;
        // A null update leaves the action view as it was.
        if (this.userInfo != null) {
            if (TextUtils.isEmpty(this.userInfo.getToken()) && !TextUtils.isEmpty(this.userInfo.getDisplayName())) {
                // token为空但仍有用户名时，跳转到登录界面
                LoginSplashActivity.start(this);
                finish();
            }

            if (this.userInfo.isLogin()) {
                actionView.setVisibility(View.VISIBLE);
            } else {
                actionView.setVisibility(View.GONE);
            }
        }
    }
}
