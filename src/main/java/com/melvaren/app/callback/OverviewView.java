/*
 * A single callback that delivers the business overview model to a screen.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BizOverview;

/**
 * 概览接口调用。
 */
public interface OverviewView extends BaseView {
    void showOverview(BizOverview bizOverview);
}
