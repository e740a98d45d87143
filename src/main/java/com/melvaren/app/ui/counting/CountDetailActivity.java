/*
 * Shows one stocktaking manifest: the manifest passed in the launching Intent fills the number,
 * date, item list and remark at once, then the count manifest presenter is asked for the same
 * manifest by id. Its reply, showCountManifest, refreshes the list and starts two more lookups,
 * the operator member and the warehouse. Their callbacks each add an info row, set a flag and call
 * showWhenReady. Whichever of the two arrives second adds the surplus and shortage summary row,
 * built from the manifest held in the field.
 */
package com.melvaren.app.ui.counting;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.callback.manifest.StocktakingView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.countmanifest.ICountManifestPresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.counting.adapter.CountingTransactionAdapter;
import com.melvaren.app.ui.manifest.ManifestBaseDetailActivity;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.CountManifest;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 创建描述：[盘点单详情页界面]
 */

public class CountDetailActivity extends ManifestBaseDetailActivity implements BookMemberArrayView,
        WarehouseView, StocktakingView {

    private ICountManifestPresenter countManifestPresenter;
    private IWareHousePresenter warehousePresenter;
    private IBookMemberPresenter bookMemberPresenter;

    private ListView transactionListView;
    private CountingTransactionAdapter adapter;

    /**
     * Read from the Intent in initWidget; the summary row is built from its transactions.
     */
    private Manifest manifest;

    /**
     * Set by showMembers and showWarehouse respectively; both must be true before the summary is
     * shown, and showWhenReady clears them afterwards.
     */
    private boolean memberLoaded = false;
    private boolean warehouseLoaded = false;

    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, CountDetailActivity.class);
        // initWidget reads the manifest back under this same key, so the two strings must stay
        // equal.
        intent.putExtra("manifest_inventory", manifest);
        context.startActivity(intent);
    }

    private void showTransactions(CountingTransaction[] transactions) {

        // A null or empty array leaves the list as it was, so an empty reply never blanks rows
        // already shown.
        if (transactions != null && transactions.length > 0) {

            List<CountingTransaction> transactionList = Arrays.asList(transactions);

            // The first call creates the adapter with the row menu hidden and the difference
            // column shown. Later calls only swap the data, which the adapter copies into its own
            // list.
            if (adapter == null) {
                adapter = new CountingTransactionAdapter(mContext, transactionList, false);
                adapter.setShowProfit(true);
                transactionListView.setAdapter(adapter);
            } else {
                adapter.setTransactions(transactionList);
            }
        }
    }

    @Override
    public void showMembers(BookMember[] bookMembers) {

        if (bookMembers != null && bookMembers.length > 0) {

            // Only the first member is used; the label prefers the nickname, then the phone, then
            // the user id.
            BookMember member = bookMembers[0];

            String displayNickname = member.getNickname();
            String displayPhone = member.getPhone();
            String displayUid = member.getUserId();
            String operatorMsg;

            if (!TextUtils.isEmpty(displayNickname)) {
                operatorMsg = "盘点人: ".concat(displayNickname);
            } else if (!TextUtils.isEmpty(displayPhone)) {
                operatorMsg = "盘点人: ".concat(displayPhone);
            } else {
                operatorMsg = "盘点人: ".concat(displayUid);
            }

            addInfoRow(operatorMsg);
        }

        // The flag is set even when no member came back, so a missing operator never holds back
        // the summary.
        this.memberLoaded = true;
        showWhenReady();
    }

    @Override
    public void showEmpty() {

    }

    private void showOperateDate(long second) {
        // 显示时间
        String date = DateUtils.formatDateTime(new Date(second * 1000));
        addInfoRow("日期: " + date);
    }

    private void showManifestNo(String no) {
        addInfoRow("单号: " + no);
    }

    @Override
    public void showWarehouses(List<Warehouse> warehouseList) {}

    @Override
    public void showWarehouse(Warehouse warehouse) {

        String warehouseName = warehouse.warehouseName;
        // An empty name adds no row, but the flag below is still set so the summary can appear.
        if (!TextUtils.isEmpty(warehouseName)) {
            addInfoRow("仓库: " + warehouseName);
        }

        this.warehouseLoaded = true;
        showWhenReady();
    }

    @Override
    public void showCountManifests(List<CountManifest> countManifestList, List<CountManifest> hasMoreCountManifestList) {}

    /**
     * 盘点单
     */

    @Override
    public void showCountManifest(CountManifest manifest) {
        // Replaces the rows first shown from the Intent copy with the fetched transactions.
        showTransactions(manifest.countingTransactions);

        // Both ids go to the presenters as strings; the replies arrive through showMembers and
        // showWarehouse in either order.
        int operatorId = manifest.operatorID;
        bookMemberPresenter.loadOneBookMember(String.valueOf(operatorId));

        long warehouseId = manifest.warehouseID;
        warehousePresenter.queryWarehouse(String.valueOf(warehouseId));
    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    @Override
    public void setSaveEnabled(Boolean enabled) {

    }

    /**
     * synchronized makes the check and the reset one step. Resetting both flags means a later pair
     * of callbacks adds another summary row.
     */
    private synchronized void showWhenReady() {

        if (this.memberLoaded && this.warehouseLoaded) {
            showCountSummary(manifest.countingTransactions);
            this.memberLoaded = false;
            this.warehouseLoaded = false;
        }
    }

    /**
     * Counts only lines whose quantity changed, split into surplus and shortage. For example,
     * before/after pairs of 5/8, 10/4 and 3/3 give 3 products, a surplus of 1 (quantity 3) and a
     * shortage of 1 (quantity 6). Quantities keep their decimals, trailing zeros trimmed: 8/0.5
     * gives a shortage of 1 (quantity 7.5).
     */
    private void showCountSummary(CountingTransaction[] transactions) {
        int surplusVarietyNum = 0;
        int deficiencyVarietyNum = 0;
        double surplusQuantity = 0;
        double deficiencyQuantity = 0;

        for (CountingTransaction item : transactions) {
            if (item.productCountAfter > item.productCountBefore) {
                surplusVarietyNum++;
                surplusQuantity += Math.abs(item.productCountAfter - item.productCountBefore);
            } else if (item.productCountAfter < item.productCountBefore) {
                deficiencyVarietyNum++;
                deficiencyQuantity += Math.abs(item.productCountBefore - item.productCountAfter);
            }
        }

        int varietyNum = transactions.length;

        StringBuilder summary = new StringBuilder();
        summary.append("共盘点").append(varietyNum).append("种单品. ");
        // Each part is left out when its count is zero, so an all-unchanged or empty count shows
        // only the total, e.g. "共盘点0种单品. " for no lines.
        if (surplusVarietyNum > 0) {
            summary.append("盘盈").append(surplusVarietyNum).append("种").append("(数量")
                    .append(NumberUtils.formatCount(surplusQuantity)).append(")");
        }
        if (deficiencyVarietyNum > 0) {
            summary.append("盘亏").append(deficiencyVarietyNum).append("种").append("(数量")
                    .append(NumberUtils.formatCount(deficiencyQuantity)).append(")");
        }

        addInfoRow(summary.toString());
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        // The list lives in a separately inflated bottom view added to the base layout; initWidget
        // relies on transactionListView being set here.
        View bottomView = View.inflate(mContext, R2.LayoutRes.count_detail_bottom_view, null);
        this.transactionListView = (ListView) bottomView.findViewById(R2.IdRes2.count_detail_lv);
        this.bottomLayout.addView(bottomView);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("盘点单详情");

        // Must be read before the lines below, which all use it.
        this.manifest = getIntent().getParcelableExtra("manifest_inventory");

        showManifestNo(manifest.getId());

        showOperateDate(manifest.getOperateTime());

        showTransactions(manifest.countingTransactions);

        String remark = manifest.getManifestRemark();
        // The remark footer is always added; with no remark it stays blank but keeps its padding.
        TextView remarkView = new TextView(mContext);
        if (!TextUtils.isEmpty(remark)) {
            remarkView.setText("备注:" + remark);
        }
        remarkView.setTextSize(13);
        remarkView.setTextColor(ContextCompat.getColor(mContext, R2.ColorRes.font_gray));
        // Padding is given in dp and converted to pixels: 12 left and right, 8 top, 12 bottom.
        remarkView.setPadding(DensityUtils.dpToPx(mContext, 12), DensityUtils.dpToPx(mContext, 8),
                DensityUtils.dpToPx(mContext, 12), DensityUtils.dpToPx(mContext, 12));
        transactionListView.addFooterView(remarkView);

        // Fetches the full manifest; the answer comes back through showCountManifest.
        this.countManifestPresenter.queryOneCountManifest(manifest.getId());
    }
}
