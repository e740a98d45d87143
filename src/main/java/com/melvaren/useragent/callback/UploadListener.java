package com.melvaren.useragent.callback;

public interface UploadListener {

    /**
     * 上传完毕时的回调
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    boolean onUploadFinished(boolean code, String msg);
}
