/*
 * Shows a three-page introductory pager with a dot indicator and, on the last page, a button that
 * opens the main screen. onCreate sets the layout, then finds the views and builds the dots,
 * attaches the adapter, and finally installs the listeners, which depend on the views already
 * being found. While the user swipes, the page listener slides the highlighted dot. When a page
 * settles, the listener swaps the dots for the button on the last page.
 */
package com.melvaren.app.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.util.DisplayUtils;
import com.melvaren.app.ui.main.MainActivity;

public class GuideActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuideActivity.class));
    }

    private ViewPager viewPager;

    BaseFragment[] pages;
    LinearLayout pointContainer;
    View selectedPointView;
    Button experienceButton;

    @Override
    protected String getPageName() {
        return "GuideActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();

        viewPager = (ViewPager) findViewById(R.id.guide_vp);
        pointContainer = (LinearLayout) findViewById(R.id.guide_point_container_ll);
        selectedPointView = findViewById(R.id.guide_selected_point_view);
        experienceButton = (Button) findViewById(R.id.guide_experience_btn);

        // Builds three 5dp dots. Every dot after the first gets a 12dp left margin, so the gap
        // appears only between dots.
        for (int index = 0; index < 3; index++) {
            View pointView = new View(mContext);
            pointView.setBackgroundResource(R.drawable.dot);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(mContext, 5.0F), DisplayUtils.dpToPx(mContext, 5.0F));
            if (index != 0) {
                lp.leftMargin = DisplayUtils.dpToPx(mContext, 12.0F);
            }
            pointContainer.addView(pointView, lp);
        }
    }

    @Override
    protected void initData() {
        super.initData();

        GuidePagerAdapter adapter = new GuidePagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        initViews();
        initData();
        setListeners();
    }

    protected void setListeners() {
        // Both listeners hold the activity and read its view fields directly, so this must run
        // after initViews.
        viewPager.setOnPageChangeListener(new GuidePageChangeListener(this));
        experienceButton.setOnClickListener(new ExperienceClickListener(this));
    }

    static class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        final GuideActivity activity;

        GuidePageChangeListener(GuideActivity activity) {
            this.activity = activity;
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The highlighted dot's margin is 12dp for each whole page plus 12dp scaled by the
            // scroll fraction, rounded by adding 0.5 before truncation. Example at 2 px per dp:
            // 12dp is 24px. On position 1 with offset 0.5, 24*0.5+0.5 = 12.5, which truncates to
            // 12; adding 24*1 gives 36px.
            int leftMargin = (int)(DisplayUtils.dpToPx(this.activity.mContext, 12.0F) * positionOffset + 0.5);
            // The cast requires the highlighted dot's parent in activity_guide to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.activity.selectedPointView.getLayoutParams();
            lp.leftMargin = leftMargin + DisplayUtils.dpToPx(this.activity.mContext, 12.0F) * position;
            this.activity.selectedPointView.setLayoutParams(lp);
        }

        public void onPageSelected(int position) {
            // 最后一页时隐藏指示点，显示体验按钮
            if(position == this.activity.pages.length - 1) {
                // 8 is View.GONE and 0 is View.VISIBLE. The last-page test reads pages.length, so
                // pages must be assigned before the first page change.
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

    static class ExperienceClickListener implements View.OnClickListener {
        final GuideActivity activity;

        ExperienceClickListener(GuideActivity activity) {
            this.activity = activity;
        }

        public void onClick(View view) {
            // Finishing after starting the main screen removes the guide from the back stack, so
            // Back does not return to it.
            MainActivity.start(this.activity.mContext);
            this.activity.finish();
        }
    }
}
