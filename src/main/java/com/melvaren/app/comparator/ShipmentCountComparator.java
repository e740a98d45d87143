/*
 * Orders inventory detail wrappers by the shipment total read from each raw detail, using
 * Double.compare and negating when ascending is false; compare casts both arguments and delegates.
 */
package com.melvaren.app.comparator;

import com.melvaren.app.bean.PinYinInventoryDetail;

import java.util.Comparator;

/**
 * 功能描述: 根据出货数量排序
 */
public class ShipmentCountComparator implements Comparator {

    private boolean ascending;

    public ShipmentCountComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareCurrentTotalShipmentCount(PinYinInventoryDetail o1, PinYinInventoryDetail o2) {
        int compare = Double.compare(o1.getRawDetail().getCurrentTotalShipmentCount(), o2.getRawDetail().getCurrentTotalShipmentCount());
        // E.g. 2.0 against 8.0 gives -1 ascending and 1 descending, which places 8.0 first.
        return ascending ? compare : -compare;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareCurrentTotalShipmentCount((PinYinInventoryDetail) lhs, (PinYinInventoryDetail) rhs);
    }
}
