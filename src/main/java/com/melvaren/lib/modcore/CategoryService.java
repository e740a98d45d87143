/*
 * Stores categories through native code. Each method passes the path fixed at construction,
 * together with its argument, to a private native method. Category objects are handed to native
 * code whole rather than flattened into fields.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.Category;

/**
 * 这个类提供了分类相关操作的方法
 *
 */
public class CategoryService {

    public CategoryService(String dbPath) {

        // Only null or empty paths are rejected, with RuntimeException.
        if (dbPath == null || dbPath.length() == 0)
            throw new RuntimeException("Invalid databasePath");
        this.databasePath = dbPath;
    }

    /**
     * 添加单个分类
     *
     * @param category 分类
     * @return 错误码，0为正常，非0为错误
     */
    public int insertCategory(Category category) {
        // The single-object and array inserts share the native name addCategory; the argument
        // type, Category or Category[], selects the overload.
        return addCategory(databasePath, category);
    }

    /**
     * 添加多个分类
     *
     * @param categories 分类数组
     * @return 错误码，0为正常，非0为错误
     */
    public int insertCategories(Category[] categories) {
        return addCategory(databasePath, categories);
    }

    /**
     * 删除指定分类
     *
     * @param uuid 分类id
     * @return 错误码，0为正常，非0为错误
     */
    public int removeCategory(String uuid) {

        return deleteCategory(databasePath, uuid);
    }

    /**
     * 更新单个分类
     *
     * @param category 分类信息
     * @return 错误码，0为正常，非0为错误
     */
    public int modifyCategory(Category category) {

        return updateCategory(databasePath, category);
    }

    /**
     * 获取所有的分类列表（数组）
     *
     * @return 分类数组
     */
    public Category[] queryCategories() {

        return queryCategory(databasePath);
    }

    /**
     * 判断分类是不是可以删除
     *
     * @param uuid 分类id
     * @return true if 该分类可以删除，false else
     */
    public boolean isCategoryDeletable(String uuid) {
        // removeCategory does not call this check itself, so a caller that needs the check must
        // call this method first.
        return isCategoryCanBeDeleted(databasePath, uuid);
    }

    private String databasePath = null;

    private native int addCategory(String databasePath, Category category);

    private native int addCategory(String databasePath, Category[] category);

    private native int deleteCategory(String databasePath, String uuid);

    private native int updateCategory(String databasePath, Category category);

    private native Category[] queryCategory(String databasePath);

    private native boolean isCategoryCanBeDeleted(String databasePath, String uuid);
}
