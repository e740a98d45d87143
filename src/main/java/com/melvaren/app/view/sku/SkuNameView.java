/*
 * View contract for an SKU name field: its name, hint text and value list.
 */
package com.melvaren.app.view.sku;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

public interface SkuNameView extends BaseView {
    void showName(String name);
    void showHint(String hint);
    void showSkuValues(List<SKUValue> skuValues);
}
