/*
 * Produces a UUID string through a native method, using a database path that is checked once at
 * construction and reused on every call.
 */
package com.melvaren.lib.modcore;

import android.text.TextUtils;

public class UtilityService {

    private String databasePath;

    public UtilityService(String databasePath) {
        // Null or empty paths fail here, so the native call never receives one.
        if (TextUtils.isEmpty(databasePath)) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }


    public String getUuid() {
        return generateUUID(databasePath);
    }

    // Native functions
    private native String generateUUID(String databasePath);
}
