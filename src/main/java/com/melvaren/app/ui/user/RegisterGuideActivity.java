/*
 * Shows a guide screen for users who are not signed in, with three feature items and two entries,
 * one to log in and one to register. All three items share one item layout, and initWidget fills
 * each one's icon, title and description from resource ids. onResume checks the current session
 * every time the screen becomes visible. So when the user comes back here after logging in, the
 * guide closes itself.
 */
package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.generated.AppResources;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

public class RegisterGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The two clickable entries; onClick tells them apart by view id.
     */
    private View loginView;
    private View registerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_register_guide);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        loginView = findViewById(AppResources.IdRes2.activity_register_guide_login);
        registerView = findViewById(AppResources.IdRes2.activity_register_guide_register);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 判断用户是否已经登陆了
        boolean isLogin = false;
        // Runs on every resume rather than once in onCreate, so a login completed on a screen
        // opened from here is seen when the user returns. A null session counts as not logged in.
        AccountBookAgent accountBookAgent = UserManager.getInstance(this).getCurrentSession();
        if (accountBookAgent != null && accountBookAgent.getUserInfo().isLogin()) {
            isLogin = true;
        }

        // 若用户已经完成登陆，关闭此界面
        if (isLogin) {
            finish();
        }

    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setupActionBar();

        addGuideItems();
    }

    private void setupActionBar() {
        mTitleTv.setText(AppResources.StringRes.register_guide_title);
        // The up indicator shows a close icon instead of the default arrow.
        mActionBar.setHomeAsUpIndicator(AppResources.DrawableRes2.close_white);
    }

    private void addGuideItems() {
        bindGuideItem(AppResources.IdRes2.activity_register_guide_multi_store,
                AppResources.DrawableRes2.guide_muiti_store,
                AppResources.StringRes.title_multi_store,
                AppResources.StringRes.description_multi_store);

        bindGuideItem(AppResources.IdRes2.activity_register_guide_cloud_save,
                AppResources.DrawableRes2.guide_cloud_backup,
                AppResources.StringRes.title_cloud_backup,
                AppResources.StringRes.description_cloud_backup);

        bindGuideItem(AppResources.IdRes2.activity_register_guide_synchronized,
                AppResources.DrawableRes2.guide_synchronized,
                AppResources.StringRes.title_synchronized,
                AppResources.StringRes.description_synchronized);
    }

    /**
     * Every guide item uses the same child ids, so the children are looked up inside the item view
     * found by guideItemViewId, not across the whole activity. description is a string resource
     * id, like titleTextRes.
     */
    private void bindGuideItem(int guideItemViewId, int iconRes,
                               int titleTextRes, int description) {

        View guideItemView = findViewById(guideItemViewId);
        // The assert only runs when Java assertions are enabled. Otherwise a missing item view
        // fails at the next lookup with a NullPointerException.
        assert guideItemView != null;

        ImageView iconIv = (ImageView) guideItemView
                .findViewById(AppResources.IdRes2.activity_register_guide_item_icon);

        TextView titleTv = (TextView) guideItemView
                .findViewById(AppResources.IdRes2.activity_register_guide_item_title);

        TextView descriptionTv = (TextView) guideItemView
                .findViewById(AppResources.IdRes2.activity_register_guide_item_description);

        iconIv.setImageResource(iconRes);
        titleTv.setText(titleTextRes);
        descriptionTv.setText(description);

    }

    @Override
    protected void setListener() {
        super.setListener();
        loginView.setOnClickListener(this);
        registerView.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {

        int id = v.getId();
        // Neither branch finishes this screen. It stays underneath and closes itself in onResume
        // once the session is logged in.
        if (id == AppResources.IdRes2.activity_register_guide_login) {
            LoginActivity.start(mContext);
        } else if (id == AppResources.IdRes2.activity_register_guide_register) {
            RegisterActivity.launch(mContext);
        }

    }

    /**
     * 跳转到注册引导页面
     * @param context 上下文
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, RegisterGuideActivity.class);
        context.startActivity(intent);
    }

}
