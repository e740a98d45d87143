package com.melvaren.lib.modservice.provider;

import android.content.Context;

import com.melvaren.lib.modcore.model.Category;

import io.reactivex.Observable;

/**
 * 商品分类
 */
public class CategoryProvider extends BaseProvider {

    public CategoryProvider(Context context) {
        super(context);
    }

    public Observable<Category[]> queryCategories() {
        return Observable.fromCallable(() -> read(manager -> {
            Category[] categories = manager.getCategoryService().queryCategories();
            return categories == null ? new Category[0] : categories;
        })).compose(applySchedulers());
    }
}
