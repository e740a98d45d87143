package com.melvaren.app.application;

import com.melvaren.app.dialog.DateUtils;

import kotlin.reflect.KProperty;

public final class DailyNumberCounter {

    DailyNumberCounter() {
    }

    /**
     * The number is stored before it is returned, so the next call continues from it. After a
     * reset the first number is 101, because 100 is incremented before use.
     */
    public final int next(MmrPrefs mmrPrefs, KProperty<?> property) {
        int num = 100;

        int ts = (int) (System.currentTimeMillis() / 1000);
        // once a full day has passed since the stored time, numbering starts over from 100
        if (ts - MmrPrefs.readAutoNumberTime(mmrPrefs) >= 86400) {
            MmrPrefs.writeAutoNumberTime(mmrPrefs, DateUtils.getDayStartSeconds(ts));
        } else {
            num = MmrPrefs.readBackingAutoNumber(mmrPrefs);
        }

        MmrPrefs.writeBackingAutoNumber(mmrPrefs, ++num);
        return num;
    }
}
