/*
 * Fetches the current account book's products through GoodsRequest on a worker thread, inserts the
 * ones not already stored into the local product service, and reports the outcome in a local
 * broadcast. startImport queues the intent, onHandleIntent passes the import action to
 * importProducts, and that method reuses the incoming intent to carry the result and description
 * extras back to listeners. Local reads and inserts run under the session agent's write lock.
 * Observers of the products and inventory URIs are notified only when at least one product was
 * inserted.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.GoodsRequest;

import java.util.ArrayList;
import java.util.List;

public class ProductImportService extends IntentService {

    public ProductImportService() {
        super("ProductImport");
    }

    /**
     * IntentService handles queued intents one at a time on its worker thread, so a second call
     * made during an import waits until the first one finishes.
     */
    public static void startImport(Context context) {
        Intent intent = new Intent(context, ProductImportService.class);
        intent.setAction("action.importProduct");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        if ("action.importProduct".equals(action)) {
            importProducts(intent);
        }
    }

    private void importProducts(Intent intent) {
        String resultDesc;
        boolean result = false;
        // The do/while(false) block lets each failed precondition break straight to the broadcast
        // at the end, with result still false and its own description set.
        do {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                resultDesc = "请打开网络";
                break;
            }
            AccountBookAgent agent = UserManager.getInstance(this).getCurrentSession();

            if (agent == null) {
                resultDesc = "请先登录示例店铺账号";
                break;
            }
            String token = agent.getUserInfo().getToken();
            String bookId = agent.getCurrentBookId();
            GoodsRequest request = new GoodsRequest();
            List<Product> products = request.getProducts(token, bookId);

            if (products.size() > 0) {
                int count = 0;
                try {
                    // The write lock covers the whole duplicate scan and insert loop, and the
                    // finally block releases it even if a lookup or insert throws. The content
                    // notifications below run only after the lock is released.
                    agent.lockWrite();
                    ServiceManager manager = agent.getCurrentServiceManager();
                    // With no service manager nothing is inserted and count stays 0, so the
                    // outcome is reported as no new products imported.
                    if (manager != null) {
                        ProductService service = manager.getProductService();
                        //重复的商品略过，避免重复导入导致脏数据问题
                        Product[] currProducts = service.listAllProducts();
                        // Each fetched product is compared with every stored product. A match
                        // needs both name and type to be equal, so a product with the same name
                        // but a different type is still imported.
                        for (Product product : products) {
                            boolean hasDup = false;
                            for (Product bean : currProducts) {
                                if (product.name.equals(bean.name) && product.type.equals(bean.type)) {
                                    hasDup = true;
                                    break;
                                }
                            }
                            if (!hasDup) {
                                List<BeginningInventoryInfo> initInventories = new ArrayList<>();
                                // An opening inventory record is attached only when the count is
                                // positive. A zero or negative count inserts the product with an
                                // empty list.
                                if (product.getInventoryCount() > 0) {
                                    BeginningInventoryInfo inventoryInfo = new BeginningInventoryInfo();
                                    inventoryInfo.beginningCount = product.getInventoryCount();
                                    inventoryInfo.beginningPrice = product.getInventoryPrice();
                                    initInventories.add(inventoryInfo);
                                }
                                // Every inserted product gets a newly generated UUID in place of
                                // whatever the fetched object held. The three flags give every
                                // imported product the same unit, SKU and visibility settings.
                                product.uuid = BusinessUtils.generateUUID();
                                product.isMultiUnitEnable = false;
                                product.isSKUHidden = true;
                                product.isGoodsHidden = false;

                                // A return of 0 counts as a successful insert. Any other code is
                                // skipped without error and only lowers the reported count.
                                int insert = service.insertProductWithBeginningInfos(product, initInventories);
                                if (insert == 0) {
                                    count++;
                                }
                            }
                        }
                    }
                } finally {
                    agent.unlockWrite();
                }
                // Example: 5 products fetched, 2 already stored with the same name and type, and 3
                // inserted with return 0 give count 3, so both URIs are notified and result is
                // true.
                if (count > 0) {
                    getContentResolver().notifyChange(ProviderContracts.Products.getProductsUri(getPackageName()), null);
                    getContentResolver().notifyChange(ProviderContracts.Inventory.getInventoryUri(getPackageName()), null);
                    result = true;
                    resultDesc = String.format("成功导入 %d 个商品", count);
                } else {
                    resultDesc = "未导入新的商品";
                }
            } else {
                resultDesc = "未拉取到新的商品";
            }
        } while (false);

        // The broadcast is the original intent with its action unchanged, so receivers can filter
        // on the same action string that started the import.
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
