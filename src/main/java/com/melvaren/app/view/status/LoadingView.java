package com.melvaren.app.view.status;

import com.melvaren.app.callback.BaseView;

/**
 * 描述: 显示数据加载中的视图
 */

public interface LoadingView extends BaseView {

    /**
     * 加载数据中
     * @param isLoading 是否正在加载数据
     */
    void setLoading(boolean isLoading);

}
