/*
 * Builds a dialog where the user picks one value in each spec group of a product (SKU types,
 * selling unit, cuisine properties) and then sets how many to order. onCreateDialog creates the
 * groups. Each value view carries its group index and its value object as tags, and
 * onSpecTagSelected records each pick in selectedSpecs. Once every group has a pick,
 * submitSelection works out the chosen variant, checks whether it is sold out and reports it
 * through CuisineSpecListener. The plus and minus buttons work only after that: they update the
 * count text and send a clone of the held transaction. Callers set the product item before the
 * dialog is created and the transaction after it, because setTransaction writes to views made in
 * onCreateDialog.
 */
package com.melvaren.app.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.dialog.ProductUtils;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 菜品规格选择对话框
 */
public class ProductDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Chip padding in pixels, read in onCreateDialog. Value views get twice this amount on the
     * left and right.
     */
    private int padding = 0;

    /**
     * True once every group has a pick. If there are no groups at all, only setSpecsComplete can
     * set it, because there is no value view to tap.
     */
    private boolean specsComplete = false;
    /**
     * Set by submitSelection for the latest full selection. While it is true, the count buttons
     * only show the sold-out message.
     */
    private boolean soldOut = false;

    /**
     * Placeholder so the field is never null before setProductItem replaces it.
     */
    private ChooseProductItem productItem = new ChooseProductItem(new Product());

    /**
     * One list of value views per group. A group's index in this list is the tag_first value on
     * each of its views and its key in selectedSpecs.
     */
    private List<List<TextView>> skuViewGroups = new ArrayList<>();

    /**
     * Maps each group index to the chosen value object, which is an SKUValue, a Unit or a property
     * String depending on the group.
     */
    private SparseArray<Object> selectedSpecs = new SparseArray<>();

    private CuisineSpecListener listener;
    private Manifest.ManifestTransaction transaction;

    private LayoutInflater inflater;

    private MoneyTextView priceView;
    private TextView countView;
    private ImageView decreaseView;

    public static ProductDialogFragment newInstance() {
        return new ProductDialogFragment();
    }

    /**
     * Adds the unit group with one value per product item. Each item's unit name and UUID become a
     * Unit, so submitSelection can tell this group apart by type.
     */
    private void addUnitViews(LinearLayout container) {

        Product product = productItem.product;

        List<TextView> groupViewList = new ArrayList<>();
        View view = inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.item_sku_type_and_value_list, container, false);
        TextView skuTypeView = (TextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.sku_type_tv);
        skuTypeView.setText("单位");
        TypeViewGroup typeViewGroup = (TypeViewGroup) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.sku_value_vg);
        container.addView(view);

        for (int skuValuePosition = 0; skuValuePosition < product.productItems.length; skuValuePosition++) {
            TextView skuValueView = (TextView) inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.item_product_sku_tv_gray_and_blue, typeViewGroup, false);
            skuValueView.setPadding(padding * 2, padding, padding * 2, padding);

            Unit unit = new Unit();
            unit.setName(product.productItems[skuValuePosition].unitName);
            unit.setUuid(product.productItems[skuValuePosition].unitUUID);
            skuValueView.setText(unit.getName());

            // size() is read before the group is appended at the end, so it is the index this
            // group will get.
            skuValueView.setTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_first, skuViewGroups.size());
            skuValueView.setTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_second, unit);

            typeViewGroup.addView(skuValueView);
            groupViewList.add(skuValueView);

            skuValueView.setOnClickListener(v->onSpecTagSelected(v));
        }

        skuViewGroups.add(groupViewList);
    }

    /**
     * With no SKU picks, the product's own flag decides, and it may already hold the flag copied
     * from a chosen unit. Otherwise the first product item whose every SKU value matches the pick
     * for its type decides. For picks {size: large, temp: hot}, the item [size: large, temp: hot]
     * matches, [size: small, ...] fails at its first value, and [size: large, spice: mild] fails
     * because spice was not picked. An item with no SKU values matches anything. If no item
     * matches, the combination counts as sold out.
     */
    private boolean isSoldOut(Product product, HashMap<String, List<SKUValue>> skuMap) {
        if (skuMap == null) {
            return product.hasSoldOut;
        }

        for (ProductItem productItem : product.productItems) {
            boolean allMatch = true;
            for (SKUValue skuValue : productItem.skuValues) {
                String skuTypeUUID = skuValue.getSkuTypeUUID();
                String skuValueUUID = skuValue.getSkuValueUUID();
                if (skuMap.containsKey(skuTypeUUID)) {
                    List<SKUValue> valueList = skuMap.get(skuTypeUUID);
                    if (!valueList.get(0).getSkuValueUUID().equals(skuValueUUID)) {
                        allMatch = false;
                        break;
                    }
                } else {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) {
                return productItem.hasSoldOut;
            }
        }

        return true;
    }

    /**
     * A zero count hides both the count and the minus button, the same state onClick sets when the
     * count drops to 0.
     */
    private void resetCount() {
        countView.setText("0");
        countView.setVisibility(View.GONE);
        decreaseView.setVisibility(View.GONE);
    }

    private void onSpecTagSelected(View view) {
        // Tapping a value that is already selected does nothing, so a pick can be switched but not
        // cleared.
        if (!view.isSelected()) {
            Integer skuTypePosition = (Integer) view.getTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_first);
            Object skuValueBean = view.getTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_second);
            if (skuTypePosition != null && skuValueBean != null) {

                List<TextView> viewGroup = skuViewGroups.get(skuTypePosition);
                for (TextView skuValueView : viewGroup) {
                    skuValueView.setSelected(false);
                }
                view.setSelected(true);

                // put replaces any earlier pick for this group, so the map size counts the groups
                // that have a pick, not the taps.
                selectedSpecs.put(skuTypePosition, skuValueBean);

                // Once all groups are filled, every later pick in any group triggers a new
                // submitSelection.
                if (selectedSpecs.size() == skuViewGroups.size()) {
                    // every spec group has a selection
                    specsComplete = true;
                    submitSelection();
                } else {
                    specsComplete = false;
                }
            }
        }
    }

    /**
     * Adds one group per SKU type that has at least one value. A type without values gets no
     * group, so it never blocks specsComplete.
     */
    private void addSkuViews(LinearLayout container) {
        SkuBean productSkuBean = productItem.productSkuBean;
        if (productSkuBean != null) {
            List<String> skuTypeUUIDList = productSkuBean.getSkuTypeUUIDList();
            for (int skuTypePosition = 0; skuTypePosition < skuTypeUUIDList.size(); skuTypePosition++) {

                String skuTypeUUID = skuTypeUUIDList.get(skuTypePosition);
                List<TextView> groupViewList = new ArrayList<>();
                List<SKUValue> skuValueList = productSkuBean.getSkuValueList(skuTypeUUID);
                if (skuValueList != null && skuValueList.size() > 0) {
                    // SKU 类型
                    View view = inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.item_sku_type_and_value_list, container, false);
                    TextView skuTypeView = (TextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.sku_type_tv);
                    skuTypeView.setText(skuValueList.get(0).getSkuType());
                    TypeViewGroup typeViewGroup = (TypeViewGroup) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.sku_value_vg);
                    container.addView(view);

                    for (int skuValuePosition = 0; skuValuePosition < skuValueList.size(); skuValuePosition++) {
                        TextView skuValueView = (TextView) inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.item_product_sku_tv_gray_and_blue, container, false);
                        skuValueView.setPadding(padding * 2, padding, padding * 2, padding);

                        SKUValue value = skuValueList.get(skuValuePosition);
                        skuValueView.setText(value.getSkuValue());

                        skuValueView.setTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_first, skuViewGroups.size());
                        skuValueView.setTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_second, value);

                        groupViewList.add(skuValueView);
                        skuValueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSpecTagSelected(v);
                            }
                        });

                        typeViewGroup.addView(skuValueView);
                    }

                    skuViewGroups.add(groupViewList);
                }
            }
        }
    }

    /**
     * Runs only when every group has a pick, so selectedSpecs holds keys 0 to size-1 and get(i)
     * reaches each pick. Unit changes are written to the object returned by clone(), not to
     * productItem.product.
     */
    private void submitSelection() {

        HashMap<String, List<SKUValue>> skuMap = null;
        String propertyName = "";
        Product product = productItem.product.clone();

        soldOut = false;
        for (int i = 0; i < selectedSpecs.size(); i++) {
            Object selectedSpec = selectedSpecs.get(i);
            if (selectedSpec instanceof SKUValue) {
                if (skuMap == null) {
                    skuMap = new HashMap<>();
                }
                SKUValue value = (SKUValue) selectedSpec;
                List<SKUValue> valueList = new ArrayList<>();
                valueList.add(value);
                // Each SKU type maps to a one-element list that holds the picked value.
                skuMap.put(value.getSkuTypeUUID(), valueList);
            } else if (selectedSpec instanceof String) {
                // Property picks are joined with commas in group order, so "spicy" and "no ice"
                // become "spicy,no ice".
                if (!TextUtils.isEmpty(propertyName)) {
                    propertyName += ",";
                }
                propertyName += selectedSpec;
            } else if (selectedSpec instanceof Unit) {
                Unit specUnit = (Unit) selectedSpec;

                // If the picked unit is the product's own unit, the clone keeps its unit and
                // price. Otherwise the matching item's unit, price and sold-out flag are copied
                // onto it, and the last match wins if several items share the UUID.
                if (!productItem.product.unitUUID.equals(specUnit.getUuid())) {
                    for (ProductItem item : productItem.product.productItems) {
                        if (item.unitUUID.equals(specUnit.getUuid())) {
                            // 赋值给product
                            product.setUnitUUID(item.unitUUID);
                            product.setUnit(item.unitName);
                            product.setSellPrice(item.itemPrice);
                            product.hasSoldOut = item.hasSoldOut;
                        }
                    }
                }
            }
        }

        // The listener is still told about a sold-out pick. soldOut only blocks the count buttons.
        if (isSoldOut(product, skuMap)) {
            soldOut = true;
            ToastUtils.showShortToast(getContext(), "该菜品已经估清");
        }

        if (listener != null) {
            listener.onSpecsConfirmed(product, skuMap, propertyName);
        }
    }

    /**
     * Adds one group per entry that ProductUtils parses from a Cuisine's property text. Other
     * product types get no property groups.
     */
    private void addCuisinePropertyViews(LinearLayout container) {

        Map<String, List<String>> propertyMap = null;

        Product product = productItem.product;
        if (product instanceof Cuisine) {
            propertyMap = ProductUtils.parsePropertyValues(((Cuisine) product).cuisineProperty);
        }

        if (propertyMap != null && !propertyMap.isEmpty()) {
            Iterator<String> iterator = propertyMap.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();

                List<TextView> groupViewList = new ArrayList<>();
                View view = inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.item_sku_type_and_value_list, container, false);
                TextView tv = (TextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.sku_type_tv);
                tv.setText(key);
                TypeViewGroup typeViewGroup = (TypeViewGroup) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.sku_value_vg);
                container.addView(view);

                List<String> propertyValues = propertyMap.get(key);
                for (String value : propertyValues) {
                    TextView valueView = (TextView) inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.item_product_sku_tv_gray_and_blue, container, false);
                    valueView.setPadding(padding * 2, padding, padding * 2, padding);

                    valueView.setText(value);

                    valueView.setTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_first, skuViewGroups.size());
                    valueView.setTag(com.melvaren.app.res.main.AppResources.IdRes2.tag_second, value);

                    valueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSpecTagSelected(v);
                        }
                    });

                    groupViewList.add(valueView);

                    typeViewGroup.addView(valueView);
                }

                skuViewGroups.add(groupViewList);
            }
        }

    }

    /**
     * Needs setTransaction to have supplied a non-null transaction. The count and price are read
     * back from the views and written into the held transaction, and a clone of it is sent in a
     * one-element list.
     */
    private void notifyTransaction() {
        int productCount = Integer.parseInt(countView.getText().toString());
        double productPrice = priceView.getAmount();

        transaction.setProductCount(productCount);
        transaction.setProductPrice(productPrice);

        // This local shadows the field; ProductDialogFragment.this.transaction is the held
        // transaction being cloned.
        Manifest.ManifestTransaction transaction = ProductDialogFragment.this.transaction.clone();
        ArrayList<Manifest.ManifestTransaction> data = new ArrayList<>();
        data.add(transaction);
        if (listener != null) {
            listener.onTransactionsConfirmed(data, productItem.product instanceof Cuisine);
        }
    }

    /**
     * Clears the groups and picks of any earlier product. The new groups are built only the next
     * time onCreateDialog runs.
     */
    public void setProductItem(ChooseProductItem productItem) {
        specsComplete = false;
        skuViewGroups.clear();
        selectedSpecs.clear();
        this.productItem = productItem;
    }

    public void setOnSpecListener(CuisineSpecListener listener) {
        this.listener = listener;
    }

    /**
     * Uses priceView and countView, so it must run after onCreateDialog. A null transaction leaves
     * the views unchanged.
     */
    public void setTransaction(Manifest.ManifestTransaction transaction) {
        this.transaction = transaction;
        if (this.transaction != null) {
            priceView.setAmount(transaction.getProductPrice());
            int count = (int) this.transaction.getProductCount();
            if (count > 0) {
                countView.setVisibility(View.VISIBLE);
                decreaseView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(count));
            } else {
                resetCount();
            }
        }
    }

    public void setSpecsComplete(boolean specsComplete) {
        this.specsComplete = specsComplete;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The checks run in order: sold out first, then missing picks, and only then the button's
        // own action.
        if (soldOut) {
            ToastUtils.showShortToast(getContext(), "该菜品已经估清");
        } else if (!specsComplete) {
            // 有 SKU 信息又没有被选择
            ToastUtils.showShortToast(getContext(), "每种规格至少选择一个");
        } else if (id == com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_increase_iv) {
            // The count text is the only store of the count, so it must always hold an integer;
            // resetCount and setTransaction keep it so.
            int count = Integer.parseInt(countView.getText().toString());
            count++;
            countView.setText(String.valueOf(count));
            if (count > 0) {
                countView.setVisibility(View.VISIBLE);
                decreaseView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
                decreaseView.setVisibility(View.GONE);
            }

            notifyTransaction();
        } else if (id == com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_decrease_iv) {
            int count = Integer.parseInt(countView.getText().toString());
            count--;
            countView.setText(String.valueOf(count));
            // At 0 the minus button is hidden, so taps cannot normally take the count below zero.
            if (count == 0) {
                countView.setVisibility(View.GONE);
                decreaseView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                decreaseView.setVisibility(View.VISIBLE);
            }
            notifyTransaction();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        inflater = getActivity().getLayoutInflater();
        padding = getResources().getDimensionPixelSize(com.melvaren.app.res.main.AppResources.dimen.padding_x_x_small);

        View view = inflater.inflate(com.melvaren.app.res.main.AppResources.LayoutRes.dialog_choose_cuisine_spec, null);

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        priceView = (MoneyTextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_price_tv);
        decreaseView = (ImageView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_decrease_iv);
        countView = (TextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_count_tv);
        ImageView increaseView = (ImageView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_increase_iv);
        TextView nameView = (TextView) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_name_tv);
        nameView.setText(productItem.product.getName());
        priceView.setAmount(productItem.product.sellPrice);

        LinearLayout container = (LinearLayout) view.findViewById(com.melvaren.app.res.main.AppResources.IdRes2.choose_cuisine_spec_ll);

        // 添加 SKU
        if (productItem.product.isSKUHidden == false) {
            addSkuViews(container);
        }

        // 是否多单位
        if (productItem.product.isMultiUnitEnable == true) {
            addUnitViews(container);
        }

        // 添加属性
        addCuisinePropertyViews(container);

        increaseView.setOnClickListener(this);
        decreaseView.setOnClickListener(this);

        return dialog;
    }

    public interface CuisineSpecListener {

        void onSpecsConfirmed(Product product, HashMap<String, List<SKUValue>> skuMap, String cuisineProperty);

        void onTransactionsConfirmed(ArrayList<Manifest.ManifestTransaction> data, boolean isCuisine);
    }
}
