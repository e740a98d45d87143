/*
 * Receives either a Category list or an error message; these arrive through separate callbacks.
 */
package com.melvaren.app.callback.printer;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Category;

import java.util.List;

public interface CategoryListView extends BaseView {
    void showError(String message);

    void showCategories(List<Category> categories);
}
