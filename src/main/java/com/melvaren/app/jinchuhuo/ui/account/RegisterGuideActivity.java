/*
 * Guide screen that invites the user to log in or register. onCreate inflates the layout, then
 * initViews finds the two entry views, initData sets the title and fills three guide items, and
 * initListeners hooks up clicks that open LoginActivity or RegisterActivity. Each guide item is a
 * sub-layout whose icon, title and description bindGuideItem fills from resource ids. On every
 * onResume the screen asks UserAgentManager for the current agent and closes itself once an
 * account agent reports a logged-in user.
 */
package com.melvaren.app.jinchuhuo.ui.account;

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

/**
 * description: 注册登录引导界面
 */
public class RegisterGuideActivity extends BaseActivity implements View.OnClickListener {

    /*界面启动器*/
    public static void launch(Context context) {
        Intent intent = new Intent(context, RegisterGuideActivity.class);
        context.startActivity(intent);
    }

    private View loginView;
    private View registerView;

    @Override
    protected String getPageName() {
        return "RegisterGuideActivity";
    }

    /*视图初始化*/
    @Override
    protected void initViews() {
        super.initViews();
        loginView = findViewById(R.id.activity_register_guide_login);
        registerView = findViewById(R.id.activity_register_guide_register);
    }

    /*数据填充操作*/
    @Override
    protected void initData() {
        super.initData();
        setupTitle();
        setupGuideItems();

    }

    /*设置监听事件*/
    @Override
    protected void initListeners() {
        super.initListeners();
        loginView.setOnClickListener(this);
        registerView.setOnClickListener(this);
    }

    /*设置点击事件*/
    @Override
    public void onClick(View v) {
        // Clicks on any other id do nothing.
        switch (v.getId()) {
            case R.id.activity_register_guide_login:
                LoginActivity.launch(this);
                break;
            case R.id.activity_register_guide_register:
                RegisterActivity.launch(this);
                break;
        }
    }

    /*设置通用标题*/
    private void setupTitle() {
        titleTextView.setText(R.string.register_guide_title);
        // The left title button gets the white close icon.
        titleLeftButton.setIcon(R.drawable.close_white);
    }

    /*设置三项引导项*/
    private void setupGuideItems() {
        // Each call fills one item layout with its own drawable, title and description strings.
        bindGuideItem(R.id.activity_register_guide_multi_store,
                R.drawable.guide_muiti_store, R.string.title_multi_store, R.string
                        .description_multi_store);
        bindGuideItem(R.id.activity_register_guide_cloud_save,
                R.drawable.guide_cloud_backup, R.string.title_cloud_backup, R.string
                        .description_cloud_backup);
        bindGuideItem(R.id.activity_register_guide_synchronized,
                R.drawable.guide_synchronized, R.string.title_synchronized, R.string
                        .description_synchronized);
    }

    /*绑定引导项*/
    private void bindGuideItem(int layoutId, int imgRes, int titleRes, int descRes) {
        // Child views are looked up inside the item view, not the whole activity, because the
        // three items share the same child ids.
        View item = findViewById(layoutId);
        ImageView imgView = (ImageView) item.findViewById(R.id
                .activity_register_guide_item_icon);
        TextView titleView = (TextView) item.findViewById(R.id
                .activity_register_guide_item_title);
        TextView descView = (TextView) item.findViewById(R.id
                .activity_register_guide_item_description);

        imgView.setImageResource(imgRes);
        titleView.setText(titleRes);
        descView.setText(descRes);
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
        // Checked on each resume rather than only at creation, so coming back here after logging
        // in elsewhere closes the guide.
        UserAgent du = UserAgentManager.getInstance(this).getCurrentAgent();
        // Only an AccountUserAgent carries user info; any other agent type, or null, counts as not
        // logged in.
        boolean isLogined = (du instanceof AccountUserAgent) && ((AccountUserAgent) du).getUserInfo().isLogin();
        if (isLogined) {
            finish();
        }
    }
}
