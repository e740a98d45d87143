/*
 * One text watcher shared by the three RegisterActivity inputs. After any edit it rereads all
 * three fields, because it is not told which field changed, stores their trimmed text in the
 * activity's package-private fields and asks the activity to refresh the commit button.
 */
package com.melvaren.app.jinchuhuo.ui.account;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * description: RegisterActivity输入框内容监听类，只作为注册界面内部使用
 */
class RegisterTextWatcher implements TextWatcher {

    final RegisterActivity activity;

    RegisterTextWatcher(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes a field of only spaces count as empty; for example, "  " becomes "".
        activity.authCode = activity.authCodeEditText.getText().toString().trim();
        activity.password = activity.passwordEditText.getText().toString().trim();
        activity.phone = activity.phoneEditText.getText().toString().trim();
        activity.updateCommitButtonState();
    }
}
