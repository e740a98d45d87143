/*
 * Talks to a relay service, at the book's inter host plus "/service/qiniu", to get per-file upload
 * tokens and download URLs and to delete files, and uses the Qiniu UploadManager for the actual
 * transfer.
 * Each relay call posts token, bid, a cmd and a one-element keys array. A call succeeds only when
 * getStatus() is "success", and its payload in getData() is a JSON object keyed by file name.
 * Both upload methods fetch a token first; the synchronous one shares uploadedUrl and
 * uploadFinished with its completion callback and polls them. downloadFile stands apart and saves
 * any HTTP URL to disk.
 */
package com.melvaren.useragent.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QiniuFileManager extends RequestFactory {

    /**
     * Appended to ServerConfig.getBookInterHost() to form every relay endpoint used here.
     */
    private static String servicePath = "/service/qiniu";

    private String logTag = "QiniuRequest";

    /**
     * Written by the upload callback and read by uploadFile after polling; stays "" unless the
     * upload reports OK.
     */
    private volatile String uploadedUrl = "";

    /**
     * Reset to false before each synchronous upload and set true by the callback whether or not
     * the upload succeeded, which ends the polling loop.
     */
    private volatile boolean uploadFinished = false;

    /**
     * 请求空间上传文件的upload token
     * @param token 用户token
     * @param bookId 账本id
     * @param fileName 要上传的文件名
     * @return token
     */
    private String fetchUploadToken(String token, String bookId, final String fileName) {
        // 临时token
        String uploadToken = "";

        // With no auth host configured, no request is made and "" is returned, which callers take
        // as having no token.
        if (TextUtils.isEmpty(ServerConfig.getBookInterHost())) {
            return uploadToken;
        }

        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("bid", bookId);
        http.putString("cmd", "upload");
        JSONArray keysArr = new JSONArray();
        keysArr.add(fileName);
        http.putArray("keys", keysArr);

        // The payload maps each requested key to its token, so for fileName "a.jpg" the token is
        // the value stored under "a.jpg".
        RequestConfig config = http.post(ServerConfig.getBookInterHost() + servicePath);
        if (config != null && "success".equals(config.getStatus())) {
            uploadToken = JSONObject.parseObject(config.getData()).getString(fileName);
            // A payload lacking this file's key gives null; it becomes "" so callers need only an
            // emptiness check.
            if (uploadToken == null) {
                uploadToken = "";
            }
        }
        return uploadToken;
    }

    /**
     * 上传文件(同步等待上传结束)
     * @param token 用户token
     * @param bookId 账本id
     * @param filePath 要上传的文件
     * @param fileName 上传到网络后的文件名
     * @return 上传成功后的文件key, 失败返回空串
     */
    public String uploadFile(String token, String bookId, @NonNull File filePath, String fileName) {
        // 获取上传的token
        String uploadToken = fetchUploadToken(token, bookId, fileName);
        // Without a token no upload is attempted, and "" signals failure, the same value a failed
        // upload returns.
        if (TextUtils.isEmpty(uploadToken)) {
            return "";
        }

        // Both fields are reset so a previous call's result can neither end this wait early nor
        // leak into its return value.
        uploadFinished = false;
        uploadedUrl = "";
        UploadManager uploadManager = new UploadManager();

        uploadManager.put(filePath, fileName, uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info,
                                         org.json.JSONObject response) {
                        // Only an OK response records the key; on failure uploadedUrl keeps the ""
                        // set above.
                        if (info != null && info.isOK()) {
                            uploadedUrl = key;
                        }
                        // Set in every case so the loop below also exits after a failed upload.
                        uploadFinished = true;
                    }
                }, null);

        // Blocks the calling thread and checks once a second, so the return comes up to a second
        // after the callback fires; interrupts are swallowed and the wait goes on.
        while (!uploadFinished) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        return uploadedUrl;
    }

    /**
     * 获取图片下载路径
     * @param token 用户token
     * @param bookId 账本id
     * @param fileName 文件名
     */
    public String getDownloadUrl(String token, String bookId, String fileName, int width, int height) {
        String url = "";

        if (TextUtils.isEmpty(ServerConfig.getBookInterHost())) {
            return url;
        }

        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("cmd", "download");
        http.putString("bid", bookId);
        // Added only when both sizes are non-zero: width 200 and height 100 send
        // "imageView2/2/w/200/h/100", and a zero in either sends no parameter.
        if (width != 0 && height != 0) {
            http.putString("param", "imageView2/2/w/" + width + "/h/" + height);
        }

        JSONArray keysArr = new JSONArray();
        keysArr.add(fileName);
        http.putArray("keys", keysArr);

        RequestConfig config = http.post(ServerConfig.getBookInterHost() + servicePath);
        if (config != null && "success".equals(config.getStatus())) {
            // Parsed like an upload token: the value under fileName is the URL, or "" when it is
            // absent.
            url = JSONObject.parseObject(config.getData()).getString(fileName);
            if (url == null) {
                url = "";
            }
        }
        return url;
    }

    /**
     * 上传文件(异步)
     * @param token 用户token
     * @param bookId 账本id
     * @param filePath 要上传的文件
     * @param fileName 上传到网络后的文件名
     * @param completionHandler 服务器响应结果的回调
     */
    public void uploadFileAsync(String token, String bookId, @NonNull File filePath, String fileName, UpCompletionHandler completionHandler) {
        // 获取上传的token
        String uploadToken = fetchUploadToken(token, bookId, fileName);
        if (TextUtils.isEmpty(uploadToken)) {
            // On a token failure the handler is still called, with key "" and null info and
            // response, so handlers must cope with null info.
            completionHandler.complete("", null, null);
        } else {
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(filePath, fileName, uploadToken, completionHandler, null);
        }
    }

    /**
     * 下载图片
     * @param path 本地保存路径
     * @param url 网络图片的url
     */
    @Nullable
    public boolean downloadFile(String path, String url) {
        boolean result = false;

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Only status 200 writes a file; any other code logs and returns false.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                File file = new File(path);

                // Missing parent directories are created; if that fails, false is returned before
                // anything is written, and the finally block still disconnects.
                if (!file.exists()) {
                    String dirs = file.getParent();
                    File dirFile = new File(dirs);
                    if (!dirFile.exists() && !dirFile.mkdirs()) {
                        return false;
                    }
                }

                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    fos.flush();
                }
                fos.close();
                is.close();
                result = true;
            } else {
                Log.d(logTag, "网络图片请求失败");
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an I/O error, leaves result false.
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 删除文件
     * @param token 用户token
     * @param bookId 账本id
     * @param fileName 文件名
     * @return 删除结果
     */
    public boolean deleteFile(String token, String bookId, String fileName) {
        boolean result = false;
        if (TextUtils.isEmpty(ServerConfig.getBookInterHost())) {
            return false;
        }

        HttpClient http = createParams();
        http.putString("token", token);
        http.putString("bid", bookId);
        http.putString("cmd", "delete");
        JSONArray keysArr = new JSONArray();
        keysArr.add(fileName);
        http.putArray("keys", keysArr);

        RequestConfig config = http.post(ServerConfig.getBookInterHost() + servicePath);
        // Deletion counts as done only when the relay reports "success"; the payload is not
        // inspected.
        if (config != null && config.getStatus().equals("success")) {
            result = true;
        }

        return result;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

}
