/*
 * Shows a keypad of ten digit keys and a delete key that collects a four-digit protection code,
 * lighting one of four indicator circles per digit, and acts on the code according to the
 * navigateMode extra given to start. Modes 0 and 2 check the code against the one saved for the
 * user's phone number and return RESULT_OK on a match; mode 1 runs the same check and then saves
 * an empty code; mode 3 asks for the code twice and saves it when both entries agree. Mode 4, the
 * default when no extra is given, checks the code and makes back press call
 * ActivityStack.finishAll. The phone number comes from CursorLoader 0, which initWidget starts, so
 * userInfo is set only after onLoadFinished. A wrong entry shows a toast and clears the buffer and
 * the circles.
 */
package com.melvaren.app.ui.safecenter;

import android.app.Activity;
import android.app.Dialog;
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

import com.melvaren.app.application.ActivityStack;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.AppResources;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

public class ProtectPasswordActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    /**
     * Its first four children are the indicator circles, indexed by how many digits have been
     * entered.
     */
    private LinearLayout circleLayout;

    private TextView num0View;
    private TextView num1View;
    private TextView num2View;
    private TextView num3View;
    private TextView num4View;
    private TextView num5View;
    private TextView num6View;
    private TextView num7View;
    private TextView num8View;
    private TextView num9View;
    private LinearLayout deleteLayout;
    /**
     * 第一次输入的密码
     */
    private String firstPassword;

    /**
     * 输入缓冲区，固定为4位密码
     */
    private StringBuilder inputBuffer = new StringBuilder();

    /**
     * 设置密码时，是否是第一步输入，否则为第二步
     */
    private boolean firstStep = true;

    /**
     * A value from 0 to 4 set through start; any other value closes the screen when the fourth
     * digit is entered.
     */
    private int navigateMode;
    /**
     * Stays null until the user-info loader delivers; getSavedPassword and the save paths read its
     * phone number.
     */
    private UserInfo userInfo;

    /**
     * Opened in onCreateLoader and dismissed in handleLoadResult.
     */
    private Dialog loadingDialog;

    /**
     * The screen is started for a result: modes 0 to 3 return RESULT_OK on success, and back press
     * returns RESULT_CANCELED.
     */
    public static void start(Activity activity, int requestCode, int navigateMode) {
        Intent intent = new Intent(activity, ProtectPasswordActivity.class);
        intent.putExtra("extra.navigateMode", navigateMode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 提示并重置密码
     */
    private void showErrorAndReset(String errorMessage) {
        ToastUtils.showShortToast(mContext, errorMessage);
        // Clearing the buffer and all four circles together keeps the circles in step with the
        // empty input.
        clearInput();
        updateIndicators();
    }

    private String getSavedPassword() {

        // Stays empty when the phone number is empty, so callers treat "no phone" the same as "no
        // code saved".
        String savedPassword = "";

        // Needs userInfo already parsed; it is called from handleLoadResult after the parse and
        // from digit handling.
        String phoneNumber = userInfo.getPhone();
        if (!TextUtils.isEmpty(phoneNumber)) {
            savedPassword = AppPreferences.getSafeCenterPassword(phoneNumber);
        }

        return savedPassword;
    }

    /**
     * 清空缓存
     */
    public void clearInput() {
        inputBuffer.delete(0, inputBuffer.length());
    }

    /**
     * 处理Loader请求结果
     *
     * @param loader Loader
     * @param data   Cursor
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {

        // onCreateLoader opened this dialog, so it is closed here whatever the load returned.
        DialogUtils.dismissDialog(loadingDialog);

        int id = loader.getId();
        // Only loader 0 carries user info.
        if (id == 0) {
            userInfo = CursorModelParser.parseUserInfo(data);
        }

        // 默认模式下没有保存的密码时直接关闭
        if (navigateMode == 4) {
            String password = getSavedPassword();
            if (TextUtils.isEmpty(password)) {
                finish();
                return;
            }
        }
    }

    /**
     * 重置圆圈指示器
     */
    public void updateIndicators() {

        // Resets exactly four circles, matching the fixed code length.
        for (int i = 0; i < 4; i++) {
            circleLayout.getChildAt(i).setBackgroundResource(AppResources.DrawableRes2.gray_circle_point_normal);
        }

    }

    /**
     * 删除缓存中的最后一位密码
     */
    public void deleteLast() {
        int length = inputBuffer.length();
        // Deleting from an empty buffer changes nothing.
        if (length > 0) {
            inputBuffer.deleteCharAt(length - 1);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        circleLayout = (LinearLayout) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_circle_ll);

        num0View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num0_tv);
        num1View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num1_tv);
        num2View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num2_tv);
        num3View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num3_tv);
        num4View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num4_tv);
        num5View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num5_tv);
        num6View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num6_tv);
        num7View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num7_tv);
        num8View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num8_tv);
        num9View = (TextView) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_num9_tv);
        deleteLayout = (LinearLayout) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_delete_ll);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        Intent intent = getIntent();
        // A missing extra falls back to mode 4.
        navigateMode = intent.getIntExtra("extra.navigateMode", 4);
        switch (navigateMode) {
            // Mode 0 hides the up arrow and shows the icon; every other mode shows the up arrow
            // and the entry prompt as the title.
            case 0:
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(false);
                }
                showIcon(true);
                break;
            default:
                if (mActionBar != null) {
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                }
                showIcon(false);
                mTitleTv.setText("请输入密码");
                break;
        }

        // Fills userInfo through onLoadFinished, and the code checks rely on that value.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onBackPressed() {
        // Set before either branch, so back press always reports a cancel.
        setResult(RESULT_CANCELED);
        // In mode 4, back press calls ActivityStack.finishAll instead of the normal back handling.
        if (navigateMode == 4) {
            ActivityStack.getInstance().finishAll();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == AppResources.IdRes2.activity_safe_center_protect_password_num0_tv) {
            inputBuffer.append("0");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num1_tv) {
            inputBuffer.append("1");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num2_tv) {
            inputBuffer.append("2");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num3_tv) {
            inputBuffer.append("3");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num4_tv) {
            inputBuffer.append("4");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num5_tv) {
            inputBuffer.append("5");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num6_tv) {
            inputBuffer.append("6");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num7_tv) {
            inputBuffer.append("7");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num8_tv) {
            inputBuffer.append("8");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_num9_tv) {
            inputBuffer.append("9");
        } else if (id == AppResources.IdRes2.activity_safe_center_protect_password_delete_ll) {
            deleteLast();
        }

        // 更新圆圈指示器
        int childCount = inputBuffer.length();
        // After a digit, childCount is the new length, so circle childCount - 1 lights up: the
        // third digit gives length 3 and lights child 2. After a delete, childCount is the
        // shortened length, which is the index of the circle just emptied: going from 3 to 2
        // resets child 2.
        if (view.getId() != AppResources.IdRes2.activity_safe_center_protect_password_delete_ll) {
            circleLayout.getChildAt(childCount - 1).setBackgroundResource(AppResources.DrawableRes2.gray_circle_point_selected);
        } else {
            // On an empty buffer a delete still resets child 0, which is already gray.
            if (childCount >= 0) {
                circleLayout.getChildAt(childCount).setBackgroundResource(AppResources.DrawableRes2.gray_circle_point_normal);
            }
        }

        // 当输入长度为4时做相应的操作
        if (inputBuffer.length() == 4) {

            // Only digits are appended, so the buffer holds exactly the four digits typed.
            String inputPassword = inputBuffer.toString().trim();
            String savedPassword;
            switch (navigateMode) {
                // 验证密码
                case 0:
                    // Nothing is checked unless a code has been saved.
                    savedPassword = getSavedPassword();
                    if (!TextUtils.isEmpty(savedPassword)) {
                        if (inputPassword.equals(savedPassword)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showErrorAndReset("密码输入错误,请重新输入");
                        }
                    }
                    break;
                // 清除密码
                case 1:
                    savedPassword = getSavedPassword();
                    if (!TextUtils.isEmpty(savedPassword)) {
                        if (inputPassword.equals(savedPassword)) {
                            // The saved code is overwritten with an empty string, which
                            // getSavedPassword then treats the same as no code.
                            String phoneNumber = userInfo.getPhone();
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                AppPreferences.saveSafeCenterPassword(phoneNumber, "");
                            }
                            ToastUtils.showShortToast(mContext, "密码清除成功");
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showErrorAndReset("密码输入错误,请重新输入");
                        }
                    }
                    break;
                // 验证密码
                case 2:
                    // Runs the same check as mode 0; the two modes differ only in how initWidget
                    // sets up the title bar.
                    savedPassword = getSavedPassword();
                    if (!TextUtils.isEmpty(savedPassword)) {
                        if (inputPassword.equals(savedPassword)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showErrorAndReset("密码输入错误,请重新输入");
                        }
                    }
                    break;
                // 设置保护密码，需输入两次
                case 3:
                    // First pass: keep the code, reset the circles and buffer, and set firstStep
                    // to false so the next four digits are the confirmation.
                    if (firstStep) {
                        firstPassword = inputBuffer.toString().trim();

                        mTitleTv.setText("请再次输入密码");
                        updateIndicators();
                        firstStep = false;
                        clearInput();
                    } else {
                        String inputPassword1 = inputBuffer.toString().trim();
                        // For example, 1234 then 1234 saves the code. 1234 then 1243 shows the
                        // mismatch toast and clears the buffer, but firstStep stays false and
                        // firstPassword stays 1234, so the next entry is compared with 1234 again.
                        if (firstPassword.equals(inputPassword1)) {

                            String phoneNumber = userInfo.getPhone();
                            // The code is stored under the phone number, so it can be saved only
                            // when the number is present.
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                AppPreferences.saveSafeCenterPassword(phoneNumber, inputPassword1);
                                ToastUtils.showShortToast(mContext, "密码设置成功");
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showErrorAndReset("密码设置失败");
                            }
                        } else {
                            showErrorAndReset("两次的密码不一致,请重新输入");
                        }
                    }
                    break;
                // 验证密码，返回键退出全部页面
                case 4:
                    String password = getSavedPassword();
                    // There is no empty check here because handleLoadResult has already closed
                    // mode 4 when no code is saved; a match finishes without calling setResult.
                    if (inputPassword.equals(password)) {
                        Log.d("ProtectPassword", "onClick: 密码输入正确");
                        finish();
                    } else {
                        showErrorAndReset("密码输入错误,请重新输入");
                    }
                    break;
                // Unknown modes close on the fourth digit.
                default:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_safe_center_protect_password_view);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A loading dialog opens for each loader created and is dismissed in handleLoadResult.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, getString(AppResources.StringRes.loading));

        CursorLoader cursorLoader = null;

        switch (id) {
            case 0:
                // The package name serves as the provider authority.
                String fileAuthority = mContext.getPackageName();
                Uri uri = ProviderContracts.UserInfo.getUserInfoUri(fileAuthority);
                cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
                break;
            default:
                break;
        }

        return cursorLoader;
    }

    @Override
    protected void onDestroy() {
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The class implements the raw LoaderCallbacks, so the data arrives as Object and is cast
        // to Cursor.
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void setListener() {
        super.setListener();
        // All digit keys and the delete area share onClick, which tells them apart by view id.
        num0View.setOnClickListener(this);
        num1View.setOnClickListener(this);
        num2View.setOnClickListener(this);
        num3View.setOnClickListener(this);
        num4View.setOnClickListener(this);
        num5View.setOnClickListener(this);
        num6View.setOnClickListener(this);
        num7View.setOnClickListener(this);
        num8View.setOnClickListener(this);
        num9View.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }
}
