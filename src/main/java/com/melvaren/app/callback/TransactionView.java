package com.melvaren.app.callback;

import com.melvaren.app.bean.TransactionBean;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 流水接口调用。
 */
public interface TransactionView extends BaseView {

    /**
     * Shows the number of transactions.
     */
    void showCount(int count);

    /**
     * Receives five totals in a fixed order that the caller and the view must agree on.
     */
    void showTotals(double total1, double total2, double total3, double total4, double total5);

    /**
     * `page` tells which page these transactions belong to.
     */
    void showTransactions(int page, List<Manifest.ManifestTransaction> transactions);

    /**
     * 更新流水记录
     *
     * @param focus    当前是编辑模式还是选择模式
     * @param category 当前流水的单据分类
     * @param count    当前选择的商品数量
     * @param amount   当前选择的商品金额
     * @param mode     当前选择的商品获取方式
     */
    void showRecord(int focus, String category, long count, String amount, String mode);

    /**
     * 显示进出类型标签
     *
     * @param items 标签内容
     * @param page  需要更新的标签
     */
    void showPage(List<TransactionBean> items, int page);

    /**
     * 显示标有进出类型标签的模组数据列表
     *
     * @param list 模组数据列表
     */
    void showList(List<TransactionBean> list);
}
