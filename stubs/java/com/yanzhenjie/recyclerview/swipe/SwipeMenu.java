/* Stand-in for SwipeRecyclerView 1.0.x (com.yanzhenjie.recyclerview.swipe): the items of one side's menu. */
package com.yanzhenjie.recyclerview.swipe;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final int direction;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu(int direction) {
        this.direction = direction;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    int getDirection() {
        return direction;
    }
}
