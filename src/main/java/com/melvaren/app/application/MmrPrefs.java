/*
 * Holds typed app settings through KoSharePrefs in a file named "jinchuhuo", the same name
 * AppPreferences opens. Each setting is a KoSharePrefs.Preference field built with a default and,
 * in some cases, an explicit key. Getters and setters call getValue or setValue with this object
 * and a KProperty taken from the delegates array, so each accessor's index must point at the entry
 * for its own property. A daily auto-number comes from DailyNumberCounter, which uses static
 * read/write bridges to reach two private backing preferences. storeBg and shopOpen are handed out
 * as Preference objects, not as plain values.
 */
package com.melvaren.app.application;

import android.content.Context;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import me.alzz.kosp.KoSharePrefs;

public final class MmrPrefs extends KoSharePrefs {

    /**
     * Indexes run 0 isFirstTime, 1 debtSettleTipTimes, 2 pptPicId, 3 welcomePicId, 4
     * enableCompoundDiscount, 5 cashCheckoutOpenBox, 6 categoryAtLeft, 7 printAfterShipment, 8
     * printAfterPurchase, 9 showPrintInManifestDetail, 10 maxPlateNum, 11 autoPlateNumMode, 12
     * autoNumber, 13 _autoNumber, 14 autoNumberTime, 15 enableScale, 16 scaleAutoConfirm, 17
     * storeBg, 18 isShopOpen, 19 showPrice. Inserting or reordering entries shifts every
     * hard-coded index after that point. Entries 12, 17 and 18 are read-only property references.
     */
    static final  KProperty[]
            delegates = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class), "isFirstTime",
                "isFirstTime()Z")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class),
                "debtSettleTipTimes", "getDebtSettleTipTimes()I")),  Reflection.mutableProperty1(
                new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class),
                "pptPicId", "getPptPicId()J")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class), "welcomePicId",
                "getWelcomePicId()J")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class), "enableCompoundDiscount",
                "getEnableCompoundDiscount()Z")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class), "cashCheckoutOpenBox",
                "getCashCheckoutOpenBox()Z")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class), "categoryAtLeft",
                "getCategoryAtLeft()Z")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class), "printAfterShipment",
                "getPrintAfterShipment()Z")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class),
                "printAfterPurchase", "getPrintAfterPurchase()Z")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class), "showPrintInManifestDetail",
                 "getShowPrintInManifestDetail()Z")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class), "maxPlateNum",
                 "getMaxPlateNum()I")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class),
                 "autoPlateNumMode", "getAutoPlateNumMode()Z")),
             Reflection.property1(
                     new PropertyReference1Impl(
                     Reflection.getOrCreateKotlinClass(MmrPrefs.class), "autoNumber",
                         "getAutoNumber()I")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MmrPrefs.class),
                 "_autoNumber", "get_autoNumber()I")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class), "autoNumberTime",
                 "getAutoNumberTime()I")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class), "enableScale",
                 "getEnableScale()Z")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class), "scaleAutoConfirm",
                 "getScaleAutoConfirm()Z")),
             Reflection.property1(
                     new PropertyReference1Impl(
                     Reflection.getOrCreateKotlinClass(MmrPrefs.class), "storeBg",
                         "getStoreBg()Lme/alzz/kosp/KoSharePrefs$Preference;")),
             Reflection.property1(
                     new PropertyReference1Impl(
                     Reflection.getOrCreateKotlinClass(MmrPrefs.class), "isShopOpen",
                         "isShopOpen()Lme/alzz/kosp/KoSharePrefs$Preference;")),
             Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(
                     MmrPrefs.class), "showPrice",
                 "getShowPrice()Z"))
     };

    /**
     * The field initializers below run after this super call, in the order they are written, even
     * where they appear below the constructor.
     */
    public MmrPrefs(Context context) {
        super(context);
    }

    private final String prefsName = "jinchuhuo";

    @Override
    protected String getPREFS_FILE_NAME() {
        return this.prefsName;
    }

    /**
     * The default is true under key "is_first_coming"; only a setter is exposed here.
     */
    private final KoSharePrefs.Preference isFirstTimePref = pref(true, "is_first_coming");

    public void setFirstTime(boolean value) {
        isFirstTimePref.setValue(this, delegates[0], Boolean.valueOf(value));
    }

    /**
     * Starts at 0 under key "debt_settle_tip_times" and is read and written through index 1.
     */
    private KoSharePrefs.Preference debtSettleTipTimesPref = pref(0, "debt_settle_tip_times");

    public void setDebtSettleTipTimes(int value) {
        debtSettleTipTimesPref.setValue(this, delegates[1], Integer.valueOf(value));
    }

    public int getDebtSettleTipTimes() {
        return (Integer) debtSettleTipTimesPref.getValue(this, delegates[1]);
    }

    /**
     * The pref$default calls use Kotlin's default-argument form: mask 2 marks the second argument,
     * the key, as omitted, so the library chooses the key. Here the default is -1L.
     */
    private KoSharePrefs.Preference pptPicIdPref = KoSharePrefs.pref$default(this, -1L, null, 2, null);

    private KoSharePrefs.Preference welcomePicIdPref = KoSharePrefs.pref$default(this, -1L, null, 2, null);

    private KoSharePrefs.Preference enableCompoundDiscountPref = KoSharePrefs.pref$default(
        this, false, null, 2, null);

    /**
     * Read through index 4; false unless stored otherwise.
     */
    public boolean isEnableCompoundDiscount() {
        return (Boolean) enableCompoundDiscountPref.getValue(this, delegates[4]);
    }

    private KoSharePrefs.Preference cashCheckoutOpenBoxPref = KoSharePrefs.pref$default(
        this, false, null, 2, null);

    public void setCategoryAtLeft(boolean value) {
        categoryAtLeftPref.setValue(this, delegates[6], Boolean.valueOf(value));
    }

    public boolean isCategoryAtLeft() {
        return (Boolean) categoryAtLeftPref.getValue(this, delegates[6]);
    }

    /**
     * This key is the one AppPreferences uses for its choose-product-mode flag, so both classes
     * see the same stored boolean.
     */
    private KoSharePrefs.Preference categoryAtLeftPref = pref(false, "key_choose_product_mode");

    public void setPrintAfterShipment(boolean value) {
        printAfterShipmentPref.setValue(this, delegates[7], Boolean.valueOf(value));
    }

    public boolean isPrintAfterShipment() {
        return (Boolean) printAfterShipmentPref.getValue(this, delegates[7]);
    }

    /**
     * Defaults to true under "keyShipmentCanPrint"; the two purchase and manifest-detail flags
     * below follow the same pattern with their own keys.
     */
    private KoSharePrefs.Preference printAfterShipmentPref = pref(
        true, "keyShipmentCanPrint");

    public void setPrintAfterPurchase(boolean value) {
        printAfterPurchasePref.setValue(this, delegates[8], Boolean.valueOf(value));
    }

    public boolean isPrintAfterPurchase() {
        return (Boolean) printAfterPurchasePref.getValue(this, delegates[8]);
    }

    private KoSharePrefs.Preference printAfterPurchasePref = pref(true,
        "keyPurchaseCanPrint");

    public void setShowPrintInManifestDetail(boolean value) {
        showPrintInManifestDetailPref.setValue(this, delegates[9], Boolean.valueOf(value));
    }

    public boolean isShowPrintInManifestDetail() {
        return (Boolean) showPrintInManifestDetailPref.getValue(this, delegates[9]);
    }

    private KoSharePrefs.Preference showPrintInManifestDetailPref = pref(true,
         "keyManifestDetailCanPrint");

    /**
     * Default 50 under key "plateNumber"; no accessor for it appears in this class.
     */
    private KoSharePrefs.Preference maxPlateNumPref = pref(50, "plateNumber");

    public boolean isAutoPlateNumMode() {
        // Read through index 11; true under key "autoNumberMode" unless stored otherwise.
        return (Boolean) autoPlateNumModePref.getValue(this, delegates[11]);
    }

    private KoSharePrefs.Preference autoPlateNumModePref = pref(
            true, "autoNumberMode");

    /**
     * Holds no state of its own; every count is kept in backingAutoNumberPref and
     * autoNumberTimePref.
     */
    private DailyNumberCounter autoNumberCounter = new DailyNumberCounter();

    /**
     * When at least 86400 seconds separate now from the stored time, the counter stores a new time
     * and continues from 100, returning 101. Otherwise it adds one to the stored number, e.g. 105
     * gives 106. The number is saved before it is returned. Because the stored time defaults to 0,
     * the first call always takes the 101 path.
     */
    public int getNextAutoNumber() {
        return autoNumberCounter.next(this, delegates[12]);
    }

    /**
     * Default 100 under key "autoNumber"; accessed through index 13, not index 12.
     */
    private KoSharePrefs.Preference backingAutoNumberPref =
        pref(100, "autoNumber");

    /**
     * The default is 0, which puts the stored time more than a day in the past on first use.
     */
    private KoSharePrefs.Preference autoNumberTimePref = KoSharePrefs.pref$default(this, 0, null, 2, null);

    /**
     * Hands back the Preference object itself, cast to Integer, so callers read or write it
     * directly instead of getting a plain int.
     */
    public final KoSharePrefs.Preference<Integer> getStoreBgPref() {
        return (KoSharePrefs.Preference<Integer>) storeBg.getValue(this, delegates[17]);
    }

    /**
     * Key "store_bg" with default 0; mask 4 leaves the third argument at its default, and the true
     * flag is passed through to the library as given.
     */
    private KoSharePrefs.Preference storeBg = KoSharePrefs.preference$default(this, Integer.valueOf(0), "store_bg", null, true, 4, null);

    public final KoSharePrefs.Preference<Boolean> getShopOpenPref() {
        // Same pattern as getStoreBgPref, for a Boolean stored under "openSmallShop" with default
        // false.
        return (KoSharePrefs.Preference<Boolean>) shopOpen.getValue(this, delegates[18]);
    }

    private KoSharePrefs.Preference shopOpen = KoSharePrefs.preference$default(this, Boolean.valueOf(false), "openSmallShop", null, true, 4, null);

    public boolean isShowPrice() {
        // Read and written through index 19; false under key "counting_show_price" unless stored
        // otherwise.
        return (Boolean) showPricePref.getValue(this, delegates[19]);
    }

    public void setShowPrice(boolean value) {
        showPricePref.setValue(this, delegates[19], Boolean.valueOf(value));
    }

    private KoSharePrefs.Preference showPricePref = pref(false, "counting_show_price");

    private KoSharePrefs.Preference enableScalePref = KoSharePrefs.pref$default(
        this, false, null, 2, null);

    private KoSharePrefs.Preference scaleAutoConfirmPref = KoSharePrefs.pref$default(
        this, true, null, 2, null);

    /**
     * Static bridges give DailyNumberCounter access to the private getter and setter; the counter
     * calls the time bridges together with the number bridges.
     */
    public static final int readAutoNumberTime(MmrPrefs mmrPrefs) { return mmrPrefs.getAutoNumberTime(); }

    private int getAutoNumberTime() {
        return (Integer) autoNumberTimePref.getValue(this, delegates[14]);
    }

    public static final void writeAutoNumberTime(MmrPrefs mmrPrefs, int value) {
        mmrPrefs.setAutoNumberTime(value);
    }

    private void setAutoNumberTime(int value) {
        autoNumberTimePref.setValue(this, delegates[14], Integer.valueOf(value));
    }

    public static final int readBackingAutoNumber(MmrPrefs mmrPrefs) { return mmrPrefs.getBackingAutoNumber(); }

    private int getBackingAutoNumber() {
        return (Integer) backingAutoNumberPref.getValue(this, delegates[13]);
    }

    public static final void writeBackingAutoNumber(MmrPrefs mmrPrefs, int value) {
        mmrPrefs.setBackingAutoNumber(value);
    }

    /**
     * Writes through index 13, the same preference that readBackingAutoNumber reads.
     */
    private void setBackingAutoNumber(int value) {
        backingAutoNumberPref.setValue(this, delegates[13], Integer.valueOf(value));
    }
}
