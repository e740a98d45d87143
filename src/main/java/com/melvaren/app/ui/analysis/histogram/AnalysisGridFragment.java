/*
 * Shows one table page of an analysis report inside a pager. onCreateView first reads the report,
 * the analysis type and this page's grid type from the arguments (onDateClick), then calls
 * refreshData. refreshData lets onAmountClick pick a table builder and adapter for the grid type
 * and set a matching header, and uses the returned flag to show or hide the no-data text. The
 * order-list page uses its own adapter and click handler. Rows on the purchase or shipment
 * category page open a drill-down activity through onItemClick.
 */
package com.melvaren.app.ui.analysis.histogram;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.dialog.ArrayUtils;
import com.melvaren.app.module.res.AppResources;
import com.melvaren.app.ui.analysis.AnalysisGridActivity;
import com.melvaren.app.ui.analysis.adapter.AnalysisTableAdapter;
import com.melvaren.app.ui.analysis.adapter.ManifestAdapter;
import com.melvaren.app.ui.manifest.ManifestDetailActivity;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CustomCategoryReport;
import com.melvaren.lib.modcore.model.CustomCategoryReturnReport;
import com.melvaren.lib.modcore.model.CustomDetailReport;
import com.melvaren.lib.modcore.model.CustomProductReport;
import com.melvaren.lib.modcore.model.CustomProductReturnReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the click listener only for the generic table branch of onAmountClick;
 * the custom tabs set no listener, and the order-list page installs its own.
 */
public class AnalysisGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String logTag = AnalysisGridFragment.class.getSimpleName();

    /**
     * Copies the given bundle before adding the page position as "extra.gridType", so the caller's
     * bundle does not gain that key.
     */
    public static AnalysisGridFragment newInstance(Bundle gridDetailBundle, int pagePosition) {
        AnalysisGridFragment fragment = new AnalysisGridFragment();
        Bundle args = new Bundle(gridDetailBundle);
        args.putInt("extra.gridType", pagePosition);
        fragment.setArguments(args);
        return fragment;
    }

    private View rootView;
    private TextView noDataView;
    private ListView listView;

    /**
     * Read from "analysis_type": 1 and 2 load a purchase/shipment report, 3 a profit report, and 4
     * and 5 the customer sales or return reports.
     */
    private int analysisType;
    /**
     * The page position from newInstance; onAmountClick maps it to a table (1 to 3 amounts,
     * categories and products; 4 orders; 5 to 8 customer category and product tables).
     */
    private int gridType;
    // 以下几个字段用于统计分析
    private PurchaseShipmentReport purchaseShipmentReport;
    private ProfitReport profitReport;
    private CustomDetailReport customDetailReport;
    /**
     * Only filled for analysis types 4 and 5, and only read by the grid type 4 order-list branch.
     */
    private ArrayList<Manifest> manifests;

    // 以下字段用于顾客的类目与商品报表
    private ArrayList<CustomCategoryReport> customCategoryReports;
    private ArrayList<CustomProductReport> customProductReports;
    private ArrayList<CustomCategoryReturnReport> customCategoryReturnReports;
    private ArrayList<CustomProductReturnReport> customProductReturnReports;

    /**
     * 过滤掉利润为0的数据
     *
     * @param amountReports 所有的统计数据
     * @return 过滤后的统计数据
     */
    private ProfitReport.AmountReport[] filterNonZeroProfit(@NonNull ProfitReport.AmountReport[] amountReports) {
        // Keeps rows whose total profit is not exactly 0 and leaves their order unchanged; an
        // empty input gives an empty array.
        List<ProfitReport.AmountReport> reportList = new ArrayList<>();
        for (ProfitReport.AmountReport report : amountReports) {
            if (report.getTotalProfit() != 0)  {
                reportList.add(report);
            }
        }
        // The array is sized to the kept rows, so toArray fills and returns this same array.
        ProfitReport.AmountReport[] filteredReports = new ProfitReport.AmountReport[reportList.size()];
        return reportList.toArray(filteredReports);
    }

    /**
     * 过滤掉金额为0的数据
     *
     * @param amountReports 所有的统计数据
     * @return 过滤后的统计数据
     */
    private PurchaseShipmentReport.AmountReport[] filterNonZeroPurchaseShipment(PurchaseShipmentReport.AmountReport[] amountReports) {
        List<PurchaseShipmentReport.AmountReport> reportList = new ArrayList<>();
        for (PurchaseShipmentReport.AmountReport report: amountReports) {
            // 只保留金额不为0的数据
            if (report.totalAmount != 0) {
                reportList.add(report);
            }
        }

        PurchaseShipmentReport.AmountReport[] filteredReports = new PurchaseShipmentReport.AmountReport[reportList.size()];
        return reportList.toArray(filteredReports);
    }

    private void onDateClick() {
        // Without arguments every report stays null and nothing is read, so refreshData later
        // returns at once and the list stays empty.
        Bundle args = getArguments();
        if (args != null) {
            gridType = args.getInt("extra.gridType");
            analysisType = args.getInt("analysis_type");
            switch (analysisType) {
                // Purchase (1) and shipment (2) share one report type and key; analysisType is
                // kept so that builders can tell them apart.
                case 1:
                case 2:
                    purchaseShipmentReport = args.getParcelable("purchase_shipment_report");
                    break;
                case 3:
                    profitReport = args.getParcelable("profit_report");
                    break;
                // Customer sales and returns both load the detail report and order list, and
                // differ only in which category and product lists they read.
                case 4:
                    customDetailReport = args.getParcelable("custom_detail_report");
                    manifests = args.getParcelableArrayList("custom_manifest_report");
                    customCategoryReports = args.getParcelableArrayList("custom_category_report");
                    customProductReports = args.getParcelableArrayList("custom_product_report");
                    break;
                case 5:
                    customDetailReport = args.getParcelable("custom_detail_report");
                    manifests = args.getParcelableArrayList("custom_manifest_report");
                    customCategoryReturnReports = args.getParcelableArrayList("custom_category_return_report");
                    customProductReturnReports = args.getParcelableArrayList("custom_product_return_report");
                    break;
                default:
                    break;
            }

            // showNoData only raises a debug toast; the no-data view itself is switched in
            // refreshData.
            if (purchaseShipmentReport == null && profitReport == null && customDetailReport == null) {
                showNoData();
            }
        }
    }

    public void refreshData() {
        // The customer tabs (5 to 8) also need customDetailReport, because with all three reports
        // null the table is never built.
        if (purchaseShipmentReport == null && profitReport == null && customDetailReport == null) {
            return;
        }

        // onAmountClick builds the adapter and header as a side effect; its result only drives the
        // no-data text.
        boolean hasData = onAmountClick();
        if (hasData) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private boolean onAmountClick() {
        AnalysisTableAdapter.TableData tableData = null;
        // Grid types 1 to 3 check both report kinds. Each analysis type loads only one of them, so
        // only one builder runs for any page.
        switch (gridType) {
            case 1:
                if (purchaseShipmentReport != null) {
                    PurchaseShipmentReport.AmountReport[] amountReports = purchaseShipmentReport.getAmountReports();
                    amountReports = filterNonZeroPurchaseShipment(amountReports);

                    // 翻转数组
                    ArrayUtils.reverse(amountReports);
                    tableData = AnalysisTableAdapter.TableData.fromPurchaseShipmentAmounts(getContext(), amountReports, analysisType);
                }
                // If a purchase/shipment report were also present, this assignment would replace
                // its table.
                if (profitReport != null) {
                    ProfitReport.AmountReport[] amountReports = profitReport.getAmountReports();
                    amountReports = filterNonZeroProfit(amountReports);

                    // 翻转数组
                    ArrayUtils.reverse(amountReports);
                    tableData = AnalysisTableAdapter.TableData.fromProfitAmounts(getContext(), amountReports);
                }
                break;
            case 2:
                if (purchaseShipmentReport != null) {
                    tableData = AnalysisTableAdapter.TableData.fromPurchaseShipmentCategories(getContext(), purchaseShipmentReport.getCategoryReports(), analysisType);
                }
                if (profitReport != null) {
                    tableData = AnalysisTableAdapter.TableData.fromProfitCategories(getContext(), profitReport.getCategoryReports());
                }
                break;
            case 3:
                if (purchaseShipmentReport != null) {
                    tableData = AnalysisTableAdapter.TableData.fromPurchaseShipmentProducts(getContext(), purchaseShipmentReport.getProductReports(), analysisType);
                }
                if (profitReport != null) {
                    tableData = AnalysisTableAdapter.TableData.fromProfitProducts(getContext(), profitReport.getProductReports());
                }
                break;
            // customCategoryReports tab
            case 5:
                // For grid types 5 to 8, a null list leaves tableData null and falls through to
                // the final else, which only shows the debug toast.
                if (customCategoryReports != null) {
                    tableData = AnalysisTableAdapter.TableData.fromCustomCategories(getContext(), customCategoryReports);
                }
                break;
            // customProductReports tab
            case 6:
                if (customProductReports != null) {
                    tableData = AnalysisTableAdapter.TableData.fromCustomProducts(getContext(), customProductReports);
                }
                break;
            // customCategoryReturnReports tab
            case 7:
                if (customCategoryReturnReports != null) {
                    tableData = AnalysisTableAdapter.TableData.fromCustomCategoryReturns(getContext(), customCategoryReturnReports);
                }
                break;
            // customProductReturnReports tab
            case 8:
                if (customProductReturnReports != null) {
                    tableData = AnalysisTableAdapter.TableData.fromCustomProductReturns(getContext(), customProductReturnReports);
                }
                break;
        }

        boolean hasData = false;
        // The header is added to this container, not to the ListView, so it stays fixed above the
        // scrolling rows.
        LinearLayout headerLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes2.analysis_gird_pager_listView_header);
        if (tableData != null) {
            AnalysisTableAdapter analysisAdapter;
            // Customer sales tables use adapter mode 1 with the shared header layout unchanged.
            if (gridType == 5 || gridType == 6) {
                analysisAdapter = new AnalysisTableAdapter(getActivity(), tableData, 1);
                listView.setAdapter(analysisAdapter);
                listView.setDivider(null);

                // use the common header
                View header = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes.item_analysis_grid_header, headerLayout, false);
                headerLayout.addView(header);
            } else if (gridType == 7 || gridType == 8) {
                // Return tables use adapter mode 2. The header hides its second column and
                // relabels the last two as refund amount and refund share.
                analysisAdapter = new AnalysisTableAdapter(getActivity(), tableData, 2);
                listView.setAdapter(analysisAdapter);
                listView.setDivider(null);

                View header = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes.item_analysis_grid_header, headerLayout, false);
                View gridHeader2 = header.findViewById(AppResources.IdRes2.grid_header2_tv);
                TextView gridHeader3 = (TextView) header.findViewById(AppResources.IdRes2.grid_header3_tv);
                TextView gridHeader4 = (TextView) header.findViewById(AppResources.IdRes2.grid_header4_tv);

                gridHeader2.setVisibility(View.GONE);

                // 退款金额
                gridHeader3.setText("退款金额");
                // 退款金额占比
                gridHeader4.setText("退款金额占比");
                headerLayout.addView(header);
            } else {
                // Only this branch lets the adapter bind its own header and registers the fragment
                // as click listener, so only grid types 1 to 3 react to row taps.
                analysisAdapter = new AnalysisTableAdapter(getActivity(), tableData);
                listView.setAdapter(analysisAdapter);
                listView.setDivider(null);

                // use the common header
                analysisAdapter.bindHeader(headerLayout);

                listView.setOnItemClickListener(this);
            }
            // The table counts as having data when it is not empty, even though the adapter and
            // header were set up anyway.
            hasData = !tableData.isEmpty();
        } else if (gridType == 4) {
            // 订单明细
            headerLayout.setVisibility(View.GONE);
            final ManifestAdapter manifestAdapter = new ManifestAdapter(getActivity(), manifests);
            listView.setAdapter(manifestAdapter);
            listView.setDivider(null);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens the order detail by the id and type of the order at the tapped
                    // position.
                    Manifest manifest = manifestAdapter.getManifest(position);
                    ManifestDetailActivity.start(getActivity(), manifest.getId(), manifest.getType());
                }
            });

            hasData = manifests.size() != 0;
        } else {
            // A null table on a grid type other than 4 returns false, so refreshData shows the
            // no-data text.
            showNoData();
        }
        return hasData;
    }

    private void showNoData() {
        // A debug toast tagged with the class name; the user-visible no-data state is the
        // noDataView.
        ToastUtils.showDebugToast(getActivity(), logTag + ": No data!");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here must exist before refreshData runs, since onAmountClick writes to
        // rootView, listView and noDataView.
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_analysis_grid, container, false);
        listView = (ListView) rootView.findViewById(AppResources.IdRes2.analysis_gird_pager_listView);
        noDataView = (TextView) rootView.findViewById(AppResources.IdRes2.default_data_tv);

        // Arguments must be read before the list is built, because refreshData depends on the
        // fields that onDateClick sets.
        onDateClick();
        refreshData();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 进货或出货的分类
        if (gridType == 2 && (analysisType == 1 || analysisType == 2)) {
            // Generic table rows are String arrays whose first cell is the category name. A tap on
            // row index 2 passes that row's item[0] on.
            AnalysisTableAdapter adapter = (AnalysisTableAdapter) parent.getAdapter();
            String[] item = (String[]) adapter.getItem(position);
            String categoryName = item[0];
            // Passes this page's full arguments, report and type included, to the drill-down
            // activity together with the chosen category.
            AnalysisGridActivity.start(getContext(), categoryName, getArguments());
        }
    }
}
