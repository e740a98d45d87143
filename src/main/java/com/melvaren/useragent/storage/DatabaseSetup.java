package com.melvaren.useragent.storage;

import android.content.Context;

import com.melvaren.lib.modcore.ServiceManager;

import java.io.File;

/**
 * 准备账本数据库: 建立或升级到当前版本
 */
public class DatabaseSetup {

    /**
     * 新建一个空账本数据库(连接账本时作为同步的起点)
     */
    public static boolean prepareEmptyDatabase(Context context, File file, int sourceType) {
        if (file.exists() && !file.delete()) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return ServiceManager.verifyDatabase(file.getAbsolutePath(), sourceType);
    }

    /**
     * 建立账本数据库或将已有的升级到当前版本
     */
    public static boolean prepareDatabase(Context context, File file, int sourceType) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        return ServiceManager.verifyDatabase(file.getAbsolutePath(), sourceType);
    }
}
