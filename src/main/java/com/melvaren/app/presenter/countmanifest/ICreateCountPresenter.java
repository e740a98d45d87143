/*
 * Declares the steps of building a stock-count manifest: take a ManifestOperateService, choose
 * products to count, then save, list and remove counting transactions. It also covers setting time
 * and remark, generating the manifest id and time, and starting the counting service. The manifest
 * can then be saved as an ordinary count or as a profit-and-loss count. Results never come back
 * through return values, since every method is void.
 */
package com.melvaren.app.presenter.countmanifest;

import android.support.annotation.NonNull;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.HashMap;
import java.util.List;

public interface ICreateCountPresenter extends IPresenter {

    /**
     * 初始化清单服务
     *
     * @param operateService 清单操作Service
     */
    void initManifestService(@NonNull ManifestOperateService operateService);

    /**
     * 盘点商品
     *
     * @param product       商品
     * @param multiSkuValue 实际库存为[规格，规格，规格...]多组数据
     * @param inventory     当前单位库存为[规格，单位]
     */
    void chooseCountProduct(Product product,
                            HashMap<String, List<SKUValue>> multiSkuValue,
                            InventoryDetail inventory);

    /**
     * Overload of chooseCountProduct that takes a list of PinYinInventoryDetail rows, so several
     * items can be chosen in one call instead of one product with its SKU map and inventory.
     */
    void chooseCountProduct(List<PinYinInventoryDetail> pinYinInventoryDetailList);

    /**
     * 保存一个商品的盘点数据
     *
     * @param countProduct 需要保存的盘点商品信息
     */
    void updateCountManifest(List<CountingTransaction> countProduct);

    /**
     * 查询所有的盘点清单商品
     */
    void listAllCountTransaction();

    /**
     * 移除一个盘点商品
     *
     * @param countProduct 所需移除的商品
     */
    void removeCountTransaction(CountingTransaction countProduct);

    /**
     * 设置盘点的时间
     *
     * @param manifestTime 盘点的时间
     */
    void setCountManifestTime(long manifestTime);

    /**
     * 盘点清单备注
     *
     * @param remark 备注信息
     */
    void setCountManifestRemark(String remark);

    /**
     * 生成盘点清单号，和清单时间
     */
    void generateManifestIdAndTime();


    /**
     * 启动盘点服务
     */
    void startCountingService();

    /**
     * 保存一次损益单盘点清单数据
     */
    void saveWasteCountManifest();

    /**
     * 保存盘点清单数据
     */
    void saveCountManifest();
}
