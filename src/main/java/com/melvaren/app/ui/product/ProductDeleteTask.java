package com.melvaren.app.ui.product;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.melvaren.app.bean.ProductBean;
import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * 删除商品（商品列表随提供者的变更通知重新加载）
 */
class ProductDeleteTask extends AsyncTask<ProductBean, Void, Integer> {

    private Context context;

    ProductDeleteTask(ProductListActivity activity) {
        context = activity.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(ProductBean... beans) {
        Uri uri = Uri.withAppendedPath(ProviderContracts.Products.getProductUri(context.getPackageName()), beans[0].product.getUuid());
        return context.getContentResolver().delete(uri, null, null);
    }
}
