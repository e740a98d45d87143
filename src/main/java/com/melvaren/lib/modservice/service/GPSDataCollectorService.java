/*
 * Uploads one device location report in the background. start packs the model and the address
 * parts into an explicit Intent, and onHandleIntent runs it on the IntentService worker thread.
 * uploadGpsData then sends the report through GpsDataClient, together with the merchant and user
 * ids of the current account. When the upload step finishes, the same Intent is rebroadcast
 * locally with a boolean under EXTRA_RESULT, so local receivers learn the outcome along with the
 * original request extras.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.useragent.client.GpsDataClient;
import com.melvaren.useragent.AccountUserAgent;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.UserAgentManager;

public class GPSDataCollectorService extends IntentService {


    public GPSDataCollectorService() {
        super("GPSDataCollectorService");
    }

    private static final String ACTION_UPLOAD_GPS_DATA = "action.uploadGPSData";


    private static final String EXTRA_MODEL = "extra.model";
    private static final String EXTRA_COUNTRY = "extra.country";
    private static final String EXTRA_PROVINCE = "extra.province";
    private static final String EXTRA_CITY = "extra.city";
    private static final String EXTRA_DISTRICT = "extra.district";
    private static final String EXTRA_STREET = "extra.street";
    private static final String EXTRA_DETAIL = "extra.detail";
    private static final String EXTRA_LONGITUDE = "extra.longitude";
    private static final String EXTRA_LATITUDE = "extra.latitude";
    /**
     * This is the only public key; receivers read the boolean upload outcome under it.
     */
    public static final String EXTRA_RESULT = "extra.result";

    /**
     * All arguments travel as string extras and are read back by the same keys in uploadGpsData.
     */
    public static void start(Context context, String model, String country, String province, String city, String district, String street,
                             String detail, String longitude, String latitude){
        Intent intent = new Intent(context, GPSDataCollectorService.class);
        intent.putExtra(EXTRA_MODEL, model);
        intent.putExtra(EXTRA_COUNTRY, country);
        intent.putExtra(EXTRA_PROVINCE, province);
        intent.putExtra(EXTRA_CITY, city);
        intent.putExtra(EXTRA_DISTRICT, district);
        intent.putExtra(EXTRA_STREET, street);
        intent.putExtra(EXTRA_DETAIL, detail);
        // longitude and latitude are already strings, so String.valueOf only changes a null
        // argument, which becomes the four-letter text "null" instead of a missing extra.
        intent.putExtra(EXTRA_LONGITUDE, String.valueOf(longitude));
        intent.putExtra(EXTRA_LATITUDE, String.valueOf(latitude));

        intent.setAction(ACTION_UPLOAD_GPS_DATA);
        context.startService(intent);
    }

    /**
     * result stays false when no network is available or when the current user agent is not an
     * account agent; in those cases nothing is sent, but the broadcast still goes out.
     */
    private void uploadGpsData(Intent intent) {

        boolean result = false;
        if (NetworkUtils.isNetworkAvailable(this)) {

            String model = intent.getStringExtra(EXTRA_MODEL);
            String country = intent.getStringExtra(EXTRA_COUNTRY);
            String province = intent.getStringExtra(EXTRA_PROVINCE);
            String city = intent.getStringExtra(EXTRA_CITY);
            String district = intent.getStringExtra(EXTRA_DISTRICT);
            String street = intent.getStringExtra(EXTRA_STREET);
            String detail = intent.getStringExtra(EXTRA_DETAIL);
            String longitude = intent.getStringExtra(EXTRA_LONGITUDE);
            String latitude = intent.getStringExtra(EXTRA_LATITUDE);

            // The merchant id and user id come from the logged-in account, so an upload is
            // attempted only when an account agent is current.
            UserAgent userAgent = UserAgentManager.getInstance(this).getCurrentUserAgent();
            if (userAgent instanceof AccountUserAgent) {

                AccountUserAgent acc = (AccountUserAgent) userAgent;
                String userId = acc.getUserInfo().getUserId();
                String merchantId = acc.getMerchantId();
                GpsDataClient gpsDataClient = new GpsDataClient();

                // The result is whatever GpsDataClient.upload returns, which replaces the default
                // of false.
                result = gpsDataClient.upload(merchantId, userId, model, country, province, city, district, street,
                        detail, longitude, latitude);
            }
        }

        // Rebroadcasting the incoming Intent keeps its action and every request extra, so a
        // receiver filtering on the upload action gets both the request and its result.
        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and produce no broadcast.
        if (ACTION_UPLOAD_GPS_DATA.equals(intent.getAction())) {
            uploadGpsData(intent);
        }
    }
}
