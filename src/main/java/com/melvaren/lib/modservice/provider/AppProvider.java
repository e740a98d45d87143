package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.request.TerminalRequest;

import io.reactivex.Observable;

/**
 * 激活及申请试用
 */
public class AppProvider extends BaseProvider {

    public AppProvider(Context context) {
        super(context);
    }

    public Observable<Boolean> activate(String deviceId, String activateCode) {
        return Observable.fromCallable(() -> executeRequest((token, bookId) ->
                new TerminalRequest().exchangeMember(deviceId, token, activateCode))).compose(applySchedulers());
    }

    public Observable<Boolean> applyTrial(String name, String phone, AddressBean province, AddressBean city,
                                          AddressBean district) {
        return Observable.fromCallable(() -> executeRequest((token, bookId) ->
                new TerminalRequest().addApplyInfo(token, name, phone, province, city, district))).compose(applySchedulers());
    }
}
