/*
 * Declares what an assembling-manifest screen can ask of its presenter: take a
 * ManifestOperateService, pick products, delete, update and save the manifest's transactions, set
 * a remark and a time, list the transactions, and start assembling. Every method returns void, so
 * no result comes back as a return value.
 */
package com.melvaren.app.presenter.assemblingmannifest;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.List;

/**
 * Adds these manifest operations to whatever IPresenter declares; the delete and update methods
 * take whole lists, so several transactions change in one call.
 */
public interface IAssemblingPresenter extends IPresenter {

    /**
     * 初始化服务
     *
     * @param operateService 拆装清单service
     */
    void initManifestService(ManifestOperateService operateService);

    /**
     * 选择组装的商品
     *
     * @param product 商品信息
     */
    void chooseProduct(Product product);

    /**
     * 删除拆装交易信息
     *
     * @param manifestTransactionList
     */
    void deleteTransList(List<Manifest.ManifestTransaction> manifestTransactionList);

    /**
     * 更新拆装交易信息
     *
     * @param manifestTransactionList
     */
    void updateTransList(List<Manifest.ManifestTransaction> manifestTransactionList);

    /**
     * 保存拆装清单
     */
    void saveAssemblingTransactionList();

    /**
     * 设置备注
     *
     * @param remark 用户录入的备注
     */
    void setAssemblingRemark(String remark);

    /**
     * 获取拆装清单的所有交易信息
     */
    void listAllAssemblingTransList();

    /**
     * 开始组装,\组装完成
     */
    void startAssemblingManifest();

    /**
     * 生成时间
     */
    void generateManifestTime();
}
