/*
 * Single watcher on both password fields of ResetPasswordActivity. After each edit it re-reads
 * both fields, stores the trimmed text in the activity's password and confirmPassword, and enables
 * the complete button only when both are non-empty.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class ResetPasswordTextWatcher implements TextWatcher {

    final ResetPasswordActivity activity;

    ResetPasswordTextWatcher(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This reads the text from before the change; afterTextChanged overwrites it for the same
        // edit.
        activity.confirmPassword = activity.confirmPasswordEdit.getText().toString().trim();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.password = activity.passwordEdit.getText().toString().trim();
        activity.confirmPassword = activity.confirmPasswordEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(activity.password) && !TextUtils.isEmpty(activity.confirmPassword)) {
            activity.completeButton.setEnabled(true);
        } else {
            activity.completeButton.setEnabled(false);
        }
    }
}
