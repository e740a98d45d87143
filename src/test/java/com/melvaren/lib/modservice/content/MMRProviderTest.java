package com.melvaren.lib.modservice.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's provider for &lt;package&gt;.provider.MMR hands product URIs to ProductProvider, which
 * stores them in the current store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MMRProviderTest {

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void insertedProductComesBackFromQuery() {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        ContentResolver resolver = context.getContentResolver();
        Uri products = ProviderContracts.Products.getProductsUri(context.getPackageName());
        Product product = new Product();
        product.name = "绿茶";

        Uri inserted = resolver.insert(products,
                ModelValues.toProductInventoryValues(product, new ArrayList<BeginningInventoryInfo>()));

        assertNotNull(inserted);
        Cursor cursor = resolver.query(products, null, null, null, null);
        List<Product> found = CursorModelParser.parseProducts(cursor);
        cursor.close();
        assertEquals(1, found.size());
        assertEquals("绿茶", found.get(0).name);
    }
}
