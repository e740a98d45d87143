package com.melvaren.useragent.storage;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 记录目录下最近使用的用户(或账本): 每个id一个 &lt;id&gt;.active 文件, 内容为使用时间
 */
public class UserDirectories {

    private static final String SUFFIX = ".active";

    @Nullable
    public static String getLatestUserId(String rootDir) {
        return getLatestUserId(rootDir, null);
    }

    /**
     * @param ids 候选id, null时为全部
     */
    @Nullable
    public static String getLatestUserId(String rootDir, @Nullable String[] ids) {
        File[] files = new File(rootDir).listFiles();
        if (files == null) {
            return null;
        }
        String latestId = null;
        long latestTime = -1;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith(SUFFIX)) {
                continue;
            }
            String id = name.substring(0, name.length() - SUFFIX.length());
            if (ids != null && !contains(ids, id)) {
                continue;
            }
            long time = readTime(file);
            if (time > latestTime) {
                latestTime = time;
                latestId = id;
            }
        }
        return latestId;
    }

    public static boolean markActive(String rootDir, String userId) {
        File dir = new File(rootDir);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, userId + SUFFIX))) {
            out.write(String.valueOf(System.currentTimeMillis()).getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean markUserActive(String userDir, String bookId) {
        return markActive(userDir, bookId);
    }

    public static boolean clearActive(String rootDir, String userId) {
        File file = new File(rootDir, userId + SUFFIX);
        return !file.exists() || file.delete();
    }

    private static boolean contains(String[] ids, String id) {
        for (String item : ids) {
            if (id.equals(item)) {
                return true;
            }
        }
        return false;
    }

    private static long readTime(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32];
            int length = in.read(buffer);
            return length > 0 ? Long.parseLong(new String(buffer, 0, length).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }
}
