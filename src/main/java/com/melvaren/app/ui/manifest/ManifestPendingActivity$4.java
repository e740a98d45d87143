package com.melvaren.app.ui.manifest;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melvaren.lib.modservice.service.ManifestBinder;

class ManifestPendingActivity$4 implements ServiceConnection {
   final ManifestPendingActivity activity;

   ManifestPendingActivity$4(ManifestPendingActivity activity) {
      this.activity = activity;
   }

   public void onServiceConnected(ComponentName name, IBinder service) {
      this.activity.manifestService = ((ManifestBinder)service).getService();
      // The list is loaded first, then the menu, title and listeners are set up, then the list is
      // drawn, since all of them need the service.
      this.activity.manifests = this.activity.manifestService.getPendingManifests();
      this.activity.initData();
      this.activity.refreshList();
   }

   public void onServiceDisconnected(ComponentName name) {
      // Only the reference is cleared here; the list and adapter keep the last data shown.
      this.activity.manifestService = null;
   }
}
