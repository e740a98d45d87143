/*
 * Splits a URI's query into a key-to-value map after removing all spaces. Each "&" part maps its
 * key to its value. A part that does not split into exactly two pieces on "=" keeps its key with
 * an empty value. For example, "a=1&b&c=x=y" gives a→1, b→"" and c→"".
 */
package com.melvaren.lib.modservice.cursor;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UriQueryParser {

    public static Map<String, String> parseQueryParams(Uri uri) {
        Map<String, String> map = new HashMap<>();
        String query = uri.getQuery();
        if (query == null) {
            return map;
        }

        query = query.replace(" ", "");
        // A later duplicate key overwrites an earlier one.
        String[] params = query.split("&");
        if (params != null && params.length != 0) {
            for (String pairStr : params) {
                String[] pair = pairStr.split("=");
                // "a=" splits to just ["a"] because trailing empty strings are dropped, so it maps
                // a to "". "=v" has an empty key and is skipped.
                if (pair == null || pair.length != 2) {
                    if (pair != null && pair.length > 0 && !pair[0].isEmpty()) {
                        map.put(pair[0], "");
                    }

                } else if (!pair[0].isEmpty()) {
                    map.put(pair[0], pair[1]);
                }
            }


        }

        return map;
    }

}
