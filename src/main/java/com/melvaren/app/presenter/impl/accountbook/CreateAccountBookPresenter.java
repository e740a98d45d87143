/*
 * Asks the data service to enable a new account book and passes the finished result back to the
 * view. createNewAccountBook only starts the work. The outcome arrives later as a local broadcast
 * whose action matches the one in registerLocalReceivers, and onLocalReceive unpacks its success
 * flag and description for the view.
 */
package com.melvaren.app.presenter.impl.accountbook;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.accountbook.ICreateAccountBookPresenter;
import com.melvaren.app.view.accountbook.ICreateAccountBookView;
import com.melvaren.lib.modservice.service.MMRDataService;

public class CreateAccountBookPresenter extends BasePresenter implements ICreateAccountBookPresenter {
    @Nullable
    private ICreateAccountBookView mView;

    public CreateAccountBookPresenter(@NonNull ICreateAccountBookView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void createNewAccountBook() {
        MMRDataService.enableNewAccountBook(mContext);
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // mView is declared nullable, so the broadcast is ignored when no view is held.
        if (mView == null) {
            return;
        }
        String action = intent.getAction();
        if ("action.enableNewAccountBook".equals(action)) {
            // A missing result extra counts as failure (false).
            boolean result = intent.getBooleanExtra("extra.result", false);
            String resultDesc = intent.getStringExtra("extra.resultDescription");
            mView.onCreateAccountBookFinished(result, resultDesc);
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.enableNewAccountBook"};
    }
}
