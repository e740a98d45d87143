/*
 * Orders card manifests by manifestTimestamp, with no constructor to change the direction; compare
 * casts both arguments to CardManifest and delegates to compareManifestTimestamp.
 */
package com.melvaren.app.comparator;

import com.melvaren.lib.modcore.model.CardManifest;

import java.util.Comparator;

/**
 * @类描述: 按单据时间戳排序（默认降序）
 */
public class CardManifestTimestampComparator implements Comparator {
    private boolean ascending = true;

    public int compareManifestTimestamp(CardManifest o1, CardManifest o2) {
        int compare = -1;
        if (o1.manifestTimestamp == o2.manifestTimestamp) {
            compare = 0;
        } else if (o1.manifestTimestamp < o2.manifestTimestamp) {
            // With ascending left at true, the smaller timestamp returns 1 and sorts after, e.g.
            // 100 against 200 yields 1, so the list runs newest first.
            compare = ascending ? 1 : -1;
        } else {
            compare = ascending ? -1 : 1;
        }
        return compare;
    }


    @Override
    public int compare(Object lhs, Object rhs) {
        return compareManifestTimestamp((CardManifest) lhs, (CardManifest) rhs);
    }
}
