package com.melvaren.app.presenter;

/**
 * 账本设置数据接口
 */
public interface IBookSettingsPresenter extends IPresenter {
    /**
     * 查询负库存设置项
     */
    void loadInventorySettings();

    /**
     * 更改负库存设置项
     *
     * @param isAllowNegativeInventory 是否可以负库存
     */
    void updateNegativeInventorySetting(boolean isAllowNegativeInventory);

    /**
     * 查询自动处理订单设置项
     */
    void queryAutoHandleOrderSettings();

    /**
     * 更改自动处理订单设置
     *
     * @param isAutoHandleOrder 是否自动处理
     */
    void updateAutoHandleOrderSettings(boolean isAutoHandleOrder);
}
