/*
 * Shows inventory products in a ListView with name, count and unit, total amount, and each
 * product's share of the combined amount. setProducts copies the given products and sums their
 * amounts into totalAmount. getView divides each row's amount by that sum for the share column, so
 * the sum always matches the rows being shown.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.resources.common.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.InventoryReport.ProductReport;

import java.util.ArrayList;
import java.util.List;

public class InventoryAdapter extends BaseAdapter{
    private List<ProductReport> products;
    
    private Context context;
    
    /**
     * Sum of getTotalAmount over the current products; recomputed only by setProducts.
     */
    private double totalAmount;
    
    public InventoryAdapter(Context context) {
        this.products = new ArrayList<>();
        this.context = context;
    }

    /**
     * Replaces the rows with a copy of the given list and recomputes totalAmount. It does not
     * notify the list view, so the caller calls notifyDataSetChanged for the rows to redraw.
     */
    public void setProducts(List<ProductReport> products) {
        this.products.clear();
        this.products.addAll(products);
        
        totalAmount = 0.0;
        for (ProductReport product : products) {
            totalAmount += product.getTotalAmount();
        }
    }
    
    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InventoryViewHolder holder;
        if (null == convertView) {
            holder = new InventoryViewHolder();
            convertView = View.inflate(context, AppResources.LayoutRes.item_inventory_analysis_view, null);
            holder.nameTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_inventory_analysis_product_name_tv);
            holder.countTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_inventory_analysis_product_count_tv);
            holder.amountTv = (MoneyTextView) convertView.findViewById(AppResources.IdRes2.item_inventory_analysis_product_amount_mtv);
            holder.percentTv = (TextView) convertView.findViewById(AppResources.IdRes2.item_inventory_analysis_product_percent_tv);
            holder.rootLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes2.item_inventory_analysis_root_view);
            convertView.setTag(holder);
        } else {
            holder = (InventoryViewHolder) convertView.getTag();
        }
        
        // Even positions get light gray and odd ones white; set on every bind because rows are
        // recycled.
        if (position % 2 == 0) {
            holder.rootLayout.setBackgroundColor(Color.rgb(248, 248, 248));
        } else {
            holder.rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        ProductReport product = products.get(position);
        
        double total = product.getTotalCount();
        int digits = product.getUnitDigits();
        String unitName = product.getUnitName();
        
        // The count is formatted with the product's own number of decimal digits, then the unit
        // name is appended with no space.
        String countString = NumberUtils.formatNumber(total, digits) + unitName;
        holder.countTv.setText(countString);

        String name = product.getProductName();
        holder.nameTv.setText(name);
        
        double amount = product.getTotalAmount();
        holder.amountTv.setAmount(amount);
        
        // Worked number: an amount of 30 out of a total of 120 gives 25. When totalAmount is 0 the
        // share is shown as 0.
        double percent = totalAmount == 0 ? 0 : amount / totalAmount * 100;
        // The share is formatted to 2 digits and no percent sign is added here.
        String percentString = NumberUtils.formatNumber(percent, 2);
        holder.percentTv.setText(percentString);

        return convertView;
    }

    class InventoryViewHolder {
        TextView nameTv;
        TextView countTv;
        MoneyTextView amountTv;
        TextView percentTv;
        LinearLayout rootLayout;
    }
}
