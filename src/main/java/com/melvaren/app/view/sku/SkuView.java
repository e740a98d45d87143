/*
 * View contract that displays a single SKU bean.
 */
package com.melvaren.app.view.sku;

import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.callback.BaseView;

public interface SkuView extends BaseView {
    /**
     * 显示SKU
     *
     * @param skuBean SKU
     */
    void showSku(SkuBean skuBean);
}
