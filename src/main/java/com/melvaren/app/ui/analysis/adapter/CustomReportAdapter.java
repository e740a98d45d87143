/*
 * Feeds per-customer report rows into a ListView, showing for each customer a name, a formatted
 * figure and a progress bar. setReports or setMode triggers refresh. refresh calls buildItem for
 * every report to pick one metric by mode, drops items whose value is 0, formats each label and
 * bar percent, then sorts. buildItem also raises the shared maxValue field as it goes, so bars for
 * amounts and counts are scaled against the largest value of the current pass. getView binds a
 * ReportItem to a recycled row and animates its bar once per item object.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvaren.app.resources.common.AppResources;
import com.melvaren.app.widget.SaleIndexPopup;
import com.melvaren.lib.modcore.model.CustomReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomReportAdapter extends BaseAdapter {
    
    /**
     * Row kinds set by buildItem; refresh uses them to pick the label format and how the bar
     * percent is derived.
     */
    public static int TYPE_AMOUNT = 0;
    public static int TYPE_COUNT = 1;
    public static int TYPE_RATIO = 2;
    
    private Context context;
    
    private List<CustomReport> reports;
    /**
     * Largest amount or count seen in the current refresh; reset to 0 there and raised only by
     * buildItem's amount and count modes, never by its ratio modes.
     */
    private double maxValue;
    
    /**
     * Metric selector, 0 to 13, passed to buildItem on each refresh; any other value yields items
     * with value 0, which refresh discards.
     */
    private int mode;
    /**
     * Display rows derived from reports; rebuilt by refresh and reordered in place by setReversed.
     */
    private List<ReportItem> items;
    /**
     * Read by ReportItem.compareTo, so it decides the direction of every later sort.
     */
    private boolean reversed;
    private SaleIndexPopup widget;
    
    public CustomReportAdapter(Context context) {
        this.context = context;
        this.reports = new ArrayList<>();
        mode = 0;
        items = new ArrayList<>();
        widget = new SaleIndexPopup(this.context);
    }
    
    /**
     * Rebuilds items from reports for the current mode. maxValue must be reset and every item
     * built before any percent is computed, because buildItem raises maxValue while building.
     * Example in mode 0 with sale amounts 200, 50 and 0: the 0 row is dropped and maxValue becomes
     * 200. The rows get labels ￥200.00 and ￥50.00 with percents 100 and 25, and the sort puts 200
     * first.
     */
    private void refresh() {
        maxValue = 0;
        items.clear();
        for (CustomReport report : reports) {
            ReportItem item = buildItem(report, mode);
            if (item != null && item.value != 0) {
                items.add(item);
            }
        }
    
        // 处理数据显示值
        for (ReportItem item : items) {
            // 处理成金额
            if (item.type == TYPE_AMOUNT) {
                item.label = String.format("￥%.2f", item.value);
                item.percent = (int) ((item.value / maxValue) * 100);
            } 
            // 处理成次数
            else if (item.type == TYPE_COUNT) {
                // Counts are held as double and cast to int for the label, so 3.0 shows as 3单.
                item.label = String.format("%d单", (int) item.value);
                item.percent = (int) ((item.value / maxValue) * 100);
            }
            // 处理成比率
            else if (item.type == TYPE_RATIO) {
                // Ratios are fractions: 0.1234 gives the label 12.34% and a percent of 12,
                // independent of maxValue; this replaces the percent buildItem set from
                // profitRatio.
                item.label = String.format("%.2f%%", item.value * 100);
                item.percent = (int) (item.value * 100);
            }
        }
    
        // item的value不为零的才参与排名
        if (items.size() > 0) {
            // Sorts with ReportItem.compareTo, so the result follows the current reversed flag.
            Collections.sort(items);
        }
    }
    
    /**
     * One display row. value holds the raw metric, refresh fills in label and percent, and
     * animated records whether the bar has already played its animation.
     */
    public class ReportItem implements Comparable {
        public String name;
        public String id;
        public double value;
        public int type;
        public String label;
        public int percent;
        public boolean animated;
    
        public ReportItem() {
            percent = 0;
            value = 0;
            animated = false;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            // Compares values scaled by 100 and truncated to int, which gives descending order
            // when reversed is false. For this 200 against other 50 it yields 5000 - 20000 =
            // -15000, so this sorts first. Values that differ by less than 0.01 compare as equal.
            int flag = (int) (((ReportItem) o).value * 100 - this.value * 100);
            if (reversed) {
                flag = -flag;
            }
            return flag;
        }
    }
    
    /**
     * Maps one report to a row for the given mode: 0, 3, 6, 7, 8, 10 and 13 are amounts, 1, 4 and
     * 11 are counts, and 2, 5, 9 and 12 are ratios. Amount and count modes also raise maxValue, so
     * a call outside refresh leaves that field changed. Any other mode returns an item with value
     * 0 and no name or id.
     */
    public ReportItem buildItem(CustomReport report, int mode) {
        ReportItem item = new ReportItem();

        switch (mode) {
            case 0:
                item.id = report.customUUID;
                item.value = report.totalSaleAmount;
                if (report.totalSaleAmount > maxValue) {
                    maxValue = report.totalSaleAmount;
                }                
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
            case 1:
                item.id = report.customUUID;
                item.value = report.totalManifestCount;
                if (report.totalManifestCount > maxValue) {
                    maxValue = report.totalManifestCount;
                }
                item.name = report.customName;
                item.type = TYPE_COUNT; // count
                break;
            case 2:
                item.id = report.customUUID;
                item.value = report.saleAmountRatio;
                item.name = report.customName;
                item.percent = (int) (report.profitRatio * 100);
                item.type = TYPE_RATIO; // ratio
                break;
            case 3:
                item.id = report.customUUID;
                item.value = report.netSaleAmount;
                if (report.netSaleAmount > maxValue) {
                    maxValue = report.netSaleAmount;
                }
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
            case 4:
                item.id = report.customUUID;
                item.value = report.netSaleManifestCount;
                if(report.netSaleManifestCount > maxValue) {
                    maxValue = report.netSaleManifestCount;
                }
                item.name = report.customName;
                item.type = TYPE_COUNT; // count
                break;
            case 5:
                item.id = report.customUUID;
                item.value = report.netSaleAmountRatio;
                item.name = report.customName;
                item.percent = (int) (report.profitRatio * 100);
                item.type = TYPE_RATIO; // ratio
                break;
            case 6:
                item.id = report.customUUID;
                item.value = report.totalCreditSaleAmount;
                if (report.totalCreditSaleAmount > maxValue) {
                    maxValue = report.totalCreditSaleAmount;
                }
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
            case 7:
                item.id = report.customUUID;
                item.value = report.totalARAmount;
                if (report.totalARAmount > maxValue) {
                    maxValue = report.totalARAmount;
                }
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
            case 8:
                item.id = report.customUUID;
                item.value = report.totalProfitAmount;
                if (report.totalProfitAmount > maxValue) {
                    maxValue = report.totalProfitAmount;
                }
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
            case 9:
                item.id = report.customUUID;
                item.value = report.profitRatio;
                item.name = report.customName;
                item.percent = (int) (report.profitRatio * 100);
                item.type = TYPE_RATIO; // ratio
                break;
            case 10:
                item.id = report.customUUID;
                item.value = report.totalReturnAmount;
                if (report.totalReturnAmount > maxValue) {
                    maxValue = report.totalReturnAmount;
                }
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
            case 11:
                item.id = report.customUUID;
                item.value = report.totalReturnManifestCount;
                if (report.totalReturnManifestCount > maxValue) {
                    maxValue = report.totalReturnManifestCount;
                }
                item.name = report.customName;
                item.type = TYPE_COUNT; // count
                break;
            case 12:
                item.id = report.customUUID;
                item.value = report.returnAmountRatio;
                item.name = report.customName;
                item.percent = (int) (report.profitRatio * 100);
                item.type = TYPE_RATIO; // ratio
                break;
            case 13:
                item.id = report.customUUID;
                item.value = report.manifestReturnAmount;
                if (report.manifestReturnAmount > maxValue) {
                    maxValue = report.manifestReturnAmount;
                }
                item.name = report.customName;
                item.type = TYPE_AMOUNT; // amount
                break;
        }

        return item;
    }

    /**
     * Rebuilds rows for the new metric and notifies the list so visible rows rebind.
     */
    public void setMode(int mode) {
        this.mode = mode;
        refresh();
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself rather than a copy, then rebuilds rows and invalidates the list
     * view.
     */
    public void setReports(List<CustomReport> reports) {
        this.reports = reports;
        refresh();
        this.notifyDataSetInvalidated();
    }

    /**
     * Reverses the current rows in place without re-sorting and stores the flag, so the next
     * refresh sorts ascending when it is true.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        Collections.reverse(items);
        this.notifyDataSetChanged();
    }

    public ReportItem getItemAt(int position) {
        return items.get(position);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ReportItem item = items.get(position);

        ReportViewHolder holder;
        // a view whose progress animation is still running is not reused
        boolean animRunning = false;
        if (convertView != null) {
            animRunning = ((ReportViewHolder) convertView.getTag()).animator.isRunning();
        }
        if (convertView == null || animRunning) {
            holder = new ReportViewHolder();
            convertView = View.inflate(context, AppResources.LayoutRes.item_analysis_custom, null);
            holder.nameTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_custom_name_tv);
            holder.progressBar = (ProgressBar) convertView.findViewById(AppResources.IdRes2.item_custom_percentage_bar);
            holder.dataTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_custom_data_tv);
            // The animator drives the bar's progress property for 800 ms; its end value is set per
            // item just before each start.
            holder.animator = ObjectAnimator.ofInt(holder.progressBar, "progress", 0, 0);
            holder.animator.setDuration(800);
            convertView.setTag(holder);

        } else {
            holder = (ReportViewHolder) convertView.getTag();
        }

        // Odd positions get white and even ones the grid color; both branches set it because rows
        // are recycled.
        if (position % 2 != 0) {
            convertView.setBackgroundResource(AppResources.color.white);
        } else {
            convertView.setBackgroundResource(AppResources.color.analysis_grid_item_bg);
        }

        holder.nameTv.setText(item.name);
        holder.dataTv.setText(item.label);

        // Only the first display of an item animates from 0 to its percent; later displays, such
        // as after scrolling back, set the bar directly. refresh creates new items, so a new mode
        // or report list animates again.
        if (item.animated) {
            holder.progressBar.setProgress(item.percent);
        } else {
            item.animated = true;
            ObjectAnimator animator = holder.animator;
            animator.setIntValues(0, item.percent);
            animator.start();
        }

        return convertView;
    }
    
    private class ReportViewHolder{
        public TextView nameTv;
        public ProgressBar progressBar;
        public TextView dataTv;
        public ObjectAnimator animator;
    }
}
