/*
 * View contract for a takeout binding list: refresh-aware list and error display, loading state
 * and clearing of all bindings.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;
import com.melvaren.useragent.bean.takeout.TakeoutBindBean;

import java.util.List;

public interface TakeoutBindView extends BaseView {
    void showBindList(boolean isRefresh, List<TakeoutBindBean> bindBeanList);
    void setBindLoading(boolean loading);
    void clearBindings();
    void showBindError(boolean isRefresh, String errorMessage);
}
