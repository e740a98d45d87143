/*
 * Shows the owner's home dashboard: today's sales and purchase figures with trend icons, a
 * top-three product grid, the best seller's share of sales and shortcut buttons. onCreateView
 * binds the views, onActivityCreated sets up the three-column grid and click listeners, and
 * loadData sends the presenter queries. Results arrive through the ProfitReportView and
 * ServerWindowView callbacks, which fill the views. Two pieces of state link these callbacks.
 * todayTotal and personTotal together give the seller's percentage, and serviceWindow, chosen from
 * the server's window list, is what the credit button opens. A boolean resource decides whether
 * the top-three grid ranks by sales or by gross profit.
 */
package com.melvaren.app.ui.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.ServerWindowView;
import com.melvaren.app.callback.profit.ProfitReportView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.module.boss.R;
import com.melvaren.app.presenter.IMMRSrvWindowPresenter;
import com.melvaren.app.presenter.bossmaininfo.IBossMainInfoPresenter;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.app.ui.account.AccountListActivity;
import com.melvaren.app.ui.analysis.AnalysisActivity;
import com.melvaren.app.ui.main.adapter.SalesRankAdapter;
import com.melvaren.app.ui.product.SalesTopListActivity;
import com.melvaren.app.ui.user.MMRSrvWindowActivity;
import com.melvaren.app.widget.recycler.SpacingItemDecoration;
import com.melvaren.app.widget.permission.MMRTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.useragent.bean.MMRSrvWindow;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BossMainFragment extends BaseFragment implements View.OnClickListener, ServerWindowView, ProfitReportView {

    protected IBossMainInfoPresenter bossMainPresenter;
    protected IMMRSrvWindowPresenter srvWindowPresenter;

    private TextView bookTextView;
    private TextView performanceTextView;
    private TextView creditTextView;
    private TextView financeTextView;
    private TextView todayPurchaseTextView;
    private MMRTextView todayGrossProfitView;
    private TextView todaySalesTextView;
    private TextView salesTopThreeTitle;
    private TextView salesTopTwentyTextView;
    private RecyclerView salesTopRecyclerView;

    private ImageView avatarImageView;
    private TextView personNameTextView;
    private TextView personProfitTextView;
    private TextView personSalesAccountTextView;

    private SalesRankAdapter bestSellerAdapter;

    private View defaultProductView;
    private View defaultSellerView;
    private RelativeLayout bestSellerLayout;

    /**
     * Prepared with bounds in onDateClick, because setCompoundDrawables draws nothing for a
     * drawable without bounds.
     */
    private Drawable increaseDrawable;
    private Drawable decreaseDrawable;

    /**
     * Both stay 0 until showProfitSummary sets todayTotal and showMemberProfit sets personTotal;
     * onAmountClick divides one by the other.
     */
    private double todayTotal;
    private double personTotal;

    /**
     * Null until showServerWindows finds a matching window; while null, a tap on the credit button
     * only shows an error toast.
     */
    private MMRSrvWindow serviceWindow;

    @Override
    public String getPageName() {
        return "老板首页";
    }

    /**
     * Sets up the trend icons and a three-column grid with large spacing and no edge spacing; the
     * adapter starts empty and later result callbacks swap its items through replaceItems.
     */
    private void onDateClick() {
        increaseDrawable = ContextCompat.getDrawable(activity, R.drawable.increase);
        increaseDrawable.setBounds(0, 0, increaseDrawable.getMinimumWidth(), increaseDrawable.getMinimumHeight());
        decreaseDrawable = ContextCompat.getDrawable(activity, R.drawable.decrease);
        decreaseDrawable.setBounds(0, 0, decreaseDrawable.getMinimumWidth(), decreaseDrawable.getMinimumHeight());

        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        salesTopRecyclerView.setLayoutManager(gridLayoutManager);
        salesTopRecyclerView.addItemDecoration(new SpacingItemDecoration(3, getResources().getDimensionPixelSize(R.dimen.padding_large), false));

        salesTopRecyclerView.setHasFixedSize(true);

        bestSellerAdapter = new SalesRankAdapter(activity, new ArrayList<SalesRankAdapter.SalesRankItem>());
        salesTopRecyclerView.setAdapter(bestSellerAdapter);
    }

    private void onTimeClick() {
        // Each shortcut gets both the click router and TouchFeedbackListener for its pressed look.
        bookTextView.setOnClickListener(this);
        bookTextView.setOnTouchListener(new TouchFeedbackListener());
        performanceTextView.setOnClickListener(this);
        performanceTextView.setOnTouchListener(new TouchFeedbackListener());
        creditTextView.setOnClickListener(this);
        creditTextView.setOnTouchListener(new TouchFeedbackListener());
        financeTextView.setOnClickListener(this);
        financeTextView.setOnTouchListener(new TouchFeedbackListener());
        salesTopTwentyTextView.setOnClickListener(this);
        salesTopTwentyTextView.setOnTouchListener(new TouchFeedbackListener());
    }

    private void onAmountClick() {
        // When todayTotal is 0 the percentage text is left as it was, so nothing is divided by
        // zero. For example, personTotal 250 and todayTotal 1000 give "25%", and 1 over 3 gives
        // "33.33%" because at most two decimals are kept; the format follows the default locale.
        if (todayTotal != 0) {
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            String percent = numberFormat.format(personTotal / todayTotal * 100);
            personSalesAccountTextView.setText(percent + "%");
        }
    }

    @Override
    public void showProfitSummary(double todayProfitTotal, int trend) {
        todaySalesTextView.setText(NumberUtils.formatAmount(todayProfitTotal));
        todaySalesTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_small));

        // The total is stored before onAmountClick runs, so the percentage refreshes whichever of
        // this and showMemberProfit arrives last.
        todayTotal = todayProfitTotal;
        // A trend of 0 sets neither branch and keeps the previous icon and colour.
        if (trend > 0) {
            todaySalesTextView.setCompoundDrawables(null, null, increaseDrawable, null);
            todaySalesTextView.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        } else if (trend < 0) {
            todaySalesTextView.setCompoundDrawables(null, null, decreaseDrawable, null);
            todaySalesTextView.setTextColor(ContextCompat.getColor(activity, R.color.font_color_22A387));
        }
        onAmountClick();
    }

    @Override
    public void showProfitDetails(double todayProfitTotal, List<Double> profitList, List<Product> productList) {
        todayGrossProfitView.setText(NumberUtils.formatAmount(todayProfitTotal));
        // An empty list shows the placeholder but leaves the grid's old items in place.
        if (productList.isEmpty()) {
            defaultProductView.setVisibility(View.VISIBLE);
        } else {
            defaultProductView.setVisibility(View.GONE);

            List<SalesRankAdapter.SalesRankItem> profitRankItemList = new ArrayList<>();
            // productList and profitList are read by the same index, so profitList needs at least
            // as many entries as products shown. The loop breaks after index 2, so five products
            // give three items, at indexes 0, 1 and 2.
            for (int i = 0; i < productList.size(); i++) {
                profitRankItemList.add(new SalesRankAdapter.SalesRankItem(productList.get(i), profitList.get(i)));
                if (i == 2) {
                    break;
                }
            }
            bestSellerAdapter.replaceItems(profitRankItemList);
        }
    }

    @Override
    public void showServerWindows(boolean success, String msg, ArrayList<MMRSrvWindow> windows) {
        if (!success) {
            // Only an exactly empty msg is replaced by the fixed failure text; on failure
            // serviceWindow keeps its earlier value.
            if ("".equals(msg)) {
                msg = "服务器连接失败";
            }
            ToastUtils.showShortToast(activity, msg);
        } else {
            if (windows != null && windows.size() > 0) {
                for (MMRSrvWindow mmrSrvWindow : windows) {
                    // The first window whose imageUrl contains "loan" wins; if none matches,
                    // serviceWindow keeps its earlier value, and each imageUrl must be non-null.
                    if (mmrSrvWindow.imageUrl.contains("loan")) {
                        serviceWindow = mmrSrvWindow;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void showProfitRate(double profitRate, int trend) {
        todayPurchaseTextView.setText(NumberUtils.formatAmount(profitRate));
        todayPurchaseTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_small));
        // Uses the same trend rule as showProfitSummary but does not change todayTotal.
        if (trend > 0) {
            todayPurchaseTextView.setCompoundDrawables(null, null, increaseDrawable, null);
            todayPurchaseTextView.setTextColor(ContextCompat.getColor(activity, R.color.primary));
        } else if (trend < 0) {
            todayPurchaseTextView.setCompoundDrawables(null, null, decreaseDrawable, null);
            todayPurchaseTextView.setTextColor(ContextCompat.getColor(activity, R.color.font_color_22A387));
        }
    }

    @Override
    public void showMemberProfit(BookMember bookMember, double profit) {
        // An empty user id means there is no best seller: the placeholder is shown and personTotal
        // stays unchanged.
        if ("".equals(bookMember.getUserId())) {
            defaultSellerView.setVisibility(View.VISIBLE);
            bestSellerLayout.setVisibility(View.GONE);
        } else {
            defaultSellerView.setVisibility(View.GONE);
            bestSellerLayout.setVisibility(View.VISIBLE);
            this.personTotal = profit;
            String headImg = bookMember.getAvatarUrl();
            if (!TextUtils.isEmpty(headImg)) {
                // The avatar string is mapped to a bundled drawable; an empty one uses the default
                // avatar.
                int imgResId = AvatarUtils.getAvatarRes(getActivity(), headImg);
                avatarImageView.setImageResource(imgResId);
            } else {
                avatarImageView.setImageResource(R.drawable.avatar_default);
            }
            // The first non-empty value wins, in this order: remarks, nickname, phone, user id.
            String nickName = bookMember.getRemarks();
            if (TextUtils.isEmpty(nickName)) {
                nickName = bookMember.getNickname();
            }
            if (TextUtils.isEmpty(nickName)) {
                nickName = bookMember.getPhone();
                if (TextUtils.isEmpty(nickName)) {
                    nickName = bookMember.getUserId();
                }
            }

            personNameTextView.setText(nickName);
            personProfitTextView.setText(NumberUtils.formatAmount(profit));

            // personTotal has just changed, so the seller's share is worked out again against the
            // current todayTotal.
            onAmountClick();
        }
    }

    @Override
    public void showProductProfit(List<Double> profitList, List<Product> productList) {
        // Same placeholder and top-three rules as showProfitDetails, without the gross profit
        // figure.
        if (productList.size() == 0) {
            defaultProductView.setVisibility(View.VISIBLE);
        } else {
            defaultProductView.setVisibility(View.GONE);
            List<SalesRankAdapter.SalesRankItem> profitRankItemList = new ArrayList<>();
            for (int i = 0; i < productList.size(); i++) {
                profitRankItemList.add(new SalesRankAdapter.SalesRankItem(productList.get(i), profitList.get(i)));
                if (i == 2) {
                    break;
                }
            }
            bestSellerAdapter.replaceItems(profitRankItemList);
        }
    }

    @Override
    protected void loadData() {
        bossMainPresenter.queryTodayShipmentAmount();
        bossMainPresenter.queryTodayPurchaseAmount();
        // Only one ranking source is queried, chosen by the resource flag: sales, or today's gross
        // profit. The grid title and the link to the top twenty change to match.
        if (getResources().getBoolean(R.bool.show_sales_top)) {
            bossMainPresenter.querySalesTop();
            salesTopThreeTitle.setText("销量Top3");
            salesTopTwentyTextView.setText("查看销量前二十");
        } else {
            bossMainPresenter.queryTodayGrossProfit();
            salesTopThreeTitle.setText("毛利Top3");
            salesTopTwentyTextView.setText("查看毛利前二十");
        }
        bossMainPresenter.queryTodayBestSeller();
        srvWindowPresenter.listServiceWindow();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onDateClick();
        onTimeClick();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.book_tv) {
            AccountListActivity.start(activity);
        } else if (id == R.id.performance_tv) {
            AnalysisActivity.launch(activity);
        } else if (id == R.id.credit_tv) {
            // Opens the chosen service window's link in a web page with the finance theme.
            if (serviceWindow != null) {
                WebViewActivity.startWithTheme(activity, R.style.AppTheme_Finance, serviceWindow.serverHref, serviceWindow.windowName);
            } else {
                ToastUtils.showShortToast(activity, "服务器错误");
            }
        } else if (id == R.id.finance_tv) {
            MMRSrvWindowActivity.start(activity);
        } else if (id == R.id.sales_top_twenty_tv) {
            SalesTopListActivity.start(activity);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; listeners and the grid are set up in onActivityCreated, after
        // this returns.
        View view = inflater.inflate(R.layout.fragment_boss, container, false);

        bookTextView = (TextView) view.findViewById(R.id.book_tv);
        performanceTextView = (TextView) view.findViewById(R.id.performance_tv);
        creditTextView = (TextView) view.findViewById(R.id.credit_tv);
        financeTextView = (TextView) view.findViewById(R.id.finance_tv);

        todayGrossProfitView = (MMRTextView) view.findViewById(R.id.main_today_gross_profit_tv);
        todaySalesTextView = (TextView) view.findViewById(R.id.main_today_sales_amount_tv);
        todayPurchaseTextView = (TextView) view.findViewById(R.id.main_today_purchase_amount_tv);

        salesTopTwentyTextView = (TextView) view.findViewById(R.id.sales_top_twenty_tv);

        salesTopThreeTitle = (TextView) view.findViewById(R.id.sales_top_three_tv);
        salesTopRecyclerView = (RecyclerView) view.findViewById(R.id.sales_top_three_rv);

        avatarImageView = (ImageView) view.findViewById(R.id.person_avatar_iv);
        personNameTextView = (TextView) view.findViewById(R.id.person_name_tv);
        personProfitTextView = (TextView) view.findViewById(R.id.person_profit_tv);
        personSalesAccountTextView = (TextView) view.findViewById(R.id.person_sales_account_tv);

        defaultProductView = view.findViewById(R.id.default_product_tv);
        defaultSellerView = view.findViewById(R.id.default_seller_tv);
        bestSellerLayout = (RelativeLayout) view.findViewById(R.id.best_seller_rl);
        return view;
    }
}
