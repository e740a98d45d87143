/*
 * Presenter contract for opening a small shop, fetching its info and area data, syncing data, and
 * printing dining-table QR codes; only the printing call returns a result.
 */
package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;

import java.util.List;

/**
 * PackageName:com.melvaren.app.presenter.smallshop
 */

public interface ISmallShopPresenter extends IPresenter {
    /**
     * 开通掌柜小店
     */
    void openSmallShop(OpenSmallShopParamBean openSmallShopParamBean);

    /**
     * 获取小店信息
     */
    void getSmallShopInfo();

    /**
     * Takes the numeric area id together with a parent path string.
     */
    void getAreaInfo(int areaId, String parentPath);

    /**
     * 同步数据
     */
    void syncData();

    /**
     * 打印桌号二维码
     */
    boolean printTableQrCode(String bookId, List<DiningTable> list);
}
