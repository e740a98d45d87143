/*
 * Starts the edit screen for the view and delivers its result back. The shorter edit overloads
 * fill isNumber with false and options with null, and onActivityResult forwards an accepted result
 * to the view's onEditResult.
 */
package com.melvaren.app.presenter.impl;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.melvaren.app.view.IEditView;
import com.melvaren.app.presenter.IEditPresenter;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.ui.EditActivity;

import java.util.ArrayList;

/**
 * 编辑的presenter
 *
 */

public class EditPresenter extends BasePresenter implements IEditPresenter {
    private IEditView mView;

    public EditPresenter(@NonNull IEditView view) {
        super(view);
        mView = view;
    }

    @Override
    public void edit(int requestCode, String title, String defaultValue) {
        edit(requestCode, title, defaultValue, false);
    }

    @Override
    public void edit(int requestCode, String title, String defaultValue, boolean isNumber) {
        edit(requestCode, title, defaultValue, isNumber, null);
    }

    @Override
    public void edit(int requestCode, String title, String defaultValue, boolean isNumber,
                     ArrayList<String> options) {
        // From a fragment, only the request code, title and default value are forwarded; isNumber
        // and options reach only the activity launch, and a view that is neither starts nothing.
        if (mView instanceof Fragment) {
            EditActivity.startEditFromFragment((Fragment) mView, requestCode, title, defaultValue);
        } else if (mView instanceof Activity) {
            EditActivity.startEditFromActivity((Activity) mView, requestCode, title, defaultValue, isNumber, options);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK result is reported as handled even when the view is gone; other results go
        // to the base class.
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("extra.result");
            String resultName = data.getStringExtra("extra.defaultValue");
            if (mView != null) {
                mView.onEditResult(requestCode, result, resultName);
            }
            return true;
        }
        return super.onActivityResult(requestCode, resultCode, data);
    }
}
