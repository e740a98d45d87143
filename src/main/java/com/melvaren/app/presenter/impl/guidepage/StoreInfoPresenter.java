/*
 * Backs the store-location page by loading the book-info record, showing its book type through
 * showCityName, getting a one-shot device location through LocationHelper and AMap, and saving the
 * store's city and address back to the provider on an AsyncTask. Location flows from
 * tryToGetLocation, through an optional location-service check, to onLocationChanged, which
 * formats the province, city and district for the view. An update copies the city and address from
 * the view into mBookInfo in onPreExecute, then writes the record in doInBackground. onDestroyView
 * stops location updates, cancels the task and destroys the loader.
 */
package com.melvaren.app.presenter.impl.guidepage;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.location.LocationPickerView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.LocationHelper;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.guidepage.IStoreInfoPresenter;
import com.melvaren.lib.common.io.IntentUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.netease.nim.uikit.R;

/**
 * 完善店铺位置界面的presenter.
 */

public class StoreInfoPresenter extends AbsPresenter implements
        LoaderManager.LoaderCallbacks<Cursor>, AMapLocationListener, IStoreInfoPresenter {

    /**
     * Loader ID.
     */
    private static final int LOAD_ID_BOOK_INFO = 0x00;

    /**
     * 请求权限码.(定位)
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 0;

    /**
     * 请求码(跳转到设置界面).
     */
    private static final int REQUEST_CODE_LOCATION_SETTING = 1;

    /**
     * 店铺位置界面控件.
     */
    private LocationPickerView mStoreInfoView;
    /**
     * 账本信息.
     */
    private BookInfo mBookInfo;
    /**
     * 账本信息更新异步任务.
     */
    private BookInfoUpdateTask mBookInfoUpdateTask;
    /**
     * supportLoaderManager.
     */
    private LoaderManager mSupportLoaderManager;

    /**
     * Null when the view is not a LocationPickerView, so each view call checks for that first.
     */
    public StoreInfoPresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof LocationPickerView) {
            this.mStoreInfoView = (LocationPickerView) view;
        }
    }

    @Override
    public void loadBookData() {

        // Cached after the first successful lookup; without an activity, nothing loads.
        if (mSupportLoaderManager == null && mActivity != null) {
            mSupportLoaderManager = mActivity.getSupportLoaderManager();
        }

        if (mSupportLoaderManager != null) {

            if (mStoreInfoView != null) {
                String loadingAddress = mContext.getResources().getString(R.string.loading);
                mStoreInfoView.showAddress(loadingAddress);
            }

            // initLoader reuses an existing loader with this ID rather than starting another
            // query.
            mSupportLoaderManager.initLoader(LOAD_ID_BOOK_INFO, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        if (id == LOAD_ID_BOOK_INFO) {
            Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
            // Queries all columns and rows at the book-info URI; the cursor is parsed into one
            // record in onLoadFinished.
            cursorLoader = new CursorLoader(mContext, uri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the listener keeps onLocationChanged from reaching a destroyed view.
        LocationHelper.stopLocation(this);

        if (mBookInfoUpdateTask != null) {
            mBookInfoUpdateTask.cancel(true);
            mBookInfoUpdateTask = null;
        }

        // The loader is destroyed only if loadBookData obtained a manager.
        if (mSupportLoaderManager != null) {
            mSupportLoaderManager.destroyLoader(LOAD_ID_BOOK_INFO);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        if (mStoreInfoView != null) {
            mStoreInfoView.clearLocation();
        }

        // A null cursor or another loader ID leaves mBookInfo unchanged.
        if (loaderId == LOAD_ID_BOOK_INFO && data != null) {
            mBookInfo = CursorModelParser.parseBookInfo(data);

            if ((mBookInfo != null) && (mStoreInfoView != null)) {
                // The record's book type, not its address, is what reaches showCityName.
                mStoreInfoView.showCityName(mBookInfo.getBookType());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLocalReceive(Intent intent) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        // Location stops on the first callback, so each request yields at most one fix.
        LocationHelper.stopLocation(this);

        if (aMapLocation != null) {

            String provinceName = aMapLocation.getProvince();
            String cityName = aMapLocation.getCity();
            String districtName = aMapLocation.getDistrict();
            double longitude = aMapLocation.getLongitude();
            double latitude = aMapLocation.getLatitude();

            // Parts are joined without separators, so province "A", city "B" and district "C" give
            // "ABC".
            String address = provinceName.concat(cityName).concat(districtName);

            if (mStoreInfoView != null) {
                mStoreInfoView.showCoordinates(address, longitude, latitude);
                // The view is cleared right after the coordinates are handed over.
                mStoreInfoView.clearLocation();
            }
        }

    }

    @Override
    public String[] registerLocalReceivers() {
        // An empty array registers no local broadcasts, which matches the empty onLocalReceive.
        return new String[0];
    }

    @Override
    public void requestLocationPermission() {

        // Only the coarse permission is checked; if it is already granted, this method does
        // nothing and does not start location.
        if (mContext.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, no request is made and the view's moveToCurrent is
            // called instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.ACCESS_COARSE_LOCATION")) {
                if (mStoreInfoView != null) {
                    mStoreInfoView.moveToCurrent();
                }
            } else {
                // Both coarse and fine location are requested, and the result returns with request
                // code 0.
                ActivityCompat.requestPermissions(mActivity, new String[]{
                        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, REQUEST_CODE_LOCATION_PERMISSION);
            }
        }
    }

    @Override
    public void tryToGetLocation() {
        // The default checks that the location service is on before requesting a fix.
        tryToGetLocation(true);
    }

    @Override
    public void tryToGetLocation(boolean needCheckIsOpen) {

        if (mStoreInfoView != null) {
            mStoreInfoView.showAddress("正在获取位置");
        }

        // Passing false skips the service check and requests a fix directly.
        if (needCheckIsOpen) {
            if (LocationHelper.isLocationEnabled(mContext)) {
                LocationHelper.requestLocation(mContext, this);
            } else {

                // On this path no location is requested; the dialog button only opens location
                // settings, with the result returning under code 1.
                DialogUtils.showAlertDialogWithListener(mContext, "", "请打开定位服务", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent locationIntent = IntentUtils.createLocationSettingsIntent();
                        mActivity.startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTING);
                        dialog.dismiss();
                    }
                });
            }
        } else {
            LocationHelper.requestLocation(mContext, this);
        }


    }

    @Override
    public void updateBookInfo() {

        // A new task starts only when none is running; otherwise the call is ignored.
        if (mBookInfoUpdateTask == null || mBookInfoUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
            mBookInfoUpdateTask = new BookInfoUpdateTask();
            mBookInfoUpdateTask.execute();
        }
    }

    class BookInfoUpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // 更新账本信息.
            ContentValues contentValues = ModelValues.toBookInfoValues(mBookInfo);

            Uri uri = ProviderContracts.BookInfo.getBookInfoUri(mContext.getPackageName());
            int result = mContext.getContentResolver().update(uri, contentValues, null, null);
            // Exactly one updated row counts as success; zero rows or several rows both count as
            // failure.
            return (result == 1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mStoreInfoView != null) {
                // The view is cleared whatever the result, then either hides the locating state or
                // shows the failure text.
                mStoreInfoView.clearLocation();

                if (result) {
                    // 更新成功.
                    mStoreInfoView.hideLocating();
                } else {
                    // 更新失败.
                    mStoreInfoView.showSuggestion("更新失败");
                }
            }

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mStoreInfoView != null) {
                mStoreInfoView.showAddress("正在更新");

                // onPreExecute runs on the UI thread before doInBackground, so the city is copied
                // into the book address and the view's address into the book name before the
                // background write reads mBookInfo.
                String city = mStoreInfoView.getCity();
                String bookName = mStoreInfoView.getAddress();
                if (mBookInfo != null) {
                    mBookInfo.setBookAddress(city);
                    mBookInfo.setBookName(bookName);
                }
            }

        }

    }
}
