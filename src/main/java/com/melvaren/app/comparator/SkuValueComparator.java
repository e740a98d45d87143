/*
 * Orders SKU values by the natural String order of their skuValueUUID, ascending only; compare
 * casts both arguments to SKUValue and delegates.
 */
package com.melvaren.app.comparator;

import com.melvaren.lib.modcore.model.SKUValue;

import java.util.Comparator;

/**
 * 功能描述: SKUValue比较器
 */

public class SkuValueComparator implements Comparator {

    /**
     * 比较规则为skuValueUUID
     * @param o1    skuValue-1
     * @param o2    skuValue-2
     * @return  比较结果（这里直接返回字符串比较）
     */
    public int compareSkuValueUUID(SKUValue o1, SKUValue o2) {
        // The order is case-sensitive and lexicographic, and a null UUID on either value throws
        // NullPointerException.
        return o1.getSkuValueUUID().compareTo(o2.getSkuValueUUID());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareSkuValueUUID((SKUValue) lhs, (SKUValue) rhs);
    }

}
