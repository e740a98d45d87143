package com.melvaren.lib.modservice;

import android.content.ContentResolver;
import android.content.Context;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.List;

/**
 * 在当前账本上执行本地操作(加写锁), 或以当前账本和用户执行网络请求
 */
public class ProductLocalSaver<T> {

    public interface ProductLocalRunner<T> {
        T localRun(ServiceManager serviceManager);
    }

    public interface ProductRemoteRunner {
        Object remoteRun(String bookId, String token);
    }

    private Context context;

    public ProductLocalSaver(Context context) {
        this.context = context;
    }

    public T runLocal(ProductLocalRunner<T> runner) {
        AccountBookAgent agent = requireSession();
        ServiceManager serviceManager = agent.getCurrentServiceManager();
        if (serviceManager == null) {
            throw new ServiceException("账本打开失败");
        }
        agent.lockWrite();
        try {
            return runner.localRun(serviceManager);
        } finally {
            agent.unlockWrite();
        }
    }

    public Object runRemote(ProductRemoteRunner runner) {
        AccountBookAgent agent = requireSession();
        return runner.remoteRun(agent.getCurrentBookId(), agent.getUserInfo().getToken());
    }

    /**
     * 商品已更新: 商品列表、套餐、单据和库存的加载器重新加载(同 ProductProvider 的更新)
     */
    public void saveProduct(Product product) {
        String packageName = context.getPackageName();
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
        resolver.notifyChange(ProviderContracts.Products.getProductPackageUri(packageName), null);
        resolver.notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
        resolver.notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);
    }

    /**
     * 商品已新增: 商品列表、单据和库存的加载器重新加载(同 ProductProvider 的新增)
     */
    public void insertProductWithBeginningInfos(Product product, List<BeginningInventoryInfo> beginningInfos) {
        String packageName = context.getPackageName();
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(ProviderContracts.Products.getProductsUri(packageName), null);
        resolver.notifyChange(ProviderContracts.Manifests.getManifestsUri(packageName), null);
        resolver.notifyChange(ProviderContracts.Inventory.getInventoryUri(packageName), null);
    }

    private AccountBookAgent requireSession() {
        AccountBookAgent agent = UserManager.getInstance(context).getCurrentSession();
        if (agent == null) {
            throw new ServiceException("请重新登录");
        }
        return agent;
    }
}
