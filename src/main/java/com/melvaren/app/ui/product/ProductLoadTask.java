package com.melvaren.app.ui.product;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表加载后：读取每个商品的规格值（规格筛选用）；
 * 完成后执行等待中的规格筛选。
 */
class ProductLoadTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<ProductListActivity> activityRef;
    private Context context;
    private List<ProductBean> products;

    ProductLoadTask(ProductListActivity activity) {
        activityRef = new WeakReference<>(activity);
        context = activity.getApplicationContext();
        products = new ArrayList<>(activity.products);
    }

    @Override
    protected Void doInBackground(Void... params) {
        ContentResolver resolver = context.getContentResolver();
        Uri productSkuValuesUri = ProviderContracts.SkuValues.getSkuValuesByProductUri(context.getPackageName());
        for (ProductBean bean : products) {
            if (isCancelled()) {
                return null;
            }
            if (bean.product.isSKUHidden() && !bean.product.isMultiUnitEnable) {
                continue;
            }
            Cursor cursor = resolver.query(Uri.withAppendedPath(productSkuValuesUri, bean.product.skuUUID), null, null, null, null);
            if (cursor != null) {
                bean.productSkuBean = SkuBean.newSkuBean(CursorModelParser.parseSkuValues(cursor));
                cursor.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ProductListActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (activity.skuApplyPending) {
            activity.skuApplyPending = false;
            DialogUtils.dismissDialog(activity.loadingDialog);
            activity.applySkuFilter(activity.selectedSku);
        }
    }
}
