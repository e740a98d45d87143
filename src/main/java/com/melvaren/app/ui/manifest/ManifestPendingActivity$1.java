package com.melvaren.app.ui.manifest;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.util.DisplayUtils;

class ManifestPendingActivity$1 implements SwipeMenuCreator {
   final ManifestPendingActivity activity;

   ManifestPendingActivity$1(ManifestPendingActivity activity) {
      this.activity = activity;
   }

   public void create(SwipeMenu menu) {
      switch(menu.getViewType()) {
      case 1:
         SwipeMenuItem deleteItem = new SwipeMenuItem(this.activity);
         deleteItem.setBackground(R.color.x_dark_gray);
         // All three items are 70dp wide with the same background. The integer passed to setId() is
         // the action id the click handler switches on: 2 deletes, 0 continues adding, 1 checks
         // out.
         deleteItem.setWidth(DisplayUtils.dpToPx(this.activity, 70.0F));
         deleteItem.setIcon(R.drawable.pending_more_open_delete);
         deleteItem.setId(2);
         menu.addMenuItem(deleteItem);
         SwipeMenuItem addItem = new SwipeMenuItem(this.activity);
         addItem.setBackground(R.color.x_dark_gray);
         addItem.setWidth(DisplayUtils.dpToPx(this.activity, 70.0F));
         addItem.setTitle("继续添加");
         addItem.setIcon(R.drawable.pending_more_open_add);
         addItem.setId(0);
         menu.addMenuItem(addItem);
         SwipeMenuItem checkoutItem = new SwipeMenuItem(this.activity);
         checkoutItem.setBackground(R.color.x_dark_gray);
         checkoutItem.setWidth(DisplayUtils.dpToPx(this.activity, 70.0F));
         checkoutItem.setTitle("结账");
         checkoutItem.setIcon(R.drawable.pending_more_open_checkout);
         checkoutItem.setId(1);
         menu.addMenuItem(checkoutItem);
      // Any other menu type falls through to here and gets no items.
      default:
      }
   }
}
