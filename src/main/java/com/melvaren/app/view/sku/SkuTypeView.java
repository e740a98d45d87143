/*
 * View contract that shows SKU types; the list is annotated non-null, so callers pass an empty
 * list rather than null.
 */
package com.melvaren.app.view.sku;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.SKUType;

import java.util.List;

public interface SkuTypeView extends BaseView {

    /**
     * 显示SKU类型列表
     *
     * @param skuTypeList SKU类型列表
     */
    void showSkuTypes(@NonNull List<SKUType> skuTypeList);
}
