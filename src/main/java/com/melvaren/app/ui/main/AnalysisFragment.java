/*
 * Shows today's business figures and a grid of six analysis tiles, each opening its own detail
 * screen. onCreateView inflates the layout, caches the views, then calls onDateClick, which binds
 * every tile through a per-tile setup method and bindItem, sets up the back button and date, and
 * registers the fragment for role changes. loadData asks the presenter for today's overview, and
 * showOverview writes the figures into the cached text views. onRoleChanged shows or hides the
 * three tile rows, but only while the fragment is resumed, and onClick sends each tile or the back
 * button to its target by view id.
 */
package com.melvaren.app.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.OverviewView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.resource.module.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.ITodayOverviewPresenter;
import com.melvaren.app.ui.analysis.AnalysisBookMemberActivity;
import com.melvaren.app.ui.analysis.AnalysisCustomActivity;
import com.melvaren.app.ui.analysis.AnalysisInventoryActivity;
import com.melvaren.app.ui.analysis.AnalysisProfitActivity;
import com.melvaren.app.ui.analysis.AnalysisPurchaseActivity;
import com.melvaren.app.ui.analysis.AnalysisShipmentActivity;
import com.melvaren.app.widget.permission.MMRLinearLayout;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.BizOverview;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.book.BookInfoStore;
import com.melvaren.useragent.listener.RoleChangeListener;

import java.util.Locale;

/**
 * 分析页面<br/>
 * Use the {@link com.melvaren.app.ui.main.AnalysisFragment#newInstance(boolean)} factory method to
 * create an instance of this fragment.
 */
public class AnalysisFragment extends BaseFragment implements View.OnClickListener, OverviewView, RoleChangeListener {

    /**
     * loadData asks this presenter for today's overview; the figures are then written out in
     * showOverview.
     */
    protected ITodayOverviewPresenter todayOverviewPresenter;

    /**
     * Set in onCreateView; every setup method searches for its tile inside it, so they can run
     * only after inflation.
     */
    private View rootView;

    private ImageView backButton;

    /**
     * Filled by showOverview; the three amount views get two-decimal text, and the count title and
     * value switch between customer count and manifest count.
     */
    private TextView dateView;
    private TextView shipmentAmountView;
    private TextView receivedAmountView;
    private TextView grossProfitView;
    private TextView countTitleView;
    private TextView countView;

    /**
     * Rows whose visibility onRoleChanged sets from the current role's display flags.
     */
    private LinearLayout purchaseShipmentLayout;
    private LinearLayout profitInventoryLayout;
    private LinearLayout customClerkLayout;

    public AnalysisFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param backBtnShow whether the back button is shown.
     * @return A new instance of fragment {@link AnalysisFragment}.
     */
    public static AnalysisFragment newInstance(boolean backBtnShow) {
        Bundle args = new Bundle();
        // This key must match the one onDateClick reads; a fragment built without this factory has
        // no arguments, and the back button then keeps its layout visibility.
        args.putBoolean("extra.backBtnShow", backBtnShow);
        AnalysisFragment fragment = new AnalysisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the profit tile; if its container is an MMRLinearLayout it first receives permission
     * code 15, otherwise the tile is bound with no permission code.
     */
    private void setupProfitItem() {
        AnalysisItem purchaseItem = new AnalysisItem();
        purchaseItem.container = (ViewGroup) rootView.findViewById(AppResources.IdRes.analysis_item_profit);
        if (purchaseItem.container instanceof MMRLinearLayout) {
            ((MMRLinearLayout) purchaseItem.container).setCheckPermission(15);
        }
        purchaseItem.iconRes = AppResources.DrawableRes.ic_analysis_profit;
        purchaseItem.titleRes = AppResources.StringRes.gross_profit_analysis;
        purchaseItem.clickable = true;
        bindItem(purchaseItem);
    }

    /**
     * Same steps as the profit tile, for the inventory tile with permission code 16.
     */
    private void setupInventoryItem() {
        AnalysisItem purchaseItem = new AnalysisItem();
        purchaseItem.container = (ViewGroup) rootView.findViewById(AppResources.IdRes.analysis_item_inventory);
        if (purchaseItem.container instanceof MMRLinearLayout) {
            ((MMRLinearLayout) purchaseItem.container).setCheckPermission(16);
        }
        purchaseItem.iconRes = AppResources.DrawableRes.ic_analysis_stock;
        purchaseItem.titleRes = AppResources.StringRes.inventory_analysis;
        purchaseItem.clickable = true;
        bindItem(purchaseItem);
    }

    /**
     * Same steps for the customer tile with permission code 17.
     */
    private void setupCustomItem() {
        AnalysisItem purchaseItem = new AnalysisItem();
        purchaseItem.container = (ViewGroup) rootView.findViewById(AppResources.IdRes.analysis_item_custom);
        if (purchaseItem.container instanceof MMRLinearLayout) {
            ((MMRLinearLayout) purchaseItem.container).setCheckPermission(17);
        }
        purchaseItem.iconRes = AppResources.DrawableRes.ic_analysis_customer;
        purchaseItem.titleRes = AppResources.StringRes.custom_analysis;
        purchaseItem.clickable = true;
        bindItem(purchaseItem);
    }

    /**
     * Unlike the other five tiles, the clerk tile never gets a permission code, whatever its
     * container type.
     */
    private void setupClerkItem() {
        AnalysisItem purchaseItem = new AnalysisItem();
        purchaseItem.container = (ViewGroup) rootView.findViewById(AppResources.IdRes.analysis_item_clerk);
        purchaseItem.iconRes = AppResources.DrawableRes.ic_analysis_clerk;
        purchaseItem.titleRes = AppResources.StringRes.clerk_analysis;
        purchaseItem.clickable = true;
        bindItem(purchaseItem);
    }

    /**
     * Runs once per view creation, from onCreateView after all views are found, because it uses
     * backButton and dateView; it binds all six tiles and then registers this fragment as a role
     * listener.
     */
    private void onDateClick() {
        onTimeClick();
        onAmountClick();
        setupProfitItem();
        setupInventoryItem();
        setupCustomItem();
        setupClerkItem();

        // With no arguments the visibility is left as inflated, but the click listener is still
        // attached below.
        if (getArguments() != null) {
            boolean showBack = getArguments().getBoolean("extra.backBtnShow", false);
            if (showBack) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }
        backButton.setOnClickListener(this);

        dateView.setText(DateUtils.getCurrentDate());

        // A role change that arrives while the fragment is not resumed is ignored by
        // onRoleChanged.
        RolePermissions.addRoleListener(this);

    }

    /**
     * Binds the purchase tile, with permission code 13 when the container is an MMRLinearLayout.
     */
    private void onTimeClick() {
        AnalysisItem purchaseItem = new AnalysisItem();
        purchaseItem.container = (ViewGroup) rootView.findViewById(AppResources.IdRes.analysis_item_purchase);

        if (purchaseItem.container instanceof MMRLinearLayout) {
            ((MMRLinearLayout) purchaseItem.container).setCheckPermission(13);
        }
        purchaseItem.iconRes = AppResources.DrawableRes.ic_analysis_purchase;
        purchaseItem.titleRes = AppResources.StringRes.purchase_analysis;
        purchaseItem.clickable = true;
        bindItem(purchaseItem);
    }

    /**
     * Binds the shipment tile, with permission code 14 when the container is an MMRLinearLayout.
     */
    private void onAmountClick() {
        AnalysisItem purchaseItem = new AnalysisItem();
        purchaseItem.container = (ViewGroup) rootView.findViewById(AppResources.IdRes.analysis_item_shipment);

        if (purchaseItem.container instanceof MMRLinearLayout) {
            ((MMRLinearLayout) purchaseItem.container).setCheckPermission(14);
        }
        purchaseItem.iconRes = AppResources.DrawableRes.ic_analysis_shipment;
        purchaseItem.titleRes = AppResources.StringRes.shipment_analysis;
        purchaseItem.clickable = true;
        bindItem(purchaseItem);
    }

    /**
     * Each tile container must hold the icon, title and content child ids, since they are looked
     * up inside it. Clickable tiles send clicks to this fragment's onClick and get touch feedback;
     * a non-clickable tile reveals its content view and drops any click listener. All six callers
     * pass clickable true, so the content view keeps its layout visibility.
     */
    private void bindItem(AnalysisItem analysisItem) {

        ImageView iconView = (ImageView) analysisItem.container.findViewById(AppResources.IdRes.analysis_item_icon);
        iconView.setImageResource(analysisItem.iconRes);

        TextView titleView = (TextView) analysisItem.container.findViewById(AppResources.IdRes.analysis_item_title);
        titleView.setText(analysisItem.titleRes);

        TextView contentView = (TextView) analysisItem.container.findViewById(AppResources.IdRes.analysis_item_content);
        if (analysisItem.clickable) {
            analysisItem.container.setOnClickListener(this);
            analysisItem.container.setOnTouchListener(new TouchFeedbackListener());
        } else {
            contentView.setVisibility(View.VISIBLE);
            analysisItem.container.setOnClickListener(null);
        }
    }

    @Override
    public String getPageName() {
        return "分析";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework attaches the returned view.
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_analysis, container, false);
        backButton = (ImageView) rootView.findViewById(AppResources.IdRes.fragment_analysis_title_back_iv);

        dateView = (TextView) rootView.findViewById(AppResources.IdRes.analysis_date_tv);
        shipmentAmountView = (TextView) rootView.findViewById(AppResources.IdRes.analysis_shipment_amount_tv);
        receivedAmountView = (TextView) rootView.findViewById(AppResources.IdRes.analysis_received_amount_tv);
        grossProfitView = (TextView) rootView.findViewById(AppResources.IdRes.analysis_gross_profit_tv);
        countTitleView = (TextView) rootView.findViewById(AppResources.IdRes.analysis_count_title_tv);
        countView = (TextView) rootView.findViewById(AppResources.IdRes.analysis_count_tv);

        purchaseShipmentLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.analysis_purchase_shipment);
        profitInventoryLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.analysis_profit_inventory);
        customClerkLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.analysis_custom_clerk);

        onDateClick();
        return rootView;
    }

    @Override
    public void showOverview(BizOverview overview) {
        // Formatted with the default locale, so 1234.5 becomes "1234.50" in a locale using a
        // decimal point and "1234,50" in one using a comma.
        shipmentAmountView.setText(String.format(Locale.getDefault(), "%.2f", overview.shipmentAmount));
        receivedAmountView.setText(String.format(Locale.getDefault(), "%.2f", overview.receivedAmount));
        grossProfitView.setText(String.format(Locale.getDefault(), "%.2f", overview.grossProfit));

        // Customer count is shown only on type-one devices whose book is in shop mode; every
        // other case shows the manifest count instead.
        if (DeviceTypeChecker.isTypeOne() && !BookInfoStore.getInstance().isNotShopMode()) {
            countTitleView.setText("客户数量");
            countView.setText(String.valueOf(overview.customerCount));
        } else {
            countTitleView.setText("开单数量");
            countView.setText(String.valueOf(overview.manifestCount));
        }
    }

    @Override
    public void onRoleChanged(Role role) {
        // Dropped changes are not replayed, so the rows keep their last visibility until the next
        // change arrives while resumed.
        if (!isResumed()) {
            return;
        }

        // A row stays visible if either of its two flags is set; the customer/clerk row depends
        // only on the customer flag.
        if (role.displayPurchaseAnalysis || role.displayShipmentAnalysis) {
            purchaseShipmentLayout.setVisibility(View.VISIBLE);
        } else {
            purchaseShipmentLayout.setVisibility(View.GONE);
        }

        if (role.displayProfitAnalysis || role.displayInventoryAnalysis) {
            profitInventoryLayout.setVisibility(View.VISIBLE);
        } else {
            profitInventoryLayout.setVisibility(View.GONE);
        }

        if (role.displayCustomerAnalysis) {
            customClerkLayout.setVisibility(View.VISIBLE);
        } else {
            customClerkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadData() {
        // The base class handles its own loading before the overview request is sent.
        super.loadData();
        todayOverviewPresenter.getTodayOverview();
    }

    @Override
    public void onClick(View view) {
        // Tile ids are the container ids found in the setup methods; the first three targets are
        // started with explicit intents and the next three through their own static helpers, which
        // take the inherited activity field.
        int viewId = view.getId();
        if (viewId == AppResources.IdRes.analysis_item_purchase) {
            startActivity(new Intent(getActivity(), AnalysisPurchaseActivity.class));
        } else if (viewId == AppResources.IdRes.analysis_item_shipment) {
            startActivity(new Intent(getActivity(), AnalysisShipmentActivity.class));
        } else if (viewId == AppResources.IdRes.analysis_item_profit) {
            startActivity(new Intent(getActivity(), AnalysisProfitActivity.class));
        } else if (viewId == AppResources.IdRes.analysis_item_inventory) {
            AnalysisInventoryActivity.start(activity);
        } else if (viewId == AppResources.IdRes.analysis_item_custom) {
            AnalysisCustomActivity.launch(activity);
        } else if (viewId == AppResources.IdRes.analysis_item_clerk) {
            AnalysisBookMemberActivity.launch(activity);
        } else if (viewId == AppResources.IdRes.fragment_analysis_title_back_iv) {
            getActivity().finish();
        }
    }

    /**
     * Short-lived holder that a setup method fills and passes once to bindItem; it is not kept
     * afterwards.
     */
    private class AnalysisItem {
        ViewGroup container;
        int iconRes;
        int titleRes;
        boolean clickable;
    }

}
