/*
 * Shows onboarding pages in a ViewPager above a row of page dots, sliding a separate highlight dot
 * as the user swipes. initViews builds the dots, initData attaches GuidePagerAdapter, and
 * setListeners ties scrolling to the highlight position and page selection to the final-page
 * button. That button opens MainActivity and closes this screen.
 */
package com.melvaren.app.jinchuhuo.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.base.BaseFragment;
import com.melvaren.app.jinchuhuo.common.util.DensityUtils;
import com.melvaren.app.jinchuhuo.ui.main.MainActivity;

public class GuideActivity extends BaseActivity {

    private ViewPager viewPager;

    LinearLayout pointContainer;
    View selectedPointView;
    Button experienceButton;

    BaseFragment[] pages;

    public static void start(Context context) {
        Intent starter = new Intent(context, GuideActivity.class);
        context.startActivity(starter);
    }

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

        // Builds three dots, each 5 dp square. Every dot after the first gets a 12 dp left margin.
        for (int i = 0; i < 3; i++) {
            final View pointView = new View(activity);
            pointView.setBackgroundResource(R.drawable.dot);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(activity, 5.0F), DensityUtils.dpToPx(activity, 5.0F));
            if (i != 0) {
                layoutParams.leftMargin = DensityUtils.dpToPx(activity, 12.0F);
            }
            pointContainer.addView(pointView, layoutParams);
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
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The highlight's left margin is 12 dp per page plus the rounded fraction of the
                // current swipe. For example, with 12 dp = 36 px, position 1 and offset 0.5 give
                // (int)(18.0 + 0.5) = 18, plus 36, for a margin of 54 px.
                int margin = (int) (DensityUtils.dpToPx(activity, 12.0F) * positionOffset + 0.5);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedPointView.getLayoutParams();
                layoutParams.leftMargin = margin + DensityUtils.dpToPx(activity, 12.0F) * position;
                selectedPointView.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageSelected(int position) {
                // On the last page the dots give way to the button; any other page brings the dots
                // back and hides the button.
                if (position == pages.length - 1) {
                    selectedPointView.setVisibility(View.GONE);
                    pointContainer.setVisibility(View.GONE);
                    experienceButton.setVisibility(View.VISIBLE);
                } else {
                    selectedPointView.setVisibility(View.VISIBLE);
                    pointContainer.setVisibility(View.VISIBLE);
                    experienceButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        experienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.start(activity);
                // Finishing removes the guide, so pressing back on the main screen does not return
                // to it.
                finish();
            }
        });
    }
}
