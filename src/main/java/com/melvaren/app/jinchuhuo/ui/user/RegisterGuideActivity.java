/*
 * Entry screen that presents three features and offers register and login buttons. onCreate runs
 * initViews, then initData (title bar and guide rows), then initListeners. Each guide row is
 * filled by bindGuideItem with an icon, a title and a description. A click opens RegisterActivity
 * or LoginActivity on top of this screen. Each onResume checks the current user agent and closes
 * the guide once an account agent reports being logged in, so returning from a successful login
 * removes it.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.useragent.AccountUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

public class RegisterGuideActivity extends BaseActivity implements View.OnClickListener {

    private View loginView;
    private View registerView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegisterGuideActivity.class));
    }

    private void initTitleBar() {
        titleView.setText(R.string.register_guide_title);
        titleBar.setLeftIcon(R.drawable.close_white);
    }

    private void initGuideItems() {

        int titleMultiStore = R.string.title_multi_store;
        int descriptionMultiStore = R.string.description_multi_store;
        // Every bindGuideItem call pairs one row container with its own drawable and title and
        // description strings.
        bindGuideItem(R.id.activity_register_guide_multi_store, R.drawable.guide_muiti_store, titleMultiStore, descriptionMultiStore);

        int titleCloudBackup = R.string.title_cloud_backup;
        int descriptionCloudBackup = R.string.description_cloud_backup;
        bindGuideItem(R.id.activity_register_guide_cloud_save, R.drawable.guide_cloud_backup, titleCloudBackup, descriptionCloudBackup);

        int titleSynchronized = R.string.title_synchronized;
        int descriptionSynchronized = R.string.description_synchronized;
        bindGuideItem(R.id.activity_register_guide_synchronized, R.drawable.guide_synchronized, titleSynchronized, descriptionSynchronized);
    }

    /**
     * Children are looked up inside the given row container, not the whole activity. That lets the
     * three rows share the same child ids, but each container must contain all three of them.
     */
    private void bindGuideItem(int guideLayoutId, int iconId, int titleId, int descriptionId) {
        View guideLayout = findViewById(guideLayoutId);
        ImageView icon = (ImageView) guideLayout.findViewById(R.id.activity_register_guide_item_icon);
        TextView title = (TextView) guideLayout.findViewById(R.id.activity_register_guide_item_title);
        TextView description = (TextView) guideLayout.findViewById(R.id.activity_register_guide_item_description);
        icon.setImageResource(iconId);
        title.setText(titleId);
        description.setText(descriptionId);
    }

    @Override
    protected String getPageTitle() {
        return "RegisterGuideActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        loginView = findViewById(R.id.activity_register_guide_login);
        registerView = findViewById(R.id.activity_register_guide_register);
    }

    @Override
    protected void initData() {
        super.initData();
        initTitleBar();
        initGuideItems();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        loginView.setOnClickListener(this);
        registerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_guide_register:
                // The guide stays underneath the new screen; onResume decides whether to close it
                // later.
                RegisterActivity.start2(this);
                break;
            case R.id.activity_register_guide_login:
                LoginActivity.start(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_guide);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only an AccountUserAgent whose UserInfo reports isLogin counts as logged in. Any other
        // agent type, or a logged-out account, leaves the guide open.
        UserAgent user = UserAgentManager.getInstance(this).getCurrentAgent();
        boolean isLogin = false;
        if (user instanceof AccountUserAgent) {
            AccountUserAgent tempUser = (AccountUserAgent) user;
            if (tempUser.getUserInfo().isLogin()) {
                isLogin = true;
            }
        }

        if (isLogin) {
            finish();
        }
    }
}
