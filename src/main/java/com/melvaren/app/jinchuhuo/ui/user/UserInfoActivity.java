/*
 * Shows the signed-in user's profile from the user content provider and sends avatar, nickname and
 * logout requests through UserService. Loader 0 turns the cursor into userInfo and fills the views
 * only when it has a token. The avatar picker (request 0) and nickname editor (request 1) return
 * to onActivityResult, which changes userInfo, shows a loading dialog and sends the record for
 * update. A result that arrives before userInfo has loaded is held and replayed once it loads.
 * Outcomes arrive as the two actions in getActions and reach handleUserAction, which closes the
 * dialog, reports failures and finishes the screen after a successful logout.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtil;
import com.melvaren.app.jinchuhuo.helper.BitmapHelper;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.UserProvider;
import com.melvaren.lib.modservice.service.UserService;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * 文件描述：用户信息
 */
public class UserInfoActivity extends BaseActivity implements LoaderCallbacks<Cursor>, View.OnClickListener {

    // 用户信息
    private UserInfo userInfo;

    private RoundedImageView avatarView;
    private TextView nickNameView;
    private TextView idView;
    private TextView cityView;
    private TextView jobView;
    private Button logoutButton;
    private LinearLayout headPicLayout;
    private LinearLayout editNameLayout;

    /**
     * At most one loading dialog is tracked; handleUserAction dismisses it and clears the
     * reference.
     */
    private Dialog progressDialog = null;

    // 用户信息加载完成前收到的返回结果
    private Intent pendingResultData = null;
    /**
     * Paired with pendingResultData; a later early result overwrites an earlier one, so only the
     * latest is replayed.
     */
    private int pendingRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        // 初始化界面、数据
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected String[] getActions() {
        // These are the two actions that handleUserAction branches on.
        return new String[] {
                "action.logout",
                "action.updateUserInfo"
        };
    }

    @Override
    protected void handleUserAction(Intent intent) {
        // The dialog is closed for every action before the result is read.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        String action = intent.getAction();
        // A missing result extra counts as failure.
        boolean result = intent.getBooleanExtra("extra.result", false);
        String resultDescription = intent.getStringExtra("extra.resultDescription");
        if (action.equals("action.logout")) {
            if (result) {
                ToastUtil.showToast(this, "退出登录成功");
                finish();
            } else {
                ToastUtil.showToast(this, TextUtils.isEmpty(resultDescription) ? "退出登录失败" : resultDescription);
            }
        } else if(action.equals("action.updateUserInfo")) {
            // A successful update shows no toast here.
            if (!result) {
                ToastUtil.showToast(this, TextUtils.isEmpty(resultDescription) ? "更新失败" : resultDescription);
            }
        } else {
            super.handleUserAction(intent);
        }
    }

    @Override
    protected String getTitleText() {
        return "个人信息";
    }

    @Override
    protected void initViews() {
        super.initViews();
        avatarView = (RoundedImageView) findViewById(R.id.activity_user_info_icon_iv);
        nickNameView = (TextView) findViewById(R.id.activity_user_info_nick_tv);
        idView = (TextView) findViewById(R.id.activity_user_info_id_tv);
        cityView = (TextView) findViewById(R.id.activity_user_info_city_tv);
        jobView = (TextView) findViewById(R.id.activity_user_info_job_tv);
        logoutButton = (Button) findViewById(R.id.activity_user_info_logout_bt);
        headPicLayout = (LinearLayout) findViewById(R.id.activity_user_info_head_pic_ll);
        editNameLayout = (LinearLayout) findViewById(R.id.activity_user_info_edit_name_ll);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText("个人信息");
        // Id 0 is the only id onCreateLoader handles.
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
        // The result code is not checked, so any non-null data is applied.
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (userInfo == null) {
            // The result is held until onLoadFinished supplies userInfo, which this method changes
            // in place.
            pendingRequestCode = requestCode;
            pendingResultData = data;
            return;
        }

        switch (requestCode) {
            case 0:
                String avatarUrl = data.getStringExtra("extra.avatarUrl");
                // The loaded userInfo is changed in place and the whole record is sent, so a
                // result arriving before the loader has finished is held until it does.
                userInfo.setAvatarUrl(avatarUrl);
                // The dialog is stored so handleUserAction can dismiss it when the update outcome
                // arrives.
                progressDialog = LoadingDialogFactory.show(this, "正在更新");
                UserService.updateUserInfo(this, userInfo);
                break;
            case 1:
                // Request 1 carries the new nickname, which replaces the loaded one before the
                // full record is sent.
                String nickName = data.getStringExtra("extra.editNickName");
                userInfo.setNickname(nickName);
                progressDialog = LoadingDialogFactory.show(this, "正在更新");
                UserService.updateUserInfo(this, userInfo);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_user_info_head_pic_ll:   // 更换头像
                ChooseAvatarActivity.startForResult(this, 0, userInfo.getAvatarUrl());
                break;
            case R.id.activity_user_info_edit_name_ll:  // 更改昵称
                // The editor starts from the nickname currently shown on screen.
                EditNickNameActivity.startForResult(this, 1, nickNameView.getText().toString());
                break;
            case R.id.activity_user_info_logout_bt: // 注销
                UserService.logout(this);
                // A second tap while a dialog is showing sends logout again but does not stack
                // another dialog.
                if (progressDialog == null) {
                    progressDialog = LoadingDialogFactory.showDefault(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 0) {
            Uri uri = UserProvider.getContentUri(getPackageName());
            loader = new CursorLoader(this, uri, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // userInfo is rebuilt from the cursor each time the loader delivers.
        userInfo = SkuDataHelper.fromCursor(data);
        if (userInfo != null && pendingResultData != null) {
            Intent resultData = pendingResultData;
            // The pending data is cleared before the replay so a later load does not apply it
            // again; the replay always passes RESULT_OK.
            pendingResultData = null;
            onActivityResult(pendingRequestCode, RESULT_OK, resultData);
        }
        // Without a token, the views keep whatever they showed before.
        if (!TextUtils.isEmpty(userInfo.getToken())) {
            nickNameView.setText(userInfo.getDisplayName());
            idView.setText(userInfo.getUserId());
            cityView.setText(userInfo.getCity());
            jobView.setText(userInfo.getJob());
            // The avatar URL is mapped to a local drawable resource rather than loaded as an
            // image.
            int avatarResId = BitmapHelper.getAvatarResId(context, userInfo.getAvatarUrl());
            avatarView.setImageResource(avatarResId);
        }
    }

    /**
     * userInfo and the views keep their last values after a reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /************************************************************
     * static 内部方法
     ************************************************************/

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }
}
