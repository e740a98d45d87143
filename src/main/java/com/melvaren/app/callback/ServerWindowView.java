/*
 * A single callback that delivers service windows with an enabled flag and a permit string in one
 * call.
 */
package com.melvaren.app.callback;

import com.melvaren.useragent.bean.MMRSrvWindow;

import java.util.ArrayList;

/**
 * 服务窗口接口调用
 */

public interface ServerWindowView extends BaseView {
    void showServerWindows(boolean isEnable, String permit, ArrayList<MMRSrvWindow> serverWindows);
}
