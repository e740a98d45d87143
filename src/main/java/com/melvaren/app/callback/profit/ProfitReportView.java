package com.melvaren.app.callback.profit;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Product;

import java.util.List;

/**
 * 利润界面接口
 */
public interface ProfitReportView extends BaseView {

    /**
     * 显示利润/毛利率金额
     * */
    void showProfitRate(double dateIOAmount, int countIO);

    /**
     * 显示利润概要列表
     * */
    void showMemberProfit(BookMember member, double amount);

    /**
     * 显示利润进销差价列表
     */
    void showProfitDetails(double dateBuyAmount, List<Double> dateSellAmounts, List<Product> products);

    /**
     * 显示利润
     * */
    void showProfitSummary(double dateProfit, int count);
    
    /**
     * 显示利润详细列表
     * */
    void showProductProfit(List<Double> datasProfit, List<Product> products);
}
