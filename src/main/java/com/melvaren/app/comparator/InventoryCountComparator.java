/*
 * Orders inventory detail wrappers by the currentTotalCount of the detail returned by
 * getRawDetail, ascending unless built with false; compare casts both arguments and delegates to
 * compareCurrentTotalCount.
 */
package com.melvaren.app.comparator;

import com.melvaren.app.bean.PinYinInventoryDetail;

import java.util.Comparator;

/**
 * 功能描述: 根据当前库存数对库存详情进行排序
 */
public class InventoryCountComparator implements Comparator {

    private boolean ascending;

    public InventoryCountComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareCurrentTotalCount(PinYinInventoryDetail o1, PinYinInventoryDetail o2) {
        int compare = Double.compare(o1.getRawDetail().currentTotalCount, o2.getRawDetail().currentTotalCount);
        // Negating Double.compare keeps equal counts at 0, so ties stay consistent in either
        // direction.
        if (!ascending) {
            compare = -compare;
        }
        return compare;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareCurrentTotalCount((PinYinInventoryDetail) lhs, (PinYinInventoryDetail) rhs);
    }
}
