/*
 * Reverses an object array in place: Arrays.asList wraps the same array, so Collections.reverse on
 * the list swaps the array's own elements.
 */
package com.melvaren.app.dialog;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 功能描述: 提供对数组一些操作的工具
 */

public class ArrayUtils {

    /**
     * 反转数组
     */
    public static void reverse(@NonNull Object[] array) {
        List<Object> list = Arrays.asList(array);
        Collections.reverse(list);
    }
}
