/*
 * Signs a user in with a phone and password, or with a user id and token through two hidden
 * fields, then picks the next screen from a chain of presenter callbacks. Tapping login shows a
 * loading dialog and passes the input to the login presenter. showMessage with an empty message
 * counts as success and starts loading the account book list and uploading the location. Later
 * callbacks choose between store setup, the member config check, account book creation, role
 * choice and the main screen, and most of those routes finish this activity. One loadingDialog
 * field is shared by every step, and several callbacks dismiss it before they act.
 */
package com.melvaren.app.ui.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.ILocationPresenter;
import com.melvaren.app.presenter.ILoginPresenter;
import com.melvaren.app.presenter.accountbook.IAccountBookPresenter;
import com.melvaren.app.presenter.accountbook.IEnableAccountBookPresenter;
import com.melvaren.app.presenter.guidepage.IChooseTypePresenter;
import com.melvaren.app.presenter.guidepage.IGuidePresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.res.common.AppResources.DrawableRes;
import com.melvaren.app.res.common.AppResources.IdRes;
import com.melvaren.app.res.common.AppResources.LayoutRes;
import com.melvaren.app.res.common.AppResources.StringRes;
import com.melvaren.app.ui.guidepage.ChooseRoleActivity;
import com.melvaren.app.ui.guidepage.GuideStoreInfoActivity;
import com.melvaren.app.ui.guidepage.UserGuideActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.professional.ActivateTakeOutActivity;
import com.melvaren.app.callback.LocationPickView;
import com.melvaren.app.callback.MessageView;
import com.melvaren.app.callback.book.AccountBookListView;
import com.melvaren.app.callback.book.AccountBookResultView;
import com.melvaren.app.callback.location.LocationActionView;
import com.melvaren.app.callback.location.LocationSearchView;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.useragent.bean.MMRMemberConfig;

import java.util.List;
import java.util.Set;

/**
 * Implements the presenters' view callbacks so results come straight back to this screen. The
 * presenter fields below must be assigned before onClick runs, because it uses them without a null
 * check.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, AccountBookListView,
        AccountBookResultView, LocationSearchView, LocationActionView, MemberConfigView, LocationPickView,
        MessageView {

    protected ILoginPresenter loginPresenter;
    protected IAccountBookPresenter accountBookPresenter;
    protected IGuidePresenter guidePresenter;
    protected ILocationPresenter locationPresenter;
    protected IMemberConfigPresenter memberConfigPresenter;
    protected IEnableAccountBookPresenter enableAccountBookPresenter;
    protected IChooseTypePresenter chooseTypePresenter;

    /*
    ui
     */
    private EditText phoneEt; //phone number
    private EditText passwordEt; //password
    private EditText userIdEt; //user id
    private EditText tokenEt; //token
    private Button loginBtn; //login
    private TextView newUserTv; //new user
    private TextView findPasswordTv; //find password

    /**
     * Trimmed copies of both inputs, refreshed by textWatcher on every edit; onClick reads these
     * rather than the fields.
     */
    private String phone;
    private String password;
    /**
     * Set only in hideLocating, just before the member config request. showMemberConfig ignores
     * results while it is false and clears it on the first result it handles, so one request leads
     * to at most one navigation.
     */
    private boolean memberConfigRequested; //  是否调用了获取会员卡信息
    /**
     * Holds the most recently shown loading dialog from showAddress, hideLocating or
     * showMemberConfig. A new dialog replaces the reference.
     */
    private Dialog loadingDialog; // loading dialog
    /**
     * Set once showNoResult has opened store setup. After that, showAccountBookList and later
     * showNoResult calls start nothing more.
     */
    private boolean entered; //是否已跳转

    /**
     * No code in this class sets a result other than the RESULT_CANCELED set in onCreate.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * One watcher serves both fields, so it re-reads both fields on any edit instead of using the
     * Editable argument.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            phone = phoneEt.getText().toString().trim();
            password = passwordEt.getText().toString().trim();
            // Login is enabled only when both trimmed values are non-empty; for example, a
            // password of three spaces trims to "" and keeps the button disabled.
            loginBtn.setEnabled(!(TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)));

            // The icon changes depend on isFocusable. A focusable field with text gets the
            // selected icon, and a non-focusable empty field gets the normal icon; in any other
            // case the icon stays as it was.
            if (!TextUtils.isEmpty(phone)) {
                if (phoneEt.isFocusable()) {
                    setEditTextIcon(phoneEt, DrawableRes.ic_phone_number_select);
                }
            } else {
                if (!phoneEt.isFocusable()) {
                    setEditTextIcon(phoneEt, DrawableRes.ic_phone_number_normal);
                }
            }

            if (!TextUtils.isEmpty(password)) {
                if (passwordEt.isFocusable()) {
                    setEditTextIcon(passwordEt, DrawableRes.ic_password_select);
                }
            } else {
                if (!passwordEt.isFocusable()) {
                    setEditTextIcon(passwordEt, DrawableRes.ic_password_normal);
                }
            }

            //show user id and token
            if (DeviceTypeChecker.isDev() || DeviceTypeChecker.isTypeOne()) {
                // On matching this exact value, setText("") re-enters the watcher with an empty
                // phone, which disables login again. The id and token fields are then visible, and
                // onClick switches to tokenLogin.
                if ("66880000000".equals(phone)) {
                    phoneEt.setText("");
                    userIdEt.setVisibility(View.VISIBLE);
                    tokenEt.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Bounds are set to the drawable's minimum size before placing it in the left slot, because
     * setCompoundDrawables draws a drawable at its existing bounds. A null drawable leaves the
     * field unchanged.
     */
    private void setEditTextIcon(EditText editText, int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            editText.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public void clearResults() {
        DialogUtils.dismissDialog(loadingDialog);
    }

    /**
     * Shows a loading dialog labelled with the given text; onClick calls it when a login starts.
     */
    @Override
    public void showAddress(String address) {
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, address);
    }

    @Override
    public void showLocation(String country, String province, String city, double latitude, double longitude) {

    }

    /**
     * Passes the loaded account books to the guide presenter unless showNoResult has already
     * navigated away.
     */
    @Override
    public void showAccountBookList(String content, List<AccountBooksInfo> accountBooksInfoList) {
        if (!entered) {
            guidePresenter.enterStore(accountBooksInfoList);
        }
    }


    @Override
    public void handleIntent(Intent intent) {

    }

    /**
     * Opens store setup only once, latches entered so repeated calls can't stack screens, and
     * finishes.
     */
    @Override
    public void showNoResult() {
        DialogUtils.dismissDialog(loadingDialog);
        if (!entered) {
            GuideStoreInfoActivity.start(mContext);
            entered = true;
            finish();
        }
    }

    @Override
    public void showSearchError(String message) {
        ToastUtils.showShortToast(mContext, message);
    }

    /**
     * Handles the result of a login attempt: a null or empty message means success. Both outcomes
     * re-enable the button and dismiss the dialog first, so a failed attempt can be retried. On
     * success, the account book load and the location upload start the routing chain.
     */
    @Override
    public void showMessage(String message) {
        loginBtn.setEnabled(true);
        clearResults();

        if (TextUtils.isEmpty(message)) {
            ToastUtils.showShortToast(mContext, getString(StringRes.login_success));
            accountBookPresenter.loadAccountBookList();
            locationPresenter.uploadLocation("用户登录", false);
        } else {
            ToastUtils.showShortToast(mContext, message);
        }

    }

    @Override
    public void showCompleted() {

    }

    /**
     * A non-empty value fills the phone field, marks its icon as selected and moves focus to the
     * password. An empty value reveals the new-user link, which initWidget hides.
     */
    @Override
    public void showWarning(String warning) {
        if (!TextUtils.isEmpty(warning)) {
            phoneEt.setText(warning);
            setEditTextIcon(phoneEt, DrawableRes.ic_phone_number_select);
            passwordEt.requestFocus();
        } else {
            newUserTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On true, dismisses the dialog and asks the choose-type presenter to update the book info
     * with a fixed store type. On false, it only shows a short toast.
     */
    @Override
    public void setSearching(boolean isSearching) {
        DialogUtils.dismissDialog(loadingDialog);
        if (isSearching) {
            chooseTypePresenter.updateBookInfo("外卖店");
        } else {
            ToastUtils.showShortToast(mContext, "店铺类型数据加载失败");
        }
    }

    /**
     * Acts once per hideLocating request. On success, an endTime earlier than the current epoch
     * milliseconds means expired; for example, endTime 1000 with now at 2000 is expired. An
     * expired config opens take-out activation on type-two devices, or the user guide elsewhere,
     * without finishing. An unexpired config creates an account book on type-two devices, which
     * continues in onSaveResult, and calls enableLocate elsewhere. A failure returns the user to
     * the login splash.
     */
    @Override
    public void showMemberConfig(boolean success, MMRMemberConfig config) {
        if (memberConfigRequested) {
            memberConfigRequested = false;
            DialogUtils.dismissDialog(loadingDialog);
            if (success) {
                boolean mmr_order = DeviceTypeChecker.isTypeTwo();
                boolean isEnd = config.endTime < System.currentTimeMillis();

                if (isEnd) {
                    if (mmr_order) {
                        ActivateTakeOutActivity.start(mContext, true);
                    } else {
                        UserGuideActivity.start(mContext);
                    }
                } else {
                    if (mmr_order) {
                        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "创建店铺");
                        enableAccountBookPresenter.createNewAccountBook();
                    } else {
                        enableLocate();
                    }
                }
            } else {
                LoginSplashActivity.start(mContext);
                finish();
            }
        }
    }

    /**
     * Starts take-out activation on type-two devices and role choice otherwise, then finishes in
     * both cases.
     */
    @Override
    public void enableLocate() {
        if (DeviceTypeChecker.isTypeTwo()) {
            ActivateTakeOutActivity.start(mContext, true);
        } else {
            ChooseRoleActivity.start(mContext);
        }
        finish();
    }

    @Override
    public void disableLocate() {
        ChooseStoreActivity.start(mContext);
        finish();
    }

    /**
     * Follows createNewAccountBook. The dialog is dismissed either way; success loads book info
     * data, and failure shows a toast.
     */
    @Override
    public void onSaveResult(boolean success, String text) {
        DialogUtils.dismissDialog(loadingDialog);
        if (success) {
            chooseTypePresenter.loadBookInfoData();
        } else {
            ToastUtils.showShortToast(mContext, "账本数据创建失败");
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        phoneEt = (EditText) findViewById(IdRes.activity_login_name_et);
        passwordEt = (EditText) findViewById(IdRes.activity_login_password_et);
        userIdEt = (EditText) findViewById(IdRes.activity_login_user_id_et);
        tokenEt = (EditText) findViewById(IdRes.activity_login_token_et);
        loginBtn = (Button) findViewById(IdRes.activity_login_btn);
        newUserTv = (TextView) findViewById(IdRes.activity_login_new_user_tv);
        findPasswordTv = (TextView) findViewById(IdRes.activity_login_find_password_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mToolbar.setVisibility(View.VISIBLE);
        // The link is hidden before the presenter's init, so a later showWarning with an empty
        // value can still reveal it.
        newUserTv.setVisibility(View.GONE);
        mTitleTv.setText("账号登录");
        if (loginPresenter != null) {
            loginPresenter.init();
        }
        // With both fields hidden, onClick takes the password path until textWatcher reveals them.
        userIdEt.setVisibility(View.GONE);
        tokenEt.setVisibility(View.GONE);
    }

    /**
     * Goes straight to the main screen and finishes.
     */
    @Override
    public void showLocating() {
        MainActivity.start(mContext);
        finish();
    }

    /**
     * Shows a dialog and raises memberConfigRequested before the request, so showMemberConfig
     * accepts the answer.
     */
    @Override
    public void hideLocating() {
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext);
        memberConfigRequested = true; //调用查看会员卡是否过期
        memberConfigPresenter.startGetMemberConfig(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The button stays disabled until showMessage re-enables it, which blocks a second
        // parallel login. isShown chooses the login type: when the id field is visible, tokenLogin
        // receives the trimmed phone plus the raw id and token text; otherwise login receives the
        // trimmed phone and password.
        if (id == IdRes.activity_login_btn) {
            showAddress("登录中");
            loginBtn.setEnabled(false);

            if (userIdEt.isShown()) {
                loginPresenter.tokenLogin(phone, userIdEt.getText().toString(), tokenEt.getText().toString());
            } else {
                loginPresenter.login(phone, password);
            }
            accountBookPresenter.destroyLoader();
        } else if (id == IdRes.activity_login_new_user_tv) {
            RegisterActivity.launch(this);
        } else if (id == IdRes.activity_login_find_password_tv) {
            FindPasswordActivity.launch(this, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_login);

        findWidget();
        initWidget();
        setListener();

        // Preset so that startForResult callers get a cancel when this screen finishes.
        setResult(RESULT_CANCELED);
    }


    /**
     * Dismisses any open loading dialog before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    /**
     * Either of the two actions registered below closes the login screen.
     */
    @Override
    protected void onLocalReceive(Intent localIntent) {
        super.onLocalReceive(localIntent);
        String action = localIntent.getAction();
        boolean receiveActivateSuccess = "action.activateSuccess".equals(action);
        boolean receiveActivateBossFinished = "action.activateBossRoleFinished".equals(action);
        if (receiveActivateSuccess | receiveActivateBossFinished) {
            finish();
        }
    }

    /**
     * Adds the two activation actions to the base class's set so onLocalReceive sees them.
     */
    @Override
    protected Set<String> registerLocalReceivers() {
        Set<String> actions = super.registerLocalReceivers();
        actions.add("action.activateSuccess");
        actions.add("action.activateBossRoleFinished");
        return actions;
    }

    /**
     * Both fields share textWatcher, which keeps phone and password current for onClick.
     */
    @Override
    protected void setListener() {
        super.setListener();
        phoneEt.addTextChangedListener(textWatcher);
        passwordEt.addTextChangedListener(textWatcher);
        newUserTv.setOnClickListener(this);
        findPasswordTv.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
    }
}
