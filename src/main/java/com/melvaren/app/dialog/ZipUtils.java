package com.melvaren.app.dialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 功能描述: 压缩文件
 */
public class ZipUtils {

    /**
     * 把 srcPath (文件或目录) 压缩到 zipPath, 名字在 excludeNames 中的文件和目录不压缩.
     */
    public static void zipFiles(String srcPath, String zipPath, String[] excludeNames) throws IOException {
        File src = new File(srcPath);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            addEntry(out, src, src.getName(), Arrays.asList(excludeNames));
        } finally {
            out.close();
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String name, List<String> excludeNames) throws IOException {
        if (excludeNames.contains(file.getName())) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/" + child.getName(), excludeNames);
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }
}
