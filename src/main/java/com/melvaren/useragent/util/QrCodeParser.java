/*
 * Builds and reads QR code URLs that carry an encrypted JSON payload. signPayload adds an expiry
 * time and a random uuid to the JSON and encrypts it with a fresh key. It then appends
 * version|key+ciphertext, URL-encoded, to the base URL, and the build methods add plain query
 * parameters such as action. When reading, getQrPayload pulls out the qr parameter and
 * decodePayload splits and decrypts it. On failure it falls back to an empty JSON object, so opt
 * lookups yield empty values instead of throwing.
 */
package com.melvaren.useragent.util;

import android.net.Uri;
import android.text.TextUtils;

import com.melvaren.lib.common.crypto.AesCrypto;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeParser {

    /**
     * Used both when building URLs and by isQrUrl, so changing it through setBaseUrl affects both.
     */
    private static String baseUrl = "http://www.qrshop.example/?qr=";

    /**
     * Besides the encrypted uid, bid and role_uuid, appends three parameters in clear: bid, the
     * current book name as bn (empty if there is no book info) and the user's display name as
     * from. Returns an empty string when JSON building fails.
     */
    public static String buildBookQrUrl(ServiceManager manager, UserInfo user, String bookId) {
        String url = "";
        try {
            String role = manager.getPermissionService().findRoleByUserId(user.getUserId()).roleUUID;
            JSONObject object = new JSONObject();
            object.put("uid", user.getUserId());
            object.put("bid", bookId);
            object.put("role_uuid", role);
            url = signPayload(object);
            BookInfoService infoService = manager.getBookInfoService();
            String shopName = "";
            if (infoService != null) {
                BookInfo info = infoService.getBookInfo();
                if (info != null) {
                    shopName = info.getBookName();
                }
            }
            url += "&bid=" + Uri.encode(bookId);
            url += "&bn=" + Uri.encode(shopName);
            url += "&from=" + Uri.encode(user.getDisplayName());
        } catch (JSONException e) {
            e.printStackTrace();
            url = "";
        }
        return url;
    }

    private static String signPayload(JSONObject object) throws JSONException {
        String url = baseUrl;
        // The expiry is two minutes ahead, in seconds. A code built at 1000 s gets time 1120, and
        // isQrValid accepts it only while the current second is below 1120.
        long timestamp = System.currentTimeMillis() / 1000 + 2 * 60;
        String uuid = ServiceManager.generateUUID();
        object.put("time", timestamp);
        object.put("uuid", uuid);
        String key = AesCrypto.newRequestId();
        String message = AesCrypto.encrypt(object.toString(), key);
        // The key travels in front of the ciphertext; decodePayload relies on this when it takes
        // the 16 characters after the separator.
        url += Uri.encode(AesCrypto.getVersion() + "|" + key + message);
        return url;
    }

    public static void setBaseUrl(String baseUrl) {
        QrCodeParser.baseUrl = baseUrl;
    }

    public static boolean isQrUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains(baseUrl);
    }

    public static String getQrAction(String qrCode) {
        Uri uri = Uri.parse(qrCode);
        return uri.getQueryParameter("action");
    }

    public static boolean isQrValid(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            return false;
        }

        JSONObject object = decodePayload(qrCode);

        String uuid = object.optString("uuid");
        // A payload without a uuid, including any that failed to decode, is rejected before the
        // time check.
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        long time = object.optLong("time");
        return System.currentTimeMillis() / 1000 < time;
    }

    public static String getQrPayload(String qrCode) {
        Uri uri = Uri.parse(qrCode);
        return uri.getQueryParameter("qr");
    }

    public static String getBookIdFromQr(String qrPayload) {
        JSONObject object = decodePayload(qrPayload);
        return object.optString("bid");
    }

    public static String getUuidFromQr(String qrPayload) {
        JSONObject object = decodePayload(qrPayload);
        return object.optString("uuid");
    }

    public static String buildAuthorizeQrUrl(String userId) {
        String url = "";
        try {
            JSONObject object = new JSONObject();
            object.put("uid", userId);
            url = signPayload(object);
            url += String.format("&%s=%s", "action", "authorize");
        } catch (JSONException ignore) {
        }
        return url;
    }

    private static JSONObject decodePayload(String qrCode) {
        qrCode = Uri.decode(qrCode);
        // 格式：版本|16位密钥+密文
        int index = qrCode.indexOf("|");
        // Needs the separator plus at least 16 key characters. For a decoded string starting 1|,
        // the index is 1, so the length must reach 18; otherwise an empty object is returned.
        if (index < 0 || qrCode.length() < index + 17) {
            return new JSONObject();
        }
        String key = qrCode.substring(index + 1, index + 17);
        String message = qrCode.substring(index + 17);
        String decrypted = AesCrypto.decrypt(message, key);
        JSONObject object;
        try {
            object = new JSONObject(decrypted);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    public static String buildBookLoginQrUrl(String bookId) {
        String url = "";
        try {
            JSONObject object = new JSONObject();
            object.put("bid", bookId);
            url = signPayload(object);
            url += String.format("&%s=%s", "action", "bmlogin");
        } catch (JSONException e) {
            e.printStackTrace();
            url = "";
        }
        return url;
    }

}
