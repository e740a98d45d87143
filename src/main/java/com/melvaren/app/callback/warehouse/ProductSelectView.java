/*
 * Single callback that hands the implementer a Product list.
 */
package com.melvaren.app.callback.warehouse;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

public interface ProductSelectView extends BaseView {

    void showProductList(List<Product> products);
}
