package com.melvaren.app.ui.guide;

import android.view.View;

import com.melvaren.app.ui.main.MainActivity;

class GuideActivity$2 implements View.OnClickListener {
   final GuideActivity activity;

   GuideActivity$2(GuideActivity activity) {
      this.activity = activity;
   }

   public void onClick(View view) {
      // Opening the main screen and then finishing keeps the guide out of the back stack.
      MainActivity.start(this.activity.mContext);
      this.activity.finish();
   }
}
