/*
 * Wraps a Product with a checked flag and an optional SKU grouping for list selection. It also
 * lazily caches the pinyin initials of the product name for search. It is not Parcelable.
 */
package com.melvaren.app.bean;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.lib.modcore.model.Product;

/**
 * 商品包装类
 */
public class ProductBean {

    public Product product;

    public boolean isChecked;

    //自定义存储sku的JavaBean
    public SkuBean productSkuBean;

    private String productNamePinyinFirstWords = null;

    public ProductBean(Product product) {
        this.product = product;
    }

    public ProductBean(Product product, boolean isChecked) {
        this.product = product;
        this.isChecked = isChecked;
    }

    /**
     * Computed from the product name on the first call only; product must be non-null.
     */
    public String getProductNamePinyinFirstWords() {
        if (productNamePinyinFirstWords == null) {
            productNamePinyinFirstWords = PinyinUtils.getPinyinInitials(product.getName());
        }
        return productNamePinyinFirstWords;
    }
}
