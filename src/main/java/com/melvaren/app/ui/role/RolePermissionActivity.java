/*
 * Shows one role's permissions as six expandable groups of switches and edits them in memory until
 * the user confirms. The Role arrives as a parcelable extra in initWidget, and fillPermissions
 * turns its boolean fields into RolePermissionBean rows grouped by index. Per-row changes from the
 * adapter and whole-group taps on a header both write back into that same Role through
 * updatePermission, matched by row title. The finish menu item hands the edited Role to the
 * presenter, and setFlag reports the outcome and closes the screen.
 */
package com.melvaren.app.ui.role;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.RolePermissionBean;
import com.melvaren.app.common.res.R;
import com.melvaren.app.presenter.role.IRolePresenter;
import com.melvaren.app.ui.role.adapter.RolePermissionAdapter;
import com.melvaren.app.view.role.RoleView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色权限详情页
 */

public class RolePermissionActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, RoleView, RolePermissionAdapter.PermissionChangeListener {

    private ExpandableListView permissionListView;
    private RolePermissionAdapter permissionAdapter;
    /**
     * Maps group index 0 to 5 to its rows, in the same order as the titles given to the adapter;
     * onGroupClick looks rows up by group position as these keys.
     */
    private Map<Integer, List<RolePermissionBean>> permissionMap;

    /**
     * The role being edited; its fields change in place and are only sent on when
     * updateRolePermission is called.
     */
    private Role role;

    private IRolePresenter rolePresenter;

    /**
     * The role travels as a parcelable under "extra.role", the same key initWidget reads back.
     */
    public static void start(Context context, @NonNull Role role) {
        Intent intent = new Intent(context, RolePermissionActivity.class);
        intent.putExtra("extra.role", role);
        context.startActivity(intent);
    }

    /**
     * fill permissions
     */
    private void fillPermissions(@NonNull Role role) {
        // The title order fixes the group indices used as permissionMap keys and by expandGroup
        // below; reordering one without the others mismatches headers and rows.
        String[] titles = {"开单", "仓库", "报表", "账本", "通讯录", "基础数据"};
        // Each row receives a copy of the current boolean at build time; later changes reach the
        // role through updatePermission, not through these values.
        List<RolePermissionBean> opManipulate = new ArrayList<>();
        opManipulate.add(new RolePermissionBean("进货", role.canAddPurchaseManifest));
        opManipulate.add(new RolePermissionBean("出货", role.canAddShipmentManifest));
        opManipulate.add(new RolePermissionBean("退单", role.canReturnManifest));
        opManipulate.add(new RolePermissionBean("删除", role.canDeleteManifest));

        List<RolePermissionBean> warehouse = new ArrayList<>();
        warehouse.add(new RolePermissionBean("成本价", role.displayCostPrice));
        warehouse.add(new RolePermissionBean("本月进货", role.displayThisMonthPurchase));
        warehouse.add(new RolePermissionBean("我的库存", role.displayInventory));
        warehouse.add(new RolePermissionBean("本月出货", role.displayThisMonthShipment));
        warehouse.add(new RolePermissionBean("移库", role.canTransferManifest));
        warehouse.add(new RolePermissionBean("拆装", role.canDismountManifest));
        warehouse.add(new RolePermissionBean("拼装", role.canAssemblingManifest));
        warehouse.add(new RolePermissionBean("盘点", role.canCountManifest));

        List<RolePermissionBean> report = new ArrayList<>();
        report.add(new RolePermissionBean("进货分析", role.displayPurchaseAnalysis));
        report.add(new RolePermissionBean("出货分析", role.displayShipmentAnalysis));
        report.add(new RolePermissionBean("毛利分析", role.displayProfitAnalysis));
        report.add(new RolePermissionBean("库存分析", role.displayInventoryAnalysis));
        report.add(new RolePermissionBean("客户分析", role.displayCustomerAnalysis));

        List<RolePermissionBean> account = new ArrayList<>();
        account.add(new RolePermissionBean("现金账户", role.displayCashAccount));
        account.add(new RolePermissionBean("电子钱包", role.displayEWalletAccount));
        account.add(new RolePermissionBean("债权账户", role.displayDebitAccount));
        account.add(new RolePermissionBean("负债账户", role.displayCreditAccount));

        List<RolePermissionBean> contact = new ArrayList<>();
        contact.add(new RolePermissionBean("会员", role.displayCustomer));
        contact.add(new RolePermissionBean("供应商", role.displaySupplier));
        contact.add(new RolePermissionBean("成员", role.displayBookMember));

        List<RolePermissionBean> baseData = new ArrayList<>();
        baseData.add(new RolePermissionBean("分类", role.canModifyCategory));
        baseData.add(new RolePermissionBean("商品", role.canModifyGoods));
        baseData.add(new RolePermissionBean("单位", role.canModifyUnit));
        baseData.add(new RolePermissionBean("打印机", role.canUsePrinter));
        baseData.add(new RolePermissionBean("规格", role.canModifySKU));
        baseData.add(new RolePermissionBean("结算", role.canModifySettlementSrv));
        baseData.add(new RolePermissionBean("储值卡", role.canModifyStoredCard));
        // This row shares its title with group 1's header, but updatePermission only ever sees
        // rows, so it maps to canModifyWarehouse.
        baseData.add(new RolePermissionBean("仓库", role.canModifyWarehouse));
        baseData.add(new RolePermissionBean("收银机", role.canModifyCashRegister));
        baseData.add(new RolePermissionBean("角色", role.canModifyRole));

        // A new map replaces any earlier one and is the same object given to the adapter, so
        // onGroupClick edits the rows being displayed.
        permissionMap = new HashMap<>();
        permissionMap.put(0, opManipulate);
        permissionMap.put(1, warehouse);
        permissionMap.put(2, report);
        permissionMap.put(3, account);
        permissionMap.put(4, contact);
        permissionMap.put(5, baseData);

        // expandGroup is called only after this, once the adapter knows the six groups.
        permissionAdapter.updateData(Arrays.asList(titles), permissionMap);

        // A group starts expanded when at least one of its permissions is on; for example, a role
        // with only displayCustomer set expands group 4 alone.
        if (hasOpenPermission(opManipulate)) {
            permissionListView.expandGroup(0);
        }

        if (hasOpenPermission(warehouse)) {
            permissionListView.expandGroup(1);
        }

        if (hasOpenPermission(report)) {
            permissionListView.expandGroup(2);
        }

        if (hasOpenPermission(account)) {
            permissionListView.expandGroup(3);
        }

        if (hasOpenPermission(contact)) {
            permissionListView.expandGroup(4);
        }

        if (hasOpenPermission(baseData)) {
            permissionListView.expandGroup(5);
        }
    }

    /**
     * Returns true on the first row with mOpen set; an empty list gives false.
     */
    private boolean hasOpenPermission(List<RolePermissionBean> permissionBeanList) {
        for (RolePermissionBean permissionBeanTemp : permissionBeanList) {
            if (permissionBeanTemp.mOpen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a row back to its Role field by whole-title comparison, which keeps "进货" and "进货分析"
     * apart despite the shared prefix; for these titles equalsIgnoreCase acts as plain equality. A
     * title with no match changes nothing, so a row renamed in fillPermissions must be renamed
     * here too.
     */
    private void updatePermission(RolePermissionBean permissionBean, boolean isChecked) {
        if ("进货".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canAddPurchaseManifest = isChecked;
        } else if ("出货".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canAddShipmentManifest = isChecked;
        } else if ("退单".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canReturnManifest = isChecked;
        } else if ("删除".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canDeleteManifest = isChecked;
        } else if ("成本价".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayCostPrice = isChecked;
        } else if ("本月进货".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayThisMonthPurchase = isChecked;
        } else if ("我的库存".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayInventory = isChecked;
        } else if ("本月出货".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayThisMonthShipment = isChecked;
        } else if ("移库".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canTransferManifest = isChecked;
        } else if ("拆装".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canDismountManifest = isChecked;
        } else if ("拼装".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canAssemblingManifest = isChecked;
        } else if ("盘点".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canCountManifest = isChecked;
        } else if ("进货分析".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayPurchaseAnalysis = isChecked;
        } else if ("出货分析".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayShipmentAnalysis = isChecked;
        } else if ("毛利分析".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayProfitAnalysis = isChecked;
        } else if ("库存分析".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayInventoryAnalysis = isChecked;
        } else if ("客户分析".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayCustomerAnalysis = isChecked;
        } else if ("现金账户".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayCashAccount = isChecked;
        } else if ("电子钱包".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayEWalletAccount = isChecked;
        } else if ("债权账户".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayDebitAccount = isChecked;
        } else if ("负债账户".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayCreditAccount = isChecked;
        } else if ("会员".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayCustomer = isChecked;
        } else if ("供应商".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displaySupplier = isChecked;
        } else if ("成员".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.displayBookMember = isChecked;
        } else if ("分类".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyCategory = isChecked;
        } else if ("商品".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyGoods = isChecked;
        } else if ("单位".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyUnit = isChecked;
        } else if ("打印机".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canUsePrinter = isChecked;
        } else if ("规格".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifySKU = isChecked;
        } else if ("结算".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifySettlementSrv = isChecked;
        } else if ("储值卡".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyStoredCard = isChecked;
        } else if ("仓库".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyWarehouse = isChecked;
        } else if ("收银机".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyCashRegister = isChecked;
        } else if ("角色".equalsIgnoreCase(permissionBean.mPermissionTitle)) {
            role.canModifyRole = isChecked;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_permission);

        findWidget();

        initWidget();

        setListener();
    }


    @Override
    protected void findWidget() {
        super.findWidget();
        permissionListView = (ExpandableListView) findViewById(R.id.role_permission_elv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // The extra is required because roleName is read immediately, so the screen must be opened
        // through start().
        role = getIntent().getParcelableExtra("extra.role");
        setTitle(role.roleName + "权限设置");

        // The adapter starts with empty titles and an empty map and is filled by fillPermissions;
        // the listener is attached first so row toggles are reported from the start.
        permissionAdapter = new RolePermissionAdapter(this, new ArrayList<String>(), new HashMap<Integer, List<RolePermissionBean>>());
        permissionAdapter.setPermissionChangeListener(this);
        permissionListView.setAdapter(permissionAdapter);
        // Removes the default expand arrow, since an expanded group here means its permissions are
        // on.
        permissionListView.setGroupIndicator(null);

        fillPermissions(role);
    }

    @Override
    public void setRoles(Role[] roles) {

    }

    @Override
    public void onPermissionChanged(RolePermissionBean permissionBean, boolean isChecked) {
        // Row toggles from the adapter only update the in-memory role.
        updatePermission(permissionBean, isChecked);
    }

    @Override
    public void setFlag(Boolean flag) {
        // The toast reflects the boolean outcome, and the screen closes after either one.
        if (flag) {
            ToastUtils.showShortToast(mContext, "权限设置成功");
        } else {
            ToastUtils.showShortToast(mContext, "权限设置失败");
        }
        finish();
    }

    @Override
    protected void setListener() {
        super.setListener();
        permissionListView.setOnGroupClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the finish item that onOptionsItemSelected treats as the save action.
        getMenuInflater().inflate(R.menu.menu_finished, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_finished) {
            // Sends the whole edited role. Without a presenter nothing is sent, but the item is
            // still reported as handled.
            if (rolePresenter != null) {
                rolePresenter.updateRolePermission(role);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Reads the state before the list toggles it, because returning false below lets the
        // default handling expand or collapse the group afterwards.
        boolean isGroupExpanded = parent.isGroupExpanded(groupPosition);
        if (!isGroupExpanded) {
            // A collapsed group being opened switches on every row in it; for example, opening
            // group 2 sets all five analysis flags to true.
            List<RolePermissionBean> permissionBeanList = permissionMap.get(groupPosition);
            for (RolePermissionBean permissionBeanTemp : permissionBeanList) {
                permissionBeanTemp.mOpen = true;
                updatePermission(permissionBeanTemp, true);
            }
        } else {
            // An expanded group being closed switches every row off, so collapsing clears the
            // group's permissions instead of only hiding them.
            List<RolePermissionBean> permissionBeanList = permissionMap.get(groupPosition);
            for (RolePermissionBean permissionBeanTemp : permissionBeanList) {
                permissionBeanTemp.mOpen = false;
                updatePermission(permissionBeanTemp, false);
            }
        }
        // Redraws the rows so their switches show the new mOpen values.
        permissionAdapter.notifyDataSetChanged();
        return false;
    }
}
