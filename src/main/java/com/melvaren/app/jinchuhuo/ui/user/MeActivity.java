/*
 * Shows the signed-in user's profile card, with links to the safety center, feedback and about
 * screens. onCreate builds the views and draws the card from a userInfo that is still null, so the
 * card starts hidden. It then starts loader 0 on the user-info content URI and, when a network is
 * available, asks UserService to refresh the user info. Each cursor handed to onLoadFinished
 * becomes a new UserInfo, and the card is redrawn from it; a record with a display name but no
 * token closes the screen instead. Loader 0 is destroyed in onDestroy.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.database.Cursor;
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

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.util.BitmapHelper;
import com.melvaren.app.jinchuhuo.ui.AboutActivity;
import com.melvaren.app.jinchuhuo.ui.feedback.FeedbackActivity;
import com.melvaren.app.jinchuhuo.ui.safecenter.SafeCenterActivity;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.CursorConverter;
import com.melvaren.lib.modservice.provider.ProviderUris;
import com.melvaren.lib.modservice.service.UserService;

public class MeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Latest user record from the loader. It is null until the first onLoadFinished, and
     * updateUserView treats null as logged out.
     */
    private UserInfo userInfo;

    private TextView nickNameView;
    private TextView descriptionView;
    private ImageView avatarView;
    private RelativeLayout loginLayout;

    private LinearLayout feedbackLayout;
    private LinearLayout aboutLayout;
    private LinearLayout safeCenterLayout;

    /**
     *  更新个人信息
     */
    private void updateUserView() {
        // The card is hidden when no record has loaded yet. It is also hidden when the token or
        // the display name is empty; only when both are non-empty is it shown and filled.
        if (userInfo == null) {
            loginLayout.setVisibility(View.GONE);
        } else {
            String phone = userInfo.getDisplayName();
            if ((!TextUtils.isEmpty(userInfo.getToken())) && (!TextUtils.isEmpty(phone))) {
                loginLayout.setVisibility(View.VISIBLE);
                nickNameView.setText(phone);
                descriptionView.setText("麦号:" + userInfo.getUserId());
                String avatar = userInfo.getAvatarUrl();
                // An empty avatar URL leaves the image view as it was, because it is not reset
                // here.
                if (!TextUtils.isEmpty(avatar)) {
                    int avatarResource = BitmapHelper.getAvatarResource(context, avatar);
                    avatarView.setImageResource(avatarResource);
                }
            } else {
                loginLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     *  ------------------------------------------------------life cycle方法的实现------------------------------------------------------
     */
    @Override
    protected String getPageTitle() {
        return "我";
    }

    @Override
    protected void initViews() {
        super.initViews();
        nickNameView = (TextView) findViewById(R.id.settings_user_nick_tv);
        descriptionView = (TextView) findViewById(R.id.settings_user_description_tv);
        avatarView = (ImageView) findViewById(R.id.settings_user_icon_iv);

        loginLayout = (RelativeLayout) findViewById(R.id.settings_login_rl);

        feedbackLayout = (LinearLayout) findViewById(R.id.settings_feedback_ly);
        aboutLayout = (LinearLayout) findViewById(R.id.settings_about_ly);
        safeCenterLayout = (LinearLayout) findViewById(R.id.settings_safe_center_ly);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText(R.string.me);
        // userInfo is still null at this point, so this call hides the login card until the loader
        // delivers.
        updateUserView();
    }

    @Override
    protected void initListeners() {
        feedbackLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        safeCenterLayout.setOnClickListener(this);
        // A card that is GONE cannot be tapped, so the profile page opens only while the card
        // shows a logged-in user.
        loginLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 个人资料页
            case R.id.settings_login_rl:
                UserInfoActivity.start(context);
                break;
            case R.id.settings_safe_center_ly:
                SafeCenterActivity.start(context);
                break;
            case R.id.settings_feedback_ly:
                FeedbackActivity.start(context);
                break;
            case R.id.settings_about_ly:
                AboutActivity.start(context);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        // initViews must run first, because initData and initListeners use the view fields it
        // fills.
        initViews();
        initData();
        initListeners();

        // Loader id 0 must match the id checked in onCreateLoader and the id destroyed in
        // onDestroy.
        getSupportLoaderManager().initLoader(0, null, this);

        // Without a network no refresh is requested, and the screen shows only what the provider
        // already holds.
        if (NetworkUtils.isNetworkAvailable(context)) {
            UserService.requestUserInfo(context);
        }
    }

    @Override
    protected void onDestroy() {
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    /**
     *  ------------------------------------------------------loader------------------------------------------------------
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id returns null; only id 0 is ever started here.
        if (id == 0) {
            // No projection, selection or sort order is given, so every column and row behind the
            // user-info URI for this package goes to the converter.
            return new CursorLoader(this, ProviderUris.getUserInfoUri(getPackageName()), null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The converted record replaces the field on every delivery, including the reloads a
        // CursorLoader runs when the provider's content changes.
        userInfo = CursorConverter.toUserInfo(data);

        // An empty token with a non-empty display name is treated as a signed-out account, and the
        // page closes without redrawing. Every other combination redraws, and the card may still
        // end up hidden.
        if (TextUtils.isEmpty(userInfo.getToken()) && !TextUtils.isEmpty(userInfo.getDisplayName())) {
            finish();
        } else {
            updateUserView();
        }
    }

    /**
     * The cursor is converted at once in onLoadFinished and no reference to it is kept, so there
     * is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
