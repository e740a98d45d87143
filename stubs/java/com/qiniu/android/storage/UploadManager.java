/*
 * Stand-in for the Qiniu Android SDK (com.qiniu.android.storage): Qiniu's storage can't be had, so
 * the upload token that the app's image relay ({interHost}/service/qiniu, cmd=upload) hands out is
 * the URL of the stub server that keeps the file. put() POSTs the file's bytes there on its own
 * thread and calls the handler with the reply (status 200 and a JSON body means done).
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UploadManager {

    public void put(final File file, final String key, final String token,
                    final UpCompletionHandler handler, UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    String url = token + (token.contains("?") ? "&" : "?") + "key=" + URLEncoder.encode(key, "UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                        copy(in, out);
                    }
                    int code = conn.getResponseCode();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                        if (in != null) {
                            copy(in, body);
                        }
                    }
                    conn.disconnect();
                    String text = body.toString("UTF-8").trim();
                    if (text.startsWith("{")) {
                        response = new JSONObject(text);
                    }
                    info = new ResponseInfo(code, code == 200 ? null : text);
                } catch (Exception e) {
                    info = new ResponseInfo(-1, String.valueOf(e));
                }
                handler.complete(key, info, response);
            }
        }, "qiniu-upload").start();
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
