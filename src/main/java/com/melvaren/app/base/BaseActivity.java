/*
 * Base activity that ties a view's presenters to the activity lifecycle, local broadcasts,
 * EventBus, the toolbar and the runtime permission flow. In onCreate a BaseView activity has its
 * presenters bound and then gathered by reflection into mPresenterList. That list decides which
 * local broadcast actions are registered, and each incoming broadcast goes back to the presenters
 * whose own action lists contain it. onDestroy unregisters the receiver, calls onDestroyView on
 * each presenter, empties the list and leaves EventBus. Every permission request uses one request
 * code, so its result leads to onPermissionGranted or to the onPermissionDenied retry dialog.
 */
package com.melvaren.app.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.res.common.R;
import com.melvaren.lib.common.logging.ErrorReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * 活动基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 请求权限请求码
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSION = 100;

    /**
     * Set when the instance is constructed; used as the context for the broadcast manager and the
     * dialogs.
     */
    protected Context mContext = this;
    /**
     * 应用栏
     */
    protected Toolbar mToolbar;

    protected TextView mTitleTv;

    protected ImageView mIconIv;

    /**
     * 应用栏
     */
    protected ActionBar mActionBar;
    /**
     * 本地广播接收处理器
     */
    private BroadcastReceiver mReceiver;

    /**
     * Presenters found in this instance's fields, without repeats; filled in onCreate and emptied
     * in onDestroy.
     */
    private List<IPresenter> mPresenterList = new ArrayList<>();

    /**
     * 获取Presenter
     */
    private void collectPresenter() {
        // Walks from the runtime class up to BaseActivity but not into it, so for Main extends Mid
        // extends BaseActivity the fields of Main and Mid are scanned.
        Class cls = this.getClass();
        while (!cls.equals(BaseActivity.class)) {
            Field[] fields = cls.getDeclaredFields();
            try {
                for (Field field : fields) {
                    // Matches on the declared field type, so a presenter held in a field typed as
                    // Object is not collected.
                    if (IPresenter.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        IPresenter presenter = (IPresenter) field.get(this);
                        // A field the binder left null is reported and skipped rather than added.
                        if (presenter == null) {
                            String errMsg = String.format("presenter[%s] in %s is null", cls.toString(), field.getType().toString());
                            ErrorReporter.reportMessage(errMsg);
                        } else if (!mPresenterList.contains(presenter)) {
                            mPresenterList.add(presenter);
                        }
                    }
                }
                cls = cls.getSuperclass();
            } catch (IllegalAccessException exc) {
                ErrorReporter.reportError(exc);
            }
        }
    }

    /**
     * 获取在AndroidManifest中指定的activity旋转方向。
     * <p>
     * 该值由application的meta-data中ACTIVITY_ORIENTATION指定，
     * 其值由类ActivityInfo中定义，如
     * {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_PORTRAIT}.
     *
     * @return activity旋转方向
     */
    private int getOrientation() {
        // Portrait is the result whenever the meta-data is absent or the package lookup fails.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        try {
            // 获取设定的Activity的Orientation
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                orientation = applicationInfo.metaData.getInt("ACTIVITY_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return orientation;
    }

    /**
     * 注册本地广播接收器
     */
    private void registerLocalReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter intentFilter = new IntentFilter();
        // The action set comes from the overridable registerLocalReceivers, which reads
        // mPresenterList, so this must run after the presenters are collected.
        Set<String> actionSet = registerLocalReceivers();
        for (String action : actionSet) {
            intentFilter.addAction(action);
        }
        // A single receiver serves every action; an IntentFilter with no actions matches nothing,
        // so with no presenters no broadcast arrives.
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 注销广播接收器
     */
    private void unregisterLocalReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * 获取控件。
     */
    @CallSuper
    protected void findWidget() {
        // Each lookup yields null when the layout lacks that id; hideAppBar and initWidget check
        // mToolbar for that case.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitleTv = (TextView) findViewById(R.id.titleTv);
        mIconIv = (ImageView) findViewById(R.id.logoIv);
    }

    /**
     * 隐藏toolbar
     */
    public void hideAppBar() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads mToolbar, so findWidget must run first for the toolbar to become the support action
     * bar. The built-in title is hidden because mTitleTv shows it, and the back arrow enabled here
     * is handled in onOptionsItemSelected.
     */
    protected void initWidget() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeAsUpIndicator(R.drawable.icon_back);
            }
        }
    }


    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before registration, and this same instance must later be passed to unregister
        // in onDestroy.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLocalReceive(intent);
            }
        };

        // Only BaseView activities get presenters; otherwise the list stays empty and the receiver
        // is registered with no actions.
        if (this instanceof BaseView) {
            PresenterBinder.bindPresenters(((BaseView) this));
            collectPresenter();
        }
        registerLocalReceiver();
        try {
            // EventBus throws EventBusException, for example when the class declares no subscriber
            // methods; that case is ignored and any other exception is reported.
            EventBus.getDefault().register(this);
        } catch (EventBusException exc) {
            // 忽略EventBus注册异常
        } catch (Exception exc) {
            ErrorReporter.reportError(exc);
        }
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        unregisterLocalReceiver();
        // Presenters are told the view is gone before the list is dropped.
        for (IPresenter presenter : mPresenterList) {
            presenter.onDestroyView();
        }
        mPresenterList.clear();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 本地广播接收
     */
    @CallSuper
    protected void onLocalReceive(Intent intent) {
        // A presenter gets the intent only if its own registerLocalReceivers result contains the
        // action, and that result is fetched again on each broadcast.
        String action = intent.getAction();
        for (IPresenter presenter : mPresenterList) {
            List<String> presenterAction = Arrays.asList(presenter.registerLocalReceivers());
            if (presenterAction.contains(action)) {
                presenter.onLocalReceive(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar back arrow arrives as android.R.id.home and is treated as a back press.
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * 当权限请求成功
     */
    protected void onPermissionGranted(String[] permissions) {
    }

    /**
     * 当权限请求失败
     */
    protected AlertDialog onPermissionDenied(String[] permissions) {
        // The retry button asks again with the same code, so the answer comes back through
        // onRequestPermissionsResult; the other button has no listener.
        DialogInterface.OnClickListener okListener = (dialogInterface, i) ->
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_REQUEST_PERMISSION);

        return DialogUtils.showTwoButtonDialog(
                mContext,
                "应用授权",
                "请您先在应用管理或权限管理中授权应用权限",
                "重新授权",
                "不授权",
                okListener,
                null
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSION: {
                // Only the first result is checked: for two permissions with grants GRANTED and
                // DENIED, onPermissionGranted receives both. An empty result array goes to the
                // denied path.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions);
                } else {
                    onPermissionDenied(permissions);
                }
                return;
            }
        }
    }

    /**
     * Reapplies the orientation from application meta-data on every start, querying the package
     * manager each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 设置Activity的Orientation
        setRequestedOrientation(getOrientation());
    }

    /**
     * 设置监听器。
     * <p>
     * 子类实现。
     */
    protected void setListener() {
    }

    /**
     * 注册本地广播接收器
     */
    @CallSuper
    protected Set<String> registerLocalReceivers() {
        // The HashSet merges actions that several presenters share.
        Set<String> intentFilter = new HashSet<>();
        for (IPresenter presenter : mPresenterList) {
            intentFilter.addAll(Arrays.asList(presenter.registerLocalReceivers()));
        }
        return intentFilter;
    }


    /**
     * 请求权限
     */
    public void requestPermission(String permission, String hint) {
        // A null or empty permission returns without any callback.
        if (TextUtils.isEmpty(permission)) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the hint dialog is shown first and its button
            // makes the request; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                if (TextUtils.isEmpty(hint)) {
                    hint = "此项服务需要您授权对应权限,请您允许";
                }

                DialogUtils.showAlertDialogWithListener(
                        mContext,
                        "应用授权",
                        hint,
                        (dialogInterface, i) ->
                                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_REQUEST_PERMISSION)
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_REQUEST_PERMISSION);
            }
        } else {
            // Already granted: the callback runs at once, without a request.
            onPermissionGranted(new String[]{permission});
        }
    }

    /**
     * 设置应用栏可见性。
     */
    public void setActionBarVisibility(int visible) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE.
        mToolbar.setVisibility(visible);
    }

    /**
     * 设置应用标题
     *
     * @param title 应用标题
     */
    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    /**
     * Icon and title are shown one at a time, never both.
     */
    protected void showIcon(boolean isShow) {
        if (isShow) {
            mIconIv.setVisibility(View.VISIBLE);
            mTitleTv.setVisibility(View.GONE);
        } else {
            mIconIv.setVisibility(View.GONE);
            mTitleTv.setVisibility(View.VISIBLE);
        }
    }
}
