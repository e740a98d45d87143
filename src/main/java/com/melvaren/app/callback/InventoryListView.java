/*
 * Callbacks for an inventory list screen. They show single details, SKU data, detail lists with a
 * message, pinyin-grouped lists with their letter index, and search results.
 */
package com.melvaren.app.callback;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.lib.modcore.model.InventoryDetail;

import java.util.List;

/**
 * 商品列表界面实现调用
 */

public interface InventoryListView extends BaseView {
    void showDetail(PinYinInventoryDetail pinYinInventoryDetail);

    void showSku(SkuBean bean);

    void showDetails(List<InventoryDetail> list, String message);

    /**
     * showTotalA, showTotalB and showTotalC each take one double and are separate calls.
     */
    void showTotalA(double amount);

    void showTotalB(double amount);

    void showTotalC(double amount);

    void showPinYinList(List<PinYinInventoryDetail> pinYinInventoryDetailList);

    void showLetters(List<String> letterList);

    void showSearchResults(List<PinYinInventoryDetail> pinYinInventoryDetails);
}
