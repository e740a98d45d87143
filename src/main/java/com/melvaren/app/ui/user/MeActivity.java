/*
 * Shows the signed-in user's profile header, membership badge and links to settings screens. User
 * info arrives through a CursorLoader on the provider's user info URI. A network refresh of that
 * info is requested when a connection exists. Each cursor is parsed and either closes the screen
 * or refreshes the header. The member config callback chooses the professional or ordinary look by
 * comparing the end time with the current time. A main-page-type switch broadcast closes the
 * screen.
 */
package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.res.common.AppResources.DrawableRes;
import com.melvaren.app.res.common.AppResources.IdRes;
import com.melvaren.app.res.common.AppResources.LayoutRes;
import com.melvaren.app.ui.AboutActivity;
import com.melvaren.app.ui.feedback.FeedbackActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.safecenter.SafeCenterActivity;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.widget.draggable.HeadRelativeLayout;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.MMRMemberConfig;

import java.util.Set;

/**
 * 用户信息
 */
public class MeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, MemberConfigView {

    /**
     * Used in initWidget without a null check, so it must be assigned before onCreate reaches
     * initWidget.
     */
    protected IMemberConfigPresenter memberConfigPresenter;

    /*
    ui
     */
    private TextView userDescriptionTv;
    private ImageView userIconIv;
    private RelativeLayout userInfoRl;
    private ImageView titleBgIv;
    //会员
    private RelativeLayout memberRl;
    private ImageView memberIconIv; //membership
    private TextView memberTv;
    //反馈
    private LinearLayout feedbackLy;
    private LinearLayout aboutLy; //about
    private LinearLayout safeCenterLy; //safe center
    private HeadRelativeLayout headRl;

    /**
     * Null until the loader delivers a cursor; refreshUserInfo hides the info row while it is
     * null.
     */
    private UserInfo userInfo;

    public static void start(Context context) {
        Intent intent = new Intent(context, MeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        userDescriptionTv = (TextView) findViewById(IdRes.me_title_user_description_tv);
        userIconIv = (ImageView) findViewById(IdRes.settings_user_icon_iv);
        userInfoRl = (RelativeLayout) findViewById(IdRes.me_user_info_rl);
        titleBgIv = (ImageView) findViewById(IdRes.activity_me_title_bg);
        memberIconIv = (ImageView) findViewById(IdRes.me_member_icon);
        memberTv = (TextView) findViewById(IdRes.me_member_tv);
        memberRl = (RelativeLayout) findViewById(IdRes.me_member_rl);
        feedbackLy = (LinearLayout) findViewById(IdRes.settings_feedback_ly);
        aboutLy = (LinearLayout) findViewById(IdRes.settings_about_ly);
        safeCenterLy = (LinearLayout) findViewById(IdRes.settings_safe_center_ly);
        headRl = (HeadRelativeLayout) findViewById(IdRes.activity_me_head_rl);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // At this point userInfo is still null, so this first refresh only hides the row; the
        // loader's delivery later fills it.
        memberConfigPresenter.startGetMemberConfig();

        refreshUserInfo();
    }

    /**
     * Every clickable row is routed to onClick, which tells the rows apart by view id.
     */
    @Override
    protected void setListener() {
        feedbackLy.setOnClickListener(this);
        aboutLy.setOnClickListener(this);
        safeCenterLy.setOnClickListener(this);
        userInfoRl.setOnClickListener(this);
        memberRl.setOnClickListener(this);

    }

    @Override
    protected Set<String> registerLocalReceivers() {
        Set<String> filter = super.registerLocalReceivers();
        filter.add("action.switchMainPageType");
        return filter;
    }

    /**
     * Closes this screen when the switch action registered above arrives.
     */
    @Override
    protected void onLocalReceive(Intent localIntent) {
        super.onLocalReceive(localIntent);
        String action = localIntent.getAction();
        if ("action.switchMainPageType".equals(action)) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.me_user_info_rl) {
            UserInfoActivity.start(mContext);
        } else if (id == IdRes.settings_safe_center_ly) {
            SafeCenterActivity.start(mContext);
        } else if (id == IdRes.settings_feedback_ly) {
            FeedbackActivity.start(mContext);
        } else if (id == IdRes.settings_about_ly) {
            AboutActivity.start(mContext);
        } else if (id == IdRes.me_member_rl) {
            // On type-two devices the member row does nothing. Elsewhere it opens the upgrade
            // screen only when UserManager holds a current session, and otherwise asks the user to
            // log in.
            if (DeviceTypeChecker.isTypeTwo()) {
                return;
            }
            if (UserManager.getInstance(mContext).getCurrentSession() != null) {
                UpgradeProfessionalActivity.start(mContext);
            } else {
                ToastUtils.showShortToast(mContext, "请先登录买卖人账号");
            }
        }
    }

    /**
     * Reapplies damping and a head offset of 185 on each call. An empty token or an empty display
     * name counts as logged out: the row is hidden, the login splash opens and the screen
     * finishes. Otherwise the row shows the name and user id. The avatar is set only for a
     * non-empty URL, so an empty URL leaves the previous image.
     */
    private void refreshUserInfo() {
        headRl.setDampingEffect(true);
        headRl.setHeadOffset(185);

        if (userInfo == null) {
            userInfoRl.setVisibility(View.GONE);
        } else {
            String userName = userInfo.getDisplayName();
            String level = userInfo.getToken();

            if (TextUtils.isEmpty(level) || TextUtils.isEmpty(userName)) {
                userInfoRl.setVisibility(View.GONE);
                LoginSplashActivity.start(mContext);
                finish();
            } else {
                userInfoRl.setVisibility(View.VISIBLE);
                String tips = String.format("%s  (麦号:%s)", userName, userInfo.getUserId());
                userDescriptionTv.setText(tips);

                String iconUrl = userInfo.getAvatarUrl();
                if (!TextUtils.isEmpty(iconUrl)) {
                    int iconId = AvatarUtils.getAvatarResId(mContext, iconUrl);
                    userIconIv.setImageResource(iconId);
                }
            }
        }
    }

    /**
     * The only loader id; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_me);
        findWidget();
        initWidget();
        setListener();

        // Runs after initWidget, so the loader's result drives the real header refresh.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        // The service request runs only with a network, while the loader reads the provider either
        // way.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            UserService.startRequestUserInfo(mContext);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the loader before teardown so no further cursor is delivered here.
        getSupportLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroy();
    }

    /**
     * Queries the whole user info URI with no projection, selection or sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_ID) {
            Uri uri = ProviderContracts.UserInfo.getUserInfoUri(getPackageName());
            loader = new CursorLoader(this, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onUserInfoLoaded(loader, (Cursor) data);
    }

    /**
     * Covers four cases. An empty token with a non-empty name finishes directly. An empty name
     * goes to refreshUserInfo, which opens the login splash and then finishes. Only a non-empty
     * token and a non-empty name fill the header.
     */
    public void onUserInfoLoaded(Loader<Cursor> loader, Cursor cursor) {
        userInfo = CursorModelParser.parseUserInfo(cursor);
        if (TextUtils.isEmpty(userInfo.getToken()) && !TextUtils.isEmpty(userInfo.getDisplayName())) {
            finish();
        } else {
            refreshUserInfo();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    /**
     * The success flag is not read; only config matters. An endTime later than the current epoch
     * milliseconds shows the professional badge and fades the header over 1000 ms. An endTime
     * equal to now is expired, because the test is strictly greater. A null config gets the
     * ordinary look.
     */
    @Override
    public void showMemberConfig(boolean success, MMRMemberConfig config) {
        Resources resources = getResources();
        if (config != null) {
            if (config.endTime > System.currentTimeMillis()) {
                memberIconIv.setImageResource(DrawableRes.professional_active);
                memberTv.setText("专业版");

                // The cast requires this resource to be a TransitionDrawable. The transition
                // starts only after the drawable is set on the view.
                TransitionDrawable transitionDrawable = (TransitionDrawable) resources.getDrawable(DrawableRes.transition_normal_vip);
                titleBgIv.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(1000);
            } else {
                memberIconIv.setImageResource(DrawableRes.professional_disable);
                memberTv.setText("普通用户");
                titleBgIv.setImageResource(DrawableRes.bg_homepage_normal);
            }
        } else {
            memberIconIv.setImageResource(DrawableRes.professional_disable);
            memberTv.setText("普通用户");
            titleBgIv.setImageResource(DrawableRes.bg_homepage_normal);
        }
    }
}
