package com.melvaren.lib.modcore.utils;

import java.util.Locale;
import java.util.UUID;

/**
 * 业务数据的标识生成
 */
public class BusinessUtils {

    /**
     * @return 新的大写 uuid 字符串, 用作商品、单位、分类、规格等的唯一标识
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    /**
     * @return 新的正数 ID, 用作本地生成后再同步到服务器的行标识(如仓库ID)
     */
    public static long generateID() {
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }
}
