/*
 * Lets a newly set-up user pick a boss, manager or clerk role and moves on to store creation or QR
 * scanning. The chosen role is the one whose check image is visible; boss is the default. onCreate
 * shows a loading dialog and requests the member config, and showMemberConfig stores it and asks
 * the user to buy access when bookCount is 0. Store creation reports back in onSaveResult, and any
 * child screen returning RESULT_OK ends this one with RESULT_OK. Back loads the account book list,
 * and the number of books decides whether a logout or an exit dialog appears.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.EditableView;
import com.melvaren.app.callback.book.AccountBookListView;
import com.melvaren.app.callback.book.AccountBookResultView;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.gen.res.R;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.ILogoutPresenter;
import com.melvaren.app.presenter.accountbook.IAccountBookPresenter;
import com.melvaren.app.presenter.accountbook.IEnableAccountBookPresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.useragent.bean.MMRMemberConfig;

import java.util.List;
import java.util.Set;

/**
 * Description: 选择角色页
 */

public class ChooseRoleActivity extends BaseActivity implements View.OnClickListener, EditableView, AccountBookListView,
        AccountBookResultView, MemberConfigView {

    /**
     * 跳转到本页的方法
     *
     * @param context context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ChooseRoleActivity.class);
        // SINGLE_TOP reuses this activity if it is already at the top instead of stacking a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    protected ILogoutPresenter logoutPresenter;

    protected IAccountBookPresenter accountBookPresenter;
    /**
     * 校验账套是否可以创建presenter
     */
    protected IEnableAccountBookPresenter enableBookPresenter;
    /**
     * 获取会员配置presenter
     */
    protected IMemberConfigPresenter memberConfigPresenter;

    /**
     * 会员信息
     */
    private MMRMemberConfig memberConfig;

    /**
     * 老板角色布局图
     */
    private ImageView bossIv;
    /**
     * 老板角色勾选图
     */
    private ImageView bossChooseIv;
    /**
     * 管理员角色布局图
     */
    private ImageView managerIv;
    /**
     * 管理员角色勾选图
     */
    private ImageView managerChooseIv;
    /**
     * 员工角色布局图
     */
    private ImageView clerkIv;
    /**
     * 员工角色勾选图
     */
    private ImageView clerkChooseIv;
    /**
     * 下一步按钮
     */
    private Button nextBt;
    /**
     * 返回控件
     */
    private TextView returnTv;
    /**
     * 数据加载Dialog
     */
    private Dialog loadingDialog;


    /**
     * 创建店铺
     */
    private void createStore() {
        // Any open dialog is closed before loadingDialog is replaced, so the old one is not left
        // on screen. The result comes back in onSaveResult.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "创建店铺");
        enableBookPresenter.createNewAccountBook();
    }

    /**
     * 显示退出登录页框
     */
    private void showLogoutDialog() {
        DialogUtils.showTwoButtonDialog(mContext, "温馨提示", "是否退出并返回登录页?", "退出", "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The logout outcome arrives in showEditable.
                        logoutPresenter.logout();
                    }
                }, null);
    }

    /**
     * 退出店铺新建
     */
    private void showExitDialog() {
        DialogUtils.showTwoButtonDialog(mContext, "温馨提示", "是否退出店铺新建?", "退出", "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes this screen and does not log out.
                        finish();
                    }
                }, null);
    }

    @Override
    public void showAccountBookList(String userId, List<AccountBooksInfo> listInfo) {
        // Re-enabled here because onBackPressed disabled it. For example, 0 books shows the logout
        // dialog, and 1 book of the fixed type also shows the logout dialog. 1 book of any other
        // type, or 2 or more books, shows the exit dialog.
        returnTv.setEnabled(true);
        int size = listInfo.size();
        if (size == 0) {
            showLogoutDialog();
        } else if (size == 1) {
            // The book type is compared with a fixed string, ignoring case.
            if ("系统注册初始化001".equalsIgnoreCase(listInfo.get(0).getBookInfo().getBookType())) {
                showLogoutDialog();
            } else {
                showExitDialog();
            }
        } else {
            showExitDialog();
        }
    }

    @Override
    public void showMemberConfig(boolean result, MMRMemberConfig bean) {
        // Closes the dialog opened in onCreate. On failure memberConfig stays as it was (null at
        // first), which sends a boss choice to the upgrade page.
        DialogUtils.dismissDialog(loadingDialog);
        if (result) {
            memberConfig = bean;
            // A null bean skips the prompt. Its button opens the upgrade page without leaving this
            // screen.
            if (null != bean && 0 == bean.bookCount) {
                DialogUtils.showDialogWithButtonListener(ChooseRoleActivity.this, "温馨提示",
                        "您暂无行业版使用权限，请登录易店官网www.shopapp.example进行购买", "去购买", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpgradeProfessionalActivity.start(ChooseRoleActivity.this);
                            }
                        });
            }
        }
    }

    @Override
    public void onSaveResult(boolean isSuccess, String msg) {
        DialogUtils.dismissDialog(loadingDialog);
        if (isSuccess) {
            // Request code 1 is opened for result; any RESULT_OK reply is handled in
            // onActivityResult.
            ChooseStoreTypeActivity.startForResult(ChooseRoleActivity.this, 1);
        } else {
            ToastUtils.showShortToast(mContext, msg);
        }
    }

    @Override
    public void showEditable(boolean enable) {
        // True means logout succeeded, so the login splash opens and this screen closes; false
        // only shows a toast.
        DialogUtils.dismissDialog(loadingDialog);
        if (enable) {
            LoginSplashActivity.start(mContext);
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "退出登录失败");
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        bossIv = (ImageView) findViewById(R.id.guide_role_boss_iv);
        bossChooseIv = (ImageView) findViewById(R.id.guide_role_boss_choose_iv);
        managerIv = (ImageView) findViewById(R.id.guide_role_manager_iv);
        managerChooseIv = (ImageView) findViewById(R.id.guide_role_manager_choose_iv);
        clerkIv = (ImageView) findViewById(R.id.guide_role_clerk_iv);
        clerkChooseIv = (ImageView) findViewById(R.id.guide_role_clerk_choose_iv);
        returnTv = (TextView) findViewById(R.id.return_guide_choose_role_tv);
        nextBt = (Button) findViewById(R.id.guide_role_next_bt);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Exactly one check image is visible at a time, and the next button relies on this to read
        // the chosen role.
        bossChooseIv.setVisibility(View.VISIBLE);
        managerChooseIv.setVisibility(View.GONE);
        clerkChooseIv.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so RESULT_OK from store type selection or QR scanning
        // both end this screen with RESULT_OK.
        if (RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 获取账套
        returnTv.setEnabled(false);
        // Back does not finish directly; the return label stays disabled until showAccountBookList
        // decides which dialog to show.
        accountBookPresenter.loadAccountBookList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guide_role_boss_iv) {
            bossChooseIv.setVisibility(View.VISIBLE);
            managerChooseIv.setVisibility(View.GONE);
            clerkChooseIv.setVisibility(View.GONE);
        } else if (id == R.id.guide_role_manager_iv) {
            managerChooseIv.setVisibility(View.VISIBLE);
            bossChooseIv.setVisibility(View.GONE);
            clerkChooseIv.setVisibility(View.GONE);
        } else if (id == R.id.guide_role_clerk_iv) {
            // On this device type a clerk tap only shows a toast, and the previous selection
            // stays.
            if (DeviceTypeChecker.isTypeTwo()) {
                ToastUtils.showShortToast(mContext, "易店外卖版不支持选择\"店员\"角色");
            } else {
                clerkChooseIv.setVisibility(View.VISIBLE);
                bossChooseIv.setVisibility(View.GONE);
                managerChooseIv.setVisibility(View.GONE);
            }
        } else if (id == R.id.guide_role_next_bt) {

            // The role is read back from which check image is visible; when neither boss nor
            // manager is visible, the clerk branch runs.
            boolean isManage = managerChooseIv.getVisibility() == View.VISIBLE;
            boolean isBoss = bossChooseIv.getVisibility() == View.VISIBLE;

            // A boss creates a store only when the config is loaded and its endTime, compared
            // against currentTimeMillis, is later than now. A null config, a failed load or an
            // expired time opens the upgrade page instead.
            if (isBoss) {// 老板选择
                // 会员未过期则开店, 否则去升级
                if (null != memberConfig && memberConfig.endTime > System.currentTimeMillis()) {
                    createStore();
                } else {
                    UpgradeProfessionalActivity.start(this);
                }

            } else if (isManage) {// 管理员选择
                // Managers create a store with no membership check.
                createStore();
            } else {// 店员选择
                // 跳转到扫码页..
                GuideScanQrCodeActivity.startForResult(ChooseRoleActivity.this, 0);
            }
        } else if (id == R.id.return_guide_choose_role_tv) {//用户点击返回键
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page_choose_role);
        findWidget();
        initWidget();
        setListener();
        // The dialog is shown before the request and closed in showMemberConfig.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在查询");
        memberConfigPresenter.startGetMemberConfig(true);
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // When the boss role activation finishes elsewhere, store creation starts right away.
        if ("action.activateBossRoleFinished".equals(intent.getAction())) {
            createStore();
        }
    }

    @Override
    public Set<String> registerLocalReceivers() {
        Set<String> localReceivers = super.registerLocalReceivers();
        // This is the action that onLocalReceive checks for.
        localReceivers.add("action.activateBossRoleFinished");
        return localReceivers;
    }

    @Override
    protected void setListener() {
        super.setListener();
        bossIv.setOnClickListener(this);
        managerIv.setOnClickListener(this);
        clerkIv.setOnClickListener(this);
        nextBt.setOnClickListener(this);

        returnTv.setOnClickListener(this);
        // The return label gets touch feedback like the other guide screens.
        returnTv.setOnTouchListener(new TouchFeedbackListener());
    }

}
