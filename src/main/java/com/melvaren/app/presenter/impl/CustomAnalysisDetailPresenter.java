package com.melvaren.app.presenter.impl;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.CustomReportView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.ICustomAnalysisDetailPresenter;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.util.ArrayList;

import io.reactivex.Observable;

/**
 * 自定义查询的客户明细: 销售与退货的单据, 分类和商品报表, 由 CalculateProvider 的
 * calculate/customDetail 与 calculate/customReturnDetail 提供.
 */
public class CustomAnalysisDetailPresenter extends AbsPresenter implements ICustomAnalysisDetailPresenter {

    private CustomReportView mView;

    public CustomAnalysisDetailPresenter(@NonNull BaseView view) {
        super(view);
        if (view instanceof CustomReportView) {
            mView = (CustomReportView) view;
        }
    }

    private Cursor query(String path, long startTime, long endTime, String customId) {
        Uri uri = Uri.parse(ProviderContracts.Reports.getUri(mContext.getPackageName()) + path);
        return mContext.getContentResolver().query(uri, null, "",
                new String[]{String.valueOf(startTime), String.valueOf(endTime), customId}, null);
    }

    @Override
    public void loadCustomDetailReport(final long startTime, final long endTime, final String customId) {
        final CustomDetailReport detail = new CustomDetailReport();
        final ArrayList<Manifest> manifests = new ArrayList<>();
        final ArrayList<CustomCategoryReport> categoryReports = new ArrayList<>();
        final ArrayList<CustomProductReport> productReports = new ArrayList<>();
        Observable.fromCallable(() -> {
            Cursor cursor = query("calculate/customDetail", startTime, endTime, customId);
            if (cursor != null) {
                try {
                    CursorModelParser.copyCustomDetailReport(cursor, detail, manifests, categoryReports, productReports);
                } finally {
                    cursor.close();
                }
            }
            return detail;
        }).compose(applySchedulers()).compose(bindToPresenter()).subscribe(result -> {
            if (mView != null) {
                mView.showSalesReport(detail, manifests, categoryReports, productReports);
            }
        }, throwable -> {
            if (mView != null) {
                mView.showSalesReport(new CustomDetailReport(), new ArrayList<Manifest>(),
                        new ArrayList<CustomCategoryReport>(), new ArrayList<CustomProductReport>());
            }
        });
    }

    @Override
    public void loadCustomReturnDetailReport(final long startTime, final long endTime, final String customId) {
        final CustomDetailReport detail = new CustomDetailReport();
        final ArrayList<Manifest> manifests = new ArrayList<>();
        final ArrayList<CustomCategoryReturnReport> categoryReports = new ArrayList<>();
        final ArrayList<CustomProductReturnReport> productReports = new ArrayList<>();
        Observable.fromCallable(() -> {
            Cursor cursor = query("calculate/customReturnDetail", startTime, endTime, customId);
            if (cursor != null) {
                try {
                    CursorModelParser.copyCustomDetailReturnReport(cursor, detail, manifests, categoryReports, productReports);
                } finally {
                    cursor.close();
                }
            }
            return detail;
        }).compose(applySchedulers()).compose(bindToPresenter()).subscribe(result -> {
            if (mView != null) {
                mView.showReturnReport(detail, manifests, categoryReports, productReports);
            }
        }, throwable -> {
            if (mView != null) {
                mView.showReturnReport(new CustomDetailReport(), new ArrayList<Manifest>(),
                        new ArrayList<CustomCategoryReturnReport>(), new ArrayList<CustomProductReturnReport>());
            }
        });
    }
}
