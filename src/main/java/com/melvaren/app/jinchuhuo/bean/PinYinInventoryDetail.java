/*
 * Inventory detail record that adds a display name, its pinyin spelling, its first letters and a
 * numeric sort value. All are plain fields, set and read through accessors with no logic of their
 * own.
 */
package com.melvaren.app.jinchuhuo.bean;

import com.melvaren.lib.modcore.model.InventoryDetail;

public class PinYinInventoryDetail extends InventoryDetail {

    private String pinYin;
    private String name;
    private String firstLetters;
    /**
     * Held as given; the class neither computes nor compares it.
     */
    private double sortValue;

    public String getPinYin() {
        return pinYin;
    }

    public void setSortValue(double sortValue) {
        this.sortValue = sortValue;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstLetters() {
        return firstLetters;
    }

    public void setFirstLetters(String firstLetters) {
        this.firstLetters = firstLetters;
    }

    public double getSortValue() {
        return sortValue;
    }
}
