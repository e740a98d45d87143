package com.melvaren.lib.common.http;

/**
 * 请求的基类: 生成带有客户端信息的参数, 并保存最近一次的应答.
 */
public class RequestFactory {

    private static String appId = "";
    private static String clientVersion = "";
    private static String clientChannel = "";

    protected RequestConfig response;
    protected RequestConfig config;
    protected HttpClient requestClient;

    public static void setup(String appId, String clientVersion, String clientChannel) {
        RequestFactory.appId = appId;
        RequestFactory.clientVersion = clientVersion;
        RequestFactory.clientChannel = clientChannel;
    }

    public HttpClient createParams() {
        HttpClient client = new HttpClient();
        client.putString("appId", appId);
        client.putString("clientVersion", clientVersion);
        client.putString("clientChannel", clientChannel);
        return client;
    }

    /** 局域网内的请求(收银机之间), 超时较短 */
    public HttpClient createTimeoutParams() {
        HttpClient client = createParams();
        client.setConnectTimeout(5);
        client.setReadTimeout(10);
        return client;
    }

    public RequestConfig getError() {
        return response;
    }

    public RequestConfig getRequestConfig() {
        return response;
    }

    public RequestConfig getLastResponse() {
        return config;
    }
}
