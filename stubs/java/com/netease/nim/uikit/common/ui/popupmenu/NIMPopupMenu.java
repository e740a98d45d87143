/* Stand-in for the NetEase IM UI kit (com.netease.nim.uikit.common.ui.popupmenu): a popup menu over a list of items. */
package com.netease.nim.uikit.common.ui.popupmenu;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

public class NIMPopupMenu {

    public interface MenuItemClickListener {
        void onItemClick(PopupMenuItem item);
    }

    private final Context context;
    private final List<PopupMenuItem> items;
    private final MenuItemClickListener listener;

    public NIMPopupMenu(Context context, List<PopupMenuItem> items, MenuItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void notifyData() {
    }

    public void show(View anchor) {
        PopupMenu menu = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            menu.getMenu().add(0, i, i, items.get(i).getTitle());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                listener.onItemClick(items.get(menuItem.getItemId()));
                return true;
            }
        });
        menu.show();
    }
}
