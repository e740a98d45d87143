/*
 * Opens the native database at a path and hands out services bound to that path; open yields null
 * when the native open reports failure, so callers must check before use.
 */
package com.melvaren.lib.modcore;

public class ModCoreDatabase extends BaseServiceManager {

    //region constructor

    private ModCoreDatabase(String databasePath) {
        super(databasePath);
    }

    public static ModCoreDatabase open(String databasePath) {
        if (openDatabaseNative(databasePath, 0)) {
            return new ModCoreDatabase(databasePath);

        } else {
            return null;
        }
    }

    //endregion

    public UserDataOpService getUserDataOpService() {
        return new UserDataOpService(databasePath);
    }
}
