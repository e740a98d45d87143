/*
 * Runs an embedded NanoHTTPD server on a fixed port and turns each HTTP request into a call on the
 * package-level RequestHandler service. serve passes the session to the private dispatcher, which
 * merges uploaded file contents and query or form parameters into one string map. handleRequest
 * then checks the version and decrypts the data parameter with the client's key. It parses the
 * result as JSON and wraps the service's answer in a JSON envelope. Every outcome, errors
 * included, goes out as HTTP 200 text/plain.
 */
package com.melvaren.lib.webserver;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.crypto.AesCrypto;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

/**
 * 接口
 */
class ApiServer extends NanoHTTPD {

    /**
     * Read only by the constructor's super call, so a new value takes effect only for servers
     * built afterwards.
     */
    static int port = 6688;
    /**
     * Fully qualified because the private inner class below is also named RequestHandler and
     * shadows the package-level class inside ApiServer; this field is the business service, while
     * handler is the dispatcher.
     */
    private com.melvaren.lib.webserver.RequestHandler service;
    private RequestHandler handler;

    ApiServer(@NonNull Context context) {
        super(port);
        handler = new RequestHandler();
        service = new com.melvaren.lib.webserver.RequestHandler(context);
    }

    @Override
    public Response serve(IHTTPSession session) {
        return handler.handle(session);
    }

    /**
     * 请求处理分发中心
     */
    private class RequestHandler {

        /**
         * Builds one flat parameter map: a value read from an uploaded file wins over a query or
         * form parameter of the same name, and a parameter with several values keeps only its
         * first.
         */
        public Response handle(IHTTPSession session) {

            String url = session.getUri();
            Map<String, String> files = new HashMap<>();
            Map<String, String> parameters;

            try {

                // 得到上传文件列表
                session.parseBody(files);

                // 替换文件key为其内容
                Set<String> keys = files.keySet();
                // Every entry except postData holds the path of a temporary upload file, which is
                // read in 1024-char chunks and then replaced in the map by the file's text;
                // overwriting an existing key's value is not a structural change, so this keySet
                // loop is not disturbed.
                for (String key : keys) {
                    if ("postData".equals(key)) {  // 原始请求体文本，不是文件路径
                        continue;
                    }
                    String path = files.get(key);
                    FileReader reader = new FileReader(path);
                    StringBuilder stringBuilder = new StringBuilder();

                    try {
                        char[] buffer = new char[1024];
                        int count;
                        while ((count = reader.read(buffer)) > 0) {
                            stringBuilder.append(buffer, 0, count);
                        }
                    } finally {
                        reader.close();
                    }
                    files.put(key, stringBuilder.toString());
                }

            } catch (IOException e) {
                // A failure reading an upload gives code 20005; a failure parsing the body gives
                // 20001.
                return errorResponse(20005, e.getMessage());
            } catch (ResponseException exception) {
                return errorResponse(20001, exception.getMessage());
            }

            // 上传的文件中没有的，额外添加
            parameters = new HashMap<>(files);
            Set<String> sessionParamKeys = session.getParameters().keySet();
            for (String key : sessionParamKeys) {
                if (!parameters.containsKey(key)) {  // 跳过上传了的文件
                    List<String> value = session.getParameters().get(key);
                    if (!value.isEmpty()) {
                        parameters.put(key, value.get(0));
                    }
                }
            }

            return handleRequest(url, parameters);
        }
    }

    /**
     * Failures still use HTTP status 200, so clients must check status and code in the body; data
     * is an empty string here instead of an object.
     */
    private Response errorResponse(int errorCode, String errDesc) {
        JSONObject result = new JSONObject();
        result.put("status", "failure");
        result.put("code", errorCode);
        result.put("desc", errDesc);
        result.put("data", "");
        return newFixedLengthResponse(Response.Status.OK, "text/plain", result.toString());
    }

    private Response successResponse(JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("status", "success");
        result.put("code", 10000);
        result.put("desc", "success");
        result.put("data", data);
        return newFixedLengthResponse(Response.Status.OK, "text/plain", result.toString());
    }

    /**
     * method is the raw request URI, passed unchanged to the service as the operation name.
     */
    private Response handleRequest(String method, Map<String, String> parameters) {
        String version = parameters.get("v");
        // Requires an exact match, so a missing v (null) and any value other than the current one
        // are both rejected with 20003.
        if (!AesCrypto.getVersion().equals(version)) {
            return errorResponse(20003, "版本过低，请升级");
        }

        // 获取对称加密key
        String key = parameters.get("key");

        if (TextUtils.isEmpty(key)) {
            return errorResponse(20001, "非法参数!");
        }

        // 解密数据data
        String dataStr = parameters.get("data");
        // The payload is decrypted with the key sent in the same request; the empty-key check
        // above must run first.
        String data = AesCrypto.decrypt(dataStr, key);
        JSONObject json = JSONObject.parseObject(data);

        Object value = service.handleRequest(method, json);
        // The service signals errors by returning a String and success by returning a JSONObject;
        // any other type is reported through its toString with code 20000.
        if (value instanceof String) {  // 返回了一个string的error描述
            return errorResponse(20000, (String) value);
        } else if (value instanceof JSONObject) {
            return successResponse((JSONObject) value);
        } else {
            return errorResponse(20000, "异常返回:" + value.toString());
        }
    }
}
