/*
 * Supplies the row views for a manifest list whose flat item sequence, made of date header strings
 * and Manifest objects, comes from ManifestListAdapter. The constructor reads resource switches
 * (day grouping, supplier/customer labels, operator label, pay tips) before setData, because both
 * setData and row binding depend on them. tableUsages maps manifest ids to table usages: a
 * manifest found there is shown as a dining table with its duration instead of its id and type
 * icon, and on the day headers it counts as unpaid. When title renaming is on and grouping is by
 * day, setData rewrites each day header with these counts. The status icon reports the manifest to
 * a listener if one is set, and otherwise toggles the swipe menu.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.ui.resource.R;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.cursor.OrderProductSummary;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述：单据列表适配类。
 * <p> 包含了不同布局下的适配逻辑。
 */
public class SwipeManifestAdapter extends ManifestListAdapter {

    /**
     * 每个单据对应的餐台
     */
    private HashMap<String, TableUsage> tableUsages = new HashMap<>();

    /**
     * 时间格式化对象
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    /**
     * 是否使用未付款模式
     */
    private boolean unpaidMode = false;
    /**
     * Text shown for a paid manifest that has no table; when empty, that status is never shown.
     */
    private String payTips = "";
    /**
     * Resolved once in the constructor: primary marks an open table's duration, gray a finished
     * one, and yellow is the default status colour.
     */
    private int primaryColor, grayColor, yellowColor;

    private LayoutInflater inflater;

    /**
     * Read from resources in applyResources.
     */
    private boolean iconVisible;
    /**
     * Each label stays null unless its resource switch is on, and a null label hides the matching
     * row in createItemView.
     */
    private String supplierLabel, customerLabel, operatorLabel;

    /**
     * Null means the status icon can only act through clickListener.
     */
    @Nullable
    private SwipeMenuListView swipeListView;

    /**
     * Assigned after setData in the constructor, so it is still false during that first call and
     * the day headers only get subtotals from later setData calls.
     */
    private final boolean titleRenameEnabled;

    /**
     * When set, it takes priority over toggling the swipe menu.
     */
    private OnManifestClickListener clickListener;

    /**
     * 初始化
     *
     * @param context 上下文对象。
     * @param manifests 单据列表。
     */
    public SwipeManifestAdapter(Context context, List<Manifest> manifests, @Nullable SwipeMenuListView swipeListView) {
        // Resources are applied first because setData below relies on the group mode they set.
        applyResources(context.getResources());
        Resources resources = context.getResources();
        primaryColor = resources.getColor(R.color.font_primary);
        grayColor = resources.getColor(R.color.font_808080);
        yellowColor = resources.getColor(R.color.font_yellow);
        inflater = LayoutInflater.from(context);
        this.swipeListView = swipeListView;
        setData(manifests);
        titleRenameEnabled = context.getResources().getBoolean(R.bool.manifest_title_rename);
    }

    private void applyResources(Resources resources) {
        String dateGroupMode = resources.getString(R.string.ManifestLvAdapter_group_by);
        // Only the value "day" changes the group mode; any other value leaves the base class
        // default.
        if ("day".equals(dateGroupMode)) {
            // 按天分组
            setGroupMode(1);
        }

        iconVisible = resources.getBoolean(R.bool.ManifestLvAdapter_icon_visible);

        // Both labels are loaded together, so createItemView can test them as a pair.
        boolean sellerBuyerVisible = resources.getBoolean(R.bool.ManifestLvAdapter_sell_buyer_visible);
        if (sellerBuyerVisible) {
            supplierLabel = resources.getString(R.string.manifest_detail_manifest_supplier);
            customerLabel = resources.getString(R.string.manifest_detail_manifest_customer);
        }

        // This label is a format string with one %s, which is filled with the operator's name or
        // id.
        boolean operatorVisible = resources.getBoolean(R.bool.ManifestLvAdapter_operator_visible);
        if (operatorVisible) {
            operatorLabel = "开单人: %s";
        }

        payTips = resources.getString(R.string.ManifestLvAdapter_has_pay_tips);
    }

    /**
     * Appends to each day header the number of manifests under it and how many of them still have
     * a table entry. A header string marks the end of the previous group, so each header is
     * written when the next one appears, and the last one after the loop. For example, a header
     * "X" followed by four manifests, one of which is in tableUsages, becomes "X (共开4桌, 1桌未结账)".
     */
    private void updateDaySubtotals() {
        if (!isDayGrouping()) {
            return;
        }

        // Entries are removed from this copy, so each id counts once and tableUsages itself stays
        // untouched.
        HashMap<String, TableUsage> deepCopy = new HashMap<>(tableUsages);

        int numManifests = 0;  // 分组内的单据个数
        int numUnpaidManifests = 0;  // 分组内未结账的单据个数
        int lastTitleIndex = -1;
        String oldTitle;
        String newTitle;

        for (int i = 0, size = getCount(); i < size; i++) {
            Object item = getItem(i);

            if (item instanceof String) {
                if (lastTitleIndex != -1) {
                    oldTitle = (String) getItem(lastTitleIndex);
                    // Any suffix from an earlier run is stripped first, so calling this on every
                    // setData does not stack suffixes.
                    oldTitle = oldTitle.replaceFirst(" \\(共开.*\\)", "");
                    newTitle = oldTitle + " (共开" + numManifests + "桌";
                    if (numUnpaidManifests == 0) {
                        newTitle += ")";
                    } else {
                        newTitle += ", " + numUnpaidManifests + "桌未结账)";
                    }
                    replaceItem(lastTitleIndex, newTitle);
                }

                // Starts a new group: the counters reset for the manifests under this header.
                lastTitleIndex = i;
                numManifests = 0;
                numUnpaidManifests = 0;
            } else {
                Manifest manifest = (Manifest) item;
                String manifestId = manifest.getId();
                numManifests += 1;
                // remove returns non-null only when the id was present, so the same call both
                // tests and consumes the entry.
                if (deepCopy.remove(manifestId) != null) {
                    // 餐台未结账
                    numUnpaidManifests += 1;
                }
            }
        }

        // Closes the final group, which has no following header to trigger it.
        if (lastTitleIndex != -1) {
            oldTitle = (String) getItem(lastTitleIndex);
            oldTitle = oldTitle.replaceFirst(" \\(共开.*\\)", "");
            newTitle = oldTitle + " (共开" + numManifests + "桌";
            if (numUnpaidManifests == 0) {
                newTitle += ")";
            } else {
                newTitle += ", " + numUnpaidManifests + "桌未结账)";
            }
            replaceItem(lastTitleIndex, newTitle);
        }
    }

    /**
     * Header rows only display the group title string held at that position.
     */
    @Override
    protected View createHeaderView(int position, View convertView, ViewGroup parent) {
        DateHeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_manifest_time, parent, false);
            holder = new DateHeaderHolder();
            holder.dateLabel = convertView.findViewById(R.id.date_title_tv);

            convertView.setTag(holder);
            convertView.setClickable(false);

        } else {
            holder = (DateHeaderHolder) convertView.getTag();
        }

        String itemData = (String) getItem(position);
        holder.dateLabel.setText(itemData);
        return convertView;
    }

    /**
     * 设置时间格式化对象
     *
     * @param format 时间格式化对象。
     */
    public void setDateFormat(SimpleDateFormat format) {
        // Only rows bound after this call use the new format; nothing is refreshed here.
        dateFormat = format;
    }

    /**
     * Rebuilds the item sequence in the base class, optionally rewrites the day headers, then
     * refreshes the list.
     */
    @Override
    public void setData(List<Manifest> data) {
        super.setData(data);
        if (titleRenameEnabled) {
            updateDaySubtotals();
        }
        notifyDataSetChanged();
    }

    /**
     * 设置是否使用未付款模式
     *
     * @param flag 是否使用未付款模式的值
     */
    public void setUnpaidMode(boolean flag) {
        // When on, the money column shows the unpaid remainder instead of the final amount; the
        // change shows on the next bind.
        unpaidMode = flag;
    }

    /**
     * Every view is rebound on each call, and the balance colour is reset too, because recycled
     * rows keep the previous manifest's state.
     */
    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        final ManifestItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_manifest, parent, false);

            holder = new ManifestItemHolder();
            holder.icon = convertView.findViewById(R.id.icon_iv);
            holder.title = convertView.findViewById(R.id.manifest_id_tv);
            holder.statusIcon = convertView.findViewById(R.id.point_iv);
            holder.subtitle = convertView.findViewById(R.id.time_tv);
            holder.amount = convertView.findViewById(R.id.dining_time_tv);
            holder.balance = convertView.findViewById(R.id.manifest_desc_tv);
            holder.time = convertView.findViewById(R.id.memo_tv);
            holder.moneyText = convertView.findViewById(R.id.price_tv);
            holder.typeText = convertView.findViewById(R.id.orders_name_tv);
            holder.remarkText = convertView.findViewById(R.id.operator_name_tv);

            convertView.setTag(holder);
        } else {
            holder = (ManifestItemHolder) convertView.getTag();
        }

        final Manifest manifest = (Manifest) getItem(position);

        // The listener is reset on every bind so that it captures this row's manifest and
        // position.
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onManifestClick(manifest);
                } else if (swipeListView != null) {
                    if (swipeListView.isMenuOpen()) {
                        // 如果左滑菜单已经打开，则关闭。
                        swipeListView.smoothCloseMenu();
                    } else {
                        // 如果左滑菜单没有打开，则打开。
                        int realPosition = position + swipeListView.getHeaderViewsCount();
                        // The header views of the list are counted in its positions, so with two
                        // headers, position 3 opens the menu at 5.
                        swipeListView.smoothOpenMenu(realPosition);
                    }
                }
            }
        });

        String id = manifest.getId();
        // A non-null usage switches the row into table mode for the title, icon, status icon and
        // duration.
        TableUsage usage = tableUsages.get(id);

        if (usage == null) {
            holder.title.setText(manifest.getId());
            int type = manifest.getType();

            holder.icon.setVisibility(View.VISIBLE);

            // Type 0 gets the purchase icon and type 1 the shipment icon; any other type keeps
            // whatever image the reused view already had.
            switch (type) {
                case 0: {
                    holder.icon.setImageResource(R.drawable.icon_purchase);
                    break;
                }

                case 1: {
                    holder.icon.setImageResource(R.drawable.icon_shipment);
                    break;
                }

                default: {
                    break;
                }
            }

        } else {
            // In table mode, the title is the region name and table name concatenated with no
            // separator.
            holder.title.setText(usage.regionName + usage.tableName);
            holder.icon.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the icon's space, so the text layout does not shift between rows.
        if (usage == null && !manifest.isReturned() && manifest.status != 8
                && manifest.status != 4) {
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }

        // The seconds value is multiplied by 1000L, which makes the product a long and avoids int
        // overflow when converting to milliseconds.
        String dateString = "开单时间: " + dateFormat.format(new Date(manifest.getDateInSecond() * 1000L));
        holder.subtitle.setText(dateString);

        if (usage == null) {
            holder.amount.setVisibility(View.GONE);
        } else {
            holder.amount.setVisibility(View.VISIBLE);
            String which = "就餐";
            // An end time of 0 means the table is still in use: the row reads "已开" in the primary
            // colour, and the current time is used as the end of the duration.
            int diningEndTime = usage.diningEndTime;
            int color = grayColor;
            if (diningEndTime == 0) {
                which = "已开";
                color = primaryColor;
                diningEndTime = (int) (System.currentTimeMillis() / 1000);
            }

            String duration = DateUtils.formatDuration(usage.diningBeginTime, diningEndTime);
            holder.amount.setText(String.format(Locale.getDefault(), "%s: %s", which, duration));
            holder.amount.setTextColor(color);
        }

        // Starts from yellow and visible; only the pay-tips branch changes the colour.
        holder.balance.setTextColor(yellowColor);
        holder.balance.setVisibility(View.VISIBLE);
        // The branches are checked in priority order: returned, then credit sale or credit
        // purchase with an unpaid amount, then partial return, then status 3, 4 or 8, then pay
        // tips. If none applies, the label is hidden.
        if (manifest.isReturned()) {
            if (manifest.getType() == 2 || manifest.getType() == 3) {
                holder.balance.setVisibility(View.INVISIBLE);
            } else {
                holder.balance.setText("已退单");
            }

        } else if (manifest.getManifestPayMethod().contains("赊销") && manifest.calculateUnpaidAmount() != 0.00) {
            // Requires both a pay method containing credit sale and a non-zero unpaid amount, so a
            // credit sale that is fully settled falls through to the later checks.
            holder.balance.setText("待收款");

        } else if (manifest.getManifestPayMethod().contains("赊购") && manifest.calculateUnpaidAmount() != 0.00) {
            holder.balance.setText("待付款");

        } else {
            if (manifest.returnManifests.length > 0) {
                holder.balance.setText("部分退");

            } else if (manifest.status == 3) {
                holder.balance.setText("待发货");

            } else if (manifest.status == 4) {
                holder.balance.setText("待收货");

            } else if (manifest.status == 8) {
                holder.balance.setText("已完成");

            } else if (!TextUtils.isEmpty(payTips) && usage == null && manifest.isHasManifestPayed()) {
                // Applies only to non-table rows, and only when the pay tips resource is
                // non-empty.
                holder.balance.setText(payTips);
                // Copies the money text's colour so that the tip does not look like a warning.
                holder.balance.setTextColor(holder.moneyText.getTextColors());

            } else {
                holder.balance.setVisibility(View.INVISIBLE);
            }
        }

        String remarkTxt = manifest.getManifestRemark();
        // An empty remark is replaced by a product summary built from the transactions, when they
        // are present.
        remarkTxt = TextUtils.isEmpty(manifest.getManifestRemark()) && manifest.getManifestTransactions() != null ? OrderProductSummary.buildProductSummary(Arrays.asList(manifest.getManifestTransactions())) : remarkTxt;

        remarkTxt = "备注: " + remarkTxt;
        holder.time.setText(remarkTxt);

        double manifestFinalAmount = unpaidMode ? manifest.calculateUnpaidAmount() : manifest.calculateFinalAmount();
        holder.moneyText.setAmount(manifestFinalAmount);

        // Both labels must be present, and they are loaded only together, when the seller/buyer
        // switch is on.
        if (TextUtils.isEmpty(supplierLabel) || TextUtils.isEmpty(customerLabel)) {
            holder.typeText.setVisibility(View.GONE);
        } else {
            holder.typeText.setVisibility(View.VISIBLE);
            // Types 0 and 2 show the seller under the supplier label; every other type shows the
            // buyer under the customer label, with a default name when it is empty.
            if (manifest.getType() == 0 || manifest.getType() == 2) {
                String name = manifest.getSellerName();
                name = TextUtils.isEmpty(name) ? "默认供应商" : name;
                holder.typeText.setText(String.format(supplierLabel, name));
            } else {
                String name = manifest.getBuyerName();
                name = TextUtils.isEmpty(name) ? "默认客户" : name;
                holder.typeText.setText(String.format(customerLabel, name));
            }
        }

        if (TextUtils.isEmpty(operatorLabel)) {
            holder.remarkText.setVisibility(View.GONE);
        } else {
            holder.remarkText.setVisibility(View.VISIBLE);
            String operator = manifest.getOperator();
            // An empty operator name falls back to the operator id in text form.
            if (TextUtils.isEmpty(operator)) {
                operator = String.valueOf(manifest.getOperatorId());
                operator = TextUtils.isEmpty(operator) ? "" : operator;
            }
            holder.remarkText.setText(String.format(operatorLabel, operator));
        }

        return convertView;
    }

    /**
     * Receives the manifest whose status icon was tapped, in place of the swipe-menu toggle.
     */
    public interface OnManifestClickListener {
        void onManifestClick(Manifest manifest);
    }

}
