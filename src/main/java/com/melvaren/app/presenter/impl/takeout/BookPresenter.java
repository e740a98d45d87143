/*
 * Sends booking commands (auto-receive query, register, enable or disable, set auto-receive) to
 * BookService as one-shot calls, and turns the local broadcasts that come back into calls on
 * TakeoutStateView. Results arrive later through onLocalReceive for the actions listed in
 * registerLocalReceivers. Every handler checks mView for null, because onDestroyView clears it.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.IBookPresenter;
import com.melvaren.app.view.takeout.TakeoutStateView;
import com.melvaren.lib.modservice.service.takeout.BookService;

/**
 * 和外卖预订单列表交互的presenter
 */

public class BookPresenter extends AbsPresenter implements IBookPresenter {
    /**
     * Kept alongside the base class's view so the typed view methods can be called; set to null
     * once the view is destroyed.
     */
    private TakeoutStateView mView;

    public BookPresenter(@NonNull TakeoutStateView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        // Only broadcasts with these actions reach onLocalReceive; an action not listed here is
        // never delivered to this presenter.
        return new String[]{
                "action.serAutoReceive",
                "action.queryAuto",
                "action.setTime",
                "action.operate",
                "action.register",
                "action.takeoutBookStatus"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // The base handler runs first for every action, including those this class handles below.
        super.onLocalReceive(intent);
        String action = intent.getAction();
        if ("action.serAutoReceive".equalsIgnoreCase(action)) {
            // A missing "res" extra reads as false.
            boolean result = intent.getBooleanExtra("res", false);
            if (mView != null) mView.setBusy(result);
        } else if ("action.queryAuto".equalsIgnoreCase(action)) {
            boolean result = intent.getBooleanExtra("auto_receive", false);

            if (mView != null) mView.setRefreshing(result);
        } else if ("action.setTime".equalsIgnoreCase(action)) {
            // 此处不处理
        } else if ("action.operate".equalsIgnoreCase(action)) {
            boolean result = intent.getBooleanExtra("res", false);
            if (mView != null) mView.setEmpty(result);
        } else if ("action.register".equalsIgnoreCase(action)) {
            boolean result = intent.getBooleanExtra("res", false);
            if (mView != null) mView.setError(result);
        }
    }

    @Override
    public void queryAuto() {
        // Only sends the request; the handler above reads the answer from the auto_receive extra
        // of action.queryAuto.
        BookService.queryAutoReceive(mContext);
    }

    @Override
    public void register(String address, String longitude, String latitude, String bookName) {
        BookService.registerBook(mContext, address, latitude, longitude, bookName);
    }

    @Override
    public void operate(boolean enable) {
        BookService.operateBook(mContext, enable);
    }

    @Override
    public void setAuto(boolean enable) {
        BookService.setAutoReceive(mContext, enable);
    }
}
