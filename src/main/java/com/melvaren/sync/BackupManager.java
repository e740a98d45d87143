/*
 * Runs a guarded upgrade-and-sync cycle around a SyncAgent, keeping a ".bak" copy of the database
 * file beside it so a failed cycle can be undone. sync() takes the service manager from the
 * agent's provider and swaps in an adapter that hands back this object's manager. It then restores
 * any leftover backup, takes a fresh snapshot, and runs remote push, local schema upgrade, pull,
 * data-version upgrade and a final push in that order. Its finally block releases the remote
 * token, then either deletes the snapshot or copies it back and reopens the manager, and
 * reinstalls the original provider. restoreFile does the same copy-back for any path without
 * instance state.
 */
package com.melvaren.sync;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.modcore.DatabaseService;
import com.melvaren.lib.modcore.ServiceManager;

import java.io.File;
import java.io.IOException;

public class BackupManager {
    private SyncAgent holder = null;
    private ServiceManager serviceManager = null;
    private DatabaseService database = null;
    /**
     * Stays -1 until prepareDatabase reads the real version; hasBackup treats any negative value
     * as no snapshot taken yet.
     */
    private int dbVersion = -1;
    private boolean force = false;
    private String token = "";

    /**
     * Installed on the agent during sync so the agent's provider calls reach this object's current
     * manager, including one reopened after a restore. Releases are no-ops because sync releases
     * the manager itself through the original provider.
     */
    private class SessionAdapter implements SyncAgent.SyncServiceProvider {
        @Override
        public ServiceManager acquireManager() {
            return serviceManager;
        }

        @Override
        public void releaseManager() {
            // no-op
        }

        @Override
        public ServiceManager acquireDatabaseManager() {
            return serviceManager;
        }

        @Override
        public void releaseDatabaseManager() {
            // no-op
        }
    }

    /**
     * Holds the manager only long enough to capture it and its database service; the fields keep
     * those references after releaseManager, and sync acquires them again before use.
     */
    public BackupManager(SyncAgent agent, String token, boolean force) {
        this.holder = agent;
        this.token = token;
        this.force = force;
        SyncAgent.SyncServiceProvider provider = agent.getServiceProvider();
        try {
            this.serviceManager = provider.acquireManager();
            this.database = this.serviceManager.getDatabaseService();
        } finally {
            provider.releaseManager();
        }
    }

    /**
     * Copies targetPath.bak over targetPath, then removes the .bak. With no backup present there
     * is nothing to do and the result is true; failed deletes are retried once but never change
     * the result, so only an IOException from the copy yields false.
     */
    public static boolean restoreFile(String targetPath) {
        File target = new File(targetPath);
        File backup = new File(target.getParentFile(), target.getName() + ".bak");
        if (backup.exists()) {
            try {
                if (!target.delete()) {
                    target.delete();
                }
                FileOps.copyFile(backup.getAbsolutePath(), target.getAbsolutePath());
                if (!backup.delete()) {
                    backup.delete();
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each remote helper builds fresh request parameters carrying only the token and returns the
     * agent's result unchanged, leaving sync to map those codes to its own statuses.
     */
    private boolean controlBook() {
        RequestFactory factory = new RequestFactory();
        HttpClient params = factory.createParams();
        params.putString("token", token);
        return holder.control(params);
    }

    /**
     * Tries up to three times with new parameters on each attempt and stops at the first success;
     * false means all three release calls failed.
     */
    private boolean releaseBook() {
        boolean success = false;
        int attempts = 3;
        while (!success && attempts > 0) {
            RequestFactory factory = new RequestFactory();
            HttpClient params = factory.createParams();
            params.putString("token", token);
            success = holder.release(params);
            attempts--;
        }
        return success;
    }

    private int pushBook() {
        RequestFactory factory = new RequestFactory();
        HttpClient params = factory.createParams();
        params.putString("token", token);
        return holder.push(params, false);
    }

    private int pushColumns() {
        RequestFactory factory = new RequestFactory();
        HttpClient params = factory.createParams();
        params.putString("token", token);
        return holder.pushColumns(params);
    }

    private int pullBook() {
        RequestFactory factory = new RequestFactory();
        HttpClient params = factory.createParams();
        params.putString("token", token);
        return holder.pull(params, 0);
    }

    private int pullColumns() {
        RequestFactory factory = new RequestFactory();
        HttpClient params = factory.createParams();
        params.putString("token", token);
        return holder.pullColumns(params);
    }

    /**
     * A successful restore here means a .bak survived an earlier run, so the file was replaced and
     * the manager is reopened on it before the version is read. The snapshot made afterwards is
     * what any later rollback copies back, so a false result makes sync return -1.
     */
    private boolean prepareDatabase() {
        boolean success = false;
        if (restoreFromBackup()) {
            String dbPath = serviceManager.getDatabasePath();
            int modes = serviceManager.getOpenMode();
            serviceManager = ServiceManager.openServiceManager(dbPath, modes);
        }
        dbVersion = database.getDatabaseVersion();
        success = createBackup();
        return success;
    }

    /**
     * False before prepareDatabase has set dbVersion, and the upgrade steps refuse to run without
     * a snapshot.
     */
    private boolean hasBackup() {
        boolean exists = false;
        if (dbVersion >= 0) {
            if (database != null) {
                File db = new File(database.getDatabasePath());
                File bak = new File(db.getParentFile(), db.getName() + ".bak");
                exists = bak.exists();
            }
        }
        return exists;
    }

    private void discardTempBackup() {
        removeStaleBackups();
    }

    private void rollBack() {
        restoreFromBackup();
        String dbPath = serviceManager.getDatabasePath();
        int modes = serviceManager.getOpenMode();
        serviceManager = ServiceManager.openServiceManager(dbPath, modes);
    }

    /**
     * Gives -1 without a backup, -6 when either step returns a nonzero code other than -23, and 0
     * when both return 0. A -23 from either step leaves the initial -10: runUpgrade 0 followed by
     * upgradeStructure -23 gives -10. The structure step is skipped once the first step fails.
     */
    private int runUpgrade() {
        int result = -10;
        if (!hasBackup()) {
            result = -1;
        } else {
            int upgradeResult = database.runUpgrade();
            if (upgradeResult != -23) {
                if (upgradeResult != 0) {
                    result = -6;
                } else {
                    int structureResult = database.upgradeStructure();
                    if (structureResult != -23) {
                        if (structureResult != 0) {
                            result = -6;
                        } else {
                            result = 0;
                        }
                    }
                }
            }
        }
        return result;
    }

    private int upgradeDataVersion() {
        int result;
        if (!hasBackup()) {
            result = -1;
        } else {
            // The version sent is raised to at least 7: a dbVersion of 3 sends 7, a dbVersion of 9
            // sends 9. A -23 reply becomes -10 and any other nonzero reply becomes -7.
            int minVersion = 7;
            int version = dbVersion < minVersion ? minVersion : dbVersion;
            result = database.upgradeDataVersion(version);
            if (result == -23) {
                result = -10;
            } else {
                if (result != 0) {
                    result = -7;
                } else {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * An existing .bak must be deleted first; if that delete fails nothing is copied and the
     * result is false. Success is judged by the backup file existing after the copy.
     */
    private boolean createBackup() {
        boolean created = false;
        File db = new File(database.getDatabasePath());
        File bak = new File(db.getParentFile(), db.getName() + ".bak");
        if (!bak.exists() || bak.delete()) {
            try {
                FileOps.copyFile(db.getAbsolutePath(), bak.getAbsolutePath());
            } catch (IOException e) {
                return false;
            }
            created = bak.exists();
        }
        return created;
    }

    private boolean restoreFromBackup() {
        boolean restored = false;
        File db = new File(serviceManager.getDatabasePath());
        File bak = new File(db.getParentFile(), db.getName() + ".bak");
        if (bak.exists()) {
            try {
                // The connection is closed before the file is deleted. A second delete runs only
                // if the first fails, and if both fail the .bak stays and false is returned. After
                // a copy the .bak is removed, so the same backup is not applied twice.
                serviceManager.closeDatabaseConnection();
                if (db.delete() || db.delete()) {
                    FileOps.copyFile(bak.getAbsolutePath(), db.getAbsolutePath());
                    removeStaleBackups();
                    restored = true;
                }
            } catch (IOException e) {
                restored = false;
            }
        }
        return restored;
    }

    /**
     * Acts on the sibling "bak" entry and the .bak copy next to the current database path; the
     * copy's delete is retried once and any failure is ignored.
     */
    private void removeStaleBackups() {
        File db = new File(serviceManager.getDatabasePath());
        File oldDir = new File(db.getParentFile(), "bak");
        if (oldDir.exists()) {
            oldDir.delete();
        }
        File extra = new File(db.getParentFile(), db.getName() + ".bak");
        if (extra.exists()) {
            if (!extra.delete()) {
                extra.delete();
            }
        }
    }

    /**
     * checkOnlineUpgrade is consulted only when the stored version is below the core version.
     */
    public boolean needsUpgrade() {
        return dbVersion < ServiceManager.getCoreVersion()
                && database.checkOnlineUpgrade();
    }

    public boolean hasPendingChanges() {
        return database.requiresLockUpgrade();
    }

    /**
     * Returns 0 on success and -1 when no snapshot could be made. It returns -2 when an upgrade is
     * needed and force is off, and -3 when control fails. The first push yields -4, -5 or -9, and
     * the upgrade steps return their own codes. A -5 from any push or pull is passed through
     * unchanged.
     */
    public int sync() {
        int status = -5;
        SyncAgent.SyncServiceProvider oldProvider = holder.getServiceProvider();
        boolean success = false;
        boolean hasChanges = false;
        boolean hasUpgrade = false;
        try {
            serviceManager = oldProvider.acquireManager();
            database = serviceManager.getDatabaseService();
            // The adapter is installed only after the manager is acquired; the finally block puts
            // oldProvider back before releasing it.
            holder.setServiceProvider(new SessionAdapter());

            success = prepareDatabase();
            if (!success) {
                status = -1;
                return status;
            }

            hasChanges = hasPendingChanges();
            // Pending changes count as an upgrade, so hasChanges true always takes the push and
            // pull branches too.
            hasUpgrade = hasChanges || needsUpgrade();
            // Proceeds when nothing needs upgrading or force is set; with hasUpgrade false only
            // the two local upgrade steps run.
            if (!hasUpgrade || force) {
                if (hasChanges) {
                    if (!controlBook()) {
                        // failed paths roll the database back instead of keeping it
                        success = false;
                        status = -3;
                        return status;
                    }
                }
                if (hasUpgrade) {
                    int pushResult = pushBook();
                    // A -6 push maps to -4 without clearing success, so the finally block discards
                    // the snapshot rather than rolling back.
                    if (pushResult == -6) {
                        status = -4;
                        return status;
                    }
                    if (pushResult == -5) {
                        success = false;
                        status = -5;
                        return status;
                    }
                    if (pushResult < 0) {
                        success = false;
                        status = -9;
                        return status;
                    }
                }
                int upgradeResult = runUpgrade();
                if (upgradeResult != 0) {
                    success = false;
                    status = upgradeResult;
                    return status;
                }
                if (hasUpgrade) {
                    // The book is pulled only if the columns pull returned a non-negative value,
                    // and the last call made supplies the code. For example, columns returning -5
                    // skips the book pull and the status is -5.
                    int pullStatus = pullColumns();
                    if (pullStatus >= 0) {
                        pullStatus = pullBook();
                    }
                    if (pullStatus == -5) {
                        success = false;
                        status = -5;
                        return status;
                    }
                    if (pullStatus < 0) {
                        success = false;
                        status = -8;
                        return status;
                    }
                }
                upgradeResult = upgradeDataVersion();
                if (upgradeResult != 0) {
                    success = false;
                    status = upgradeResult;
                    return status;
                }
                if (hasUpgrade) {
                    int upResult = pushColumns();
                    if (upResult >= 0) {
                        upResult = pushBook();
                    }
                    if (upResult == -5) {
                        success = false;
                        status = -5;
                        return status;
                    }
                    if (upResult < 0) {
                        success = false;
                        status = -8;
                        return status;
                    }
                }
            } else {
                success = false;
                status = -2;
                return status;
            }
            status = 0;
        } finally {
            // Runs on every exit, including early returns. The token is released only when it was
            // requested, whether or not controlBook succeeded.
            if (hasChanges) {
                releaseBook();
            }
            // rollBack copies the snapshot back and reopens the manager before the provider is
            // swapped back.
            if (success) {
                discardTempBackup();
            } else {
                rollBack();
            }
            holder.setServiceProvider(oldProvider);
            oldProvider.releaseManager();
        }
        return status;
    }

    public int getLocalVersion() {
        // Reads the code of the agent's stored response, or 0 when there is none.
        RequestConfig response = SyncAgent.getResponse();
        int version = response == null ? 0 : response.getCode();
        return version;
    }
}
