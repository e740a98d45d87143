/*
 * Tag view contract: products, a LinkedHashMap of fields that keeps insertion order, a plain Map
 * of tags with no declared order, and a list of tag names.
 */
package com.melvaren.app.callback.warehouse;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Product;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface ProductTagView extends BaseView {

    void showProductItems(List<Product> products);

    void showProductFields(LinkedHashMap<String, String> fields);

    void showTags(Map<String, String> tags);

    void showTagNames(List<String> tagNames);
}
