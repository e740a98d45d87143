/*
 * Loads every SKU type and, for each type, its SKU values from the content provider on a
 * background thread, then hands the grouped result to a SkuView. querySkuTypeAndSkuValue starts a
 * QuerySkuBeanTask unless one is still running. The task first builds a map from type UUID to type
 * name, then queries the values of each type and tags each value with its type UUID and name. It
 * stores each list in a SkuBean under its type UUID. onDestroyView cancels the task and clears
 * mView, so a late result reaches no view.
 */
package com.melvaren.app.presenter.impl.sku;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.view.sku.SkuView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.sku.IProductSkuBeanPresenter;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProductSkuBeanPresenter extends AbsPresenter implements IProductSkuBeanPresenter {

    private SkuView mView;

    /**
     * Holds the latest task, so a second query is skipped while it runs and the task can be
     * cancelled when the view goes away.
     */
    private QuerySkuBeanTask mSkuBeanTask;

    public ProductSkuBeanPresenter(@NonNull SkuView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void onDestroyView() {
        if (mSkuBeanTask != null) {
            mSkuBeanTask.cancel(true);
            mSkuBeanTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void querySkuTypeAndSkuValue() {

        // A finished or never-started task is replaced with a new instance, because an AsyncTask
        // can be executed only once.
        if (mSkuBeanTask == null || mSkuBeanTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSkuBeanTask = new QuerySkuBeanTask(mContext);
            mSkuBeanTask.execute();
        }

    }

    class QuerySkuBeanTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the context weakly, so the background work does not keep it reachable. If the
         * context has been collected, doInBackground does nothing, mSkuBean stays null and showSku
         * receives that null.
         */
        private WeakReference<Context> mContextWeakReference;

        private SkuBean mSkuBean;

        public QuerySkuBeanTask(Context context) {
            mContextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = mContextWeakReference.get();
            if (context != null) {
                ContentResolver cr = context.getContentResolver();

                //查询所有的类型
                Cursor cursorSkuTypes = cr.query(
                        ProviderContracts.SkuTypes.getSkuTypesUri(context.getPackageName()),
                        null, null, null, null);
                // Keys are type UUIDs, so if two rows share a UUID, the name from the later row is
                // kept.
                Map<String, String> skuTypeMap = new HashMap<>();
                if (cursorSkuTypes != null) {
                    int skuTypeUUIDIndex = cursorSkuTypes.getColumnIndex("skuTypeUUID");
                    int skuTypeNameIndex = cursorSkuTypes.getColumnIndex("skuTypeName");

                    while (cursorSkuTypes.moveToNext()) {
                        skuTypeMap.put(cursorSkuTypes.getString(skuTypeUUIDIndex), cursorSkuTypes.getString(skuTypeNameIndex));
                    }
                }

                if (cursorSkuTypes != null) {
                    cursorSkuTypes.close();
                }

                mSkuBean = new SkuBean();

                //逐个查询skuValue
                Set<String> skuTypeUUIDs = skuTypeMap.keySet();
                for (String skuTypeUUID : skuTypeUUIDs) {
                    // Checked once per type, so a cancel from onDestroyView stops the work before
                    // the next provider query. A cancelled task does not run onPostExecute.
                    if (isCancelled()) {
                        return null;
                    }
                    // The type UUID is concatenated straight onto the base URI string.
                    Uri valuesOfTypeUri = Uri
                            .parse(ProviderContracts.SkuValues.getSkuValuesByTypeUri(context.getPackageName()) + skuTypeUUID);

                    Cursor cursor = cr.query(valuesOfTypeUri, null, null, null, null);
                    if (cursor != null) {
                        List<SKUValue> skuValues = CursorModelParser.parseSkuValues(cursor);
                        for (SKUValue skuValue : skuValues) {
                            skuValue.setSkuTypeUUID(skuTypeUUID);
                            //将SKUType的名字也设置到里面去
                            skuValue.setSkuType(skuTypeMap.get(skuTypeUUID));
                        }
                        // A type whose value query returns a null cursor gets no entry in the
                        // bean.
                        mSkuBean.put(skuTypeUUID, skuValues);
                        cursor.close();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mView != null) {
                mView.showSku(mSkuBean);
            }
        }
    }

}
