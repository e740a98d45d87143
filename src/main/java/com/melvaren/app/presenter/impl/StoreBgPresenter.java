/*
 * Reads and changes the store background image for the current account book. The preference
 * stores, per account book id, an index into mResArray rather than the drawable id. queryStoreBg
 * maps the index back to a drawable, and changeStoreBg maps a drawable to its index. Without a
 * current session the query asks the user to log in and closes the view.
 */
package com.melvaren.app.presenter.impl;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.callback.IconView;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IStoreBgPresenter;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

/**
 * 店铺背景presenter
 */

public class StoreBgPresenter extends AbsPresenter implements IStoreBgPresenter {

    /**
     * Order matters: the stored value is a position in this array, so reordering changes which
     * image a saved index shows.
     */
    private int[] mResArray = {
            R.drawable.bg_manage_01, R.drawable.bg_manage_02,
            R.drawable.bg_manage_03, R.drawable.bg_manage_04,
            R.drawable.bg_manage_05
    };

    private IconView mView;

    private MmrPrefs mPrefs;

    public StoreBgPresenter(@NonNull IconView view) {
        super(view);
        mView = view;
        mPrefs = new MmrPrefs(mContext);
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void queryStoreBg() {
        if (mView == null) {
            return;
        }
        UserManager manager = UserManager.getInstance(mContext);
        AccountBookAgent agent = manager.getCurrentSession();
        if (agent != null) {
            String accountBookId = agent.getCurrentBookId();

            // Indexes 0 to 4 select an entry; 5 or more, including the length stored for an
            // unknown drawable, fall back to the first background.
            int icon = mPrefs.getStoreBgPref().get(accountBookId);
            if (icon < mResArray.length) {
                icon = mResArray[icon];
            } else {
                icon = R.drawable.bg_manage_01;
            }
            mView.showStoreBackground(icon);
        } else {
            ToastUtils.showShortToast(mContext, "请先登录小店通账号");
            mView.finish();
        }
    }

    @Override
    public void changeStoreBg(@DrawableRes int bg) {
        UserManager manager = UserManager.getInstance(mContext);
        AccountBookAgent agent = manager.getCurrentSession();
        // With no session nothing is saved and the view is not updated.
        if (agent != null) {
            String accountBookId = agent.getCurrentBookId();
            // 未找到时存入数组长度，读取时回落到默认背景
            int index = mResArray.length;
            for (int i = 0; i < mResArray.length; i++) {
                if (mResArray[i] == bg) {
                    index = i;
                    break;
                }
            }
            // The chosen drawable itself is shown even when it is not in the array, though a later
            // query then shows the default.
            mPrefs.getStoreBgPref().put(accountBookId, Integer.valueOf(index));
            if (mView != null) {
                mView.showStoreBackground(bg);
            }
        }
    }
}
