package com.melvaren.app.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvaren.lib.modcore.model.SKUValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The SKU filter of the stock-picking screen (ChooseInventoryProductActivity.filterBySku) keeps a
 * product when its SKUs hold every chosen type and, for each, at least one chosen value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SkuBeanFilterTest {

    private static SKUValue value(String typeUuid, String valueUuid) {
        SKUValue v = new SKUValue(typeUuid, valueUuid);
        v.setSkuValueUUID(valueUuid);
        return v;
    }

    @Test
    public void productMatchesOnlyWhenEveryChosenTypeHasACommonValue() {
        SkuBean product = SkuBean.newSkuBean(Arrays.asList(
                value("COLOR", "RED"), value("COLOR", "BLUE"), value("SIZE", "S"), value("SIZE", "M")));

        assertTrue(product.containAtLeastOneCombo(SkuBean.newSkuBean(Arrays.asList(
                value("COLOR", "RED"), value("COLOR", "GREEN")))));
        assertTrue(product.containAtLeastOneCombo(SkuBean.newSkuBean(Arrays.asList(
                value("COLOR", "BLUE"), value("SIZE", "M")))));
        // a chosen value the product lacks
        assertFalse(product.containAtLeastOneCombo(SkuBean.newSkuBean(Arrays.asList(
                value("COLOR", "GREEN")))));
        // one type matches, the other does not
        assertFalse(product.containAtLeastOneCombo(SkuBean.newSkuBean(Arrays.asList(
                value("COLOR", "RED"), value("SIZE", "XL")))));
        // a chosen type the product does not have at all
        assertFalse(product.containAtLeastOneCombo(SkuBean.newSkuBean(Arrays.asList(
                value("COLOR", "RED"), value("WEIGHT", "1KG")))));
    }
}
