package com.melvaren.lib.modservice.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.exception.ServiceException;

import io.reactivex.Observable;

/**
 * 店铺信息
 */
public class BookInfoProvider extends BaseProvider {

    public BookInfoProvider(Context context) {
        super(context);
    }

    public Observable<BookInfo> getBookInfo() {
        return Observable.fromCallable(this::readBookInfo).compose(applySchedulers());
    }

    /**
     * 当前店铺信息, 店铺信息改变时再次发送
     */
    public Observable<BookInfo> observeBookInfo() {
        Observable<BookInfo> observable = Observable.create(emitter -> {
            ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    try {
                        emitter.onNext(readBookInfo());
                    } catch (ServiceException e) {
                        emitter.onError(e);
                    }
                }
            };
            context.getContentResolver().registerContentObserver(
                    ProviderContracts.BookInfo.getBookInfoUri(context.getPackageName()), true, observer);
            emitter.setCancellable(() -> context.getContentResolver().unregisterContentObserver(observer));
            emitter.onNext(readBookInfo());
        });
        return observable.compose(applySchedulers());
    }

    private BookInfo readBookInfo() {
        BookInfo bookInfo = read(manager -> manager.getBookInfoService().getBookInfo());
        if (bookInfo == null) {
            throw new ServiceException("读取店铺信息失败");
        }
        return bookInfo;
    }
}
