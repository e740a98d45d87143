/*
 * Orders product choice items by their stock value, ascending unless built with false; compare
 * casts both arguments and delegates to compareStock.
 */
package com.melvaren.app.comparator;

import com.melvaren.app.bean.ChooseProductItem;

import java.util.Comparator;

/**
 * 功能描述: 按库存数量排序
 */

public class ProductStockComparator implements Comparator {
    private boolean ascending;

    public ProductStockComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compareStock(ChooseProductItem lhs, ChooseProductItem rhs) {
        // Double.compare gives a consistent total order, placing NaN after every number and -0.0
        // before 0.0, which plain subtraction or a less-than test would not.
        int compare = Double.compare(lhs.stock, rhs.stock);
        if (!ascending) {
            compare = -compare;
        }
        return compare;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareStock((ChooseProductItem) lhs, (ChooseProductItem) rhs);
    }
}
