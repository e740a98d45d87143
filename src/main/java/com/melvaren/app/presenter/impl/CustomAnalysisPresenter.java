package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.CustomReportSummaryView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICustomAnalysisPresenter;
import com.melvaren.lib.modcore.model.CustomReport;
import com.melvaren.lib.modcore.model.CustomReportSummary;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * 自定义查询: 时间段内的汇总与各客户的报表, 由 CalculateProvider 的 calculate/customSummary 提供.
 */
public class CustomAnalysisPresenter extends AbsPresenter implements ICustomAnalysisPresenter {

    private CustomReportSummaryView mView;

    public CustomAnalysisPresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof CustomReportSummaryView) {
            mView = (CustomReportSummaryView) view;
        }
    }

    @Override
    public void loadCustomReportSummary(final long startTime, final long endTime) {
        final Uri uri = Uri.parse(ProviderContracts.Reports.getUri(mContext.getPackageName()) + "calculate/customSummary");
        Observable.fromCallable(() -> {
            Object[] result = {new CustomReportSummary(), new ArrayList<CustomReport>()};
            Cursor cursor = mContext.getContentResolver().query(uri, null, "",
                    new String[]{String.valueOf(startTime), String.valueOf(endTime)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result[0] = JSON.parseObject(cursor.getString(cursor.getColumnIndex("customReportSummary")), CustomReportSummary.class);
                        result[1] = JSON.parseArray(cursor.getString(cursor.getColumnIndex("customReport")), CustomReport.class);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }).compose(applySchedulers()).compose(bindToPresenter()).subscribe(result -> {
            if (mView != null) {
                mView.showReport((CustomReportSummary) result[0], (List<CustomReport>) result[1]);
            }
        }, throwable -> {
            if (mView != null) {
                mView.showReport(new CustomReportSummary(), new ArrayList<CustomReport>());
            }
        });
    }
}
