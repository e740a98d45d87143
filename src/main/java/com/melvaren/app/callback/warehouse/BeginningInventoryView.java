/*
 * Single callback that delivers beginning inventory entries. The list is annotated NonNull, so
 * callers must pass a list, possibly empty, rather than null.
 */
package com.melvaren.app.callback.warehouse;

import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;

import java.util.List;

public interface BeginningInventoryView extends BaseView {

    /**
     * 展示期初库存
     */
    void showBeginningInventory(@NonNull List<BeginningInventoryInfo> beginningInventories);
}
