/*
 * Deprecated presenter that only exposes the base class's current account-book lookup under the
 * context-presenter interface. It calls straight through to the superclass and holds no state of
 * its own.
 */
package com.melvaren.app.presenter.impl;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IContextPresenter;
import com.melvaren.lib.modcore.model.AccountBooksInfo;

@Deprecated
public class ContextPresenter extends AbsPresenter implements IContextPresenter {

    public ContextPresenter(@NonNull BaseView view) {
        super(view);
    }

    @Override
    public AccountBooksInfo getCurBookInfo() {
        return super.getCurBookInfo();
    }
}
