/*
 * Loads the values of one or more SKU types from the content provider on a background task, groups
 * them by type UUID and hands the map to the attached view. It also builds every combination of
 * values across several value lists. Only one load task is kept: a new load cancels the previous
 * one. Destroying the view cancels the task and drops the view, so a late result is not delivered.
 */
package com.melvaren.app.presenter.impl.sku;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.sku.ISkuValuePresenter;
import com.melvaren.app.view.sku.SkuValueMapView;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SkuValuePresenter extends AbsPresenter implements ISkuValuePresenter {

    /**
     * Cleared in onDestroyView; every delivery to the view checks it for null first.
     */
    @Nullable
    private SkuValueMapView mView;

    /**
     * The most recent load task, replaced on each loadSkuValue call.
     */
    private LoadSkuValueTask mTask;

    public SkuValuePresenter(@NonNull SkuValueMapView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadSkuValue(SKUType... skuTypes) {
        // Cancelling the earlier task stops it before its next type and, by AsyncTask's rules,
        // keeps its onPostExecute from running, so only the newest request reaches the view.
        if (mTask != null) {
            mTask.cancel(true);
        }

        mTask = new LoadSkuValueTask();
        mTask.execute(skuTypes);
    }

    /**
     * 计算规格搭配组合数,使用乘法原理(M,N,P)返回M*N*P组搭配
     *
     * @param skuValueListList 存放多个规格对应的值.
     * @return 规格值list2维数组数据, inner list为一组组合数据
     */
    @Override
    public List<List<SKUValue>> calculateSkuValueComposition(List<List<SKUValue>> skuValueListList) {
        int valueListCount = skuValueListList.size();

        // Product of all list sizes. An empty inner list makes it 0, so the loops below add
        // nothing and the modulo by a zero size is never reached. An empty outer list leaves it at
        // 1, but no rows are built.
        int compositeNumber = 1;
        for (List<SKUValue> skuValueList : skuValueListList) {
            compositeNumber *= skuValueList.size();
        }
        List<List<SKUValue>> result = new ArrayList<>();
        List<SKUValue> newList;
        // index is the product of the sizes of the lists already placed, so the current list's
        // value changes once every index rows; the first list varies fastest.
        int index = 1;
        for (int i = 0; i < valueListCount; i++) {
            List<SKUValue> currentSkuValueList = skuValueListList.get(i);
            int currentValueListSize = currentSkuValueList.size();

            for (int j = 0; j < compositeNumber; j++) {
                if (i == 0) {
                    newList = new ArrayList<>();
                    result.add(newList);
                } else {
                    newList = result.get(j);
                }
                // Example with sizes 2 and 3: there are six rows. The first list gives positions
                // 0,1,0,1,0,1; then, with index 2, the second list gives 0,0,1,1,2,2.
                newList.add(currentSkuValueList.get(j / index % currentValueListSize));
            }

            index *= currentValueListSize;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        mView = null;
        super.onDestroyView();
    }

    /**
     * 查询某条规格对应的规格值
     */
    private class LoadSkuValueTask extends AsyncTask<SKUType, Void, HashMap<String, List<SKUValue>>> {

        /**
         * Runs off the main thread. For each type it queries the values by appending the type's
         * UUID to the base URI and stamps each value with that type's UUID and name. It stores the
         * list under the UUID, so a repeated type overwrites the earlier entry.
         */
        @Override
        protected HashMap<String, List<SKUValue>> doInBackground(SKUType... params) {
            Uri baseUri = ProviderContracts.SkuValues.getSkuValuesByTypeUri(mContext.getPackageName());
            ContentResolver cr = mContext.getContentResolver();
            HashMap<String, List<SKUValue>> skuValueMap = new HashMap<>();
            for (SKUType skuType : params) {

                // Once cancelled, the loop stops with only the types finished so far.
                if (isCancelled()) {
                    break;
                }

                String skuTypeUUID = skuType.getSkuTypeUUID();
                Uri targetUri = Uri.withAppendedPath(baseUri, skuTypeUUID);

                Cursor cursor = cr.query(targetUri, null, null, null, null);
                List<SKUValue> skuValueList = CursorModelParser.parseSkuValues(cursor);
                for (SKUValue skuValue : skuValueList) {
                    skuValue.setSkuTypeUUID(skuTypeUUID);
                    skuValue.setSkuType(skuType.getSkuTypeName());
                }
                skuValueMap.put(skuTypeUUID, skuValueList);

                // Closed only after parsing, because the parser reads from it.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return skuValueMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, List<SKUValue>> skuValueMap) {
            super.onPostExecute(skuValueMap);
            if (mView != null) {
                mView.showSkuValueMap(skuValueMap);
            }
        }
    }
}
