package com.melvaren.app.presenter.impl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.LocationPickView;
import com.melvaren.app.dialog.LocationHelper;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ILocationPresenter;
import com.melvaren.lib.common.io.IntentUtils;
import com.melvaren.lib.modservice.provider.LocationUploader;

public class LocationPresenter extends AbsPresenter implements AMapLocationListener, ILocationPresenter {

    /**
     * The unit is seconds, because it is compared against currentTimeMillis()/1000 in
     * uploadLocation.
     */
    private static final int UPLOAD_INTERVAL = 3600;// 一个小时

    private LocationPickView mView;

    private String mModel;
    private boolean mNeedCheckTime;
    /**
     * When set, the next location fix is uploaded instead of being shown. It is reset after one
     * upload.
     */
    private boolean mNeedUpload = false;

    public LocationPresenter(@NonNull BaseView baseView) {
        super(baseView);
        // Views that are not a LocationPickView leave mView null, so requestLocation does nothing
        // and fixes are never shown.
        if (baseView instanceof LocationPickView) {
            mView = (LocationPickView) baseView;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Each request takes one fix. Updates stop as soon as one arrives.
        LocationHelper.stopLocation(this);

        String country = "";
        String province = "";
        String city = "";
        String district = "";
        String street = "";
        String address = "";
        double latitude = 0;
        double longitude = 0;
        // A null location still goes through, with empty strings and coordinates of 0,0.
        if (aMapLocation != null) {// Location info
            country = aMapLocation.getCountry();
            province = aMapLocation.getProvince();
            city = aMapLocation.getCity();
            district = aMapLocation.getDistrict();
            street = aMapLocation.getStreet();
            address = aMapLocation.getAddress();
            longitude = aMapLocation.getLongitude();
            latitude = aMapLocation.getLatitude();
        }

        if (mNeedUpload) {
            // upload location
            LocationUploader uploader = new LocationUploader(mContext);
            uploader.subscribe(mModel, country, province, city, district, street, address,
                    String.valueOf(longitude), String.valueOf(latitude)).subscribe(success -> {
                        // The upload time is saved only for time-checked uploads, and only while a
                        // view is still attached.
                        if (mNeedCheckTime && mView != null) {
                            if (success) {
                                Log.d("GPS", "save time");
                                AppPreferences.saveLastUploadGPSTime();
                            }
                            mNeedCheckTime = false;
                        }
                    }, throwable -> {
                    });
            mNeedUpload = false;
        } else if (mView != null) {
            mView.showLocation(province, city, district, longitude, latitude);
        }
    }

    @Override
    public void requestLocation(int requestCode) {
        if (mView != null) {
            Fragment fragment = null;
            if (mView instanceof Fragment) {
                fragment = (Fragment) mView;
            }

            boolean permission = true;
            // Only the coarse permission is checked, although both coarse and fine are requested.
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permission = false;
            }
            if (!permission) {
                // When Android suggests showing a rationale, no request is made. The view is
                // simply told the flow is complete.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    mView.showCompleted();
                } else {
                    String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                            .permission.ACCESS_FINE_LOCATION};
                    // Fragments request through themselves so the result is delivered to the
                    // fragment's own callback.
                    if (fragment != null) {
                        fragment.requestPermissions(permissions, requestCode);
                    } else {
                        ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
                    }
                }
            } else {
                // check gps
                if (LocationHelper.isGpsEnabled(mContext)) {
                    // request gps location info
                    LocationHelper.requestLocation(mContext, this);
                } else {
                    // If GPS is off, the user is sent to the location settings and no location is
                    // requested.
                    Intent intent = IntentUtils.createLocationSettingsIntent();
                    mView.handleIntent(intent);
                }
            }
        }
    }

    @Override
    public void requestLocationForce() {
        // This skips the view, permission and GPS checks and requests a location directly.
        LocationHelper.requestLocation(mContext, this);
    }

    @Override
    public void uploadLocation(String model, boolean needCheckTime) {
        mNeedUpload = true;
        mModel = model;
        mNeedCheckTime = needCheckTime;

        if (!mNeedCheckTime) {
            LocationHelper.requestLocation(mContext, this);
        } else {
            int lastTime = AppPreferences.getLastUploadGPSTime();
            int now = (int) (System.currentTimeMillis() / 1000);
            // An upload happens only when more than an hour has passed. For example, with lastTime
            // at 1000 the next upload needs now > 4600.
            if (now - lastTime > UPLOAD_INTERVAL) {
                LocationHelper.requestLocation(mContext, this);
            } else {
                // When the time check skips the request, mNeedUpload stays true, so the next fix
                // from any request is uploaded.
                mNeedCheckTime = false;
            }
        }
    }

}
