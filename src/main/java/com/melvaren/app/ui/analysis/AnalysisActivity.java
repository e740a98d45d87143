/*
 * Hosts the shared sales statistics fragment full-screen in the container view. An instance is
 * created only when the container is empty, and lazyLoad is then called on whichever fragment is
 * in place.
 */
package com.melvaren.app.ui.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.main.AnalysisFragment;

/**
 * 销售统计界面
 */
public class AnalysisActivity extends BaseActivity {

    /**
     * 打开销售统计界面
     */
    public static void launch(Context context) {

        Intent intent = new Intent(context, AnalysisActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analysis);
        AnalysisFragment analysisFragment = (AnalysisFragment) getSupportFragmentManager()
                .findFragmentById(R.id.analysis_content_fl);
        // After a configuration change the fragment manager restores the fragment into the
        // container itself, so one is created and added only when none is found; adding it every
        // time would stack a second copy.
        if (analysisFragment == null) {
            analysisFragment = AnalysisFragment.newInstance(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.analysis_content_fl, analysisFragment);
            transaction.commit();
        }
        analysisFragment.lazyLoad();
    }
}
