/*
 * Lets the user type an activation code and submit it through activatePresenter. A non-cancelable
 * loading dialog stays up until showResult arrives or the activity is destroyed. On success,
 * showResult opens ChooseRoleActivity, sends the local broadcast "action.activateSuccess" and
 * closes this screen. On failure it clears the code and shows an error on the blur layout.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ResultNotifyView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.gen.res.R;
import com.melvaren.app.presenter.IAppActivatePresenter;
import com.melvaren.app.widget.BlurFrameLayout;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

/**
 * 代理商引导界面
 */
public class AgentGuideActivity extends BaseActivity implements View.OnClickListener, ResultNotifyView {

    /**
     * 跳转到本页的方法
     * @param context context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AgentGuideActivity.class);
        context.startActivity(intent);
    }

    /**
     * 激活
     */
    protected IAppActivatePresenter activatePresenter;

    /**
     * 返回上个Activity
     */
    private TextView backTv;
    /**
     * 输入框
     */
    private EditText codeEt;
    /**
     * 提交激活结果
     */
    private TextView submitTv;
    /**
     * 加载模糊控件
     */
    private BlurFrameLayout blurLayout;
    /**
     * 数据加载Dialog
     */
    private Dialog loadingDialog;

    @Override
    public void showResult(boolean result, String message) {
        // The dialog is dismissed first in both branches.
        DialogUtils.dismissDialog(loadingDialog);
        if (result) {
            ChooseRoleActivity.start(mContext);
            Intent intent = new Intent("action.activateSuccess");
            // Goes through LocalBroadcastManager, so only receivers inside this app process that
            // listen for this action get it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        } else {
            // The rejected code is cleared so the user must type it again.
            codeEt.setText("");
            blurLayout.showError(this, 2);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        backTv = (TextView) findViewById(R.id.guide_agent_back_tv);
        codeEt = (EditText) findViewById(R.id.guide_agent_code_et);
        submitTv = (TextView) findViewById(R.id.guide_agent_submit_tv);
        blurLayout = (BlurFrameLayout) findViewById(R.id.guide_agent_blur_fl);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guide_agent_back_tv) {
            // 触发按下返回键
            onBackPressed();
        } else if (id == R.id.guide_agent_submit_tv) {
            // The code is trimmed, so input made only of spaces counts as empty.
            String code = codeEt.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.showShortToast(mContext, "请输入激活码");
            } else {
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在激活");
                // The back key cannot close it, so it stays until showResult or onDestroy
                // dismisses it.
                loadingDialog.setCancelable(false);
                activatePresenter.activateApp(code);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_guide);
        findWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here in case the activity ends while activation is still running.
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
        submitTv.setOnClickListener(this);
        backTv.setOnClickListener(this);
        // Both tappable labels get the same touch feedback listener.
        backTv.setOnTouchListener(new TouchFeedbackListener());
        submitTv.setOnTouchListener(new TouchFeedbackListener());

        codeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // 隐藏键盘
                KeyboardUtils.hideKeyboard(mContext, v);

                // Returning true consumes the editor action, so the keyboard hides but nothing is
                // submitted; submitting still needs a tap on submitTv.
                return true;
            }
        });

    }
}
