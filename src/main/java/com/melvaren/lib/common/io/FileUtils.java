package com.melvaren.lib.common.io;

import android.os.Environment;

import java.io.File;

/**
 * 缓存文件
 */
public class FileUtils {

    /**
     * 在外部存储的 <appDir>/<type>/ 下建一个以当前时间命名的新文件
     *
     * @return 新文件; 目录建不起来时仍返回该路径
     */
    public static File createCacheFile(String appDir, String type) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), appDir), type);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String suffix = Environment.DIRECTORY_PICTURES.equals(type) ? ".jpg" : "";
        return new File(dir, System.currentTimeMillis() + suffix);
    }
}
