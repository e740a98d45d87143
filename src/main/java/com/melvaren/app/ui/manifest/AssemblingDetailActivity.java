/*
 * Shows a read-only detail view of an assembly manifest passed in through the intent. initWidget
 * adds the info rows it can build locally (id, date, optional remark), builds a list of
 * transactions grouped by product, and asks the member presenter for the operator. The other rows
 * come through a chain of callbacks. showMembers adds the operator row and only then queries the
 * warehouse, and showWarehouse then adds the warehouse and item-count rows, so the rows follow
 * that order. The manifest field set in initWidget is read by both callbacks.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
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
import com.melvaren.app.ui.manifest.adapter.GroupedMigrateAdapter;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 拼装详情页面
 */
public class AssemblingDetailActivity extends ManifestBaseDetailActivity implements WarehouseView,BookMemberArrayView {

    private Manifest manifest;

    private IWareHousePresenter warehousePresenter;
    private IBookMemberPresenter memberPresenter;


    /**
     * Puts the manifest in a Parcelable extra under "manifest", the same key initWidget reads
     * back; if a caller starts this screen without that extra, manifest is null there.
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, AssemblingDetailActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }


    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("拼装单详情");

        manifest = getIntent().getParcelableExtra("manifest");
        addInfoRow("单号: " + manifest.getId());

        // The stored date is in seconds. Multiplying by the long literal 1000L keeps the product
        // in long arithmetic, so 1,700,000,000 s becomes 1,700,000,000,000 ms, a value too large
        // for an int.
        String dateFormat = DateUtils.formatDateTime(new Date(manifest.getDateInSecond() * 1000L));
        addInfoRow("日期: " + dateFormat);

        String remark = manifest.getManifestRemark();
        if (!TextUtils.isEmpty(remark)) {
            addInfoRow("备注: " + remark);
        }

        // Starts the callback chain; the operator row is added later by showMembers, after the
        // rows above.
        memberPresenter.loadOneBookMember(String.valueOf(manifest.getOperatorId()));

        //列表头部
        View headerView = inflater.inflate(AppResources.LayoutRes.base_detail_title_view, null);
        TextView titleView = (TextView) headerView.findViewById(AppResources.IdRes2.item_text_tv);
        titleView.setText("拼后数量");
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
        Manifest.ManifestTransaction[] migratedList = manifest.getManifestTransactions();
        // Groups the transactions by product UUID, appending each one to the list for its UUID and
        // creating that list the first time the UUID appears. For t1(A), t2(B), t3(A) the map
        // holds A→[t1, t3] and B→[t2], and the adapter receives this map rather than the flat
        // array.
        ArrayMap<String, List<Manifest.ManifestTransaction>> list = new ArrayMap<>();
        for (Manifest.ManifestTransaction transaction : migratedList) {
            List<Manifest.ManifestTransaction> transactionList = list.get(transaction.getProductUUID());
            if (transactionList == null) {
                transactionList = new ArrayList<>();
            }
            transactionList.add(transaction);
            // The put only matters for a newly created list; for an existing one it stores the
            // same reference again.
            list.put(transaction.getProductUUID(), transactionList);
        }
        GroupedMigrateAdapter migrateAdapter = new GroupedMigrateAdapter(mContext, list);
        migrateRecyclerView.setAdapter(migrateAdapter);
        bottomLayout.addView(migrateRecyclerView);
    }

    /**
     * A no-op, as are showWarehouses and showWarehouseResult below; of the warehouse callbacks,
     * only showWarehouse adds content here.
     */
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

        //共拼多少商品
        Manifest.ManifestTransaction[] array = manifest.getManifestTransactions();
        // Counts transaction entries, not distinct products: two transactions for the same product
        // add 2.
        if (array != null) {
            addInfoRow(String.format(Locale.CHINA, "共组装%d个商品", array.length));
        }
    }

    @Override
    public void showWarehouses(List<Warehouse> list) {

    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    /**
     * Uses only the first member returned. The label falls back from nickname to phone to user id,
     * testing each for emptiness. The warehouse query runs even when no member came back, so the
     * warehouse and count rows can still appear.
     */
    @Override
    public void showMembers(BookMember[] bookMembers) {
        if (bookMembers != null && bookMembers.length > 0) {
            BookMember bookMember = bookMembers[0];
            String info = "拼装人: ";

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
}
