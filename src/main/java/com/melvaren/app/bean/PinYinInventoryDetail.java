/*
 * Wraps an InventoryDetail for pinyin search by caching the pinyin of its product name, unit and
 * category, plus the name's initials. It also splits each SKU inventory's value string into parts.
 * Each cache is filled on first access from the wrapped detail. Equality and hashing use only the
 * product name, so two wrappers with the same name count as duplicates in sets and maps. The
 * pinyin caches are parcelled with the detail, but the split SKU list is not and is rebuilt after
 * unparcelling.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvaren.app.dialog.PinyinUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.SKUInventory;

import java.util.ArrayList;
import java.util.List;

//为方便拼音检索封装的存货实体类
public class PinYinInventoryDetail implements Parcelable {
    private String productNamePinYin;
    private String productNamePinyinFirstWords;
    private String productUnitPinYin;
    private String productCategoryPinYin;
    private boolean isSkuProduct;
    private InventoryDetail mDetail;
    /**
     * Each entry is one SKU inventory's value split on "-".
     */
    private List<String[]> skuValuesList;


    public PinYinInventoryDetail() {
    }

    public PinYinInventoryDetail(InventoryDetail detail) {
        mDetail = detail;
    }

    /**
     * Fields are read in writeToParcel's order; skuValuesList is absent and so starts null.
     */
    protected PinYinInventoryDetail(Parcel in) {
        productNamePinYin = in.readString();
        productNamePinyinFirstWords = in.readString();
        productUnitPinYin = in.readString();
        productCategoryPinYin = in.readString();
        isSkuProduct = in.readByte() != 0;
        mDetail = in.readParcelable(InventoryDetail.class.getClassLoader());
    }

    public String getProductCategoryPinYin() {
        // TextUtils.isEmpty covers both null and empty, so an empty pinyin result is recomputed on
        // every call rather than cached. This holds for name and unit as well.
        if (TextUtils.isEmpty(productCategoryPinYin)) {
            productCategoryPinYin = PinyinUtils.getPinyin(mDetail.getProductCategory());
        }
        return productCategoryPinYin;
    }

    public String getProductNamePinYin() {
        if (TextUtils.isEmpty(productNamePinYin)) {
            productNamePinYin = PinyinUtils.getPinyin(mDetail.getProductName());
        }
        return productNamePinYin;
    }

    public String getProductNamePinyinFirstWords() {
        // Unlike the other getters this checks only null, so an empty result is cached after the
        // first call.
        if (productNamePinyinFirstWords == null) {
            productNamePinyinFirstWords = PinyinUtils.getPinyinInitials(mDetail.getProductName());
        }
        return productNamePinyinFirstWords;
    }

    public double getProductStockCount() {
        return mDetail.currentTotalCount;
    }

    public String getProductUnitPinYin() {
        if (TextUtils.isEmpty(productUnitPinYin)) {
            productUnitPinYin = PinyinUtils.getPinyin(mDetail.getProductUnit());
        }
        return productUnitPinYin;
    }

    public InventoryDetail getRawDetail() {
        return mDetail;
    }

    public List<String[]> getSkuValuesList() {
        SKUInventory[] skuInventories = mDetail.getSkuInventories();
        // Rebuilds when nothing is cached, or when the cached list is empty but the detail now has
        // SKU inventories, for example after setRawDetail. Otherwise the earlier list is returned.
        if (skuValuesList == null ||
                (skuValuesList.size() == 0 && skuInventories != null && skuInventories.length > 0)) {
            skuValuesList = new ArrayList<>();
            for (SKUInventory inventory : skuInventories) {
                // For example, a value of "Red-XL" becomes the array {"Red", "XL"}.
                String[] skuValues = inventory.getProductSkuValue().split("-");
                skuValuesList.add(skuValues);
            }

        }
        return skuValuesList;
    }

    @Override
    public int hashCode() {
        // Matches equals: only the product name is hashed, and a null name gives 0.
        String productName = mDetail.getProductName();
        return productName != null ? productName.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PinYinInventoryDetail that = (PinYinInventoryDetail) o;

        String thisName = mDetail.getProductName();
        String thatName = that.getRawDetail().getProductName();
        // Two null names are equal; a null name never equals a non-null one.
        return thisName != null ? thisName.equals(thatName) : thatName == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productNamePinYin);
        dest.writeString(this.productNamePinyinFirstWords);
        dest.writeString(this.productUnitPinYin);
        dest.writeString(this.productCategoryPinYin);
        dest.writeByte(this.isSkuProduct ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mDetail, flags);
    }

    /**
     * Only the detail is replaced; the cached pinyin strings are left as they are.
     */
    public void setRawDetail(InventoryDetail newDetail) {
        this.mDetail = newDetail;
    }

    public static final Parcelable.Creator<PinYinInventoryDetail> CREATOR = new Parcelable.Creator<PinYinInventoryDetail>() {
        @Override
        public PinYinInventoryDetail createFromParcel(Parcel source) {
            return new PinYinInventoryDetail(source);
        }

        @Override
        public PinYinInventoryDetail[] newArray(int size) {
            return new PinYinInventoryDetail[size];
        }
    };
}
