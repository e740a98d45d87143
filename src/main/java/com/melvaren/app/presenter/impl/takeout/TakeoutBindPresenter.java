/*
 * Binds and unbinds takeout platforms and queries binding info through BindService, passing the
 * results to TakeoutBindView. After a successful binding-info query, the receive handler starts a
 * data sync for each platform whose syncTimes is below 1. The outcome of each sync returns as
 * action.syncDataAfterBind and drives setBindLoading. mView is cleared in onDestroyView, and every
 * view call checks it for null.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.ITakeoutBindPresenter;
import com.melvaren.app.view.takeout.TakeoutBindView;
import com.melvaren.lib.modservice.service.takeout.BindService;
import com.melvaren.useragent.bean.takeout.TakeoutBindBean;

import java.util.ArrayList;

/**
 * 外卖绑定列表操作
 */

public class TakeoutBindPresenter extends AbsPresenter implements ITakeoutBindPresenter {


    private TakeoutBindView mView;

    public TakeoutBindPresenter(@NonNull TakeoutBindView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void bindTakeoutPlatform(int resource) {
        BindService.bindTakeoutPlatform(mContext, resource);
    }

    @Override
    public void unbindTakeoutPlatform(int resource) {
        BindService.unbindTakeoutPlatform(mContext, resource);
    }

    @Override
    public void queryTakeoutBindInfo() {
        BindService.queryTakeoutBindInfo(mContext);
    }

    @Override
    public void syncDataAfterBind(String key) {
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
            "action.bindTakeoutPlatform",                    //绑定外卖平台
            "action.unbindTakeoutPlatform",                  //解绑外卖平台
            "action.syncDataAfterBind",         //同步外卖平台数据
            "action.queryTakeoutBindInfo",                  //查询外卖平台绑定情况
            "action.takeoutBind",
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if ("action.bindTakeoutPlatform".equalsIgnoreCase(action) ||
                "action.unbindTakeoutPlatform".equalsIgnoreCase(action)) {

            //绑定回调。
            boolean ok = intent.getBooleanExtra("extra.result", false);
            // Bind and unbind results share one handler; the string in extra.url is passed to
            // showBindError as its description argument.
            String desc = intent.getStringExtra("extra.url");
            if (mView != null)
                mView.showBindError(ok, desc);

        } else if ("action.syncDataAfterBind".equalsIgnoreCase(action)) { //同步数据回调

            // A missing extra.result reads as false.
            boolean ok = intent.getBooleanExtra("extra.result", false);
            if (mView != null) {
                mView.setBindLoading(ok);
            }
        } else if ("action.queryTakeoutBindInfo".equalsIgnoreCase(action)) {   //查询绑定情况回调
            boolean ok = intent.getBooleanExtra("extra.result", false);
            ArrayList<TakeoutBindBean> list = intent.getParcelableArrayListExtra("extra.takeoutBindList");
            // The list goes to the view before the sync loop runs, so the view shows it while
            // syncs are still pending.
            if (mView != null) {
                mView.showBindList(ok, list);
            }

            // 查询成功后，对还没有同步过的平台进行同步
            if (ok) {
                // Each bean with syncTimes below 1, e.g. 0 for a platform never synced, clears the
                // view's bindings and starts its own sync; two unsynced platforms mean two
                // clearBindings calls and two sync requests.
                for (TakeoutBindBean item : list) {
                    if (item.syncTimes < 1) {
                        if (mView != null) {
                            mView.clearBindings();
                        }
                        // item.type selects the platform to sync; the request is sent even when
                        // the view is already gone.
                        BindService.syncDataAfterBind(mContext, item.type);
                    }
                }
            }
        } else if ("action.takeoutBind".equalsIgnoreCase(action)) {
            // 此处不处理
        } else {
            // Actions not handled above go to the base handler.
            super.onLocalReceive(intent);
        }
    }

}
