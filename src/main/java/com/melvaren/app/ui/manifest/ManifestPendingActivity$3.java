package com.melvaren.app.ui.manifest;

import android.view.View;
import android.widget.AdapterView;

import com.melvaren.lib.modcore.model.Manifest;

class ManifestPendingActivity$3 implements AdapterView.OnItemClickListener {
   final ManifestPendingActivity activity;

   ManifestPendingActivity$3(ManifestPendingActivity activity) {
      this.activity = activity;
   }

   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The draft is selected in the service before the sale screen opens. This handler does not
      // check whether the service is bound.
      String theManifestId = ((Manifest)this.activity.manifests.get(position)).getId();
      this.activity.manifestService.selectDraft(theManifestId);
      SaleManifestActivity.start(this.activity.mContext);
   }
}
