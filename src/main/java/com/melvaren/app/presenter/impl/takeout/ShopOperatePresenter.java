/*
 * Queries and sets the shop's open state and opening time through BookService and passes the
 * broadcast results to OrderResultView. A takeoutBookStatus broadcast triggers a new queryBook
 * request, so a status change leads to a fresh query before the display updates.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.IShopOperatePresenter;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.view.takeout.OrderResultView;
import com.melvaren.lib.modservice.service.takeout.BookService;

/** 外卖店铺营业状态相关操作 */
public class ShopOperatePresenter extends AbsPresenter implements IShopOperatePresenter {
    private OrderResultView mView;

    public ShopOperatePresenter(@NonNull BaseView view) {
        super(view);
        // The constructor accepts any BaseView but casts it, so a view that is not an
        // OrderResultView fails here with a ClassCastException.
        this.mView = (OrderResultView) view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.queryBook",
                "action.setTime",
                "action.takeoutBookStatus"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView != null) {
            String action = intent.getAction();
            if ("action.queryBook".equals(action)) {
                // Unlike the other results here, a missing "res" counts as success, while a
                // missing open_status counts as closed.
                boolean result = intent.getBooleanExtra("res", true);//默认成功
                boolean open_status = intent.getBooleanExtra("open_status", false);//默认关店
                String openTime = intent.getStringExtra("openTime");
                mView.showOrderResult(result, open_status, openTime);
            } else if ("action.takeoutBookStatus".equalsIgnoreCase(action)) {
                queryOperateState();
            } else if ("action.setTime".equals(action)) {//设置营业时间
                boolean result = intent.getBooleanExtra("res", false);
                // A missing "res" on this action reads as false.
                mView.setOrderLoading(result);
            }
        }
    }

    @Override
    public void queryOperateState() {
        BookService.queryBook(mContext);
    }

    @Override
    public void setTime(String time) {
        // 设置营业时间
        BookService.setOpenTime(mContext, time);
    }
}
