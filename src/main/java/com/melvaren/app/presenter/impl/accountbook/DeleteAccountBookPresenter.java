/*
 * Asks the data service to delete a given account book or the current one. The
 * "action.deleteAccountBook" result and its description go to the status view. restart closes
 * every activity in ActivityStack and starts the app's launch activity again 1500 ms later.
 */
package com.melvaren.app.presenter.impl.accountbook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.melvaren.app.application.ActivityStack;
import com.melvaren.app.callback.book.AccountBookStatusView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.accountbook.IDeleteAccountBookPresenter;
import com.melvaren.lib.modservice.service.MMRDataService;

/**
 * 说明：删除帐簿
 */

public class DeleteAccountBookPresenter extends AbsPresenter implements IDeleteAccountBookPresenter
{
    private AccountBookStatusView mView;

    public DeleteAccountBookPresenter(AccountBookStatusView view)
    {
        super(view);
        this.mView = view;
    }


    @Override
    public void deleteAccountBook(String accountBookId)
    {
        // After onDestroyView the view is null, so delete requests are dropped.
        if (mView != null) {
            MMRDataService.startDeleteAccountBook(mContext, accountBookId);
        }
    }

    @Override
    public void deleteCurAccountBook()
    {
        if (mView != null) {
            MMRDataService.startDeleteCurrentAccountBook(mContext);
        }
    }

    @Override
    public String[] registerLocalReceivers()
    {
        return new String[] {"action.deleteAccountBook"};
    }

    @Override
    public void onDestroyView()
    {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onLocalReceive(Intent intent)
    {
        super.onLocalReceive(intent);
        if (mView == null) {
            return;
        }

        String action = intent.getAction();
        if ("action.deleteAccountBook".equals(action)) {
            // A missing result extra counts as a failure; the description may be null.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String msg = intent.getStringExtra("extra.resultDescription");
            mView.onStatusResult(result, msg);
        }
    }

    @Override
    public void restart() {
        // The application context is captured because every activity is finished before the
        // delayed launch runs.
        final Context appContext = mContext.getApplicationContext();
        PackageManager pm = mContext.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(mContext.getPackageName());
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Intent restartIntent = intent;
        // new Handler() binds to the calling thread's looper, so restart must be called on a
        // looper thread such as the main thread. finishAll runs at once, and the launch runs 1500
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appContext.startActivity(restartIntent);
            }
        }, 1500L);
        ActivityStack.getInstance().finishAll();
    }

}
