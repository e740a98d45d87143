/*
 * A single callback that shows a list of units on a screen.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.Unit;

import java.util.List;

/**
 * 单位列表接口调用
 */

public interface UnitListView extends BaseView {
    void showUnits(List<Unit> units);
}
