package com.melvaren.app.callback;

import android.support.annotation.NonNull;

import com.melvaren.lib.modservice.service.BroadcastResultService;

/**
 * 后台任务逻辑调用。
 */

public interface ServiceBindingView extends BaseView {
    /**
     * 绑定服务
     *
     * @param service 服务
     */
    void bindService(@NonNull BroadcastResultService service);
}
