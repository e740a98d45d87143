/*
 * Callback reporting a clicked RecyclerView item with its adapter, view and position.
 */
package com.melvaren.app.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickCallback {
    
    void onItemClick(RecyclerView.Adapter adapter, View itemView, int position);
}
