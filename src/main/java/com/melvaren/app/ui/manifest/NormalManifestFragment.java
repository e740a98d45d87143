/*
 * Shows one manifest list page, chosen by an integer type from 0 to 5, with an optional bar of
 * type, time and filter drop-down menus above a child ManifestListFragment. The type travels in
 * the arguments bundle and is re-read in onActivityCreated and getPageName, so it survives
 * recreation of the fragment. onCreateView only binds views; onActivityCreated then builds the
 * popups and dialogs and attaches listeners, so it depends on those views already existing.
 * Choices made in the popups and dialogs come back through the implemented listener interfaces and
 * are pushed into the list fragment as type, date and amount filters. That requires the list
 * fragment to have been created first by loadData or onViewStateRestored.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.dialog.DialogHelper;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.widget.ManifestDatePopup;
import com.melvaren.app.widget.ManifestFilterPopup;
import com.melvaren.app.widget.TypeSelectPopup;
import com.melvaren.app.widget.dialog.CustomDateDialog;
import com.melvaren.app.widget.dialog.CustomTimeDialog;
import com.melvaren.app.widget.keyboard.AmountRangePopup;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

import java.util.ArrayList;
import java.util.List;

public class NormalManifestFragment extends BaseFragment implements View.OnClickListener, TypeSelectPopup.OnTypeSelectListener, CustomDateDialog.DateRangeListener, CustomTimeDialog.TimeRangeListener, ManifestDatePopup.ManifestDateListener, AmountRangePopup.OnRangeSelectedListener, ManifestFilterPopup.OnFilterConfirmListener, RoleChangeListener {

    /**
     * Page type: 0 and 1 can show the search bar, 2 to 5 are the sub-pages created by
     * ShopManifestFragment; it also selects the page name.
     */
    private int manifestType;

    private TypeSelectPopup typePopup;

    private ManifestDatePopup timePopup;

    private ManifestFilterPopup filterPopup;

    private CustomDateDialog amountPicker;

    private CustomTimeDialog quantityPicker;

    private AmountRangePopup keyboard;

    private LinearLayout searchLayout;

    private TextView typeText;

    private LinearLayout typeLayout;

    private LinearLayout timeLayout;

    private LinearLayout filterLayout;

    private View divider;

    private View shadowView;

    private TextView countText;

    /**
     * Child list that receives every filter change; it is created lazily and, after recreation,
     * recovered through its "showFragment" tag.
     */
    private ManifestListFragment listFragment;

    /**
     * 返回一个Fragment
     *
     * @param manifestType 页面类型
     * @return Fragment
     */
    public static NormalManifestFragment newInstance(int manifestType) {
        NormalManifestFragment normalManifestFragment = new NormalManifestFragment();
        // The field gives an immediate value, while the bundle copy restores it after the system
        // recreates the fragment through its no-argument constructor.
        normalManifestFragment.manifestType = manifestType;

        Bundle data = new Bundle();
        data.putInt("extra.manifestType", manifestType);
        normalManifestFragment.setArguments(data);
        return normalManifestFragment;
    }

    /**
     * 显示列表内容
     */
    private void showListFragment() {
        // Reuses an existing child so repeated calls do not create a second list.
        if (this.listFragment == null) {
            this.listFragment = ManifestListFragment.newInstance(this.manifestType);
        }
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The first call adds the child under the tag "showFragment" and starts its load; later
        // calls only show the added child and do not reload it.
        if (!this.listFragment.isAdded()) {
            transaction.add(AppResources.IdRes2.manifest_list_fragment, this.listFragment, "showFragment");
            this.listFragment.lazyLoad();
        } else {
            transaction.show(this.listFragment);
        }
        // commit schedules the transaction to run later, so the child is not yet attached when
        // this method returns.
        transaction.commit();
    }

    /**
     * 初始化搜索框
     */
    private void setupSearchBar() {
        // 初始化日期选择框
        this.amountPicker = new CustomDateDialog(this.activity, this);
        // 初始化数量选择框
        this.quantityPicker = new CustomTimeDialog(this.activity, this);
        // 初始化金额选择框
        this.keyboard = new AmountRangePopup(this.activity, this);

        // The search bar appears only for types 0 and 1, and never on type-two devices; within it
        // the filter entry is visible for type 0 only.
        if ((this.manifestType == 0
                || this.manifestType == 1) && !DeviceTypeChecker.isTypeTwo()) {// 旧单据、仓单
            this.searchLayout.setVisibility(View.VISIBLE);
            // 默认选择第一项
            if (this.manifestType == 0) {
                this.typeText.setText("全部货单");
                this.filterLayout.setVisibility(View.VISIBLE);
            } else {
                this.typeText.setText("全部仓单");
                this.filterLayout.setVisibility(View.GONE);
            }
        } else {
            this.searchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 类型菜单
     */
    private void setupTypeMenu() {
        // Stays null for types other than 0 and 1, for which the method returns before any popup
        // is created.
        String[] items = null;
        if (this.manifestType == 0) { // 旧订单
            List<String> typeList = new ArrayList<>();
            typeList.add("全部货单");
            // The type-0 menu depends on the current role: permission 2 adds two entries and
            // permission 1 adds two more, so the list holds 1, 3 or 5 items; with neither
            // permission only the first entry remains.
            if (RolePermissions.hasPermission(2)) {
                typeList.add("出货单");
                typeList.add("出货退单");
            }
            if (RolePermissions.hasPermission(1)) {
                typeList.add("进货单");
                typeList.add("进货退单");
            }
            items = typeList.toArray(new String[typeList.size()]);
        } else if (this.manifestType == 1) { // 仓单
            items = new String[]{"全部仓单",
                    "盘点单",
                    "拼装单",
                    "拆装单",
                    "移库单",
                    "生产单"};
        } else {// 其他类型没有类型菜单
            return;
        }

        // 初始化类型选择框
        this.typePopup = new TypeSelectPopup(this.activity, items, this);
        // Each call builds a new popup, which is how onRoleChanged refreshes the entries;
        // dismissing clears the selected state and hides the shadow that onClick set.
        this.typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 恢复类型文本框的状态
                NormalManifestFragment.this.typeLayout.setSelected(false);
                // 隐藏阴影层
                NormalManifestFragment.this.shadowView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 时间菜单
     */
    private void setupTimeMenu() {
        // 初始化时间选择框
        this.timePopup = new ManifestDatePopup(this.activity, this);
        // Dismissal reverses what onClick did for the time entry: clears its selected state and
        // hides the shared shadow.
        this.timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 恢复时间文本框的状态
                NormalManifestFragment.this.timeLayout.setSelected(false);
                // 隐藏阴影层
                NormalManifestFragment.this.shadowView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 筛选菜单
     */
    private void setupFilterMenu() {
        // 初始化筛选菜单
        this.filterPopup = new ManifestFilterPopup(this.activity, this);
        // Same reversal for the filter entry, sharing the single shadow view with the other two
        // menus.
        this.filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 恢复筛选文本框的状态
                NormalManifestFragment.this.filterLayout.setSelected(false);
                // 隐藏阴影层
                NormalManifestFragment.this.shadowView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 绑定监听器
     */
    private void setupListeners() {
        // Clicks from all three entries go to onClick, which tells them apart by view id; the
        // fragment also registers for role changes so the type menu can be rebuilt.
        this.typeLayout.setOnClickListener(this);
        this.timeLayout.setOnClickListener(this);
        // Type 1 gets its filter entry disabled and no click listener, so the filter popup never
        // opens for it; setupSearchBar also hides that entry.
        if (this.manifestType == 1) {
            this.filterLayout.setEnabled(false);
        } else {
            this.filterLayout.setOnClickListener(this);
        }
        // 用户角色更换监听器
        RolePermissions.addRoleListener(this);
    }


    @Override
    public String getPageName() {
        // Reads the type from the arguments, so the name is right even when the field was reset by
        // recreation.
        if (getArguments() != null) {
            this.manifestType = getArguments().getInt("extra.manifestType");
        }
        String pageName;
        if (this.manifestType == 0) {
            pageName = "货单";
        } else if (this.manifestType == 1) {
            pageName = "仓单";
        } else if (this.manifestType == 2) {
            pageName = "全部";
        } else if (this.manifestType == 3) {
            pageName = "待发货";
        } else if (this.manifestType == 4) {
            pageName = "待收货";
        } else if (this.manifestType == 5) {
            pageName = "已完成";
        } else {
            // Types outside 0 to 5 fall back to the base class name.
            pageName = super.getPageName();
        }
        return pageName;
    }

    @Override
    public void onRangeSelected(double minAmount, double maxAmount) {
        // The amount range is only shown in the filter popup here; the list receives amounts
        // through onConfirm.
        this.filterPopup.setAmountRange(minAmount, maxAmount);
    }

    @Override
    public void onTimeRangeSelected(int startHour, int startMinute, int endHour, int endMinute, int startSecond, int endSecond) {
        // Only the start hour and minute are passed on; the end time and both seconds values are
        // not used.
        this.timePopup.showTimeRange(startHour, startMinute);
    }

    @Override
    public void onDateRangeSelected(long startTime, long endTime) {
        // The date range from the date dialog is displayed in the time popup rather than applied
        // to the list directly.
        this.timePopup.showDateRange(startTime, endTime);
    }

    @Override
    public void onRoleChanged(Role role) {
        // Rebuilds the type menu so its entries match the new role's permissions.
        setupTypeMenu();
    }

    @Override
    public void onTypeSelected(String type) {
        // Shows the chosen label and passes the same string to the list as its type filter;
        // listFragment must already exist.
        this.typeText.setText(type);
        // 设置单据列表的类型
        this.listFragment.setManifestTypeFilter(type);
    }

    @Override
    public void onConfirm(String startAmount, String endAmount, int payMode, int paymentState) {
        // Counts active filters for the badge. Bit 0 clear in payMode counts one, bit 0 clear in
        // paymentState counts one, and any non-empty amount bound counts one, so the range is 0 to
        // 3. Example: payMode 2, paymentState 1 and amounts "10" and "" give 2; payMode 1,
        // paymentState 3 and empty amounts give 0, which hides the badge.
        int count = 0;
        if ((payMode & 1) != 1) {
            count++;
        }
        if ((paymentState & 1) != 1) {
            count++;
        }
        if (!TextUtils.isEmpty(startAmount) || !TextUtils.isEmpty(endAmount)) {
            count++;
        }
        if (count > 0) {
            this.countText.setVisibility(View.VISIBLE);
            this.countText.setText(String.valueOf(count));
        } else {
            this.countText.setVisibility(View.GONE);
        }

        // 设置支付方式和应收账款
        this.listFragment.setAmountFilter(startAmount, endAmount, payMode, paymentState);
    }

    @Override
    public void onConfirm(String startDate, String endDate, String startTime, String endTime) {
        // Date and time strings from the time popup are passed unchanged to the list's date
        // filter.
        this.listFragment.setDateFilter(startDate, endDate, startTime, endTime);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Runs on each load, but showListFragment adds and loads the child only the first time.
        showListFragment();
    }

    @Override
    public void onDateClick() {
        // Opens the date dialog built once in setupSearchBar; its result returns through
        // onDateRangeSelected.
        DialogHelper.show(this.activity, this.amountPicker);
    }

    @Override
    public void onTimeClick() {
        // Opens the time dialog; its result returns through onTimeRangeSelected.
        DialogHelper.show(this.activity, this.quantityPicker);
    }

    @Override
    public void onAmountClick() {
        // Opens the amount range popup; its result returns through onRangeSelected.
        DialogHelper.show(this.activity, this.keyboard);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reloads the type before the setup calls below, since each of them branches on it.
        if (getArguments() != null) {
            this.manifestType = getArguments().getInt("extra.manifestType");
        }

        // 初始化搜索框
        setupSearchBar();

        // 初始化类型菜单
        setupTypeMenu();

        // 初始化时间菜单
        setupTimeMenu();

        // 初始化筛选菜单
        setupFilterMenu();

        // 绑定监听器
        setupListeners();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // All three branches follow one pattern: mark the entry selected, open its popup below the
        // divider and show the shadow. The popup's dismiss listener undoes the first and last
        // steps.
        if (id == AppResources.IdRes2.normal_manifest_type_ll) {// 类型选择框
            // 类型文本框获取焦点
            this.typeLayout.setSelected(true);
            // 显示类型选择框
            this.typePopup.showAsDropDown(this.divider);
            // 显示阴影层
            this.shadowView.setVisibility(View.VISIBLE);
        } else if (id == AppResources.IdRes2.normal_manifest_time_ll) {// 时间选择框
            // 时间文本框获取焦点
            this.timeLayout.setSelected(true);
            // 显示时间选择框
            this.timePopup.showAsDropDown(this.divider);
            // 显示阴影层
            this.shadowView.setVisibility(View.VISIBLE);
        } else if (id == AppResources.IdRes2.normal_manifest_filter_ll) {// 筛选条件菜单
            // 筛选文本框获取焦点
            this.filterLayout.setSelected(true);
            // 显示筛选菜单
            this.filterPopup.show(this.divider);
            // 显示阴影层
            this.shadowView.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only binds views here; the popups that use them are built later in onActivityCreated.
        View view = inflater.inflate(AppResources.LayoutRes.fragment_normal_manifest_list, container, false);

        this.searchLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.normal_manifest_search_ll);
        this.typeText = (TextView) view.findViewById(AppResources.IdRes2.normal_manifest_type_tv);
        this.typeLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.normal_manifest_type_ll);
        this.timeLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.normal_manifest_time_ll);
        this.filterLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.normal_manifest_filter_ll);
        this.divider = view.findViewById(AppResources.IdRes2.normal_manifest_divider);
        this.shadowView = view.findViewById(AppResources.IdRes2.normal_manifest_shadow_view);
        this.countText = (TextView) view.findViewById(AppResources.IdRes2.normal_manifest_count_tv);

        return view;
    }

    @Override
    public void onDetach() {
        reset();
        super.onDetach();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // After recreation the field is null while the child manager may already hold the restored
        // list. Looking it up by tag avoids adding a duplicate; a found child is reloaded,
        // otherwise a new one is added.
        if (this.listFragment == null) {
            this.listFragment = (ManifestListFragment) getChildFragmentManager().findFragmentByTag("showFragment");
            if (this.listFragment != null) {
                this.listFragment.lazyLoad();
            } else {
                showListFragment();
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
