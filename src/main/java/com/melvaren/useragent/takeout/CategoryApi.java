/*
 * Posts category changes for a book to the proxy provider server: adding, renaming and deleting
 * categories. Each request carries token and bid and is judged only by whether the reply code is
 * 10000. Each call stores its response in the inherited config field, replacing the previous one.
 */
package com.melvaren.useragent.takeout;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;

import java.util.List;

import org.json.JSONArray;

public class CategoryApi extends RequestFactory {

    public boolean addCategory(String token, String bid, String index, String newName) {
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        params.putString("index", index);
        // The new category's name and its index are both sent as strings, exactly as given.
        params.putString("newName", newName);
        String url = ServerConfig.proxyProviderUrl + "category/add";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            return true;
        }
        return false;
    }

    public boolean updateCategory(String token, String bid, String oldName, String newName, String index) {
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        // The category to change is picked by oldName, and newName and index are sent with it in
        // the same request.
        params.putString("oldName", oldName);
        params.putString("newName", newName);
        params.putString("index", index);
        String url = ServerConfig.proxyProviderUrl + "category/update";
        config = params.post(url);
        int code = config.getCode();
        if (10000 == code) {
            return true;
        }
        return false;
    }


    /**
     * Returns false on a non-10000 code or on any exception, including a null names list, which
     * fails in the loop before anything is posted.
     */
    public boolean deleteCategories(String token, String bid, List<String> names) {
        boolean result = false;
        HttpClient params = createParams();
        params.putString("token", token);
        params.putString("bid", bid);
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < names.size(); i++) {
                // Names are sent as one JSON array string, e.g. ["Soup","Rice"] for two names; an
                // empty list sends [].
                array.put(i,names.get(i));
            }
            String json = array.toString();
            params.putString("names", json);
            String url = ServerConfig.proxyProviderUrl + "category/delete";
            config = params.post(url);
            int code = config.getCode();
            if (10000 == code) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }


}
