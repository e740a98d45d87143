/*
 * Stores the time of the last offline sync and an offline-password preference through KoSharePrefs
 * delegates in the preference file "service.pre". Each delegate is created in the instance
 * initializer. The getter and setter pass the delegate together with its matching KProperty entry,
 * so the order of the properties array and the delegates must stay aligned.
 */
package com.melvaren.lib.modservice.cursor;

import android.content.Context;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import me.alzz.kosp.KoSharePrefs;

/**
 * 离线同步数据的Prefs.
 */
public final class OfflineSyncPrefs extends KoSharePrefs {

    // 委托属性的元数据，供读写委托使用
    static final KProperty[] properties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(OfflineSyncPrefs.class), "lastSyncTime", "getLastSyncTime()J")),
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(OfflineSyncPrefs.class), "offlinePwd", "getOfflinePwd()Lme/alzz/kosp/KoSharePrefs$Preference;"))
    };

    public OfflineSyncPrefs(Context context) {
        super(context);
    }

    /**
     * This is a compile-time constant, so getPREFS_FILE_NAME returns "service.pre" even if it is
     * called before the field initializers run.
     */
    private final String preferenceName = "service.pre";

    /**
     * 最近一次同步时间.
     */
    private final KoSharePrefs.Preference lastSyncTime;

    /**
     * 离线密码。
     */
    private final KoSharePrefs.Preference offlinePwd;

    /**
     * 获取最后同步数据时间.
     * @return timeStamp 时间戳.
     */
    public long getLastSyncTime() {
        // The delegate returns a boxed number. It is unboxed here to a long, which falls back to
        // the 0L default until a time has been saved.
        return ((Number) this.lastSyncTime.getValue(this, properties[0])).longValue();
    }

    @Override
    protected String getPREFS_FILE_NAME() {
        return preferenceName;
    }

    /**
     * 设置最近一次同步时间。
     */
    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime.setValue(this, properties[0], Long.valueOf(lastSyncTime));
    }

    {
        // lastSyncTime starts from a default of 0L. offlinePwd defaults to an empty string under
        // the key "key_offline_pwd".
        this.lastSyncTime = pref$default(this, 0L, null, 2, null);
        this.offlinePwd = preference$default(this, "", "key_offline_pwd", null, true, 4, null);
    }
}
