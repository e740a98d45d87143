/*
 * Mutable value object holding a purchases total, a shipment total and an array of Manifest
 * entries, with no validation.
 */
package com.melvaren.lib.modcore.model;

/**
 * 收支记录
 *
 */

public class ManifestRecord {

    /** 进货总额 */
    private double purchasesAmount;

    /** 出货总额 */
    private double shipmentAmount;

    /** 收支记录 */
    private Manifest[] manifests;

    /**
     * Nothing here derives either total from the manifests array; each is set on its own.
     */
    public void setPurchasesAmount(double purchasesAmount) {
        this.purchasesAmount = purchasesAmount;
    }

    public void setShipmentAmount(double shipmentAmount) {
        this.shipmentAmount = shipmentAmount;
    }

    /**
     * Keeps the caller's array reference itself, so later changes to that array show through
     * getManifests; null is accepted.
     */
    public void setManifests(Manifest[] manifests) {
        this.manifests = manifests;
    }

    public double getPurchasesAmount() {
        return purchasesAmount;
    }

    public double getShipmentAmount() {
        return shipmentAmount;
    }

    public Manifest[] getManifests() {
        return manifests;
    }
}
