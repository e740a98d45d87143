package com.melvaren.useragent.callback;

/**
 * 上传监听器
 */
public interface UploadCallback {

    /**
     * 上传即将开始
     */
    void onUploadStarted();

    /**
     * 上传结束后要处理的内容
     * @param success 是否上传成功
     * @param reason 失败原因
     * @param exceptionCode 扩展码
     */
    boolean onUploadHandled(boolean success, String reason, String exceptionCode);

    /**
     * 上传异常时的回调
     */
    void onUploadCancelled();

    /**
     * 全部上传完毕时的回调
     */
    void onUploadFinished();

}
