/*
 * Presenter contract for takeout categories: delete by a list of checked item strings, insert by
 * name and id, and update using a link name, a remote id and a new name.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;

import java.util.List;

/**
 * Description:外卖平台商品分类Presenter接口
 */

public interface ITakeoutCategoryPresenter extends IPresenter {
    void deleteCategory(List<String> checkedItems);
    void insertCategory(String categoryName, String categoryId);
    void updateCategory(String linkName, String remoteId, String categoryName);
}
