/*
 * Fragment counterpart of the base activity, plus lazy data loading. When attached to an Activity
 * it binds presenters, collects them by reflection in onDateClick and registers localReceiver in
 * onTimeClick for the actions from getLocalBroadcastActions. onDetach leaves EventBus, unregisters
 * the receiver in onAmountClick and calls onDestroyView on each presenter. lazyLoad runs loadData
 * once while the fragment is added; if it is not added yet, pendingLoad makes onStart retry, and
 * reset clears both flags so a later lazyLoad loads again.
 */
package com.melvaren.app.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.lib.common.logging.ErrorReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment implements BaseView {
    /**
     * Set in either onAttach overload and used as the context for the broadcast manager.
     */
    protected Activity activity;

    private BroadcastReceiver localReceiver;

    /**
     * True once loadData has run through lazyLoad, until reset.
     */
    private boolean loaded = false;

    /**
     * True when lazyLoad was called while the fragment was not added.
     */
    private boolean pendingLoad = false;

    private List<IPresenter> presenterList = new ArrayList<>();


    private void onDateClick() {
        Class cls = this.getClass();
        // Scans fields from the runtime class up to BaseFragment but not into it.
        while (!cls.equals(BaseFragment.class)) {
            Field[] fields = cls.getDeclaredFields();
            try {
                for (Field field : fields) {
                    if (IPresenter.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        IPresenter presenter = (IPresenter) field.get(this);
                        // Null presenter fields are reported and not collected.
                        if (presenter == null) {
                            String errMsg = String.format("presenter[%s] in %s is null", cls.toString(), field.getType().toString());
                            ErrorReporter.reportMessage(errMsg);
                        } else if (!presenterList.contains(presenter)) {
                            presenterList.add(presenter);
                        }
                    }
                }
                cls = cls.getSuperclass();
            } catch (IllegalAccessException exc) {
                ErrorReporter.reportError(exc);
            }
        }
    }

    private void onTimeClick() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        // Reads presenterList, so this must run after the presenters are collected.
        String[] presenterActions = getLocalBroadcastActions();
        for (String action : presenterActions) {
            intentFilter.addAction(action);
        }
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    private void onAmountClick() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    public String getPageName() {
        return "";
    }

    @CallSuper
    protected void onLocalBroadcast(Intent intent) {
        // Forwards the intent only to presenters whose own action list holds this action.
        String action = intent.getAction();
        for (IPresenter presenter : presenterList) {
            List<String> presenterAction = Arrays.asList(presenter.registerLocalReceivers());
            if (presenterAction.contains(action)) {
                presenter.onLocalReceive(intent);
            }
        }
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
        DialogInterface.OnClickListener okListener = (dialog, which) -> {
            // Request code 0 matches the only case handled in onRequestPermissionsResult.
            requestPermissions(permissions, 0);
        };

        return DialogUtils.showTwoButtonDialog(
                getContext(),
                "应用授权",
                "请您先在应用管理或权限管理中授权应用权限",
                "重新授权",
                "不授权",
                okListener,
                null
        );
    }

    /**
     * 注册本地广播接收器
     */
    @CallSuper
    protected String[] getLocalBroadcastActions() {
        // A list, not a set, so an action declared by two presenters appears twice.
        List<String> intentFilter = new ArrayList<>();
        for (IPresenter presenter : presenterList) {
            intentFilter.addAll(Arrays.asList(presenter.registerLocalReceivers()));
        }

        // The array has the list's exact size, so toArray fills and returns it.
        String[] array = new String[intentFilter.size()];
        return intentFilter.toArray(array);
    }

    /**
     * 加载数据。
     * <p>
     * 由lazyLoad调用，子类按需实现。
     */
    protected void loadData() {

    }

    /**
     * 重新加载数据。
     * <p>
     * 子类按需实现。
     */
    public void onReload() {

    }

    /**
     * 重置加载状态。
     */
    @CallSuper
    public void reset() {
        // After this, the next lazyLoad calls loadData again, and any deferred load is cancelled.
        loaded = false;
        pendingLoad = false;
    }

    /**
     * 关闭所在的Activity。
     */
    @Override
    public void finish() {
        // Does nothing when the fragment is not attached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * 加载状态。
     *
     * @return 若真，则表示加载过，否则表示未加载过。
     */
    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * 懒加载。
     * <p>
     * 尚未添加时推迟到onStart中加载。
     */
    public final void lazyLoad() {
        // Once loaded, further calls do nothing, so repeated triggers load only once.
        if (!isLoaded()) {
            if (isAdded()) {
                loadData();
                loaded = true;
                pendingLoad = false;
            } else {
                // Deferred until onStart, which calls lazyLoad again.
                pendingLoad = true;
            }
        }
    }

    @Override
    @CallSuper
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);
        // Setup runs only for an Activity context; otherwise activity falls back to getActivity
        // and no presenters or receiver are set up.
        if (context instanceof Activity) {
            activity = (Activity) context;
            localReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onLocalBroadcast(intent);
                }
            };

            // Bind, collect, register: each step needs the result of the one before it.
            PresenterBinder.bindPresenters(this);
            onDateClick();
            onTimeClick();
        } else if (activity == null) {
            activity = getActivity();
        }
        try {
            // EventBusException, for example from a class with no subscriber methods, is ignored;
            // other exceptions are reported.
            EventBus.getDefault().register(this);
        } catch (EventBusException exc) {
            // 忽略EventBus注册异常
        } catch (Exception exc) {
            ErrorReporter.reportError(exc);
        }
    }

    @Override
    @CallSuper
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        onAmountClick();
        for (IPresenter presenter : presenterList) {
            presenter.onDestroyView();
        }
        presenterList.clear();
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only code 0 is handled; results for other codes are ignored here.
        switch (requestCode) {
            case 0: {
                // Only the first result decides; an empty array counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions);
                } else {
                    onPermissionDenied(permissions);
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // By onStart the fragment is added, so a deferred lazyLoad now runs loadData.
        if (pendingLoad) {
            lazyLoad();
        }
    }

}
