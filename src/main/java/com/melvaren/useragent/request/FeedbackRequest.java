/*
 * Sends user feedback by three independent routes: uploading a file to a project's uploads
 * endpoint, posting a plain data field to the feedback URL, and creating a labelled issue in the
 * project. Unlike the other request classes, it builds bare HttpClient instances instead of
 * calling createParams(). The upload and issue calls authenticate with a PRIVATE-TOKEN header
 * taken from projectToken.
 */
package com.melvaren.useragent.request;

import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;

import java.io.File;

/**
 * @Description 用户反馈信息相关的http请求类.
 */


public class FeedbackRequest extends RequestFactory {

    private static String projectToken = "YOUR_GITLAB_PRIVATE_TOKEN";

    /**
     * Gitlab上传文件.
     *
     * @param file 需要上传的文件.
     * @return 文件的markdown引用.
     */
    @Nullable
    public String uploadFile(File file) {

        HttpClient httpClient = new HttpClient();
        httpClient.addHeader("PRIVATE-TOKEN", projectToken);

        String result = null;
        response = httpClient.upload(ServerConfig.feedbackProjectUrl + "uploads", file, null);

        // Both 200 and 201 count as success. The raw body, not getData(), is parsed, and its
        // markdown value is returned. Any other code returns null.
        boolean isSuccess = response.getCode() == 201 || response.getCode() == 200;

        if (isSuccess) {
            JSONObject resultObj = JSON.parseObject(response.getBody());
            result = resultObj.getString("markdown");
        }

        return result;
    }

    /**
     * 发送反馈信息.
     *
     * @param data 信息内容.
     * @return 是否发送成功.
     */
    public boolean sendFeedback(String data) {

        HttpClient httpClient = new HttpClient();
        httpClient.setFormEncoded(true);
        // Encryption is switched off, so the data field is posted as plain form data.
        httpClient.setEncrypt(false);

        httpClient.putString("data", data);

        response = httpClient.post(ServerConfig.feedbackUrl);

        JSONObject result = JSON.parseObject(response.getBody());
        // A null parse result and a missing result key both count as failure.
        return result != null && result.getBooleanValue("result");
    }

    /**
     * 创建一个反馈的 issue.
     *
     * @param type        反馈类型.
     * @param versionName 版本名称.
     * @param title       标题.
     * @param description 描述内容.
     * @return 是否创建成功.
     */
    public boolean createIssue(String type, String versionName, String title, String description) {

        HttpClient httpClient = new HttpClient();
        httpClient.setFormEncoded(true);
        httpClient.setEncrypt(false);

        httpClient.addHeader("PRIVATE-TOKEN", projectToken);

        httpClient.putString("title", title);
        httpClient.putString("description", description);
        // The label joins type and version with a hyphen, e.g. type "bug" and version "2.1.0" give
        // "bug-2.1.0".
        httpClient.putString("labels", type + "-" + versionName);

        response = httpClient.post(ServerConfig.feedbackProjectUrl + "issues");

        return response.getCode() == 201 || response.getCode() == 200;
    }

}
