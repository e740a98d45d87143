package com.melvaren.app.ui.guide;

import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import com.melvaren.app.util.DisplayUtils;

class GuideActivity$1 implements ViewPager.OnPageChangeListener {
   final GuideActivity activity;

   GuideActivity$1(GuideActivity activity) {
      this.activity = activity;
   }

   public void onPageScrollStateChanged(int state) {
   }

   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // The offset is interpolated across one 12dp step and rounded; for example, at position 1
      // with offset 0.5 the left margin is 12dp plus 6dp.
      int leftMargin = (int)(DisplayUtils.dpToPx(this.activity.mContext, 12.0F) * positionOffset + 0.5);
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.activity.selectedPointView.getLayoutParams();
      // The layout params are cast to RelativeLayout params, so the selected dot must sit inside a
      // RelativeLayout.
      lp.leftMargin = leftMargin + DisplayUtils.dpToPx(this.activity.mContext, 12.0F) * position;
      this.activity.selectedPointView.setLayoutParams(lp);
   }

   public void onPageSelected(int position) {
      // 最后一页时隐藏指示点，显示体验按钮
      if(position == this.activity.pages.length - 1) {
         this.activity.selectedPointView.setVisibility(8);
         this.activity.pointContainer.setVisibility(8);
         this.activity.experienceButton.setVisibility(0);
      } else {
         this.activity.selectedPointView.setVisibility(0);
         this.activity.pointContainer.setVisibility(0);
         this.activity.experienceButton.setVisibility(8);
      }

   }
}
