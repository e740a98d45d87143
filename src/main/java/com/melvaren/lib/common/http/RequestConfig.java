package com.melvaren.lib.common.http;

/**
 * 一次请求的应答: {status, code, desc, data} 及原始文本.
 * 调用方用三组名字读取同一份应答:
 * appSecret/timeout/host/token/appKey, status/code/message/data/body, status/errorMessage/responseBody.
 */
public class RequestConfig {

    private String appSecret;   // status
    private int timeout;        // code
    private String host;        // desc
    private String token;       // data
    private String appKey;      // 原始应答文本

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getStatus() {
        return appSecret;
    }

    public int getCode() {
        return timeout;
    }

    public String getMessage() {
        return host;
    }

    public String getErrorMessage() {
        return host;
    }

    public void setErrorMessage(String message) {
        host = message;
    }

    public String getData() {
        return token;
    }

    public String getResponseBody() {
        return token;
    }

    /** 应答的 data; 应答不是 {status, code, desc, data} 时(如非200的应答)为原始文本 */
    public String getBody() {
        return token != null ? token : appKey;
    }
}
