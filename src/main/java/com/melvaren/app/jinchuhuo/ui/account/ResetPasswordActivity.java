/*
 * Lets the user set a new password for a phone number after verification. The phone number and
 * check code arrive as intent extras from launch and are read in initData.
 * ResetPasswordTextWatcher keeps password and confirmPassword current and enables the complete
 * button only when both are non-empty. A click compares the two, checks the network, shows a
 * loading dialog and calls UserService.resetPassword. The action.resetPwd broadcast then either
 * dismisses the dialog, opens the login splash screen and finishes, or dismisses the dialog and
 * shows the returned description.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.base.util.ToastUtils;
import com.melvaren.lib.common.network.NetworkUtils;
import com.melvaren.lib.modservice.service.UserService;

/**
 * description: 重置密码界面
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 启动重置密码界面
     *
     * @param context  所依附的context
     * @param phoneNum 手机号
     */
    public static void launch(Context context, String phoneNum, String checkCode) {
        Intent intent = new Intent();
        intent.setClass(context, ResetPasswordActivity.class);
        // These extra keys must match the ones read in initData.
        intent.putExtra("phoneNum", phoneNum);
        intent.putExtra("checkCode", checkCode);
        context.startActivity(intent);
    }

    /**
     * 手机号
     */
    private String phoneNum;
    /**
     * 检测码
     */
    private String checkCode;

    /**
     * 文本信息
     */
    private TextView contentTextView;
    /**
     * 密码输入框
     */
    EditText passwordEditText;
    /**
     * 再次输入密码框
     */
    EditText confirmPasswordEditText;
    /**
     * 完成按钮
     */
    Button completeButton;

    /**
     * 密码
     */
    String password;
    /**
     * 再次输入密码
     */
    String confirmPassword;

    /**
     * 文本监听器
     */
    private TextWatcher textWatcher = new ResetPasswordTextWatcher(this);

    @Override
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // An intent without an action is dropped before equals is called on it.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("action.resetPwd")) {
            boolean isSuccess = intent.getBooleanExtra("extra.result", false);
            // The description is used only in the failure log and toast.
            String description = intent.getStringExtra("extra.resultDescription");
            if (isSuccess) {
                Log.d("ResetPasswordActivity", "密码重置成功");
                ToastUtils.show(context, "密码重置成功");
                // 取消加载提示
                if (loadingDialog != null) {
                    // The dialog is dismissed on both success and failure.
                    loadingDialog.dismiss();
                }
                // 跳转到登录界面
                LoginSplashActivity.start(context);
                // Finishing after starting the login splash removes this screen from the back
                // stack.
                finish();
            } else {
                Log.d("ResetPasswordActivity", "密码重置失败" + description);
                // The field keeps the dismissed dialog; the next click overwrites it with a new
                // one.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtils.show(context, "密码重置失败,错误描述:" + description);
            }
        }
    }

    @Override
    protected String[] getBroadcastActions() {
        return new String[]{"action.resetPwd"};
    }

    /**
     * 用于显示等待的提示框
     */
    private Dialog loadingDialog;

    @Override
    protected String getPageName() {
        return "ResetPasswordActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentTextView = (TextView) findViewById(R.id.activity_reset_password_content_tv);
        passwordEditText = (EditText) findViewById(R.id.activity_reset_password_et);
        confirmPasswordEditText = (EditText) findViewById(R.id.activity_reset_password_again_et);
        completeButton = (Button) findViewById(R.id.activity_reset_password_complete_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        titleTextView.setText(getString(R.string.reset_password));

        Intent intent = getIntent();
        // Without a phone number, the intro text is left unchanged.
        phoneNum = intent.getStringExtra("phoneNum");
        if (!TextUtils.isEmpty(phoneNum)) {
            String intro = "请设置密码,之后您可以用" + phoneNum + "的手机号和密码登录示例店.";
            contentTextView.setText(intro);
        }
        // Passed unchanged to UserService.resetPassword along with the phone number.
        checkCode = intent.getStringExtra("checkCode");

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        passwordEditText.addTextChangedListener(textWatcher);
        confirmPasswordEditText.addTextChangedListener(textWatcher);

        completeButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        initData();
        initListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_reset_password_complete_btn:
                // Compares the trimmed text, so "abc " and "abc" count as the same password.
                if (password.equals(confirmPassword)) {
                    // 密码重置
                    if (NetworkUtils.isConnected(context)) {
                        // The dialog appears only after the network check passes, so an offline
                        // click leaves no dialog to dismiss.
                        loadingDialog = com.melvaren.app.jinchuhuo.widget.LoadingDialog.show(ResetPasswordActivity.this);
                        // The reset request is sent only when there is a network connection.
                        UserService.resetPassword(context, phoneNum, password, checkCode);
                    } else {
                        ToastUtils.show(context, "您还没有连接网络");
                    }
                } else {
                    ToastUtils.show(ResetPasswordActivity.this, "两次输入的密码不一致");
                }

                break;
        }
    }
}
