package com.melvaren.app.ui.manifest;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.ui.account.CheckoutActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;

class ManifestPendingActivity$2 implements SwipeMenuListView.OnMenuItemClickListener {
   final ManifestPendingActivity activity;

   ManifestPendingActivity$2(ManifestPendingActivity activity) {
      this.activity = activity;
   }

   public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
      boolean handled;
      // Clicks are not handled while the service is unbound.
      if(this.activity.manifestService == null) {
         handled = false;
      } else {
         // The row position indexes the manifests list directly, so the list must match what the
         // adapter shows.
         Manifest theManifest = (Manifest)this.activity.manifests.get(position);
         String theManifestId = theManifest.getId();
         SwipeMenuItem item = menu.getMenuItem(index);
         switch(item.getId()) {
         case 0:
            this.activity.manifestService.selectDraft(theManifestId);
            ChooseProductActivity.startWithType(this.activity.mContext, theManifest.getType());
            break;
         case 1:
            this.activity.manifestService.selectDraft(theManifestId);
            CheckoutActivity.start(this.activity.mContext);
            break;
         case 2:
            // After a delete the list is reloaded and redrawn; when no pending manifests remain,
            // the service is stopped.
            this.activity.manifestService.removeDraft(theManifestId);
            ToastUtils.show(this.activity, "删除成功");
            this.activity.manifests = this.activity.manifestService.getPendingManifests();
            this.activity.refreshList();
            if(this.activity.manifests == null || this.activity.manifests.size() == 0) {
               this.activity.manifestService.stopSelf();
            }
         }

         // The swipe menu is closed after any action, including a menu id none of the cases match.
         this.activity.listView.smoothCloseMenu();
         handled = true;
      }

      return handled;
   }
}
