package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.request.SmallShopApi;

import java.util.List;

import io.reactivex.Observable;

/**
 * 省市区街道地址
 */
public class AddressProvider extends BaseProvider {

    public AddressProvider(Context context) {
        super(context);
    }

    /**
     * @param parentId 上级地址id
     */
    public Observable<List<AddressBean>> getAddressList(String parentId) {
        return Observable.fromCallable(() -> executeRequest((token, bookId) ->
                new SmallShopApi().getAddressList(parentId, token))).compose(applySchedulers());
    }

    public Observable<List<AddressBean>> searchAddress(String parentId) {
        return getAddressList(parentId);
    }
}
