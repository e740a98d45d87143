/*
 * View contract that receives SKU values grouped by a string key, each key mapping to its list of
 * values.
 */
package com.melvaren.app.view.sku;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.HashMap;
import java.util.List;

public interface SkuValueMapView extends BaseView {
    /**
     * 显示SKU对应的明细值
     *
     * @param skuValueMap SKU对应的明细值
     */
    void showSkuValueMap(HashMap<String, List<SKUValue>> skuValueMap);

}
