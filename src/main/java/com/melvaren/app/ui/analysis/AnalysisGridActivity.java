/*
 * Shows the product report rows of one category. start copies the caller's bundle into the intent
 * and adds the category under "extra.category". initWidget also expects a PurchaseShipmentReport
 * under "purchase_shipment_report", keeps only the product reports whose category matches, and
 * writes the trimmed report back into the extras. It then hands those extras to an
 * AnalysisGridFragment. A missing intent, an empty category, or a missing report or product list
 * ends the activity.
 */
package com.melvaren.app.ui.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.common.R;
import com.melvaren.app.ui.analysis.histogram.AnalysisGridFragment;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析详情
 */
public class AnalysisGridActivity extends BaseActivity {

    public static void start(Context context, String itemText, Bundle args) {
        Intent intent = new Intent(context, AnalysisGridActivity.class);
        // The caller's extras are copied first and the category second, so an "extra.category" key
        // inside args is overwritten.
        intent.putExtras(args);
        intent.putExtra("extra.category", itemText);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_grid);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        Intent data = getIntent();
        // With no intent there is nothing to show, so the activity finishes at once.
        if(data == null) finish();
        else {
            String category = data.getStringExtra("extra.category");
            PurchaseShipmentReport report = (PurchaseShipmentReport) data.getParcelableExtra("purchase_shipment_report");
            // An empty category, a missing report or a report with no product list shows a toast
            // and closes the screen.
            if(TextUtils.isEmpty(category) || report == null || report.getProductReports() == null) {
                ToastUtils.showShortToast(this, "数据不正确");
                finish();
            }
            else {
                setTitle(category);
                // 只保留当前分类下的商品报表
                List<PurchaseShipmentReport.ProductReport> reportList = new ArrayList<>();
                for(PurchaseShipmentReport.ProductReport item : report.getProductReports()) {
                    // The match is exact string equality: with category "饮料", only items whose
                    // category equals "饮料" are kept.
                    if(item.category.equals(category)) {
                        reportList.add(item);
                    }
                }
                // The filtered rows replace the report's own product list, so the fragment sees
                // only this category.
                report.setProductReports(reportList.toArray(new PurchaseShipmentReport.ProductReport[0]));
                // The fragment receives every extra the caller passed, with the report entry
                // replaced by the filtered one.
                Bundle args = data.getExtras();
                args.putParcelable("purchase_shipment_report", report);
                AnalysisGridFragment fragment = AnalysisGridFragment.newInstance(args, 3);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.analysis_content_fl, fragment);
                ft.commit();
                fragment.refreshData();
            }
        }
    }
}
