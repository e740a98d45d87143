/*
 * Reads and saves the list of return reasons through the book-info service, reached with
 * ProductLocalSaver.runLocal, and reports the outcome to a NamesView. Each public method wraps the
 * service call in an Observable, passes it through the shared applySchedulers() transformer, and
 * pushes the result to the view only while the view reference is set.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.NamesView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IReturnReasonPresenter;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modservice.ProductLocalSaver;
import com.melvaren.lib.modservice.exception.ServiceException;

/**
 * 退单原因presenter
 */

public class ReturnReasonPresenter extends AbsPresenter implements IReturnReasonPresenter {

    private NamesView mView;

    public ReturnReasonPresenter(@NonNull NamesView view) {
        super(view);
        mView = view;
    }


    @Override
    public void queryReturnReason() {
        // The reasons are emitted from inside the runLocal callback; the value the callback
        // returns is not what the subscriber receives.
        Observable<String[]> observable = Observable.create(new ObservableOnSubscribe<String[]>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<String[]> e) {
                ProductLocalSaver<String[]> saver = new ProductLocalSaver<>(mContext);
                saver.runLocal((ServiceManager manager) -> {
                    String[] reason = manager.getBookInfoService().getReturnReasons();
                    e.onNext(reason);
                    return reason;
                });
            }
        });

        observable.compose(applySchedulers()).subscribe(new Consumer<String[]>() {
            @Override
            public void accept(String[] reasons) {
                if (mView != null) {
                    mView.showNames(reasons);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // On failure the view is left unchanged; the error is only reported.
                ErrorReporter.reportMessage("查询退单原因异常");
            }
        });

    }

    @Override
    public void addOrUpdateReason(final String[] reasons) {
        Observable<String> observable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<String> e) {
                ProductLocalSaver<Object> saver = new ProductLocalSaver<>(mContext);
                saver.runLocal((ServiceManager manager) -> {
                    long result = manager.getBookInfoService().addReturnReasons(reasons);
                    // Any nonzero result counts as failure and is thrown as a ServiceException
                    // instead of emitting; only 0 reaches the success emission.
                    if (result != 0) {
                        throw new ServiceException("设置失败");
                    }
                    e.onNext("设置成功");
                    return null;
                });
            }
        });

        observable.compose(applySchedulers()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                if (mView != null) {
                    // The emitted string is ignored; the success message shown is a fixed literal.
                    mView.showResult(true, "设置成功");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                if (mView != null) {
                    // The failure text shown is the throwable's own message, so for the
                    // ServiceException above it is the message given there.
                    mView.showResult(false, throwable.getMessage());
                }
            }
        });
    }

}
