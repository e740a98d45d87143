/*
 * Bundles synced catalogue data, made up of a specification type, its values, categories, units,
 * dishes and a map from each dish to an image string, and moves it all through a Parcel in one
 * fixed order.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步美团数据bean
 */

public class TakeSyncBean implements Parcelable {
    public SKUType skuType;// sku类型
    public List<SKUValue> skuValueList;// sku规格值
    public List<Category> categoryList;// 分类
    public List<Unit> unitList;// 单位
    public List<Cuisine> cuisineList;// 品菜
    public Map<Cuisine, String> imageMap;// 品菜图片

    /**
     * Reads in the same order writeToParcel writes: the type, four typed lists, then the image map
     * as a count followed by dish and string pairs.
     */
    protected TakeSyncBean(Parcel in) {
        skuType = in.readParcelable(SKUType.class.getClassLoader());
        // Each list is rebuilt with its element type's CREATOR, matching writeTypedList; a list
        // written as null comes back as null.
        skuValueList = in.createTypedArrayList(SKUValue.CREATOR);
        categoryList = in.createTypedArrayList(Category.CREATOR);
        unitList = in.createTypedArrayList(Unit.CREATOR);
        cuisineList = in.createTypedArrayList(Cuisine.CREATOR);
        int size = in.readInt();
        imageMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            // Each dish key is rebuilt as a new object, so later lookups in this map depend on
            // Cuisine's equals and hashCode rather than on object identity.
            Cuisine key = in.readParcelable(Cuisine.class.getClassLoader());
            String value = in.readString();
            imageMap.put(key, value);
        }
    }

    public TakeSyncBean() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(skuType, flags);
        dest.writeTypedList(skuValueList);
        dest.writeTypedList(categoryList);
        dest.writeTypedList(unitList);
        dest.writeTypedList(cuisineList);
        // The entry count goes first so the constructor knows how many dish and string pairs
        // follow.
        dest.writeInt(imageMap.size());
        for (Map.Entry<Cuisine, String> entry : imageMap.entrySet()) {
            dest.writeParcelable(entry.getKey(), flags);
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TakeSyncBean> CREATOR = new Creator<TakeSyncBean>() {
        @Override
        public TakeSyncBean createFromParcel(Parcel in) {
            return new TakeSyncBean(in);
        }

        @Override
        public TakeSyncBean[] newArray(int size) {
            return new TakeSyncBean[size];
        }
    };
}
