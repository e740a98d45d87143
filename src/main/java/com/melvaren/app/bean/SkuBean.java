/*
 * Groups SKU values by their SKU type UUID in a map from type UUID to that type's values, and
 * supports parcelling, lookup, editing and set-style checks. newSkuBean builds the grouping from a
 * flat list of values. add and remove keep the map free of empty type entries, which isEmpty and
 * getSkuTypeCount rely on. containAtLeastOneCombo and containsAtLeastOneValueEachType test whether
 * another selection overlaps this one in every type, first by value UUID and then by value name.
 */
package com.melvaren.app.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表示sku数据的javaBean
 * key表示sku的父节点，value表示sku的子节点
 */

public class SkuBean implements Parcelable {

    private HashMap<String, List<SKUValue>> mSkuMap = new HashMap<>();

    public SkuBean() {
        mSkuMap = new HashMap<>();
    }

    /**
     * Private, so callers outside go through newSkuBean or the public constructors. The given map
     * is stored as is.
     */
    private SkuBean(@NonNull HashMap<String, List<SKUValue>> skuMap) {
        mSkuMap = skuMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: the entry count, then a type UUID and its typed SKU list for each entry.
        // The Parcel constructor reads the same layout back.
        dest.writeInt(mSkuMap.size());
        for (Map.Entry<String, List<SKUValue>> entry : mSkuMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeTypedList(entry.getValue());
        }
    }

    public static final Creator<SkuBean> CREATOR = new Creator<SkuBean>() {
        @Override
        public SkuBean createFromParcel(Parcel source) {
            return new SkuBean(source);
        }

        @Override
        public SkuBean[] newArray(int size) {
            return new SkuBean[size];
        }
    };

    public SkuBean(Parcel in) {
        int size = in.readInt();
        // Values come back as new ArrayLists. Type order follows the new HashMap, not the written
        // order.
        mSkuMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            List<SKUValue> list = new ArrayList<>();
            in.readTypedList(list, SKUValue.CREATOR);
            mSkuMap.put(key, list);
        }
    }

    /**
     * 判断是否为空
     *
     * @return true表示空
     */
    public static boolean isEmpty(SkuBean skuBean) {
        return skuBean == null || skuBean.getSkuMap() == null || skuBean.getSkuMap().size() == 0;
    }

    /**
     * 构建一个SkuBean
     *
     * @param skuValues sku值列表
     * @return 返回
     */
    public static SkuBean newSkuBean(List<SKUValue> skuValues) {
        // For example, values A and B of type T1 and C of type T2 give {T1: [A, B], T2: [C]}.
        // Values keep their list order within each type.
        HashMap<String, List<SKUValue>> skuMap = new HashMap<>();
        for (SKUValue skuValue : skuValues) {
            String typeUUID = skuValue.getSkuTypeUUID();
            if (skuMap.containsKey(typeUUID)) {
                skuMap.get(typeUUID).add(skuValue);
            } else {
                List<SKUValue> _skuValues = new ArrayList<>();
                _skuValues.add(skuValue);
                skuMap.put(typeUUID, _skuValues);
            }
        }
        return new SkuBean(skuMap);
    }

    public HashMap<String, List<SKUValue>> getSkuMap() {
        return mSkuMap;
    }

    public void put(String typeUUID, List<SKUValue> skuValues) {
        // Stores the caller's list itself, so later add or remove calls on this type change that
        // same list.
        mSkuMap.put(typeUUID, skuValues);
    }

    /**
     * 返回SKU类型总数
     */
    public int getSkuTypeCount() {
        return mSkuMap != null ? mSkuMap.size() : 0;
    }

    public List<String> getSkuTypeUUIDList() {
        // Keys come in HashMap iteration order, not insertion order, and are then reversed.
        ArrayList<String> list = new ArrayList<>(mSkuMap.keySet());
        Collections.reverse(list);
        return list;
    }

    /**
     * 返回SKU值总数
     *
     * @return
     */
    public int getSkuValueCount() {
        int count = 0;
        if (mSkuMap != null) {
            for (List<SKUValue> list : mSkuMap.values()) {
                count += list.size();
            }
        }
        return count;
    }

    /**
     * 通过SKU类型的UUID返回SKU值列表
     *
     * @param typeUUID sku类型的UUID
     * @return 返回sku值列表
     */
    @Nullable
    public List<SKUValue> getSkuValueList(String typeUUID) {
        return mSkuMap.get(typeUUID);
    }

    /**
     * 通过SKU类型的UUID返回SKU值名称列表
     *
     * @param typeUUID sku类型的UUID
     * @return 返回sku值的名称列表
     */
    public List<String> getSkuValueNameList(String typeUUID) {
        // typeUUID must be a key of the map; the loop reads the list directly.
        List<SKUValue> skuValuesList = mSkuMap.get(typeUUID);
        List<String> nameList = new ArrayList<>();
        for (SKUValue skuValue : skuValuesList) {
            nameList.add(skuValue.getSkuValue());
        }
        return nameList;
    }

    public List<String> getSkuValueUuidList(String typeUUID) {
        // Same rule as getSkuValueNameList, but collects value UUIDs instead of value names.
        List<SKUValue> skuValuesList = mSkuMap.get(typeUUID);
        List<String> nameList = new ArrayList<>();
        for (SKUValue skuValue : skuValuesList) {
            nameList.add(skuValue.getSkuValueUUID());
        }
        return nameList;
    }

    /**
     * 通过SKU值的UUID返回SKU类型的UUID
     *
     * @param skuValueUUID sku值的UUID
     * @return 返回sku类型的UUID，找不到时返回空串
     */
    @NonNull
    public String getSkuTypeUuidByValueUUID(String skuValueUUID) {
        String skuTypeUuid = "";
        // Scans types in map order and returns the key of the first list holding a matching UUID.
        // skuValueUUID must be non-null because equals is called on it.
        for (Map.Entry<String, List<SKUValue>> entry : mSkuMap.entrySet()) {
            List<SKUValue> skuValues = entry.getValue();
            boolean answer = false;
            for (SKUValue skuValue : skuValues) {
                if (skuValueUUID.equals(skuValue.getSkuValueUUID())) {
                    answer = true;
                    break;
                }
            }
            if (answer) {
                skuTypeUuid = entry.getKey();
                break;
            }
        }
        return skuTypeUuid;
    }

    /**
     * 通过SKU值的UUID返回SKU值
     *
     * @param skuValueUUID sku值的UUID
     * @return 返回sku值
     */
    public SKUValue getSkuValueByValueUUID(String skuValueUUID) {
        // Returns null when no value in any type has this UUID.
        SKUValue skuValue = null;
        for (Map.Entry<String, List<SKUValue>> entry : mSkuMap.entrySet()) {
            List<SKUValue> skuValues = entry.getValue();
            for (SKUValue _skuValue : skuValues) {
                if (skuValueUUID.equals(_skuValue.getSkuValueUUID())) {
                    skuValue = _skuValue;
                    break;
                }
            }
            if (skuValue != null) {
                break;
            }
        }
        return skuValue;
    }

    public void add(String typeUUID, SKUValue skuValue) {
        // Creates the type's list on first use. Duplicates are skipped according to SKUValue
        // equality via List.contains.
        List<SKUValue> skuValues = mSkuMap.get(typeUUID);
        if (skuValues == null) {
            skuValues = new ArrayList<>();
            mSkuMap.put(typeUUID, skuValues);
        }
        if (!skuValues.contains(skuValue)) {
            skuValues.add(skuValue);
        }
    }

    public void remove(String typeUUID, SKUValue skuValue) {
        List<SKUValue> skuValues = mSkuMap.get(typeUUID);
        if (skuValues != null) {
            skuValues.remove(skuValue);
            // Dropping a type whose list became empty keeps isEmpty and getSkuTypeCount from
            // counting types with no values.
            if (skuValues.size() == 0) {
                mSkuMap.remove(typeUUID);
            }
        }
    }

    public boolean contains(SKUValue skuValue) {
        boolean answer = false;
        for (List<SKUValue> skuValues : mSkuMap.values()) {
            if (skuValues.contains(skuValue)) {
                answer = true;
                break;
            }
        }
        return answer;
    }

    public boolean contains(String typeUUID, SKUValue skuValue) {
        List<SKUValue> skuValues = mSkuMap.get(typeUUID);
        return skuValues != null && skuValues.contains(skuValue);
    }

    public void clear() {
        mSkuMap.clear();
    }


    /**
     * 判断是否包含至少一种SKU组合
     *
     * @param skuBean 另一个SKU的类
     * @return true表示包含，false则不包含
     */
    public boolean containAtLeastOneCombo(SkuBean skuBean) {
        // The other bean's types must all exist here. That check comes first, so
        // getSkuValueUuidList below is only called for types present in both beans.
        List<String> selfTypeUuidsList = getSkuTypeUUIDList();
        List<String> otherTypeUuidsList = skuBean.getSkuTypeUUIDList();
        //判断两个对象的类型是否相同
        if (!selfTypeUuidsList.containsAll(otherTypeUuidsList)) {
            return false;
        }
        //再判断每种类型下两者的sku值是否至少有一个相同
        for (String typeUUID : otherTypeUuidsList) {
            List<String> selfSkuValuesUuidList = getSkuValueUuidList(typeUUID);
            List<String> otherSkuValuesUuidList = skuBean.getSkuValueUuidList(typeUUID);

            if (Collections.disjoint(selfSkuValuesUuidList, otherSkuValuesUuidList)) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAtLeastOneValueEachType(Collection<String> valueNameList) {
        // Compares by value name, not UUID. Every type here needs at least one name in
        // valueNameList. An empty map returns true.
        for (String typeUUID : mSkuMap.keySet()) {
            if (Collections.disjoint(valueNameList, getSkuValueNameList(typeUUID))) {
                return false;
            }
        }
        return true;
    }
}
