package com.melvaren.app.ui.manifest;

import com.baoyz.swipemenulistview.b;
import com.baoyz.swipemenulistview.d;
import com.baoyz.swipemenulistview.e;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.util.DisplayUtils;

class ManifestPendingActivity$1 implements d {
   final ManifestPendingActivity activity;

   ManifestPendingActivity$1(ManifestPendingActivity activity) {
      this.activity = activity;
   }

   public void a(b menu) {
      switch(menu.c()) {
      case 1:
         e deleteItem = new e(this.activity);
         deleteItem.e(R.color.x_dark_gray);
         // All three items are 70dp wide with the same background. The integer passed to a() is
         // the action id the click handler switches on: 2 deletes, 0 continues adding, 1 checks
         // out.
         deleteItem.f(DisplayUtils.dpToPx(this.activity, 70.0F));
         deleteItem.d(R.drawable.pending_more_open_delete);
         deleteItem.a(2);
         menu.a(deleteItem);
         e addItem = new e(this.activity);
         addItem.e(R.color.x_dark_gray);
         addItem.f(DisplayUtils.dpToPx(this.activity, 70.0F));
         addItem.a("继续添加");
         addItem.d(R.drawable.pending_more_open_add);
         addItem.a(0);
         menu.a(addItem);
         e checkoutItem = new e(this.activity);
         checkoutItem.e(R.color.x_dark_gray);
         checkoutItem.f(DisplayUtils.dpToPx(this.activity, 70.0F));
         checkoutItem.a("结账");
         checkoutItem.d(R.drawable.pending_more_open_checkout);
         checkoutItem.a(1);
         menu.a(checkoutItem);
      // Any other menu type falls through to here and gets no items.
      default:
      }
   }
}
