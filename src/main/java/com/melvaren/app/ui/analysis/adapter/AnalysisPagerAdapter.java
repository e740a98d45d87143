/*
 * Supplies a fixed three-page pager in which every page is an AnalysisGridFragment. Each page is
 * built from the same shared arguments Bundle plus a mode number. That mode is picked from the
 * page index and the Bundle's analysis_type value.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melvaren.app.ui.analysis.histogram.AnalysisGridFragment;

/**
 * Description: 分析的ViewPager的Adapter
 */
public class AnalysisPagerAdapter extends FragmentPagerAdapter {

    private Bundle arguments;

    public AnalysisPagerAdapter(FragmentManager fm, Bundle arguments) {
        super(fm);
        this.arguments = arguments;
    }

    /**
     * Maps page and type to a mode. Types 4 and 5 share mode 4 on page 0, then type 4 gives 5 and
     * 6 and type 5 gives 7 and 8. Any other type gives 1, 2 and 3. Example: type 5 at position 2
     * yields 8, and a position outside 0–2 leaves mode 0.
     */
    @Override
    public Fragment getItem(int position) {
        // 根据分析类型和页码决定Fragment的显示模式
        int mode = 0;
        // Bundle.getInt returns 0 for a missing key, which lands in the default 1/2/3 branch.
        int type = arguments.getInt("analysis_type");
        switch (position) {
            case 0:
                if (type == 4 || type == 5) {
                    mode = 4;
                } else {
                    mode = 1;
                }
                break;
            case 1:
                if (type == 4) {
                    mode = 5;
                } else if (type == 5) {
                    mode = 7;
                } else {
                    mode = 2;
                }
                break;
            case 2:
                if (type == 4) {
                    mode = 6;
                } else if (type == 5) {
                    mode = 8;
                } else {
                    mode = 3;
                }
                break;
        }

        // The same Bundle reference goes to every page; only the mode differs.
        return AnalysisGridFragment.newInstance(arguments, mode);
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * The empty body skips FragmentPagerAdapter's own detach step, so a page moved out of range
     * keeps its fragment attached.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
