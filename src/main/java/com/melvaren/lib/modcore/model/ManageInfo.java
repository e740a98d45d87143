/*
 * Holds a main index, its chain growth rate, seven public double scores and an int updateDate, and
 * parcels them all. The parcel order is not the declaration order. updateDate is declared first
 * but written and read last, and the two private index values go first. The constructor and
 * writeToParcel must stay in step field by field, or values are read into the wrong fields.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ManageInfo implements Parcelable {
    /**
     * Public int, carried last in the parcel.
     */
    public int updateDate;

    /**
     * Private and reached only through its getter and setter, unlike the seven public scores
     * below.
     */
    private double manageIndex;
    private double manageIndexChainGrowthRate;
    public double assetEffiency;
    public double debtCapacity;
    public double profitability;
    public double cashGet;
    public double billingLevel;
    public double inventoryTurnover;
    public double saleRate;

    public double getManageIndex() {
        return manageIndex;
    }

    public void setManageIndex(double manageIndex) {
        this.manageIndex = manageIndex;
    }

    public double getManageIndexChainGrowthRate() {
        return manageIndexChainGrowthRate;
    }

    public void setManageIndexChainGrowthRate(double manageIndexChainGrowthRate) {
        this.manageIndexChainGrowthRate = manageIndexChainGrowthRate;
    }

    public static final Creator<ManageInfo> CREATOR = new Creator<ManageInfo>() {
        @Override
        public ManageInfo createFromParcel(Parcel in) {
            return new ManageInfo(in);
        }

        @Override
        public ManageInfo[] newArray(int size) {
            return new ManageInfo[size];
        }
    };

    public ManageInfo() {
    }

    /**
     * Reads nine doubles, then the int, in the same order writeToParcel writes them.
     */
    protected ManageInfo(Parcel in) {
        manageIndex = in.readDouble();
        manageIndexChainGrowthRate = in.readDouble();
        assetEffiency = in.readDouble();
        debtCapacity = in.readDouble();
        profitability = in.readDouble();
        cashGet = in.readDouble();
        billingLevel = in.readDouble();
        inventoryTurnover = in.readDouble();
        saleRate = in.readDouble();
        updateDate = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The sequence below is the wire format that the Parcel constructor mirrors.
        dest.writeDouble(manageIndex);
        dest.writeDouble(manageIndexChainGrowthRate);
        dest.writeDouble(assetEffiency);
        dest.writeDouble(debtCapacity);
        dest.writeDouble(profitability);
        dest.writeDouble(cashGet);
        dest.writeDouble(billingLevel);
        dest.writeDouble(inventoryTurnover);
        dest.writeDouble(saleRate);
        dest.writeInt(updateDate);
    }
}
