package com.melvaren.app.presenter;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.HashMap;
import java.util.List;

/**
 * 初始化查询产品数据.
 */
public interface IChooseProductPresenter extends IPresenter {

    /**
     * Must be called with the bound manifest service before the other operations.
     */
    void init(ManifestOperateService manifestOp);

    /**
     * 放弃此次进货
     * 如果取消的单据是默认的进货单(无供应商、无商品、无备注)，则不会弹提示
     */
    void abandonThisPurchaseShipment();

    /**
     * 快速查询商品
     * @param keyword 关键字可以是商品名称拼音或拼音首字母
     */
    void searchProduct(String keyword);


    /**
     * The warehouse set here is read back by getWarehouse.
     */
    void setWarehouse(long warehouseId);

    long getWarehouse();

    void setProductType(int productType);

    /**
     * When addAsOldTransaction is true, the products are added as existing transactions rather
     * than new ones.
     */
    void addManifestTransaction(List<Manifest.ManifestTransaction> products, boolean addAsOldTransaction);

    void addManifestTransaction(List<Manifest.ManifestTransaction> products);

    /**
     * Loads the products together with their items.
     */
    void loadProductAndItems();

    /**
     * 加载商品
     */
    void loadCuisine();

    /**
     * 查询产品,第一次展示菜品信息,下次切换展示沽清信息
     * @param showCuisine 是否要显示菜品信息
     */
    void loadCuisineAndSaleProducts(boolean showCuisine);

    /**
     * 获取单据类型
     */
    int getManifestType();

    /**
     * 查询当前拆分后的组合商品对应的主商品和附属商品。
     * 如果当前拆分前执行锁定检测，已经检测到改组合商品中存在禁售商品或不可拆分商品
     * 则直接从父界面传入此时组合商品对应的主商品和附属商品即可。
     * @param transactionBean 进销存流水
     */
    void findMainAssistProductByDismounting(Manifest.ManifestTransaction transactionBean);

    /**
     * 查询产品
     */
    void loadProductAndInventory();

    /**
     * 尝试拆分此可拆组分商品，同时配置主商品和附属商品
     * @param mainProduct 主商品
     * @param assistProduct 附属商品
     */
    void chooseDismountingProduct(Product mainProduct, Product assistProduct);

    /**
     * 尝试选择此杂项商品
     * @param maiScanCode 商品保存在服务器中的唯一ID
     */
    void chooseProduct(String maiScanCode);

    /**
     * 选择无规格的商品
     * @param product 商品
     * @param price 出货价格
     * @param number 商品的数量
     * @param discountPrice 折扣
     */
    void chooseProduct(Product product, double price, double number, double discountPrice);

    /**
     * 选择有规格的商品
     * @param product 商品
     * @param selectedSKUs 需要新增或者更改的规格
     */
    void chooseProduct(Product product, HashMap<String, List<SKUValue>> selectedSKUs);

    /**
     * 选择商品带规格组合并且输入金额
     * @param product 商品
     * @param selectedSKUs 需要新增或者更改的规格
     * @param price 商品具体价格（当进行临时调价时使用)
     */
    void chooseProduct(Product product, HashMap<String, List<SKUValue>> selectedSKUs, String price);

    /**
     * 将商品从销售中移除
     * @param skuInfo 商品Id_SKU后台Id
     */
    void removeProduct(String skuInfo);

    /**
     * Updates the selected products and returns whether the update succeeded.
     */
    boolean updateProduct(List<TransactionBean> selectedProducts);

    /**
     * 更新单据流水
     * @param transactionBeen
     */
    boolean updateManifestTransaction(List<TransactionBean> transactionBeen);

    /**
     * 商品卡片消失
     * @param transactionBeen
     */
    void removeManifestTransaction(Manifest.ManifestTransaction transactionBeen);

    /**
     * 获取备注
     */
    String getRemark();

    /**
     * 选择完备注后，需要去更新备注
     * @param remarks
     */
    void updateRemark(String remarks);

    /**
     * 查询当前流水的详情
     * @param product 商品
     */
    void loadInventoryDetail(Product product);

    /**
     * 加载商品的规格属性数据
     * @param productBeen 单一商品
     */
    void loadSku(List<ChooseProductItem> productBeen);

    /**
     * 查询规格
     * @param productBeen 单一商品
     * @param type 查询的状态
     */
    void loadSku(List<ChooseProductItem> productBeen, int type);

    /**
     * 点击已选中的规格值，用于已选中的规格值是否多选,如果是多选，则给出是否要去除选择
     */
    boolean isSkuValueSelected(Product product, SKUValue skuValue);

    /**
     * 定位当前商品在加载商品列表的位置
     */
    void findProductPosition(Product product);

}
