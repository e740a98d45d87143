/*
 * Watches both password fields of ResetPasswordActivity. After each edit it copies their trimmed
 * text into the activity's password and confirmPassword fields and enables the complete button
 * only when both are non-empty.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * description: ResetPasswordActivity输入框内容监听类，只作为重置密码界面内部使用
 */
class ResetPasswordTextWatcher implements TextWatcher {

    final ResetPasswordActivity activity;

    ResetPasswordTextWatcher(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 上次的密码信息
        activity.confirmPassword = activity.confirmPasswordEditText.getText().toString().trim();

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.password = activity.passwordEditText.getText().toString().trim();
        activity.confirmPassword = activity.confirmPasswordEditText.getText().toString().trim();

        // 不允许输入空
        if (!TextUtils.isEmpty(activity.password) && !TextUtils.isEmpty(activity.confirmPassword)) {
            activity.completeButton.setEnabled(true);
        } else {
            activity.completeButton.setEnabled(false);
        }
    }
}
