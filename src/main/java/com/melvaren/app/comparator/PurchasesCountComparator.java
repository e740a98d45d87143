/*
 * Orders inventory detail wrappers by the purchases total read from each raw detail, using
 * Double.compare and negating when ascending is false; compare casts both arguments and delegates.
 */
package com.melvaren.app.comparator;

import com.melvaren.app.bean.PinYinInventoryDetail;

import java.util.Comparator;

/**
 * 功能描述: 根据进货数排序
 */
public  class PurchasesCountComparator implements Comparator {
    private boolean ascending;

    public PurchasesCountComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareCurrentTotalPurchasesCount(PinYinInventoryDetail o1, PinYinInventoryDetail o2) {
        int compare = Double.compare(o1.getRawDetail().getCurrentTotalPurchasesCount(), o2.getRawDetail().getCurrentTotalPurchasesCount());
        // E.g. 5.0 against 3.0 gives 1 ascending and -1 descending, which places 5.0 first.
        return ascending ? compare : -compare;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareCurrentTotalPurchasesCount((PinYinInventoryDetail) lhs, (PinYinInventoryDetail) rhs);
    }
}
