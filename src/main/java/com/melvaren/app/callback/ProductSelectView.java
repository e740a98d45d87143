package com.melvaren.app.callback;

import android.support.annotation.Nullable;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.TransactionBean;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品选择接口调用。
 */

public interface ProductSelectView extends BaseView {

    /**
     * 按页码显示流水记录
     */
    void showCount(int count);

    /**
     * 更新流水记录
     */
    void showAmounts(double total1, double total2);

    /**
     * 更新流水页码
     */
    void showRange(int total, int currentPage);

    /**
     * 更新流水记录
     *
     * @param focus    当前是编辑模式还是选择模式
     * @param category 当前流水的单据分类
     * @param count    当前选择的商品数量
     * @param amount   当前选择的商品金额
     * @param mode     当前选择的商品获取方式
     */
    void showRecord(int focus, String category, long count, String amount, long mode);

    /**
     * 更新流水记录
     *
     * @param count 分页数量
     * @param items 流水集合
     */
    void showTransactions(int count, List<Manifest.ManifestTransaction> items);

    /**
     * 显示商品及其库存
     *
     * @param product 商品
     * @param detail  库存详情
     */
    void showProduct(Product product, InventoryDetail detail);

    /**
     * 更新多规格商品参数
     *
     * @param product  当前商品
     * @param item     酒水单中的多规格商品
     * @param position 需要更新的多规格商品
     */
    void showProductSwap(Product product, @Nullable InventoryDetail item, Product position);

    /**
     * 多规格尝试改变
     *
     * @param oldProduct    商品
     * @param newItem       其他商品
     * @param transactionBean 流水
     */
    void showProductChange(Product oldProduct, Product newItem, Manifest.ManifestTransaction transactionBean);

    /**
     * 显示多规格参数
     *
     * @param product     多规格商品
     * @param names       多规格属性
     * @param amountsItem 商品对象，参数和价格
     */
    void showSkuDetail(Product product, HashMap<String, List<SKUValue>> names, InventoryDetail amountsItem);

    /**
     * 显示搜索词条
     *
     * @param items 词条集合
     * @param page  需要更新的词条
     */
    void showChooseList(List<ChooseProductItem> items, int page);

    /**
     * 显示商品搜索词条
     *
     * @param itemList 词条集合
     */
    void showChooseMap(Map<String, ArrayList<ChooseProductItem>> itemList);

    /**
     * 显示商品搜索词条
     *
     * @param item 词条
     */
    void showChooseItem(ChooseProductItem item);

    /**
     * 更新酒水单中的商品参数
     */
    void showProductUpdate(Product product, @Nullable InventoryDetail item);

    /**
     * 显示按拼音检索的流水记录
     *
     * @param items 流水记录
     * @param page  页码
     */
    void showPage(List<TransactionBean> items, int page);

    /**
     * 更新商品词条
     *
     * @param itemList 商品词条
     */
    void showChooseMapUpdate(Map<String, ArrayList<ChooseProductItem>> itemList);

    /**
     * 删除词条
     *
     * @param item 词条
     */
    void showSelectedItem(@Nullable ChooseProductItem item);

    /**
     * 更新已添加的词条
     *
     * @param items 词条
     */
    void showAddedItems(List<ChooseProductItem> items);

    /**
     * 显示空布局
     */
    void showEmpty();

    /**
     * 显示按拼音检索的模组列表
     *
     * @param items 流水记录
     */
    void showList(List<TransactionBean> items);

    /**
     * 显示重新加载布局
     */
    void showRetry();
}
