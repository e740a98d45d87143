/*
 * A security settings screen with one checkbox that shows whether a protection code is saved for
 * the user's phone number. It loads user info through CursorLoader 0, reads the saved code into
 * password, and checks the box when that code is not empty. Clicking the box opens
 * ProtectPasswordActivity with request code 1, in mode 3 when no code is saved or mode 1 when one
 * is. When that screen returns, onActivityResult re-reads the code so the box matches what is
 * stored.
 */
package com.melvaren.app.ui.safecenter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.generated.res.AppResources;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 说明：安全中心
 */
public class SafeCenterActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks {


    private CheckBox protectCheckBox;
    /**
     * Holds the saved code, where empty means none, and decides which mode the next click opens.
     */
    private String password;
    /**
     * Stays null until the loader delivers; refreshCheckBox reads its phone number.
     */
    private UserInfo userInfo;

    private void refreshCheckBox() {
        // Reads the code from preferences again rather than using the cached value, so it picks up
        // whatever the child screen saved or cleared.
        password = AppPreferences.getSafeCenterPassword(userInfo.getPhone());
        if (!TextUtils.isEmpty(password)) {
            protectCheckBox.setChecked(true);
        } else {
            protectCheckBox.setChecked(false);
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SafeCenterActivity.class);
        context.startActivity(intent);
    }

    /**
     * 处理请求结果
     *
     * @param loader Loader
     * @param data   数据
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case 0:
                userInfo = CursorModelParser.parseUserInfo(data);
                // Does the same as refreshCheckBox, inline, once the user info first arrives.
                password = AppPreferences.getSafeCenterPassword(userInfo.getPhone());
                if (!TextUtils.isEmpty(password)) {
                    protectCheckBox.setChecked(true);
                } else {
                    protectCheckBox.setChecked(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        protectCheckBox = (CheckBox) findViewById(AppResources.IdRes2.activity_safe_center_protect_password_iv);

        // The loader starts only after the checkbox lookup, so handleLoadResult can set the box.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("安全中心");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes refresh the box whatever the resultCode, so returning after a cancel
        // also shows the stored state.
        switch (requestCode) {
            case 1:
                refreshCheckBox();
                break;
            case 2:
                refreshCheckBox();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // A CheckBox flips itself on click, and refreshCheckBox corrects it when the child screen
        // returns. Before the load finishes, password is null, which TextUtils.isEmpty treats as
        // empty, so a click then opens mode 3.
        if (view.getId() == AppResources.IdRes2.activity_safe_center_protect_password_iv) {
            // 模式3：设置密码；模式1：清除密码
            if (TextUtils.isEmpty(password)) {
                ProtectPasswordActivity.start(this, 1, 3);
            } else {
                ProtectPasswordActivity.start(this, 1, 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_safe_center);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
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
    public void onLoadFinished(Loader loader, Object data) {
        // The class implements the raw LoaderCallbacks, so the data is cast to Cursor.
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks on the checkbox reach onClick, which opens the code screen.
        protectCheckBox.setOnClickListener(this);
    }
}
