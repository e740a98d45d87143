/*
 * Reads and edits the single book-info record through the app's content provider. Loading goes
 * through loader 104, whose cursor is parsed into a BookInfo and shown on the view, while
 * updateBookInfo writes the whole record back synchronously. updateShopMode runs its provider
 * update on an io thread, may start the web service, and reports the outcome to the view on the
 * main thread. The view is kept only when it implements BookInfoResultView and is cleared in
 * onDestroyView, so results that come later do nothing.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.webserver.MMRWebService;
import com.melvaren.useragent.RolePermissions;

public class BookInfoPresenter extends AbsPresenter implements LoaderManager.LoaderCallbacks<Cursor>, IBookInfoPresenter {

    /**
     * Null when the view passed in is not a BookInfoResultView, or after onDestroyView.
     */
    private BookInfoResultView mBookInfoView;

    public BookInfoPresenter(@NonNull BaseView baseView) {
        super(baseView);
        if (baseView instanceof BookInfoResultView) {
            mBookInfoView = (BookInfoResultView) baseView;
        }
    }

    @Override
    public boolean isOwner() {
        // The owner holds the super admin role.
        return RolePermissions.isSuperAdmin();
    }

    @Override
    public void loadBookInfo() {
        // The cursor comes back through onLoadFinished with id 104.
        initLoader(104);
    }

    @Override
    public void updateBookInfo(BookInfo bookInfo) {
        ContentValues contentValues = ModelValues.toBookInfoValues(bookInfo);
        Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
        // Runs on the calling thread and ignores the returned row count.
        mContext.getContentResolver().update(uri, contentValues, null, null);
    }

    @Override
    public void updateShopMode(final int shopMode) {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Integer> emitter) throws Exception {
                String packageName = mContext.getPackageName();
                // No ContentValues are passed; the new mode travels only as the selection argument
                // against the changeMode path, e.g. mode 1 gives selectionArgs {"1"}.
                Uri updateModeUri = ProviderContracts.BookInfo.getBookInfoPathUri(packageName, "bookInfo/changeMode");
                String selection = "book_change_mode = ?";
                String[] selectionArgs = {String.valueOf(shopMode)};
                int updateCount = mContext.getContentResolver().update(updateModeUri, null, selection, selectionArgs);

                // An update count of 0 is treated as success: it is passed as true to showShopModeResult
                // below. Only after a successful switch to mode 1 is the web service started, and
                // it is initialized first only on a server device.
                if (updateCount == 0 && shopMode == 1) {
                    if (DeviceTypeChecker.isCashRegister()) {
                        MMRWebService.launch(mContext);
                    }
                    // Runs whether or not launch was called above.
                    MMRWebService.checkStatusWithDialog(mContext, true);
                }

                // The raw count is emitted; the subscriber turns it into the success flag.
                emitter.onNext(updateCount);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer updateCount) throws Exception {
                        if (mBookInfoView != null) {
                            // The failure text is passed every time; a count of 0 gives true, and
                            // any other count, such as 1, gives false.
                            mBookInfoView.showShopModeResult(updateCount == 0, "店铺模式更新失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        String msg = "店铺模式更新失败";
                        // Only a ServiceException supplies its own message; any other error keeps
                        // the fixed text.
                        if (throwable instanceof ServiceException) {
                            msg = throwable.getMessage();
                        }
                        if (mBookInfoView != null) {
                            mBookInfoView.showShopModeResult(false, msg);
                        }
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every loader created here queries the book-info URI.
        Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
        return new CursorLoader(mContext, uri, null, null, null, null);
    }

    @Override
    protected void onLoadFinished(int id, Cursor data) {
        switch (id) {
            case 104:
                // Only id 104 is handled; other ids fall to the empty default.
                BookInfo bookInfo = CursorModelParser.parseBookInfo(data);
                if (mBookInfoView != null) {
                    mBookInfoView.showBookInfo(bookInfo);
                }
                break;
            default:
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onDestroyView() {
        // Destroys loader 104 first and then drops the view.
        destroyLoader();
        mBookInfoView = null;
        super.onDestroyView();
    }

    private void destroyLoader() {
        mLoaderManager.destroyLoader(104);
    }

}
