/*
 * Profile screen that shows the user's info and lets them change the avatar, nickname or home-page
 * mode, or log out, with UserInfoPresenter doing the work. Avatar and nickname edits open other
 * screens with request codes 0 and 1. Their results go to the presenter while a loading dialog
 * waits for showUserInfo or showError. Logout keeps its dialog up until the presenter's broadcast
 * handling finishes the screen or reports an error. presenter.init runs last in onCreate, so its
 * showUserInfo call finds the views ready.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resources.module.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.RolePermissions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Arrays;

/**
 * 描述：用户信息编辑页面。
 *
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, UserInfoPresenter.UserInfoView {

    UserInfoPresenter presenter;

    //头像
    private RoundedImageView iconImage;
    //昵称
    private TextView nickText;
    //用户ID
    private TextView idText;
    //城市
    private TextView cityText;
    //职业
    private TextView jobText;
    //退出登录按钮
    private Button logoutButton;

    //修改头像、昵称入口
    private LinearLayout headPicLayout;
    private LinearLayout editNameLayout;

    //切换模式入口
    private LinearLayout editMainTypeLayout;
    private TextView mainTypeText;

    /*分割线*/
    private View mainTypeDivider1;
    private View mainTypeDivider2;

    //模式选择器
    private WheelSelectView mainTypeWheel;

    /**
     * Filled in initWidget. Index 0 and 1 match the page types 0 and 1 that UserInfoPresenter
     * saves and reads.
     */
    private String[] mainTypeLabels;

    //当前选择条目
    private int currentMainTypeIndex;

    //等待dialog
    private Dialog loadingDialog = null;

    public static void start(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_user_info);
        findWidget();
        initWidget();
        setListener();
        presenter.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data changes nothing. Request codes 0 and 1 match the ones passed to
        // ChooseAvatarActivity and EditNickNameActivity in onClick.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 0: {
                String avatarUrl = data.getStringExtra("extra.avatarUrl");

                // The dialog stays open until the result: showUserInfo or showError closes it.
                loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在更新");
                presenter.setAvatarUrl(avatarUrl);

                break;
            }
            case 1: {
                // The new nickname takes the same path as the avatar: the presenter starts an
                // update, and the broadcast reply closes the dialog.
                String nickName = data.getStringExtra("extra.editNickName");

                loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在更新");
                presenter.setNickname(nickName);

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides an open mode picker; only a further press leaves the screen.
        if (mainTypeWheel.isShown()) {
            mainTypeWheel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Closing a pending dialog here keeps it from outliving the activity when no reply has
        // arrived.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        iconImage = (RoundedImageView) findViewById(AppResources.IdRes2.activity_user_info_icon_iv);
        nickText = (TextView) findViewById(AppResources.IdRes2.activity_user_info_nick_tv);
        idText = (TextView) findViewById(AppResources.IdRes2.activity_user_info_id_tv);
        cityText = (TextView) findViewById(AppResources.IdRes2.activity_user_info_city_tv);
        jobText = (TextView) findViewById(AppResources.IdRes2.activity_user_info_job_tv);
        logoutButton = (Button) findViewById(AppResources.IdRes2.activity_user_info_logout_bt);

        headPicLayout = (LinearLayout) findViewById(AppResources.IdRes2.activity_user_info_head_pic_ll);
        editNameLayout = (LinearLayout) findViewById(AppResources.IdRes2.activity_user_info_edit_name_ll);

        editMainTypeLayout = (LinearLayout) findViewById(AppResources.IdRes2.activity_user_info_edit_main_type_ll);
        mainTypeText = (TextView) findViewById(AppResources.IdRes2.activity_user_info_main_type_tv);

        mainTypeDivider1 = findViewById(AppResources.IdRes2.activity_user_info_edit_main_type_divider1);
        mainTypeDivider2 = findViewById(AppResources.IdRes2.activity_user_info_edit_main_type_divider2);

        mainTypeWheel = (WheelSelectView) findViewById(AppResources.IdRes2.attribute_main_type_wsv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("个人信息");

        // The mode row and its two dividers appear only for a super admin on a device that is not
        // type two.
        if (RolePermissions.isSuperAdmin() && !DeviceTypeChecker.isTypeTwo()) {
            editMainTypeLayout.setVisibility(View.VISIBLE);

            mainTypeDivider1.setVisibility(View.VISIBLE);
            mainTypeDivider2.setVisibility(View.VISIBLE);
        } else {
            editMainTypeLayout.setVisibility(View.GONE);

            mainTypeDivider1.setVisibility(View.GONE);
            mainTypeDivider2.setVisibility(View.GONE);
        }

        // The order fixes what each index means: position 0 is the mode the presenter saves as
        // page type 0, and position 1 is type 1.
        mainTypeLabels = new String[] {"老板模式", "店长模式"};
        mainTypeWheel.setData("请选择首页模式", mainTypeLabels);
    }

    @Override
    protected void setListener() {
        super.setListener();
        logoutButton.setOnClickListener(this);
        headPicLayout.setOnClickListener(this);
        editNameLayout.setOnClickListener(this);
        editMainTypeLayout.setOnClickListener(this);

        mainTypeWheel.setOnCompleteClickedListener((which, option) -> {
            // Picking the current mode does nothing, and any other choice must be confirmed. Only
            // the positive callback updates the index, label and presenter; the negative one is
            // null, so declining leaves everything as it was.
            if (which == currentMainTypeIndex) {
                //如果选择一样，则不做操作
                return;
            }

            String message = "是否切换到【" + option + "】";

            DialogUtils.showTwoButtonDialog(mContext, "请确认修改", message, "是", "否", (dialog, clickedButton) -> {
                currentMainTypeIndex = which;
                String type = mainTypeLabels[which];
                mainTypeText.setText(type);
                // changeMainType saves the type, broadcasts the switch and finishes this screen.
                presenter.changeMainType(type);
            }, null);
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == AppResources.IdRes2.activity_user_info_head_pic_ll) {
            //修改头像
            ChooseAvatarActivity.start(this, 0, presenter.getAvatarUrl());
        } else if (viewId == AppResources.IdRes2.activity_user_info_edit_name_ll) {
            //修改昵称
            EditNickNameActivity.start(this, 1, nickText.getText().toString());
        } else if (viewId == AppResources.IdRes2.activity_user_info_logout_bt) {
            //退出登录
            UserService.startLogout(this);
            // The guard prevents a second dialog on repeated taps. The presenter's logout handling
            // either finishes the screen or calls showError, which closes the dialog.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialogHelper.showLoadingDialog(this);
            }
        } else if (viewId == AppResources.IdRes2.activity_user_info_edit_main_type_ll) {
            // The wheel is shown and then moved to the current mode; before showUserInfo has run,
            // this index is 0.
            mainTypeWheel.show();
            mainTypeWheel.setCurrentItem(currentMainTypeIndex);
        }
    }

    @Override
    public void showUserInfo(@NonNull UserInfo userInfo, String mainType) {
        // Called by presenter.init at start and after each successful update, so it closes any
        // pending loading dialog before refilling the fields.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        //填充用户信息
        nickText.setText(userInfo.getDisplayName());
        idText.setText(userInfo.getUserId());
        cityText.setText(userInfo.getCity());
        jobText.setText(userInfo.getJob());

        // AvatarUtils turns the avatar URL into a drawable resource id, so the image is set from
        // app resources.
        int resourceId = AvatarUtils.getAvatarResource(mContext, userInfo.getAvatarUrl());
        iconImage.setImageResource(resourceId);

        mainTypeText.setText(mainType);
        // indexOf gives 0 or 1 for the two labels init sends. A label outside mainTypeLabels would
        // give -1, which differs from every wheel index.
        currentMainTypeIndex = Arrays.asList(mainTypeLabels).indexOf(mainType);
    }

    @Override
    public void showError(String message) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        ToastUtils.showShortToast(this, message);
    }
}
