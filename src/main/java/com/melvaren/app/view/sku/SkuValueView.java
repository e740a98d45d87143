package com.melvaren.app.view.sku;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * Lists SKU values, marks the selected one and toggles edit mode.
 */
public interface SkuValueView extends BaseView {
    /**
     * 显示SKU属性值列表
     *
     * @param skuValues SKU属性值列表
     */
    void showValues(List<SKUValue> skuValues);

    /**
     * 显示选中的SKU值
     *
     * @param skuValue 选中的SKU值
     */
    void showSelectedValue(@Nullable SKUValue skuValue);

    /**
     * 设置编辑确认标志
     *
     * @param editable 是否可编辑
     */
    void setEditable(boolean editable);
}
