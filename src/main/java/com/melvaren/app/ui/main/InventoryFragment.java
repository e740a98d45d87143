/*
 * Shows stock for one warehouse, with a title bar for choosing the warehouse and a menu of product
 * operations. A child InventoryListFragment lists the stock and is told which warehouse id to
 * load. onActivityCreated reuses or adds that child, builds the operations menu and binds
 * listeners; loadData shows a loading dialog, asks the presenter for warehouses and lets the child
 * load. showWarehouses keeps only warehouses with status 0, settles selectedWarehouseId, rebuilds
 * the selector popup and reloads the child. The selector, showWarehouses and the product-detail
 * launch all share warehouses and selectedWarehouseId, so the list order and the popup positions
 * have to match.
 */
package com.melvaren.app.ui.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.ui.product.ProductDetailActivity;
import com.melvaren.app.ui.warehouse.WarehouseEditActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.RolePermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 库存。
 */
public class InventoryFragment extends BaseFragment implements View.OnClickListener, WarehouseView {


    /**
     * Queries warehouses, whose result comes back through showWarehouses.
     */
    protected IWareHousePresenter warehousePresenter;

    /**
     * Anchor view for both popups.
     */
    private View titleContainer;

    private ImageView leftFunctionView;
    private TextView titleView;
    private ImageView rightFunctionView;
    private LinearLayout warehouseTitleLayout;

    /**
     * Null until the first warehouse list arrives, and onClick returns early in that case; each
     * showWarehouses replaces it.
     */
    private CommunicationPopupWindow warehouseSelector;
    private CommunicationPopupWindow productMenu;

    /**
     * Holds only warehouses with status 0, in the order the presenter gave, and indexes here equal
     * selector positions.
     */
    private List<Warehouse> warehouses;

    private InventoryListFragment contentFragment;

    /**
     * A value of -1 means no warehouse has been chosen yet. showWarehouses keeps a listed one and
     * otherwise replaces it with the first active warehouse's id, or with 0.
     */
    private long selectedWarehouseId = -1;
    private boolean backButtonShown;

    private Dialog progressDialog;

    /**
     * The back-button flag stored here is read by updateFunctionButtons, with false when it is
     * absent.
     */
    public static InventoryFragment newInstance(boolean showBack) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra.backBtnShow", showBack);
        InventoryFragment fragment = new InventoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The popup lists names in the same order as warehouses, so a picked position indexes straight
     * into that list; picking updates the title and the id, then reloads the child's inventory.
     */
    private void onTimeClick() {
        List<String> warehousesName = new ArrayList<>();
        if (warehouses != null) {
            for (Warehouse warehouse : warehouses) {
                warehousesName.add(warehouse.warehouseName);
            }
        }

        warehouseSelector = new CommunicationPopupWindow(activity, null, warehousesName, false);
        warehouseSelector.setItemSelectListener((position, item) -> {
            // Positions outside the list are ignored, leaving the current selection and title
            // unchanged.
            if (position < warehouses.size() && position >= 0) {
                Warehouse selectedWarehouse = warehouses.get(position);
                titleView.setText(selectedWarehouse.warehouseName);
                selectedWarehouseId = warehouses.get(position).warehouseID;
                contentFragment.loadInventory(selectedWarehouseId);
            }
            return true;
        });
        warehouseSelector.setBackground(R.drawable.maillist_add_center);
        // Clears the highlighted title that onClick set when the popup opened.
        warehouseSelector.setDismissCallback(() -> warehouseTitleLayout.setSelected(false));
    }

    /**
     * Menu entries are matched by their visible text; moving, assembling, disassembling and
     * stocktaking each need a permission (ids 9, 10, 11, 12), while new warehouse and production
     * open without a check.
     */
    private void onAmountClick() {
        String[] mainMenu = new String[]{"商品移库", "商品盘点", "商品拆装", "商品拼装", "商品生产", "新建仓库"};
        List<String> menus = new ArrayList<>();
        Collections.addAll(menus, mainMenu);

        productMenu = new CommunicationPopupWindow(activity, null, menus, false);
        productMenu.setItemSelectListener((position, item) -> {

            if ("商品移库".equalsIgnoreCase(item)) {
                if (RolePermissions.hasPermission(9)) {
                    ChooseProductActivity.launchType6(activity);
                } else {
                    ToastUtils.showShortToast(activity, "你没有被授予该权限");
                }
            } else if ("商品拼装".equalsIgnoreCase(item)) {
                if (RolePermissions.hasPermission(10)) {
                    ChooseProductActivity.launchType9(activity);
                } else {
                    ToastUtils.showShortToast(activity, "你没有被授予该权限");
                }

            } else if ("商品拆装".equalsIgnoreCase(item)) {


                if (RolePermissions.hasPermission(11)) {
                    ChooseProductActivity.launchType7(activity);
                } else {
                    ToastUtils.showShortToast(activity, "你没有被授予该权限");
                }

            } else if ("商品盘点".equalsIgnoreCase(item)) {
                if (RolePermissions.hasPermission(12)) {
                    ChooseProductActivity.launchType8(activity);
                } else {
                    ToastUtils.showShortToast(activity, "你没有被授予该权限");
                }
            } else if ("新建仓库".equalsIgnoreCase(item)) {
                WarehouseEditActivity.start(getContext());
            } else if ("商品生产".equalsIgnoreCase(item)) {

                ChooseProductActivity.launchType23(activity);
            }
            return true;
        });
    }

    /**
     * Starts with an empty list so the selector and the detail launch have a list before any
     * warehouse data arrives.
     */
    private void initData() {
        warehouses = new ArrayList<>();
        updateFunctionButtons();
        onAmountClick();
    }

    /**
     * Privileged roles and storekeepers get the menu button and a back button only if the argument
     * asked for one; other roles get no menu but always the back button. For example, a
     * storekeeper created with showBack false sees the menu and no back button.
     */
    private void updateFunctionButtons() {
        if (getArguments() != null) {
            backButtonShown = getArguments().getBoolean("extra.backBtnShow", false);
        }

        if (RolePermissions.isCurrentRolePrivileged() || RolePermissions.isStorekeeper()) {
            rightFunctionView.setVisibility(View.VISIBLE);
            if (!backButtonShown) {
                leftFunctionView.setVisibility(View.GONE);
            } else {
                leftFunctionView.setVisibility(View.VISIBLE);
            }
        } else {
            rightFunctionView.setVisibility(View.GONE);
            leftFunctionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The product detail screen gets a copy of the current warehouse list along with the selected
     * id at tap time.
     */
    private void bindListeners() {
        rightFunctionView.setOnClickListener(this);
        leftFunctionView.setOnClickListener(this);
        leftFunctionView.setOnTouchListener(new TouchFeedbackListener());

        warehouseTitleLayout.setOnClickListener(this);

        contentFragment.setListener(inventoryDetail -> {
            ArrayList<Warehouse> allWarehouses = new ArrayList<>(warehouses);
            ProductDetailActivity.start(activity, inventoryDetail, selectedWarehouseId, allWarehouses);
        });
    }

    /**
     * xOff is the screen width minus the menu width minus 5dp; on a 1080 px screen with a 400 px
     * menu and density 3, that is 1080 − 400 − 15 = 665.
     */
    private void showProductMenu() {
        int xOff = ScreenUtils.getScreenWidth((Context) activity);
        xOff -= productMenu.getContentWidth();
        xOff -= DensityUtils.dipToPx(activity, 5.0F);
        productMenu.showAt(titleContainer, xOff, 0);
    }

    @Override
    public String getPageName() {
        return "库存";
    }

    /**
     * 设置标题栏的左边按钮
     *
     * @param resId    左边功能按钮的图片
     * @param listener 左边功能按钮的点击监听器
     */
    public void setLeftFunction(int resId, View.OnClickListener listener) {
        // Setting a listener here replaces the one bindListeners set, so the left button no longer
        // goes through onClick; it needs the views from onCreateView.
        leftFunctionView.setImageResource(resId);
        leftFunctionView.setOnClickListener(listener);
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {

    }

    @Override
    public void showWarehouses(List<Warehouse> warehouseList) {
        // Worked case: with listed ids 5 and 7 and 7 chosen, 7 stays; if 9 was chosen, 5 is taken;
        // with no status-0 warehouses the id becomes 0 and the title stays the default.
        DialogUtils.dismissDialog(progressDialog);

        warehouses.clear();
        for (Warehouse warehouse : warehouseList) {
            if (warehouse.warehouseStatus == 0) {
                warehouses.add(warehouse);
            }
        }


        String titleName = "默认仓库";
        // A refresh keeps the warehouse chosen, by its id; the first warehouse is picked when none
        // is chosen yet or the chosen one is no longer listed, and 0 when there are no warehouses.
        Warehouse chosen = warehouses.size() > 0 ? warehouses.get(0) : null;
        for (Warehouse warehouse : warehouses) {
            if (warehouse.warehouseID == selectedWarehouseId) {
                chosen = warehouse;
            }
        }
        if (chosen != null) {
            selectedWarehouseId = chosen.warehouseID;
            titleName = chosen.warehouseName;
        } else {
            selectedWarehouseId = 0;
        }
        titleView.setText(titleName);
        // Rebuilt after the list changes so that popup positions match the new list.
        onTimeClick();
        contentFragment.loadInventory(selectedWarehouseId);
    }

    @Override
    public void showWarehouseResult(boolean isSuccess, String message) {
    }

    /**
     * The dialog opened here is dismissed in showWarehouses.
     */
    @Override
    protected void loadData() {
        progressDialog = LoadingDialogHelper.showLoadingDialog(activity);
        warehousePresenter.queryAllWareHouse();
        contentFragment.lazyLoad();
    }

    @Override
    public void onReload() {
        // Re-applies button visibility by role and then passes the reload on to the child list.
        updateFunctionButtons();
        contentFragment.onReload();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child list fragment is reused or created here, before initData and bindListeners,
        // because both of them use contentFragment.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.fragment_inventory_content);
        // instanceof is false for null, so a missing child and one of another type both lead to
        // adding a new list fragment.
        if (restored instanceof InventoryListFragment) {
            contentFragment = (InventoryListFragment) restored;
        } else {
            contentFragment = new InventoryListFragment();
            getChildFragmentManager().beginTransaction().add(R.id.fragment_inventory_content, contentFragment).commit();
        }

        initData();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        // The warehouse title centres its popup: (screen width − popup width) / 2, so 1080 px and
        // 600 px give 240; the title is highlighted only when the popup is not already showing.
        int id = v.getId();
        if (id == R.id.right_function_iv) {
            showProductMenu();
        } else if (id == R.id.left_function_iv) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_ware_house_ll) {
            if (warehouseSelector == null) {
                return;
            }
            if (!warehouseSelector.isShowing()) {
                warehouseTitleLayout.setSelected(true);
            }
            int xOff = ScreenUtils.getScreenWidth((Context) activity);
            xOff -= warehouseSelector.getContentWidth();
            xOff /= 2;
            warehouseSelector.showAt(titleContainer, xOff, 0);
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inventory, container, false);
        titleContainer = rootView.findViewById(R.id.title_view_fl);
        leftFunctionView = (ImageView) rootView.findViewById(R.id.left_function_iv);
        titleView = (TextView) rootView.findViewById(R.id.center_title_tv);
        rightFunctionView = (ImageView) rootView.findViewById(R.id.right_function_iv);
        warehouseTitleLayout = (LinearLayout) rootView.findViewById(R.id.title_ware_house_ll);
        return rootView;
    }

    /**
     * reset() runs before super.onDetach, while the fragment is still attached.
     */
    @Override
    public void onDetach() {
        reset();
        super.onDetach();
    }


}
