/*
 * Declares the operations of a dismounting manifest: take a ManifestOperateService and choose a
 * combined product to take apart, with its inventory detail and a component product. It also
 * covers listing, updating, removing and saving transactions, setting time and remark, and
 * starting the dismounting. Each method returns void.
 */
package com.melvaren.app.presenter.dismountingmanifest;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * Unlike the assembling contract, transactions here are updated and removed one
 * Manifest.ManifestTransaction at a time.
 */
public interface IDismountingPresenter extends IPresenter {



    /**
     * 初始化服务
     *
     * @param operateService 拆装清单service
     */
    void initManifestService(ManifestOperateService operateService);

    /**
     * 选择拆卸的组合商品
     *
     * @param product 商品信息
     */
    void chooseDismountProduct(Product product, InventoryDetail inventoryDetail, Product
        componentProduct);


    /**
     * 查询所以拆装清单商品
     */
    void listAllDismountingManifest();

    /**
     * 更新清单中商品信息
     *
     * @param manifestTransaction 拆装商品信息
     */
    void updateTransaction(Manifest.ManifestTransaction manifestTransaction);

    /**
     * 移除清单中的一条数据
     *
     * @param manifestTransaction 拆装商品
     */
    void removeTransaction(Manifest.ManifestTransaction manifestTransaction);

    /**
     * 保存清单数据
     */
    void saveAllTransactionList();

    /**
     * 生成时间
     */
    void generateManifestTime();

    /**
     * 启动服务
     */
    void startDismountingManifest();

    /**
     * 设置备注
     *
     * @param remark 备注
     */
    void setRemark(String remark);
}
