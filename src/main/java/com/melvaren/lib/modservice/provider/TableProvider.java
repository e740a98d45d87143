package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modcore.model.DiningTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;

/**
 * 餐桌
 */
public class TableProvider extends BaseProvider {

    public TableProvider(Context context) {
        super(context);
    }

    public Observable<List<DiningTable>> queryTables() {
        return Observable.fromCallable(() -> read(manager -> {
            DiningTable[] tables = manager.getDiningTableService().queryDiningTables();
            return tables == null ? new ArrayList<DiningTable>() : new ArrayList<>(Arrays.asList(tables));
        })).compose(applySchedulers());
    }
}
