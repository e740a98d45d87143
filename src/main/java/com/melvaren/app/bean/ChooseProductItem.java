/*
 * Wraps one chosen product with its SKU grouping, cached stock, per-SKU chosen counts, inventory
 * details, counting transactions and manifest transactions, so the whole selection can be passed
 * between Android components as a Parcelable. generateSkuBeanFromProductItem fills productSkuBean
 * from the product's items. getProductNamePinyinFirstWord caches the pinyin initials of the
 * product name for search. The parcel constructor reads fields in exactly the order writeToParcel
 * writes them. The pinyin cache is not parcelled, so it is rebuilt on first use after
 * unparcelling.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义的用于存储选择商品下的SKU等相关信息
 */

public class ChooseProductItem implements Parcelable {

    //自定义存储sku的JavaBean
    public SkuBean productSkuBean;

    public Product product;

    //商品缓存库存
    public double stock = 0.0d;

    //每个sku对应选择的数量
    public HashMap<String, Double> chooseCountMap = new HashMap<>();

    //<SKU, InventoryDetail>
    public Map<String, InventoryDetail> inventoryMap = new HashMap<>();
    //<库存ID, CountingTransaction>
    public HashMap<String, List<CountingTransaction>> countTransMap = new HashMap<>();


    /**
     * Null until first requested, then holds the initials computed from the product name.
     */
    private String productNamePinyinFirstWords;

    public ArrayList<Manifest.ManifestTransaction> transactionList = new ArrayList<>();

    public ChooseProductItem(Product product) {
        this.product = product;
    }

    /**
     * Reads must follow writeToParcel's order exactly: SKU bean, product, stock, the three maps,
     * then the transaction list. Any mismatch shifts every later field.
     */
    protected ChooseProductItem(Parcel in) {
        productSkuBean = in.readParcelable(SkuBean.class.getClassLoader());
        product = in.readParcelable(Product.class.getClassLoader());
        stock = in.readDouble();
        // readHashMap returns an untyped map; the class loader is used to resolve Parcelable
        // values stored inside it.
        chooseCountMap = in.readHashMap(Double.class.getClassLoader());
        inventoryMap = in.readHashMap(InventoryDetail.class.getClassLoader());
        countTransMap = in.readHashMap(CountingTransaction.class.getClassLoader());
        transactionList = in.createTypedArrayList(Manifest.ManifestTransaction.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(productSkuBean, flags);
        dest.writeParcelable(product, 0);
        dest.writeDouble(stock);
        dest.writeMap(chooseCountMap);
        dest.writeMap(inventoryMap);
        dest.writeMap(countTransMap);
        dest.writeTypedList(transactionList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChooseProductItem> CREATOR = new Creator<ChooseProductItem>() {
        @Override
        public ChooseProductItem createFromParcel(Parcel in) {
            return new ChooseProductItem(in);
        }

        @Override
        public ChooseProductItem[] newArray(int size) {
            return new ChooseProductItem[size];
        }
    };

    /**
     * Initials are computed only on the first call, so a later change to the product's name is not
     * reflected. product must be non-null.
     */
    public String getProductNamePinyinFirstWord() {
        if (productNamePinyinFirstWords == null) {
            productNamePinyinFirstWords = PinyinUtils.getPinyinInitials(product.getName());
        }
        return productNamePinyinFirstWords;
    }

    /**
     * 根据商品实体获取有规格商品项的自定义sku
     */
    public void generateSkuBeanFromProductItem() {
        // When SKUs are hidden or there are no items, productSkuBean keeps its current value,
        // which stays null unless it was set elsewhere. productItems must be non-null for the
        // length check.
        if (!product.isSKUHidden &&
                product.productItems.length > 0) {
            ProductItem[] items = product.productItems;
            // Keyed by SKU value UUID, so a value shared by several items is kept once, using its
            // first occurrence. For example, Red used by both a Red-S item and a Red-M item is
            // stored once.
            Map<String, SKUValue> skuValueMap = new HashMap<>();
            for (ProductItem item : items) {
                for (SKUValue skuValue : item.skuValues) {
                    if (!skuValueMap.containsKey(skuValue.getSkuValueUUID())) {
                        skuValueMap.put(skuValue.getSkuValueUUID(), skuValue);
                    }
                }
            }
            // newSkuBean groups the unique values by SKU type UUID. For example, Red, S and M
            // become one list for the colour type and one list for the size type.
            productSkuBean = SkuBean.newSkuBean(new ArrayList<>(skuValueMap.values()));
        }
    }

}
