package com.melvaren.lib.common.http;

/**
 * 一次请求的应答: {status, code, desc, data} 及原始文本.
 * 调用方用 status/code/message/data/body 或 status/errorMessage/responseBody 读取同一份应答.
 */
public class RequestConfig {

    private String status;
    private int code;
    private String desc;
    private String data;
    private String body;        // 原始应答文本

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return desc;
    }

    public String getErrorMessage() {
        return desc;
    }

    public void setErrorMessage(String message) {
        desc = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getResponseBody() {
        return data;
    }

    /** 应答的 data; 应答不是 {status, code, desc, data} 时(如非200的应答)为原始文本 */
    public String getBody() {
        return data != null ? data : body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
