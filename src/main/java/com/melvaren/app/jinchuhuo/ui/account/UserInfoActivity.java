/*
 * Shows the current user's profile and lets the user change the avatar and nickname or log out.
 * Profile data is read through a CursorLoader on the user-info content provider; onLoadFinished
 * converts the cursor to userInfo and fills the views only when a token is present. Avatar and
 * nickname edits open ChooseAvatarActivity and EditNickNameActivity with request codes 0 and 1.
 * Their results in onActivityResult update the view and write userInfo, with the changed column
 * replaced, back through the ContentResolver. Logout is requested from UserService, and its result
 * arrives as the action.logout broadcast.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtils;
import com.melvaren.app.jinchuhuo.util.AvatarResolver;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.provider.UserInfoContract;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.lib.modservice.util.ContentValuesConverter;
import com.melvaren.lib.modservice.util.CursorConverter;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * description: 用户信息界面
 */
public class UserInfoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * 启动当前界面
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        context.startActivity(intent);
    }

    private RoundedImageView avatarImageView;
    private TextView nickTextView;
    private TextView idTextView;
    private TextView cityTextView;
    private TextView jobTextView;
    private Button logoutButton;
    private LinearLayout headPicLayout;
    private LinearLayout editNameLayout;

    /**
     * Loading dialog for logout; set back to null once the logout broadcast arrives.
     */
    private Dialog loadingDialog = null;
    /**
     * Set by onLoadFinished and null until the first load, which onActivityResult checks for.
     */
    private UserInfo userInfo;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 0, the one started in initData, is handled; any other id gets no loader.
        if (id == 0) {
            Uri uri = UserInfoContract.getContentUri(getPackageName());
            // A null projection, selection and sort order read every column of every row at this
            // URI.
            return new CursorLoader(this, uri, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs on each delivery, so userInfo holds the data from the last cursor delivered.
        userInfo = CursorConverter.toUserInfo(data);
        // An empty token means no signed-in user, and the views are left as they were.
        if (TextUtils.isEmpty(userInfo.getToken())) {
            return;
        }
        nickTextView.setText(userInfo.getDisplayName());
        idTextView.setText(userInfo.getUserId());
        cityTextView.setText(userInfo.getCity());
        jobTextView.setText(userInfo.getJob());

        // AvatarResolver maps the stored avatar URL to a local drawable id.
        int headId = AvatarResolver.getAvatarResId(context, userInfo.getAvatarUrl());
        avatarImageView.setImageResource(headId);
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // Any other action goes to the base class handler.
        if (intent.getAction().equals("action.logout")) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // 退出结果
            boolean res = intent.getBooleanExtra("extra.logoutResult", false);
            if (res) {
                ToastUtils.show(this, "退出登录成功");
                finish();
            } else {
                // A failure without a description falls back to a generic message.
                String description = intent.getStringExtra("extra.resultDescription");
                if (TextUtils.isEmpty(description)) {
                    description = "退出登录失败";
                }
                ToastUtils.show(this, description);
            }

        } else {
            super.onBroadcastReceived(intent);
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"action.logout"};
    }

    @Override
    protected String getPageName() {
        return "UserInfoActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        avatarImageView = (RoundedImageView) findViewById(R.id.activity_user_info_icon_iv);
        nickTextView = (TextView) findViewById(R.id.activity_user_info_nick_tv);
        idTextView = (TextView) findViewById(R.id.activity_user_info_id_tv);
        cityTextView = (TextView) findViewById(R.id.activity_user_info_city_tv);
        jobTextView = (TextView) findViewById(R.id.activity_user_info_job_tv);
        logoutButton = (Button) findViewById(R.id.activity_user_info_logout_bt);
        headPicLayout = (LinearLayout) findViewById(R.id.activity_user_info_head_pic_ll);
        editNameLayout = (LinearLayout) findViewById(R.id.activity_user_info_edit_name_ll);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTextView.setText("个人信息");
        // Id 0 must match the check in onCreateLoader; initLoader reuses an existing loader with
        // that id.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        logoutButton.setOnClickListener(this);
        headPicLayout.setOnClickListener(this);
        editNameLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, such as after cancelling, skips any update, and so does a result that
        // arrives before the loader has delivered userInfo.
        if (data != null && userInfo != null) {
            ContentResolver resolver = getContentResolver();
            Uri uri = UserInfoContract.getContentUri(getPackageName());
            // Values for the whole row are built from the current userInfo and then the edited
            // column is overwritten, so the other fields are written back as they are.
            ContentValues values = ContentValuesConverter.fromUserInfo(userInfo);
            switch (requestCode) {
                case 0:
                    // 头像选择
                    String avatar = data.getStringExtra("extra.avatarUrl");
                    int res = AvatarResolver.getAvatarResId(context, avatar);
                    avatarImageView.setImageResource(res);
                    // 更新数据库
                    values.put("avatarUrl", avatar);
                    // Exactly one updated row counts as success; any other count, including 0, is
                    // logged as a failure.
                    if (resolver.update(uri, values, null, null) == 1) {
                        Log.d("UserInfoActivity", "头像数据更新成功");
                    } else {
                        Log.d("UserInfoActivity", "头像数据更新失败");
                    }
                    break;
                case 1:
                    // 昵称编辑
                    String name = data.getStringExtra("extra.editNickName");
                    nickTextView.setText(name);
                    values.put("nickname", name);
                    if (resolver.update(uri, values, null, null) == 1) {
                        Log.d("UserInfoActivity", "昵称数据更新成功");
                    } else {
                        Log.d("UserInfoActivity", "昵称数据更新失败");
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_user_info_head_pic_ll:
                // Request code 0 sends the result to the avatar branch of onActivityResult, and
                // the current avatar URL is passed along.
                ChooseAvatarActivity.launchForResult(UserInfoActivity.this, 0,
                        userInfo.getAvatarUrl());
                break;
            case R.id.activity_user_info_edit_name_ll:
                // Request code 1 sends the result to the nickname branch, with the nickname now
                // shown as the starting text.
                EditNickNameActivity.launchForResult(UserInfoActivity.this, 1,
                        nickTextView.getText().toString());
                break;
            case R.id.activity_user_info_logout_bt:
                // 退出登录
                UserService.logout(UserInfoActivity.this);
                // 进度弹框
                if (loadingDialog == null) {
                    loadingDialog = com.melvaren.app.jinchuhuo.widget.LoadingDialog.show(UserInfoActivity.this);
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // The views must exist before initData starts the loader whose callback writes to them.
        initViews();
        initData();
        initListeners();
    }
}
