/*
 * Drives leaving the current account book. quitThisAccountBook starts the service operation, and
 * its outcome returns as a local broadcast shown through StatusView.showQuitStoreResult.
 * restartApp finishes every activity tracked by ActivityStack at once and starts the launch
 * activity from the application context 1.5 seconds later.
 */
package com.melvaren.app.presenter.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.application.ActivityStack;
import com.melvaren.app.callback.StatusView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IQuitStorePresenter;
import com.melvaren.lib.modservice.service.MMRDataService;

/**
 * 退店实现逻辑
 */
public class QuitStorePresenter extends AbsPresenter implements IQuitStorePresenter {

    private StatusView mView;

    public QuitStorePresenter(@NonNull StatusView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.quitThisAccountBook"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        final String action = intent.getAction();
        if ("action.quitThisAccountBook".equals(action)) {

            // Ignores the result when the view has already been destroyed.
            if (mView == null) { return; }


            // Defaults to false, so a broadcast without the extra is shown as a failure.
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (result) {

                // Both outcomes reach the view through showQuitStoreResult; a failure with no
                // description uses a fixed message.
                mView.showQuitStoreResult(true, "退店成功");
            } else {

                String errorMessage = intent.getStringExtra("extra.resultDescription");
                errorMessage = TextUtils.isEmpty(errorMessage) ? "退店失败" : errorMessage;
                mView.showQuitStoreResult(false, errorMessage);
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void quitThisAccountBook() {
        MMRDataService.startQuitAccountBook(mContext);
    }

    @Override
    public void restartApp() {
        // Uses the application context, which is still valid after all the activities have been
        // finished.
        final Context appContext = mContext.getApplicationContext();
        final Intent restartIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //延迟重新启动应用
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appContext.startActivity(restartIntent);
            }
        }, 1500);

        // finishAll runs straight away, before the delayed start; the Handler posts to the looper
        // of the thread that calls restartApp.
        ActivityStack.getInstance().finishAll();

    }
}
