/*
 * Shows a histogram of an AnalysisBean passed in through the fragment arguments. When no bean was
 * supplied, it falls back to an empty one built by AnalysisBean.createEmptyBeans(15). newInstance
 * stores the bean under the "analysis_bean" key, and onCreateView reads it back through
 * onDateClick before handing it to the view.
 */
package com.melvaren.app.ui.analysis.histogram;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.resources.main.AppResources;
import com.melvaren.app.widget.analysis.AnalysisBean;
import com.melvaren.app.widget.analysis.AnalysisHistogramView;

public class AnalysisHistogramFragment extends BaseFragment {

    private View contentView;
    private AnalysisHistogramView histogramView;

    private AnalysisBean analysisBean;

    /**
     * Use this factory rather than the constructor, so the bean travels in the arguments Bundle
     * that the framework keeps when it recreates the fragment.
     */
    public static AnalysisHistogramFragment newInstance(AnalysisBean bean) {
        Bundle args = new Bundle();
        AnalysisHistogramFragment fragment = new AnalysisHistogramFragment();
        args.putParcelable("analysis_bean", bean);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the bean under the same key that newInstance wrote, and leaves analysisBean unchanged
     * when no arguments are set.
     */
    private void onDateClick() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            analysisBean = arguments.getParcelable("analysis_bean");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(AppResources.LayoutRes.fragment_analysis_histogram, container, false);
        histogramView = ((AnalysisHistogramView) contentView.findViewById(AppResources.IdRes.analysis_histogram_view));
        // This must run before the null check below, because it is what fills analysisBean.
        onDateClick();
        if (analysisBean == null) {
            analysisBean = AnalysisBean.createEmptyBeans(15);
        }
        histogramView.setAnalysisBeans(analysisBean);
        return contentView;
    }
}
