package com.melvaren.app.ui.product;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * 按规格类型读取规格值，填入商品列表的规格筛选；完成后打开等待中的规格弹窗。
 */
class SkuTypeLoadTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<ProductListActivity> activityRef;
    private Context context;
    private Map<String, String> typeNames;

    SkuTypeLoadTask(ProductListActivity activity, Map<String, String> typeNames) {
        activityRef = new WeakReference<>(activity);
        context = activity.getApplicationContext();
        this.typeNames = typeNames;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ProductListActivity activity = activityRef.get();
        if (activity == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        for (String typeUUID : typeNames.keySet()) {
            if (isCancelled()) {
                return null;
            }
            Uri uri = Uri.parse(ProviderContracts.SkuValues.getSkuValuesByTypeUri(context.getPackageName()) + typeUUID);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                List<SKUValue> skuValues = CursorModelParser.parseSkuValues(cursor);
                for (SKUValue skuValue : skuValues) {
                    skuValue.setSkuTypeUUID(typeUUID);
                    skuValue.setSkuType(typeNames.get(typeUUID));
                }
                if (!skuValues.isEmpty()) {
                    activity.skuFilter.put(typeUUID, skuValues);
                }
                cursor.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ProductListActivity activity = activityRef.get();
        if (activity != null && activity.skuLoadPending) {
            activity.skuLoadPending = false;
            DialogUtils.dismissDialog(activity.loadingDialog);
            activity.showSkuPopup();
        }
    }
}
