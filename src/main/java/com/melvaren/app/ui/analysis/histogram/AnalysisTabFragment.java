/*
 * Hosts the three-tab analysis screen: tab labels, a sliding cursor under them, a ViewPager of
 * grid pages and a footer with totals. Static factories pack one report kind and an analysis type
 * into the arguments. onCreateView then reads them, sizes the cursor, wires the tabs, builds the
 * pager and fills the footer, in that order. The pager listener's fields read the cursor sizes
 * when it is constructed, so onTimeClick must run first. Tab taps move the pager, and page changes
 * animate the cursor and update tab selection through the shared currentTab.
 */
package com.melvaren.app.ui.analysis.histogram;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.module.res.AppResources;
import com.melvaren.app.ui.analysis.adapter.AnalysisPagerAdapter;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AnalysisTabFragment extends BaseFragment {

    /**
     * 得到商品总数
     *
     * @param productReports 商品数据列表
     * @return 商品总数
     */
    private double sumTotalCount(PurchaseShipmentReport.ProductReport[] productReports) {
        // Adds up totalCount over all product rows and returns 0 for a null array. For example,
        // counts 3.0 and 4.5 give 7.5.
        double total = 0;
        if (productReports != null) {
            for (PurchaseShipmentReport.ProductReport report: productReports) {
                total += report.totalCount;
            }
        }
        return total;
    }

    /**
     * 顾客报表
     * @param analysisType 4 为销售报表，其它为退货报表
     */
    public static AnalysisTabFragment newCustomInstance(int analysisType, CustomDetailReport customDetailReport,
                                                        ArrayList<Manifest> manifests,
                                                        ArrayList<CustomCategoryReport> categoryReports,
                                                        ArrayList<CustomProductReport> productReports,
                                                        ArrayList<CustomCategoryReturnReport> categoryReturnReports,
                                                        ArrayList<CustomProductReturnReport> productReturnReports) {
        // The lists for the chosen type must be non-null, because they are reversed or sorted
        // before storing. The lists of the other type are not stored at all.
        Bundle args = new Bundle();
        args.putInt("analysis_type", analysisType);
        args.putParcelable("custom_detail_report", customDetailReport);
        // Reverses the caller's list in place, so the caller sees the reversed order too.
        Collections.reverse(manifests);
        args.putParcelableArrayList("custom_manifest_report", manifests);
        if (analysisType == 4) {
            // Sorts in place by totalSaleAmount in descending order (o2 before o1). Amounts 50,
            // 120 and 80 end up as 120, 80, 50.
            Collections.sort(categoryReports, new Comparator<CustomCategoryReport>() {
                @Override
                public int compare(CustomCategoryReport o1, CustomCategoryReport o2) {
                    return Double.compare(o2.totalSaleAmount, o1.totalSaleAmount);
                }
            });
            Collections.sort(productReports, new Comparator<CustomProductReport>() {
                @Override
                public int compare(CustomProductReport o1, CustomProductReport o2) {
                    return Double.compare(o2.totalSaleAmount, o1.totalSaleAmount);
                }
            });
            args.putParcelableArrayList("custom_category_report", categoryReports);
            args.putParcelableArrayList("custom_product_report", productReports);
        } else {
            // Return lists are sorted the same way, by their totalSaleAmount field in descending
            // order.
            Collections.sort(categoryReturnReports, new Comparator<CustomCategoryReturnReport>() {
                @Override
                public int compare(CustomCategoryReturnReport o1, CustomCategoryReturnReport o2) {
                    return Double.compare(o2.totalSaleAmount, o1.totalSaleAmount);
                }
            });
            Collections.sort(productReturnReports, new Comparator<CustomProductReturnReport>() {
                @Override
                public int compare(CustomProductReturnReport o1, CustomProductReturnReport o2) {
                    return Double.compare(o2.totalSaleAmount, o1.totalSaleAmount);
                }
            });
            args.putParcelableArrayList("custom_category_return_report", categoryReturnReports);
            args.putParcelableArrayList("custom_product_return_report", productReturnReports);
        }

        AnalysisTabFragment fragment = new AnalysisTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 利润报表
     */
    public static AnalysisTabFragment newProfitInstance(ProfitReport profitReport) {
        // Analysis type 3 is fixed here; onDateClick uses it to read "profit_report".
        Bundle args = new Bundle();
        args.putParcelable("profit_report", profitReport);
        args.putInt("analysis_type", 3);

        AnalysisTabFragment fragment = new AnalysisTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 进货或出货报表
     * @param analysisType 1 为进货，2 为出货
     */
    public static AnalysisTabFragment newPurchaseShipmentInstance(PurchaseShipmentReport purchaseShipmentReport, int analysisType) {
        // The same key holds both purchase (1) and shipment (2) reports; the type alone tells them
        // apart later.
        Bundle args = new Bundle();
        args.putParcelable("purchase_shipment_report", purchaseShipmentReport);
        args.putInt("analysis_type", analysisType);

        AnalysisTabFragment fragment = new AnalysisTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View rootView;
    private ImageView tabCursor;

    private TextView dealDateTab;
    private TextView productNameTab;
    private ViewPager viewPager;
    private TextView categoryTab;

    /**
     * Cursor width in pixels and its left inset inside a tab. Both are set in onTimeClick and read
     * by TabPageChangeListener when it is created.
     */
    private int cursorWidth;
    private int cursorOffset;

    private int analysisType;

    /**
     * Only one of these is loaded, depending on analysisType; setupFooter reads the one that
     * matches the type.
     */
    private PurchaseShipmentReport purchaseShipmentReport;
    private ProfitReport profitReport;

    /**
     * Kept so that setupViewPager can pass the whole bundle to every grid page.
     */
    private Bundle arguments;

    /**
     * Clears all three tabs and then marks one; an index outside 0 to 2 leaves none selected.
     */
    private void selectTab(int index) {
        clearTabSelection();
        switch (index) {
            case 0:
                dealDateTab.setSelected(true);
                break;
            case 1:
                categoryTab.setSelected(true);
                break;
            case 2:
                productNameTab.setSelected(true);
                break;
        }
    }

    /**
     * 给带冒号的文字的冒号后面的值增加一个高亮样式
     *
     * @param textView 要高亮内容的textView
     */
    private void highlightColonValue(TextView textView) {
        if (textView == null) {
            return;
        }

        // Colours everything after the first colon character. For text "Total:12" (length 8), the
        // colon is at index 5 and the span covers indices 6 to 8.
        String curText = textView.getText().toString();
        String colon = getString(AppResources.StringRes.colon);
        if (curText.contains(colon)) {
            int startForegroundColorSpan = curText.indexOf((colon + "").charAt(0));
            // Skips text that ends with the colon, since the span would then be empty.
            if (curText.length() > startForegroundColorSpan + 1) {
                ForegroundColorSpan spanOfColon = new ForegroundColorSpan(getResources().getColor(AppResources.color.font_primary));

                SpannableStringBuilder builder = new SpannableStringBuilder(curText);
                builder.setSpan(spanOfColon, startForegroundColorSpan + 1, curText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(builder);
            }
        }
    }

    private TextView cloneTabText(TextView originTextView) {
        // The new view gets only the original's layout params and gravity. The large text
        // appearance is applied to the original view, not to the copy.
        TextView newTextView = new TextView(activity);
        ViewGroup.LayoutParams layoutParams = originTextView.getLayoutParams();
        newTextView.setLayoutParams(layoutParams);

        // 设置footer中原有文字的字体样式
        originTextView.setTextAppearance(activity, AppResources.StyleRes.large_text_view_appearance_style);
        newTextView.setGravity(originTextView.getGravity());
        return newTextView;
    }

    private void onDateClick() {
        // Stores the arguments in a field for setupViewPager; types 4 and 5 load nothing here, so
        // both reports stay null for them.
        arguments = getArguments();
        if (arguments != null) {
            analysisType = arguments.getInt("analysis_type");

            switch (analysisType) {
                case 1:
                case 2:
                    purchaseShipmentReport = arguments.getParcelable("purchase_shipment_report");
                    break;
                case 3:
                    profitReport = arguments.getParcelable("profit_report");
                    break;
                default:
                    break;
            }

            // handleMissingData has an empty body, so the view is still built when no report was
            // loaded.
            if (purchaseShipmentReport == null && profitReport == null) {
                handleMissingData();
            }
        }
    }

    private void onTimeClick() {
        // Sizes the cursor image to one third of the screen width, one slot per tab.
        tabCursor = (ImageView) rootView.findViewById(AppResources.IdRes2.analysis_grid_tab_cursor);

        // On a 1080 px wide screen, cursorWidth is 360.
        cursorWidth = ScreenUtils.getScreenWidth(getContext()) / 3;
        ViewGroup.LayoutParams cursorLayoutParams = tabCursor.getLayoutParams();
        cursorLayoutParams.width = cursorWidth;
        tabCursor.setLayoutParams(cursorLayoutParams);

        // 游标在每个标签内居中时的偏移量
        cursorOffset = (ScreenUtils.getScreenWidth(getContext()) / 3 - cursorWidth) / 2;

        Matrix matrix = new Matrix();
        // Shifts the cursor image by the inset, so it starts centred under the first tab.
        matrix.postTranslate(cursorOffset, 0);
        tabCursor.setImageMatrix(matrix);
    }

    private void onAmountClick() {
        dealDateTab = (TextView) rootView.findViewById(AppResources.IdRes2.analysis_grid_deal_date);
        // Each tab only moves the pager; selection and cursor follow from the page change
        // listener.
        dealDateTab.setOnClickListener(new TabClickListener(0));

        // Customer reports show their order list on the first page, so that tab is relabelled.
        if (analysisType == 4 || analysisType == 5) {
            dealDateTab.setText("订单明细");
        }

        categoryTab = (TextView) rootView.findViewById(AppResources.IdRes2.analysis_grid_category);
        // Only purchase and shipment get specific category and product labels; other types keep
        // the layout's text.
        if (analysisType == 1) {
            categoryTab.setText(getText(AppResources.StringRes.purchase_analysis_title_category));
        } else if (analysisType == 2){
            categoryTab.setText(getText(AppResources.StringRes.shipment_analysis_title_category));
        }
        categoryTab.setOnClickListener(new TabClickListener(1));

        productNameTab = (TextView) rootView.findViewById(AppResources.IdRes2.analysis_grid_product_name);
        if (analysisType == 1) {
            productNameTab.setText(getText(AppResources.StringRes.purchase_analysis_title_product));
        } else if (analysisType == 2) {
            productNameTab.setText(getText(AppResources.StringRes.shipment_analysis_title_product));
        }
        productNameTab.setOnClickListener(new TabClickListener(2));

        // Marks the first tab to match the pager's first item; currentTab starts at 0 to agree
        // with this.
        selectTab(0);
    }

    private void setupViewPager() {
        viewPager = (ViewPager) rootView.findViewById(AppResources.IdRes2.analysis_grid_tab_viewpager);
        // Every page receives the same bundle, and the pager adapter decides the pages from it.
        AnalysisPagerAdapter adapter = new AnalysisPagerAdapter(getChildFragmentManager(), arguments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new TabPageChangeListener());
        // Keeps up to five pages on each side alive, so moving between tabs does not rebuild their
        // lists.
        viewPager.setOffscreenPageLimit(5);
    }

    private void setupFooter() {
        LinearLayout footerView = (LinearLayout) rootView.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_footer);
        TextView totalTextView = (TextView) footerView.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_footer_textView);

        // Customer reports show no summary footer.
        if (analysisType == 4 || analysisType == 5) {
            // 隐藏顾客明细汇总
            footerView.setVisibility(View.GONE);
        } else {
            switch (analysisType) {
                case 1:
                    // Needs a non-null purchaseShipmentReport; the text is built as label, colon,
                    // currency sign and formatted amount.
                    totalTextView.setText(getString(AppResources.StringRes.purchase_total_amount) + getString(AppResources.StringRes.colon)
                            + getString(AppResources.StringRes.RMB) + NumberUtils.formatAmount(purchaseShipmentReport.getTotalAmount()));
                    break;
                case 2:
                    if (DeviceTypeChecker.isTypeOne()) {
                        // The count is cast to int, which drops the fraction: a sum of 7.5 shows
                        // as 7.
                        double totalCount = sumTotalCount(purchaseShipmentReport.getProductReports());
                        totalTextView.setText(String.format(Locale.CHINA, "参考总数（%d） ", (int) totalCount) + getString(AppResources.StringRes.shipment_total_amount)
                                + getString(AppResources.StringRes.colon)
                                + getString(AppResources.StringRes.RMB) + NumberUtils.formatAmount(purchaseShipmentReport.getTotalAmount()));
                    } else {
                        totalTextView.setText(getString(AppResources.StringRes.shipment_total_amount) + getString(AppResources.StringRes.colon)
                                + getString(AppResources.StringRes.RMB) + NumberUtils.formatAmount(purchaseShipmentReport.getTotalAmount()));
                    }
                    break;
                case 3:
                    // A second text view for the profit rate is cloned from the total view's
                    // layout before both texts are set.
                    TextView rateTextView = cloneTabText(totalTextView);
                    totalTextView.setText(getString(AppResources.StringRes.profit_total_amount) + getString(AppResources.StringRes.colon)
                            + getString(AppResources.StringRes.RMB) + NumberUtils.formatAmount(profitReport.getTotalProfitValue()));

                    // 将新创建的textView添加到footerView中
                    footerView.addView(rateTextView);
                    // The rate view is added to the footer before its text is set, and is
                    // highlighted separately because the call below only covers the total.
                    rateTextView.setText(getString(AppResources.StringRes.profit_total_rate) + getString(AppResources.StringRes.colon)
                            + NumberUtils.formatPercent(profitReport.getTotalProfitRate()));

                    highlightColonValue(rateTextView);
                    break;
            }
            // Runs for types 1 to 3; for any other type the text stays as the layout set it.
            highlightColonValue(totalTextView);
        }
    }

    private void clearTabSelection() {
        // Needs onAmountClick to have found all three tabs first.
        dealDateTab.setSelected(false);
        categoryTab.setSelected(false);
        productNameTab.setSelected(false);
    }

    /**
     * Called by onDateClick when no report was loaded; its body is empty.
     */
    private void handleMissingData() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_analysis_grids, container, false);

        // Arguments first, then cursor sizes, because setupViewPager creates the page listener,
        // which copies cursorOffset and cursorWidth at that point.
        onDateClick();
        onTimeClick();
        onAmountClick();
        setupViewPager();
        setupFooter();

        return rootView;
    }

    /**
     * Holds one page index per tab; selecting a different page fires onPageSelected, which moves
     * the cursor.
     */
    public class TabClickListener implements View.OnClickListener {
        private int tabIndex = 0;

        public TabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Left edge of the second tab: two insets plus one cursor width. That is 360 with the
         * numbers above, and the third tab starts at 720.
         */
        int secondTabX = cursorOffset * 2 + cursorWidth;
        int thirdTabX = secondTabX * 2;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Animates from the current tab's x to the target's x. Re-selecting the current page
            // finds no case and leaves animation null.
            Animation animation = null;
            switch (position) {
                case 0:
                    if (currentTab == 1) {
                        animation = new TranslateAnimation(secondTabX, 0, 0, 0);
                    } else if (currentTab == 2) {
                        animation = new TranslateAnimation(thirdTabX, 0, 0, 0);
                    }
                    break;
                case 1:
                    if (currentTab == 0) {
                        animation = new TranslateAnimation(cursorOffset, secondTabX, 0, 0);
                    } else if (currentTab == 2) {
                        animation = new TranslateAnimation(thirdTabX, secondTabX, 0, 0);
                    }
                    break;
                case 2:
                    if (currentTab == 0) {
                        animation = new TranslateAnimation(cursorOffset, thirdTabX, 0, 0);
                    } else if (currentTab == 1) {
                        animation = new TranslateAnimation(secondTabX, thirdTabX, 0, 0);
                    }
                    break;
            }
            if (animation != null) {
                // currentTab and the tab selection change only when an animation was chosen, that
                // is for a move between different tabs in 0 to 2.
                currentTab = position;
                selectTab(currentTab);

                // Keeps the cursor drawn at the end position after the 300 ms slide.
                animation.setFillAfter(true);
                animation.setDuration(300);
                tabCursor.startAnimation(animation);
            }
        }
    }

    /**
     * Index of the tab the cursor sits under; it starts at 0, shared by onPageSelected and
     * selectTab.
     */
    private int currentTab;
}
