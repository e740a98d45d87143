/*
 * Manifest editing contract backed by the ManifestOperateService passed to init, covering new
 * purchases and shipments, dining tables, recovery and old transactions.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;

public interface IManifestOpPresenter extends IPresenter {

    String getCurManifestID();

    void init(ManifestOperateService manifestOp);

    void preInsertManifest(boolean waitFlag);

    /**
     * The start, set and recover methods return their outcome as a boolean.
     */
    boolean startNewPurchase();

    boolean startNewShipmentIfNecessary();

    boolean startNewShipment();

    boolean startNewShipment(TableUsage tableUsage);

    boolean setDiningTable(long tableId, String name);

    boolean recoverManifest(Manifest manifest);

    void setOldTransactions(Manifest.ManifestTransaction[] oldTransactions);

}
