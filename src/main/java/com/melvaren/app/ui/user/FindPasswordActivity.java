/*
 * Password recovery entry screen that collects a phone number and, once PhoneValidator accepts it,
 * passes it to AuthCodeActivity and closes itself. When launched with isLogin true, initWidget
 * starts a PhoneLoadTask that reads the stored user record from a content provider off the main
 * thread. If that record has a non-empty token, the task fills in its phone, locks the field and
 * enables the next button. Otherwise setListener attaches phoneWatcher, so the next button follows
 * whether the trimmed input is empty.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resources.common.AppResources;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 找回密码
 */


public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The flag travels as the "isLogin" extra, which initWidget reads back with false as default,
     * so callers get manual-entry mode unless they pass true.
     */
    public static void launch(Context context, boolean login) {
        Intent i = new Intent();
        i.setClass(context, FindPasswordActivity.class);
        i.putExtra("isLogin", login);
        context.startActivity(i);
    }

    private Button nextButton;
    private EditText phoneEt;
    /**
     * Copied from the intent in initWidget; true selects prefill from the stored account, false
     * makes setListener attach the text watcher instead.
     */
    private boolean isLogin;
    /**
     * Kept so initWidget can tell whether a lookup is still running before starting another.
     */
    private PhoneLoadTask phoneLoadTask;

    @Override
    protected void findWidget() {
        super.findWidget();
        phoneEt = (EditText) findViewById(AppResources.IdRes.activity_find_password_phone_et);
        nextButton = (Button) findViewById(AppResources.IdRes.activity_find_password_next_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(getString(AppResources.StringRes.find_password));
        isLogin = getIntent().getBooleanExtra("isLogin", false);
        // A new task starts only when none exists or the previous one is PENDING or FINISHED, so
        // this activity never runs two lookups at once.
        if(isLogin && (phoneLoadTask == null || phoneLoadTask.getStatus() != AsyncTask.Status.RUNNING)) {
            phoneLoadTask = new PhoneLoadTask();
            phoneLoadTask.execute();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == AppResources.IdRes.activity_find_password_next_btn) {
            // Trimmed so leading or trailing spaces from typing or pasting don't fail the
            // validator.
            String phone = phoneEt.getText().toString().trim();
            if(PhoneValidator.isValidPhone(phone)) {
                AuthCodeActivity.start(this, phone);
                // Finishing removes this screen from the back stack, so pressing back on the code
                // screen does not return here.
                finish();
            } else {
                ToastUtils.showShortToast(this, getString(AppResources.StringRes.input_right_mobile));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_find_password);
        // Order matters: initWidget needs the views found here, and setListener needs the isLogin
        // value that initWidget sets.
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // In login mode PhoneLoadTask fills and disables the field itself, so no watcher is
        // attached.
        if(!isLogin) {
            phoneEt.addTextChangedListener(phoneWatcher);
        }
        nextButton.setOnClickListener(this);
    }

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString().trim();
            // Only emptiness is checked here; "  " trims to empty and disables the button, while
            // real validation waits until onClick.
            if(!TextUtils.isEmpty(phone)) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    };

    /**
     * Non-static so it can use this activity's mContext, views and resources: onPreExecute shows
     * the dialog, doInBackground queries the provider, and onPostExecute applies the result on the
     * main thread.
     */
    class PhoneLoadTask extends AsyncTask<Void, Void, String> {

        private Dialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {
            ContentResolver contentResolver = mContext.getContentResolver();
            String packageName = mContext.getPackageName();
            Uri uri = ProviderContracts.UserInfo.getUserInfoUri(packageName);
            // A null projection and selection ask for all columns and rows; CursorModelParser
            // decides which row becomes the UserInfo.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            String phone = null;
            if(cursor != null) {
                UserInfo userInfo = CursorModelParser.parseUserInfo(cursor);
                String token = userInfo.getToken();
                // A phone is returned only for a record with a session token; otherwise null comes
                // back and the field stays editable.
                if(!TextUtils.isEmpty(token)) {
                    phone = userInfo.getPhone();
                }
                cursor.close();
            }
            return phone;
        }

        @Override
        protected void onPostExecute(String phone) {
            super.onPostExecute(phone);
            // Dismissed before the result is checked, so the dialog closes whether or not a phone
            // was found.
            DialogUtils.dismissDialog(progressDialog);
            if(!TextUtils.isEmpty(phone)) {
                phoneEt.setText(phone);
                phoneEt.setTextColor(getResources().getColor(AppResources.color.font_main));
                // Locks the number to the stored account; the button is enabled by hand because no
                // watcher runs in this mode.
                phoneEt.setEnabled(false);
                nextButton.setEnabled(true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = LoadingDialogHelper.showLoadingDialog(mContext, getString(AppResources.StringRes.loading));
        }
    }


}
