/*
 * Holds the receivable or payable record for one manifest and carries it across Android Parcels.
 * Three fields are private behind getters and setters, while the amount and the order ID are
 * public. CREATOR rebuilds an instance through the Parcel constructor, which must read values in
 * exactly the order writeToParcel writes them. clone gives an independent copy, since every field
 * is a primitive or an immutable String.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 单据应收应付款信息
 */
public class ManifestARAP implements Parcelable, Cloneable {

    private String manifestID;
    private int manifestType;
    private double manifestRealPayAmount;
    public double manifestARAPAmount;
    public String arapOrderID;

    /**
     * Reads string, int, double, double, string. Any change to this order must be made in
     * writeToParcel too, or every later field is misread.
     */
    protected ManifestARAP(Parcel in) {
        this.manifestID = in.readString();
        this.manifestType = in.readInt();
        this.manifestRealPayAmount = in.readDouble();
        this.manifestARAPAmount = in.readDouble();
        this.arapOrderID = in.readString();
    }

    public static final Creator<ManifestARAP> CREATOR = new Creator<ManifestARAP>() {
        @Override
        public ManifestARAP createFromParcel(Parcel in) {
            return new ManifestARAP(in);
        }

        @Override
        public ManifestARAP[] newArray(int size) {
            return new ManifestARAP[size];
        }
    };

    @Override
    public ManifestARAP clone() {
        // The new instance is replaced by super.clone(), which succeeds because the class
        // implements Cloneable. The catch branch copies each field onto the new instance by hand.
        ManifestARAP manifestARAP = new ManifestARAP();
        try {
            manifestARAP = (ManifestARAP) super.clone();

        } catch (CloneNotSupportedException e) {
            manifestARAP.setManifestID(this.manifestID);
            manifestARAP.setManifestType(this.manifestType);
            manifestARAP.setManifestRealPayAmount(this.manifestRealPayAmount);
            manifestARAP.manifestARAPAmount = this.manifestARAPAmount;
            manifestARAP.arapOrderID = this.arapOrderID;
        }
        return manifestARAP;
    }

    /**
     * IDs start as empty strings rather than null, and the numeric fields stay at zero.
     */
    public ManifestARAP() {
        manifestID = "";
        arapOrderID = "";
    }

    public String getManifestID() {
        return manifestID;
    }

    public int getManifestType() {
        return manifestType;
    }

    public double getManifestRealPayAmount() {
        return manifestRealPayAmount;
    }


    public void setManifestID(String manifestID) {
        this.manifestID = manifestID;
    }

    public void setManifestType(int manifestType) {
        this.manifestType = manifestType;
    }

    public void setManifestRealPayAmount(double manifestRealPayAmount) {
        this.manifestRealPayAmount = manifestRealPayAmount;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.manifestID);
        dest.writeInt(this.manifestType);
        dest.writeDouble(this.manifestRealPayAmount);
        dest.writeDouble(this.manifestARAPAmount);
        dest.writeString(this.arapOrderID);
    }
}
