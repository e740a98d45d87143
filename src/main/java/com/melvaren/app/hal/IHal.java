package com.melvaren.app.hal;

import android.content.Context;

/**
 * 描述 设备抽象
 */
public interface IHal {

    /**
     * 初始化设备服务
     */
    void init(Context context);
}
