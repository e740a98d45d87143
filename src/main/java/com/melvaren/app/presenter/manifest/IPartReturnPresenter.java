package com.melvaren.app.presenter.manifest;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PartReturnProduct;
import com.melvaren.lib.modservice.service.manifest.ReturnService;

/**
 * 部分退货 基Presenter
 */

public interface IPartReturnPresenter extends IPresenter {

    /**
     * 初始化相应参数
     *
     * @param returnService 订单操作服务
     */
    void init(ReturnService returnService,Manifest manifest,String remark);


    /**
     * 退货
     *
     * @param money 退货金额
     */
    void returnProducts(double money);


    /**
     * 选择全部
     */
    void chooseAll();


    /**
     *  选择商品
     *
     * @param products 选择的商品
     */
    void chooseProduct(PartReturnProduct products);


    /**
     *  设置备注
     * @param remark 备注内容
     */
    void setRemark(String remark);


    /**
     * 重置
     */
    void reset();

}
