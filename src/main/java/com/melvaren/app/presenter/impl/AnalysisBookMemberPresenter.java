/*
 * Loads a member performance report for a period range on an RxJava io thread. The rows, the
 * member value and the summed commission then go to the view on the main thread. The subscription
 * is kept in a CompositeDisposable that onDestroyView disposes.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.MemberReportView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IAnalysisBookMemberPresenter;
import com.melvaren.lib.modcore.FinanceCalculateService;
import com.melvaren.lib.modcore.model.BookMemberReport;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.exception.ServiceException;

/**
 * 公家业绩分析
 */

public class AnalysisBookMemberPresenter extends AbsPresenter implements IAnalysisBookMemberPresenter {

    private MemberReportView mView;
    /**
     * Holds the report subscriptions so one dispose call in onDestroyView ends them all; after
     * that, anything added to it is disposed at once.
     */
    private CompositeDisposable mDisposable;

    //<editor-fold desc="接口实现">

    public AnalysisBookMemberPresenter(@NonNull MemberReportView view) {
        super(view);
        mView = view;
        mDisposable = new CompositeDisposable();
    }

    /**
     * 请求获取公家盈亏分析
     *
     * @param startPeriod 开始周期
     * @param closePeriod 结束周期
     */
    @Override
    public void loadBookMemberReport(final int startPeriod, final int closePeriod, final Double memberUUID) {
        // A one-element array lets the lambda add to the total, since captured locals must be
        // effectively final; a fresh one is made on each call.
        final double[] commissionAmount = {0};
        mDisposable.add(Observable.create((ObservableOnSubscribe<BookMemberReport[]>) emitter -> {
            ProductLocalSaver<Object> localSaver = new ProductLocalSaver<>(mContext);
            localSaver.runLocal(serviceManager -> {
                FinanceCalculateService service = serviceManager.getFinanceCalculateService();
                BookMemberReport[] result = null;
                if (service != null) {
                    result = service.getBookMemberReport(startPeriod, closePeriod, memberUUID);
                }
                // A missing service and a null result both end in this ServiceException.
                if (result == null) {
                    throw new ServiceException("查询失败");
                }
                // Commission is summed over all rows, e.g. rows of 10 and 5.5 give 15.5.
                for (BookMemberReport bookMemberReport : result) {
                    commissionAmount[0] += bookMemberReport.commissionAmount;
                }
                emitter.onNext(result);
                return result;
            });
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<BookMemberReport[]>) reports -> {
            if (mView != null) {
                mView.showMemberReport(reports, memberUUID, commissionAmount[0]);
            }
        }, (Consumer<Throwable>) throwable -> {
            // On any error the view gets an empty report array with 0.0 for both the member value
            // and the commission, rather than an error message.
            if (mView != null) {
                mView.showMemberReport(new BookMemberReport[0], 0.0, 0.0);
            }
        }));
    }
    //</editor-fold>


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops delivery of a pending report, which matters because mView is never set
        // to null here.
        mDisposable.dispose();
    }
}
