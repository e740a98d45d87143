/*
 * Builds and reads the "column=?" parts of SQL selection strings: one joins column names into a
 * comma-separated placeholder list, the other pairs each placeholder's column with its argument
 * value, in order.
 */
package com.melvaren.lib.modservice.cursor;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sql相关参数方法
 */
public class SqlArgs {

    /**
     * Example: {"a", "b"} gives "a=?,b=?"; a null or empty array gives "".
     */
    public static String buildAssignmentList(String[] fields) {
        String result = "";

        if (fields == null) {
            return result;
        }

        StringBuilder sb = null;
        for (String field : fields) {
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append(",");
            }
            sb.append(field).append("=?");
        }
        if (sb != null) {
            result = sb.toString();
        }
        return result;
    }

    // 按顺序把 "列名=?" 中的列名与参数值对应起来
    public static JSONObject bindColumnValues(String columnStatement, String[] args) {
        JSONObject result = new JSONObject();

        if (TextUtils.isEmpty(columnStatement) || args == null) {
            return result;
        }

        Pattern pattern = Pattern.compile("(\\w+)\\s*=\\s*\\?");
        Matcher matcher = pattern.matcher(columnStatement);

        // Each argument takes the next col=? match in order. Arguments beyond the last match are
        // dropped, and matches without an argument are ignored. Example: "a = ? AND b=?" with
        // {"1", "2"} gives {"a":"1","b":"2"}.
        for (String value : args) {
            if (!matcher.find()) {
                break;
            }

            String column = matcher.group(1);
            try {
                result.put(column, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
