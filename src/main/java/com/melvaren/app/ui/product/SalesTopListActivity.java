/*
 * Shows up to twenty ranked products in a RecyclerView and acts as the ProfitReportView that the
 * boss presenter reports to. initWidget reads the show_sales_top boolean resource to pick both the
 * title and the presenter query. The results then arrive through showProfitDetails or
 * showProductProfit. Both turn the parallel product and profit lists into SalesRankAdapter items
 * and swap the placeholder against the list. onCreate runs findWidget before initWidget because
 * initWidget uses listView, and the adapter only exists once initWidget has run.
 */
package com.melvaren.app.ui.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.profit.ProfitReportView;
import com.melvaren.app.module.resource.AppResources;
import com.melvaren.app.presenter.bossmaininfo.IBossMainInfoPresenter;
import com.melvaren.app.ui.main.adapter.SalesRankAdapter;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售前二十。
 */

public class SalesTopListActivity extends BaseActivity implements ProfitReportView {

    /**
     * 列表。
     */
    private RecyclerView listView;
    /**
     * 无数据时显示的控件。
     */
    private View emptyView;
    /**
     * 适配器。
     */
    private SalesRankAdapter adapter;

    /**
     * 老板主信息Presenter。
     */
    private IBossMainInfoPresenter bossPresenter;

    /**
     * 启动销量前二十界面。
     *
     * @param context 上下文对象。
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SalesTopListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Summary figures have no place on this screen, so this callback and the other empty ones
     * ignore their values.
     */
    @Override
    public void showProfitSummary(double totalSales, int totalProducts) {

    }

    @Override
    public void showProfitDetails(double totalProfit, List<Double> profits, List<Product> products) {
        // An empty product list shows the placeholder and hides the list, and the adapter keeps
        // whatever rows it had before.
        if (products.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // profits is read at the same index as products, so it must hold an entry for each of
            // the first twenty products.
            List<SalesRankAdapter.SalesRankItem> salesRankItems = new ArrayList<>();
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                double profit = profits.get(i);
                salesRankItems.add(new SalesRankAdapter.SalesRankItem(product, profit));
                // Breaking after index 19 caps the ranking at twenty rows: with 35 products,
                // indices 0 to 19 are copied and the rest are ignored; with 7 products, all 7 are
                // copied.
                if (i == 19) {
                    break;
                }
            }

            // The adapter's whole content is replaced, so rows from an earlier report never mix
            // with the new ones.
            adapter.replaceItems(salesRankItems);
        }

    }

    @Override
    public void showMemberProfit(BookMember member, double profitPer) {

    }

    /**
     * Same mapping and cap as showProfitDetails, used when the presenter reports per-product
     * profit without a total.
     */
    @Override
    public void showProductProfit(List<Double> profits, List<Product> products) {
        if (products.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            List<SalesRankAdapter.SalesRankItem> salesRankItems = new ArrayList<>();
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                double profit = profits.get(i);
                salesRankItems.add(new SalesRankAdapter.SalesRankItem(product, profit));
                if (i == 19) {
                    break;
                }
            }

            adapter.replaceItems(salesRankItems);
        }

    }

    @Override
    public void showProfitRate(double rate, int quantity) {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        listView = (RecyclerView) findViewById(AppResources.IdRes2.sale_top_list_rv);
        emptyView = findViewById(AppResources.IdRes2.default_product_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // 初始化标题,是否显示销量前二十。
        boolean isShowSale = mContext.getResources().getBoolean(AppResources.BoolRes.show_sales_top);
        // One resource flag drives both the title and, below, the query that is run, so the
        // heading always matches the data that comes back.
        if (isShowSale) {
            mTitleTv.setText("\u9500\u91cf\u524d\u4e8c\u5341");
        } else {
            mTitleTv.setText("\u6bdb\u5229\u524d\u4e8c\u5341");
        }
        // Without a presenter no query is issued and the list stays empty.
        if (bossPresenter != null) {
            if (isShowSale) {
                bossPresenter.querySalesTop();
            } else {
                bossPresenter.queryTodayGrossProfit();
            }
        }
        // setHasFixedSize tells RecyclerView that changes to the rows never change the size of the
        // view itself.
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setHasFixedSize(true);
        // Starts with no rows; the report callbacks fill it through replaceItems.
        adapter = new SalesRankAdapter(this, new ArrayList<>(), true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_sale_top_list);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
    }
}
