/*
 * Shows a read-only detail view of a disassembly manifest passed in through the intent. initWidget
 * adds the id, the operate-time date and an optional remark, then lists the transactions flat and
 * in array order. It also asks the member presenter for the operator. As in the assembly view,
 * showMembers adds the operator row and then queries the warehouse, and showWarehouse adds the
 * warehouse and item-count rows last. The manifest field is shared by initWidget and both
 * callbacks.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.manifest.adapter.MigrateListAdapter;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DismountingDetailActivity extends ManifestBaseDetailActivity implements WarehouseView,
        BookMemberArrayView {

    private Manifest manifest;

    private IWareHousePresenter warehousePresenter;
    private IBookMemberPresenter memberPresenter;


    /**
     * Puts the manifest in the "manifest" extra that initWidget reads back; without it, manifest
     * is null in initWidget.
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, DismountingDetailActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }


    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("拆装单详情");

        // Rows are added in call order: id, date, optional remark here, then the operator in
        // showMembers and the warehouse and count in showWarehouse.
        manifest = getIntent().getParcelableExtra("manifest");

        // 拆装单号
        showManifestId(manifest.getId());

        // 拆装日期
        showDate(manifest.getOperateTime());

        //备注
        String remark = manifest.getManifestRemark();
        if (!TextUtils.isEmpty(remark)) {
            addInfoRow("备注: " + remark);
        }

        // Starts the callback chain that adds the operator, warehouse and count rows.
        memberPresenter.loadOneBookMember(String.valueOf(manifest.getOperatorId()));

        //列表头部
        View headerView = inflater.inflate(AppResources.LayoutRes.base_detail_title_view, null);
        TextView titleView = (TextView) headerView.findViewById(AppResources.IdRes2.item_text_tv);
        titleView.setText("拆后数量");
        bottomLayout.addView(headerView);

        //分割线
        View dividerView = View.inflate(mContext, AppResources.LayoutRes.divider_horizontal_px, null);
        dividerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bottomLayout.addView(dividerView);

        RecyclerView migrateRecyclerView = new RecyclerView(mContext);
        migrateRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        migrateRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        migrateRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Arrays.asList wraps the array as a fixed-size list in the manifest's order, one row per
        // transaction with no grouping by product.
        List<Manifest.ManifestTransaction> migratedList = Arrays.asList(manifest.getManifestTransactions());
        MigrateListAdapter migrateAdapter = new MigrateListAdapter(mContext, migratedList);
        migrateRecyclerView.setAdapter(migrateAdapter);
        bottomLayout.addView(migrateRecyclerView);
    }

    @Override
    public void setSaveEnabled(Boolean enabled) {

    }

    @Override
    public void showWarehouse(Warehouse result) {
        //存放仓库
        String name = result.warehouseName;
        if (!TextUtils.isEmpty(name)) {
            addInfoRow("仓库: " + name);
        }

        //共拆多少商品
        Manifest.ManifestTransaction[] array = manifest.getManifestTransactions();
        // Counts transaction entries, so repeated products are counted once per entry.
        if (array != null) {
            addInfoRow(String.format(Locale.CHINA, "共拆装%d个商品", array.length));
        }

    }

    @Override
    public void showWarehouses(List<Warehouse> list) {

    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    @Override
    public void showMembers(BookMember[] bookMembers) {
        // Only the first member is used. The label falls back from nickname to phone to user id,
        // and the warehouse query runs whether or not a member was found.
        if (bookMembers != null && bookMembers.length > 0) {
            BookMember bookMember = bookMembers[0];
            String info = "拆装人: ";

            String name = bookMember.getNickname();
            String phone = bookMember.getPhone();
            String id = bookMember.getUserId();
            if (!TextUtils.isEmpty(name)) {
                info += name;
            } else if (!TextUtils.isEmpty(phone)) {
                info += phone;
            } else {
                info = info.concat(id);
            }
            addInfoRow(info);
        }

        warehousePresenter.queryWarehouse(String.valueOf(manifest.sourceWarehouseID));
    }

    /**
     * The value is treated as seconds whatever the parameter name says: it is multiplied by 1000
     * before building the Date, and because the parameter is a long the product is computed in
     * long.
     */
    private void showDate(long timeInMilMillis) {
        String dateFormat = DateUtils.formatDateTime(new Date(timeInMilMillis * 1000));
        addInfoRow("日期: " + dateFormat);
    }

    private void showManifestId(String manifestId) {
        addInfoRow("单号: " + manifestId);
    }
}
