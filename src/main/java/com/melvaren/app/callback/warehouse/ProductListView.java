/*
 * Product list contract: a LinkedHashMap of field strings that keeps insertion order, a product
 * list, and selection state as a flag plus a count.
 */
package com.melvaren.app.callback.warehouse;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Product;

import java.util.LinkedHashMap;
import java.util.List;

public interface ProductListView extends BaseView {

    void showProductFields(LinkedHashMap<String, String> fieldMap);

    void showProducts(List<Product> products);

    void showSelectionState(boolean hasSelection, int count);
}
