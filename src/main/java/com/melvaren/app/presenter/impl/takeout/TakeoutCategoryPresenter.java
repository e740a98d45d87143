/*
 * Forwards category insert, update and delete to TakeoutCategoryService and maps each result
 * broadcast to one view call: insert to setPendingState, update to setProcessingState, delete to
 * setDoneState. The view reference is cleared in onDestroyView, so results that arrive after that
 * are dropped.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.ITakeoutCategoryPresenter;
import com.melvaren.app.view.takeout.TakeoutStatusView;
import com.melvaren.lib.modservice.service.takeout.TakeoutCategoryService;

import java.util.List;

/**
 * 外卖分类管理list操作
 */

public class TakeoutCategoryPresenter extends AbsPresenter implements ITakeoutCategoryPresenter {

    private TakeoutStatusView mView;

    public TakeoutCategoryPresenter(@NonNull TakeoutStatusView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void deleteCategory(List<String> id) {
         TakeoutCategoryService.deleteCategory(mContext, id);
    }

    @Override
    public void insertCategory(String name, String uuid) {
       // The service takes uuid first and name second, the reverse of this method's parameter
       // order.
       TakeoutCategoryService.insertCategory(mContext, uuid, name);

    }

    @Override
    public void updateCategory(String uuid, String type, String name) {
        TakeoutCategoryService.updateCategory(mContext, uuid, type, name);
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.insert",
                "action.update",
                "action.delete",
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if ("action.insert".equalsIgnoreCase(action)) {
            // The flag is read from the extras bundle under "result"; an absent key reads as
            // false.
            boolean result = intent.getExtras().getBoolean("result");
            if (mView != null) {
                mView.setPendingState(result);
            }

        } else if ("action.update".equalsIgnoreCase(action)) {
            boolean result = intent.getExtras().getBoolean("result");
            if (mView != null) {
                mView.setProcessingState(result);
            }
        } else if ("action.delete".equalsIgnoreCase(action)) {
            boolean result = intent.getExtras().getBoolean("result");
            if (mView != null) {
                mView.setDoneState(result);
            }
        } else {
            // Any action other than the three above goes to the base handler.
            super.onLocalReceive(intent);
        }
    }
}
