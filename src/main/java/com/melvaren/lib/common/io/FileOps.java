package com.melvaren.lib.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作: 复制、分割、重建、MD5
 */
public class FileOps {

    /**
     * @return 文件内容的 MD5, 小写十六进制; 读取失败时为空串
     */
    public static String computeMd5(File file) {
        MessageDigest digest = DigestUtils.md5();
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        return DigestUtils.toHex(digest.digest());
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(sourcePath);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out, Long.MAX_VALUE);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * 删除旧文件(若有)后建一个空文件
     *
     * @return 新文件已建好
     */
    public static boolean recreateFile(File file) {
        if (file.exists() && !file.delete()) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 把文件按 pieceSize 字节分成若干个文件(<文件名>.1, .2 ...), 放在原文件旁边
     *
     * @return 分割后的文件, 按顺序
     */
    public static List<File> splitFile(File file, int pieceSize) throws IOException {
        List<File> pieces = new ArrayList<>();
        InputStream in = new FileInputStream(file);
        try {
            long remaining = file.length();
            int index = 1;
            do {
                File piece = new File(file.getParentFile(), file.getName() + "." + index++);
                OutputStream out = new FileOutputStream(piece);
                try {
                    copy(in, out, Math.min(pieceSize, remaining));
                } finally {
                    out.close();
                }
                remaining -= pieceSize;
                pieces.add(piece);
            } while (remaining > 0);
        } finally {
            in.close();
        }
        return pieces;
    }

    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[65536];
        long left = limit;
        int n;
        while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
            out.write(buffer, 0, n);
            left -= n;
        }
    }
}
