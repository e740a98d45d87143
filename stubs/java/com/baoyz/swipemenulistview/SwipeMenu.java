/* Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): the items of one row's menu. */
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final Context context;
    private final List<SwipeMenuItem> menuItems = new ArrayList<>();
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }

    public SwipeMenuItem getMenuItem(int index) {
        return menuItems.get(index);
    }

    public int getViewType() {
        return viewType;
    }

    void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
