package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.GpsCollectorRequest;

import io.reactivex.Observable;

/**
 * 上传设备位置
 */
public class LocationUploader extends BaseProvider {

    public LocationUploader(Context context) {
        super(context);
    }

    public Observable<Boolean> subscribe(String model, String country, String province, String city, String district,
                                         String street, String address, String longitude, String latitude) {
        return Observable.fromCallable(() -> {
            AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
            if (agent == null) {
                throw new ServiceException("请重新登录");
            }
            return new GpsCollectorRequest().collectGps(agent.getCurrentBookId(), agent.getUserInfo().getUserId(),
                    model, country, province, city, district, street, address, longitude, latitude);
        }).compose(applySchedulers());
    }
}
