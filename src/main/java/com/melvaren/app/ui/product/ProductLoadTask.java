package com.melvaren.app.ui.product;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 商品列表加载后：读取每个商品的规格值（规格筛选用）和有进出货记录、不能删除的商品；
 * 完成后执行等待中的规格筛选。
 */
class ProductLoadTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<ProductListActivity> activityRef;
    private Context context;
    private List<ProductBean> products;
    private Set<String> usedUuids = new HashSet<>();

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
        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        if (agent != null) {
            ProductService productService = agent.getCurrentServiceManager().getProductService();
            for (ProductBean bean : products) {
                if (!productService.canProductBeDeleted(bean.product.getUuid())) {
                    usedUuids.add(bean.product.getUuid());
                }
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
        activity.usedProductUuids.addAll(usedUuids);
        if (activity.skuApplyPending) {
            activity.skuApplyPending = false;
            DialogUtils.dismissDialog(activity.loadingDialog);
            activity.applySkuFilter(activity.selectedSku);
        }
    }
}
