/*
 * Lists editable beginning count and price rows for one product, in one of three modes chosen at
 * construction. Mode 0 titles each row with a joined SKU label and takes its entry from infoList
 * by position. Mode 1 takes entries from a map keyed by unit id and titles them from the product's
 * units. Mode 2 uses infoList with each entry's own unit name. Each view holder's text watchers
 * parse what is typed into the same BeginningInventoryInfo objects, which callers read back
 * through getInfoList or getBeginningInfoMap. The mode must match the constructor, since modes 0
 * and 1 read fields that only the first and third constructors fill.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BeginningInventoryAdapter extends RecyclerView
        .Adapter<BeginningInventoryAdapter.BeginningInventoryViewHolder> {

    private LayoutInflater inflater;

    private int mode = 0;
    private ArrayList<BeginningInventoryInfo> infoList;
    private List<String> labels;
    private Map<String, BeginningInventoryInfo> beginningInfoMap;
    private List<String> keys;
    private Product product;
    private boolean readOnly;
    private Context context;

    /**
     * Builds one label per SKU group by joining its values with ";" and cutting the trailing
     * separator, so a group of 红 and L becomes "红;L". Label i is shown with infoList entry i, so
     * both must be in the same order, and labels needs at least as many entries. An empty group
     * leaves the builder empty, and the substring end index of -1 throws.
     */
    public BeginningInventoryAdapter(int mode, Context context, ArrayList<BeginningInventoryInfo> infoList, List<List<SKUValue>> skuList, boolean readOnly) {
        inflater = LayoutInflater.from(context);
        this.infoList = infoList;
        this.mode = mode;
        labels = new ArrayList<>();
        this.readOnly = readOnly;
        this.context = context;
        StringBuilder stringBuilder = new StringBuilder();
        for (List<SKUValue> group : skuList) {
            stringBuilder.delete(0, stringBuilder.length());
            for (SKUValue skuValue : group) {
                stringBuilder.append(skuValue.getSkuValue()).append(";");
            }
            labels.add(stringBuilder.substring(0, stringBuilder.length() - 1));//去掉后缀";"
        }
    }

    public BeginningInventoryAdapter(int mode, Context context, ArrayList<BeginningInventoryInfo> infoList, boolean readOnly) {
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.infoList = infoList;
        this.readOnly = readOnly;
        this.context = context;
    }

    /**
     * Copies the map's keys once, in the map's iteration order, to fix which key each row position
     * shows. The watchers only put back existing keys, so the map and this list keep the same
     * size.
     */
    public BeginningInventoryAdapter(int mode, Context context, Product product, Map<String, BeginningInventoryInfo> infoMap, boolean readOnly) {
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.beginningInfoMap = infoMap;
        this.product = product;
        this.readOnly = readOnly;
        this.context = context;
        keys = new ArrayList<>();
        keys.addAll(infoMap.keySet());
    }

    @Override
    public BeginningInventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(AppResources.LayoutRes.item_begin_inventory_view, parent, false);
        return new BeginningInventoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BeginningInventoryViewHolder holder, int position) {
        BeginningInventoryInfo info;
        if(mode == 0){
            holder.titleView.setText(labels.get(position));
            info = infoList.get(position);
        }else if(mode == 1){
            String unitId = keys.get(position);
            info = beginningInfoMap.get(unitId);
            String unit = info.unitName;
            // A unit other than the main one is looked up in product.productItems by unitUUID,
            // ignoring case. It is titled with its name followed by the ratio and main unit in
            // parentheses. If no item matches, the title is cleared so a recycled row keeps no old
            // text.
            if(!product.unit.equalsIgnoreCase(unit)){
                ProductItem item = null;
                for(ProductItem productItem : product.productItems){
                    if(productItem.unitUUID.equalsIgnoreCase(unitId)){
                        item = productItem;
                        break;
                    }
                }
                if(item != null){
                    holder.titleView.setText(item.unitName + "(" + item.ratio + product.unit + ")");
                }else {
                    holder.titleView.setText("");
                }
            }else{
                // The main unit keeps its own name, followed by a (主单位) suffix.
                unit = String.format(Locale.CHINA, "%s(主单位)", unit);
                holder.titleView.setText(unit);
            }
        }else{
            info = infoList.get(position);
            if(TextUtils.isEmpty(info.unitName)){
                holder.titleView.setText("无规格");
            }else {
                holder.titleView.setText(info.unitName);
            }
        }
        // A zero count is shown as an empty field, and the watcher turns an empty field back into
        // 0, so the two forms match up.
        if(info.beginningCount == 0){
            holder.countEdit.setText("");
        }else {
            String countStr = String.valueOf(info.beginningCount);
            //如果还是表示整数，则去掉后面的 ".0"
            if(countStr.matches("\\d+\\.(0)*")){
                countStr = countStr.substring(0, countStr.indexOf("."));
            }
            holder.countEdit.setText(countStr);
        }

        if(info.beginningPrice == 0){
            holder.priceEdit.setText("");
        }else {
            String priceStr = String.valueOf(info.beginningPrice);
            //如果还是表示整数，则去掉后面的 ".0"
            if(priceStr.matches("\\d+\\.(0)*")){
                priceStr = priceStr.substring(0, priceStr.indexOf("."));
            }
            holder.priceEdit.setText(priceStr);
        }

        // readOnly is fixed per adapter, so every row gets the same state and no branch needs to
        // re-enable the fields.
        if(readOnly){
            holder.countEdit.setEnabled(false);
            holder.priceEdit.setEnabled(false);
            holder.countEdit.setTextColor(ContextCompat.getColor(context, AppResources.color.font_gray));
            holder.priceEdit.setTextColor(ContextCompat.getColor(context, AppResources.color.font_gray));
        }
    }

    @Override
    public int getItemCount() {
        // Modes 0 and 2 count infoList and every other mode counts the map, matching where
        // onBindViewHolder and the watchers take each row's entry.
        if(mode == 0 || mode == 2) {
            return infoList.size();
        }else{
            return beginningInfoMap.size();
        }
    }

    /**
     * Returns the list passed in. The watchers edit its entries in place, so it holds the user's
     * input.
     */
    public ArrayList<BeginningInventoryInfo> getInfoList(){
        return infoList;
    }

    public Map<String, BeginningInventoryInfo> getBeginningInfoMap() {
        return beginningInfoMap;
    }

    /**
     * The watchers are added once per holder, so they stay attached across rebinding and find
     * their entry by the holder's current layout position, not by a position fixed at bind time.
     */
    class BeginningInventoryViewHolder extends RecyclerView.ViewHolder{

        TextView titleView;
        EditText countEdit;
        EditText priceEdit;

        BeginningInventoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(AppResources.IdRes2.title_begin_inventory_tv);
            countEdit = itemView.findViewById(AppResources.IdRes2.size_begin_inventory_et);
            priceEdit = itemView.findViewById(AppResources.IdRes2.price_begin_inventory_et);

            countEdit.addTextChangedListener(new SimpleTextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {
                    int pos = getLayoutPosition();
                    BeginningInventoryInfo info;
                    if(mode == 0 || mode == 2) {
                        info = infoList.get(pos);
                    }else{
                        info = beginningInfoMap.get(keys.get(pos));
                    }
                    String count = s.toString().trim();
                    // Empty text stores 0. Text that does not parse, such as "1.2.3", is caught
                    // and logged, and the previous count stays in place.
                    if(TextUtils.isEmpty(count)){
                        info.beginningCount = 0;
                    }else {
                        try {
                            info.beginningCount = Double.parseDouble(count);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // The entry is written back under the same index or key. It is the same object
                    // already edited, so the list or map keeps its size.
                    if(mode == 0 || mode == 2) {
                        infoList.set(pos, info);
                    }else{
                        beginningInfoMap.put(keys.get(pos), info);
                    }
                }
            });

            // Works like the count watcher but writes beginningPrice.
            priceEdit.addTextChangedListener(new SimpleTextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {
                    int pos = getLayoutPosition();
                    BeginningInventoryInfo info;
                    if(mode == 0 || mode == 2) {
                        info = infoList.get(pos);
                    }else{
                        info = beginningInfoMap.get(keys.get(pos));
                    }
                    String price = s.toString().trim();
                    if(TextUtils.isEmpty(price)){
                        info.beginningPrice = 0;
                    }else {
                        try {
                            info.beginningPrice = Double.parseDouble(price);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    if(mode == 0 || mode == 2) {
                        infoList.set(pos, info);
                    }else{
                        beginningInfoMap.put(keys.get(pos), info);
                    }
                }
            });
        }
    }
}
