package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;

/**
 * 规格
 */
public class SkuProvider extends BaseProvider {

    public SkuProvider(Context context) {
        super(context);
    }

    public Observable<List<SKUType>> queryAllSkuTypes() {
        return Observable.fromCallable(() -> read(manager -> {
            SKUType[] skuTypes = manager.getSkuService().listAllSkuTypes();
            return skuTypes == null ? new ArrayList<SKUType>() : Arrays.asList(skuTypes);
        })).compose(applySchedulers());
    }

    public Observable<List<SKUValue>> queryAllSkuValues() {
        return Observable.fromCallable(() -> read(manager -> {
            SKUValue[] skuValues = manager.getSkuService().listAllSkuValues();
            return skuValues == null ? new ArrayList<SKUValue>() : Arrays.asList(skuValues);
        })).compose(applySchedulers());
    }
}
