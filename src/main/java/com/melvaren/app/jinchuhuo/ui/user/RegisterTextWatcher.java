/*
 * Single watcher shared by all three RegisterActivity inputs. After any edit it re-reads every
 * field, stores the trimmed text back in the activity and refreshes the commit button, so
 * whitespace-only input counts as empty.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.text.Editable;
import android.text.TextWatcher;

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

    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.authCode = activity.authCodeEdit.getText().toString().trim();
        activity.password = activity.passwordEdit.getText().toString().trim();
        activity.phone = activity.phoneEdit.getText().toString().trim();

        activity.updateCommitButton();
    }
}
