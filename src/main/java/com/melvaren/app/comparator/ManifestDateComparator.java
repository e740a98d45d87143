/*
 * Orders manifests newest first by getDateInSecond, a fixed descending order with no direction
 * flag; compare casts both arguments to Manifest and delegates.
 */
package com.melvaren.app.comparator;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.Comparator;

/**
 * @类描述: 单据日期比较器（降序）
 */
public class ManifestDateComparator implements Comparator {

    /**
     * 比较单据的日期
     *
     * @param o1 单据1
     * @param o2 单据2
     * @return 比较结果
     */
    public int compareDateInSecond(Manifest o1, Manifest o2) {
        int compare = 0;
        long o1Second = o1.getDateInSecond();
        long o2Second = o2.getDateInSecond();
        // Larger seconds return -1, so for 200 against 100 the first manifest sorts ahead; the
        // three checks exclude each other, so exactly one sets the result.
        if (o1Second > o2Second) {
            compare = -1;
        }
        if (o1Second == o2Second) {
            compare = 0;
        }
        if (o1Second < o2Second) {
            compare = 1;
        }
        return compare;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDateInSecond((Manifest) o1, (Manifest) o2);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is object identity, so two separate instances of this comparator are never
        // equal.
        return this == obj;
    }
}
