package com.melvaren.app.ui.safecenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.application.AppManager;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.ToastUtils;
import com.melvaren.app.widget.LoadingDialog;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.convert.CursorConverter;
import com.melvaren.lib.modservice.provider.UserInfoContract;

/**
 * Description: 保护密码相关
 */

public class SafeCenterProtectPasswordActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Selects the flow run when four digits are entered: 0 unlocks and opens the main screen, 1
     * checks then clears the stored password, 2 checks and returns RESULT_OK, 3 sets a new
     * password by asking for it twice, 4 checks and just finishes. Any other value, including the
     * -1 default, only fills the dots.
     */
    private int navigateCode;

    private TextView digit0Text;
    private TextView digit1Text;
    private TextView digit2Text;
    private TextView digit3Text;
    private TextView digit4Text;

    private TextView digit5Text;
    private TextView digit6Text;
    private TextView digit7Text;
    private TextView digit8Text;
    private TextView digit9Text;

    private LinearLayout deleteLayout;

    // 显示四个点点
    private LinearLayout circleLayout;

    /**
     * Holds the digits typed so far. It is cleared after every four-digit attempt that does not
     * finish the screen, so it never holds more than four.
     */
    private StringBuilder pinBuffer = new StringBuilder();

    /**
     * Only the set-password flow (3) uses this, to tell the first entry from the confirming one.
     */
    private boolean isFirstEntry = true;
    private String firstPassword;

    /**
     * Null until the loader delivers its first cursor. getStoredPassword and the clear and set
     * flows dereference it, so a PIN completed before loading ends would fail.
     */
    private UserInfo userInfo;

    private Dialog loadingDialog;

    public static void startForResult(Activity activity, int requestCode, int navigateCode) {
        Intent i = new Intent(activity, SafeCenterProtectPasswordActivity.class);
        i.putExtra("navigateCode", navigateCode);
        activity.startActivityForResult(i, requestCode);
    }

    public static void start(Context context, int navigateCode) {
        Intent i = new Intent(context, SafeCenterProtectPasswordActivity.class);
        i.putExtra("navigateCode", navigateCode);
        context.startActivity(i);
    }

    @Override
    protected java.lang.String getPageName() {
        return "SafeCenterProtectPasswordActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        circleLayout = (LinearLayout) findViewById(R.id.activity_safe_center_protect_password_circle_ll);

        digit0Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num0_tv);
        digit1Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num1_tv);
        digit2Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num2_tv);
        digit3Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num3_tv);
        digit4Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num4_tv);

        digit5Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num5_tv);
        digit6Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num6_tv);
        digit7Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num7_tv);
        digit8Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num8_tv);
        digit9Text = (TextView) findViewById(R.id.activity_safe_center_protect_password_num9_tv);

        deleteLayout = (LinearLayout) findViewById(R.id.activity_safe_center_protect_password_delete_ll);
    }

    @Override
    protected void initData() {
        super.initData();
        // -1 is used when the caller gave no code. It matches no flow, so only the dots react.
        navigateCode = getIntent().getIntExtra("navigateCode", -1);

        // The unlock flow is shown as a root screen with the action bar back option off. Every
        // other flow can navigate back and gets a prompt title.
        if (navigateCode == 0) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            setRootScreen(true);
        } else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setRootScreen(false);
            titleView.setText("请输入密码");
        }

        // Loader id 0 is the only id that onCreateLoader and onLoadFinished handle.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        digit0Text.setOnClickListener(this);
        digit1Text.setOnClickListener(this);
        digit2Text.setOnClickListener(this);
        digit3Text.setOnClickListener(this);
        digit4Text.setOnClickListener(this);

        digit5Text.setOnClickListener(this);
        digit6Text.setOnClickListener(this);
        digit7Text.setOnClickListener(this);
        digit8Text.setOnClickListener(this);
        digit9Text.setOnClickListener(this);

        deleteLayout.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_center_protect_password_view);
        initViews();
        initData();
        initListeners();
    }

    /**
     * Passwords are stored per phone number. A user with no phone shares the "guest" slot, so the
     * clear and set flows below must pick the same key.
     */
    private String getStoredPassword() {
        String phone = userInfo.getPhone();
        return !TextUtils.isEmpty(phone) ? AppPreferences.getProtectPassword(phone) : AppPreferences.getProtectPassword("guest");
    }

    @Override
    protected void onDestroy() {
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In flow 4 backing out leaves the app instead of returning to the guarded screen.
        if (navigateCode == 4) {
            AppManager.getInstance().exitApp();
        } else {
            super.onBackPressed();
        }
    }


    private void showMessageAndReset(String message) {
        ToastUtils.show(context, message);
        clearInput();
        resetIndicators();
    }

    @Override
    public void onClick(View view) {
        if (pinBuffer.length() >= 4 && view.getId() != R.id.activity_safe_center_protect_password_delete_ll) {
            return;
        }
        switch (view.getId()) {
            case R.id.activity_safe_center_protect_password_num0_tv:
                pinBuffer.append("0");
                break;
            case R.id.activity_safe_center_protect_password_num1_tv:
                pinBuffer.append("1");
                break;
            case R.id.activity_safe_center_protect_password_num2_tv:
                pinBuffer.append("2");
                break;
            case R.id.activity_safe_center_protect_password_num3_tv:
                pinBuffer.append("3");
                break;
            case R.id.activity_safe_center_protect_password_num4_tv:
                pinBuffer.append("4");
                break;
            case R.id.activity_safe_center_protect_password_num5_tv:
                pinBuffer.append("5");
                break;
            case R.id.activity_safe_center_protect_password_num6_tv:
                pinBuffer.append("6");
                break;
            case R.id.activity_safe_center_protect_password_num7_tv:
                pinBuffer.append("7");
                break;
            case R.id.activity_safe_center_protect_password_num8_tv:
                pinBuffer.append("8");
                break;
            case R.id.activity_safe_center_protect_password_num9_tv:
                pinBuffer.append("9");
                break;
            case R.id.activity_safe_center_protect_password_delete_ll:
                deleteLastDigit();
                break;
            default:
                break;
        }

        // After an append the length is at least 1, so child i - 1 is the dot just filled. After a
        // delete, child i is the dot just emptied. Deleting from an empty buffer leaves i at 0,
        // which resets the first dot again.
        int i = pinBuffer.length();
        if (view.getId() != R.id.activity_safe_center_protect_password_delete_ll) {
            circleLayout.getChildAt(i - 1).setBackgroundResource(R.drawable.gray_circle_point_selected);
        } else {
            if (i >= 0) {
                circleLayout.getChildAt(i).setBackgroundResource(R.drawable.gray_circle_point_normal);
            }
        }

        // Four digits is a complete PIN. This matches the four dots that resetIndicators walks.
        if (pinBuffer.length() == 4) {

            String password = pinBuffer.toString().trim();

            switch (navigateCode) {
                case 0:
                    String storedPwd = getStoredPassword();
                    // When no password is stored, flows 0, 1 and 2 do nothing with a full entry.
                    // The buffer then stays at four digits.
                    if (!TextUtils.isEmpty(storedPwd)) {
                        if (password.equals(storedPwd)) {
                            MainActivity.start(this);
                            finish();
                        } else {
                            showMessageAndReset("密码输入错误,请重新输入");
                        }
                    }
                    break;
                case 2:
                    String pwd = getStoredPassword();
                    if (!TextUtils.isEmpty(pwd)) {
                        if (password.equals(pwd)) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showMessageAndReset("密码输入错误,请重新输入");
                        }
                    }
                    break;
                case 1:

                    String originalPwd = getStoredPassword();
                    if (!TextUtils.isEmpty(originalPwd)) {
                        if (password.equals(originalPwd)) {

                            // Writing an empty string is how the password is cleared.
                            // getStoredPassword then sees it as empty.
                            if (!TextUtils.isEmpty(userInfo.getPhone())) {
                                AppPreferences.setProtectPassword(userInfo.getPhone(), "");
                            } else {
                                AppPreferences.setProtectPassword("guest", "");
                            }

                            ToastUtils.show(context, "密码清除成功");

                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showMessageAndReset("密码输入错误,请重新输入");
                        }
                    }
                    break;

                case 4:

                    // Unlike the other checks, this one runs even when the stored value is empty.
                    // onLoadFinished already closes this flow in that case.
                    if (password.equals(getStoredPassword())) {
                        Log.d("ProtectPassword", "onClick: 密码输入正确");
                        finish();
                    } else {
                        showMessageAndReset("密码输入错误,请重新输入");
                    }

                    break;
                case 3:

                    // The first entry is only remembered. The dots and buffer are reset so the
                    // same keypad takes the confirmation.
                    if (isFirstEntry) {

                        firstPassword = pinBuffer.toString().trim();

                        titleView.setText("请再次输入密码");
                        resetIndicators();
                        isFirstEntry = false;
                        clearInput();
                    } else {
                        String secondPassword = pinBuffer.toString().trim();

                        if (firstPassword.equals(secondPassword)) {

                            String phone = userInfo.getPhone();

                            if (!TextUtils.isEmpty(phone)) {
                                AppPreferences.setProtectPassword(phone, secondPassword);
                            } else {
                                AppPreferences.setProtectPassword("guest", secondPassword);
                            }

                            ToastUtils.show(context, "密码设置成功");

                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // On a mismatch isFirstEntry stays false, so the next four digits are
                            // compared with the first entry again rather than starting over.
                            showMessageAndReset("两次的密码不一致,请重新输入");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 清除pinBuffer缓存
     */
    public void clearInput() {
        // Emptying the buffer leaves the dots as they are, so callers pair this with
        // resetIndicators.
        pinBuffer.delete(0, pinBuffer.length());
    }

    /**
     * 重置指示点
     */
    public void resetIndicators() {
        // Assumes circleLayout has at least four children, one per digit.
        for (int i = 0; i < 4; i++) {
            circleLayout.getChildAt(i).setBackgroundResource(R.drawable.gray_circle_point_normal);
        }
    }

    /**
     * 删除一位密码
     */
    public void deleteLastDigit() {
        if (pinBuffer.length() > 0) {
            pinBuffer.deleteCharAt(pinBuffer.length() - 1);
        }
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The dialog is opened whenever a loader is created and dismissed in onLoadFinished.
        loadingDialog = LoadingDialog.show(context, getString(R.string.loading));
        switch (id) {
            case 0:
                Uri uri = UserInfoContract.buildUri(context.getPackageName());
                String[] projection = null;
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = null;

                return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);

            default:
                break;
        }
        return null;
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * The application should at this point remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Called when a previously created loader has finished its load.  Note
     * that normally an application is <em>not</em> allowed to commit fragment
     * transactions while in this call, since it can happen after an
     * activity's state is saved.  See {@link FragmentManager#beginTransaction()
     * FragmentManager.openTransaction()} for further discussion on this.
     * <p/>
     * <p>This function is guaranteed to be called prior to the release of
     * the last data that was supplied for this Loader.  At this point
     * you should remove all use of the old data (since it will be released
     * soon), but should not do your own release of the data since its Loader
     * owns it and will take care of that.  The Loader will take care of
     * management of its data so you don't have to.  In particular:
     * <p/>
     * <ul>
     * <li> <p>The Loader will monitor for changes to the data, and report
     * them to you through new calls here.  You should not monitor the
     * data yourself.  For example, if the data is a {@link Cursor}
     * and you place it in a {@link CursorAdapter}, use
     * the {@link CursorAdapter#CursorAdapter(Context,
     * Cursor, int)} constructor <em>without</em> passing
     * in either {@link CursorAdapter#FLAG_AUTO_REQUERY}
     * or {@link CursorAdapter#FLAG_REGISTER_CONTENT_OBSERVER}
     * (that is, use 0 for the flags argument).  This prevents the CursorAdapter
     * from doing its own observing of the Cursor, which is not needed since
     * when a change happens you will get a new Cursor throw another call
     * here.
     * <li> The Loader will release the data once it knows the application
     * is no longer using it.  For example, if the data is
     * a {@link Cursor} from a {@link CursorLoader},
     * you should not call close() on it yourself.  If the Cursor is being placed in a
     * {@link CursorAdapter}, you should use the
     * {@link CursorAdapter#swapCursor(Cursor)}
     * method so that the old Cursor is not closed.
     * </ul>
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        DialogUtils.dismiss(loadingDialog);

        switch (loader.getId()) {

            case 0:
                // The loader can deliver again when the data changes, and each delivery replaces
                // userInfo.
                userInfo = CursorConverter.toUserInfo(data);
                break;

        }

        if (navigateCode == 4) {
            // The lock screen (4) has nothing to check when no password is stored for this user,
            // so it closes once the user is known.
            if (TextUtils.isEmpty(getStoredPassword())) {
                finish();
            }
        }
    }
}
