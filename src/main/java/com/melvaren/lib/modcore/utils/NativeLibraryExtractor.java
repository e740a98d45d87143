package com.melvaren.lib.modcore.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 从类路径资源加载本地库: 当 System.loadLibrary 找不到库时(例如在 JVM 上运行)使用。
 */
public class NativeLibraryExtractor {

    /**
     * 把资源中的库复制到一个新的临时文件并加载。每次都用新文件, 因为同一个库文件只能被一个
     * 类加载器加载。
     *
     * @param resourcePath 库在类路径中的绝对路径, 如 /com/melvaren/lib/modcore/libmodcore.so
     * @throws IOException 资源不存在或复制失败
     */
    public static void extract(String resourcePath) throws IOException {
        InputStream in = NativeLibraryExtractor.class.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IOException("找不到 " + resourcePath);
        }
        String name = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
        File file = File.createTempFile(name.replace(".so", "") + "-", ".so");
        file.deleteOnExit();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        System.load(file.getAbsolutePath());
    }
}
