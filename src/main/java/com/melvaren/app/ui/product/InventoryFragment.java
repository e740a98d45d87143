/*
 * Shows and edits opening-inventory entries in one of three layouts, chosen by the
 * navigatePosition argument. Position 0 expands a map of SKU types into every value combination
 * and pairs each combination with an existing entry or a new one. Position 1 lists one entry per
 * product unit, with the base unit first. Position 2 lists the passed entries as they are. The
 * factory methods pack the arguments, and onActivityCreated unpacks them and builds the adapter.
 * The host later calls the three getters at the bottom to collect the entries the user filled in.
 */
package com.melvaren.app.ui.product;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.module.res.R;
import com.melvaren.app.presenter.sku.ISkuValuePresenter;
import com.melvaren.app.ui.product.adapter.BeginningInventoryAdapter;
import com.melvaren.app.view.sku.SkuValueMapView;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 文件描述：  期初库存
 */

public class InventoryFragment extends BaseFragment implements SkuValueMapView {

    /**
     * Selects the layout: 0 for SKU combinations, 1 for product units, 2 for a plain list. Any
     * other value builds no adapter, so the getters return empty lists.
     */
    private int navigatePosition;

    private RecyclerView recyclerView;
    private BeginningInventoryAdapter adapter;
    private Warehouse warehouse;

    /**
     * 保存SKU类型和对应的SKU值列表的Map
     */
    private HashMap<String, List<SKUValue>> skuMap;
    /**
     * 保存一批期初库存信息
     */
    private ArrayList<BeginningInventoryInfo> beginningInventories;
    /**
     * 保存商品信息
     */
    private Product product;
    /**
     * SKU值查询专用
     */
    private ISkuValuePresenter skuValuePresenter;
    /**
     * 是在设置期初库存还是在编辑期初库存？
     */
    private boolean isEdit;

    /**
     * Packs no warehouse, product or SKU map. With position 0 or 1, onActivityCreated therefore
     * finds its input missing and returns before building an adapter.
     */
    public static InventoryFragment newInstance(final int position, final ArrayList<BeginningInventoryInfo> inventoryInfos,
                                                boolean isEdit) {
        InventoryFragment fragment = new InventoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra.navigatePosition", position);
        bundle.putParcelableArrayList("extra.beginInventory", inventoryInfos);
        bundle.putBoolean("extra.isEdit", isEdit);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The map is stored as a Serializable, so the HashMap and its lists must be serializable. The
     * warehouse supplies the id stamped on any entry created for a new combination.
     */
    public static InventoryFragment newSkuInstance(final int position, final Warehouse warehouse, final HashMap<String,
            List<SKUValue>> map, final ArrayList<BeginningInventoryInfo> inventoryInfos, boolean isEdit) {

        InventoryFragment fragment = new InventoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra.navigatePosition", position);
        bundle.putParcelable("extra.warehouse", warehouse);
        bundle.putSerializable("extra.skuMap", map);
        bundle.putParcelableArrayList("extra.beginInventory", inventoryInfos);
        bundle.putBoolean("extra.isEdit", isEdit);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The product supplies the base unit and the extra units. The warehouse id is stamped on any
     * entry that has to be created for a unit.
     */
    public static InventoryFragment newProductInstance(int position, @NonNull final Product product, Warehouse
            warehouse, ArrayList<BeginningInventoryInfo> beginningInventories, boolean isEdit) {

        InventoryFragment fragment = new InventoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra.navigatePosition", position);
        bundle.putParcelable("extra.warehouse", warehouse);
        bundle.putParcelable("extra.product", product);
        bundle.putParcelableArrayList("extra.beginInventory", beginningInventories);
        bundle.putBoolean("extra.isEdit", isEdit);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the first entry whose skuUUIDs contain every uuid of the given combination, or null
     * when none does or the combination is empty. The test is containment, so order does not
     * matter: [red, L] matches an entry holding [L, red].
     */
    private BeginningInventoryInfo findInventoryBySkus(List<SKUValue> skuValues) {

        BeginningInventoryInfo inventoryInfo = null;

        if (skuValues != null && skuValues.size() > 0) {
            // 将传递过来的skuValues的UUID存入一个数组中
            String[] uuids = new String[skuValues.size()];
            for (int i = 0; i < skuValues.size(); i++) {
                uuids[i] = skuValues.get(i).getSkuValueUUID();
            }

            // Scans the live beginningInventories list, including entries appended for earlier
            // combinations.
            for (BeginningInventoryInfo info : beginningInventories) {
                List<String> skuUUids = Arrays.asList(info.skuUUIDs);
                boolean isExist = true;
                for (String uuid : uuids) {
                    if (!skuUUids.contains(uuid)) {
                        isExist = false;
                        break;
                    }
                }
                if (isExist) {
                    inventoryInfo = info;
                    break;
                }
            }
        }

        return inventoryInfo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_begin_inventory, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.begin_inventory_rv);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        float marginLeft = getResources().getDimension(R.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration lineDecoration = new HorizontalDividerItemDecoration.Builder(activity)
                .drawable(R.drawable.divider_horizontal_shape)
                .margin((int) marginLeft, 0)
                .build();
        recyclerView.addItemDecoration(lineDecoration);

        // Missing keys read back as defaults: 0 for the position, false for isEdit and null for
        // the parcelables.
        navigatePosition = bundle.getInt("extra.navigatePosition");
        warehouse = bundle.getParcelable("extra.warehouse");
        beginningInventories = bundle.getParcelableArrayList("extra.beginInventory");
        // Overwrites each entry's beginningPrice with count times price. For example, a count of 4
        // at a price of 2.5 becomes 10, so the adapter receives totals rather than unit prices.
        if(beginningInventories != null && beginningInventories.size() > 0
                && !bundle.getBoolean("extra.priceTotalled")) {
            for(BeginningInventoryInfo info : beginningInventories) {
                info.beginningPrice = info.beginningCount * info.beginningPrice;
            }
            bundle.putBoolean("extra.priceTotalled", true);
        }
        isEdit = bundle.getBoolean("extra.isEdit");
        if (navigatePosition == 0) {
            // Unchecked cast of the serialized map. Without a map this branch shows nothing.
            skuMap = (HashMap<String, List<SKUValue>>) bundle.getSerializable("extra.skuMap");
            if (skuMap == null) {
                return;
            }

            // 存储一个SKU的list，用来计算组合后的SKU
            ArrayList<List<SKUValue>> conDataList = new ArrayList<>(skuMap.values());
            // Each inner list returned is treated below as one combination of SKU values.
            List<List<SKUValue>> skuInfoList = skuValuePresenter.calculateSkuValueComposition(conDataList);
            ArrayList<BeginningInventoryInfo> infoList = new ArrayList<>();

            for (int i = 0; i < skuInfoList.size(); i++) {
                List<SKUValue> temp = skuInfoList.get(i);

                BeginningInventoryInfo info = findInventoryBySkus(temp);
                // 如果找不到组合SKU值对应的InventoryInfo就重新建一个，并存储到beginningInventories中
                if (info == null) {
                    // A new entry gets only the warehouse id and the combination's uuids here.
                    info = new BeginningInventoryInfo();
                    info.warehouseId = warehouse.warehouseID;
                    String[] uuids = new String[temp.size()];
                    for (int j = 0; j < uuids.length; j++) {
                        uuids[j] = temp.get(j).getSkuValueUUID();
                    }

                    info.skuUUIDs = uuids;
                    // Also appended to beginningInventories, so findInventoryBySkus sees it when
                    // matching later combinations.
                    beginningInventories.add(info);
                    // infoList keeps combination order, so entry i lines up with combination i of
                    // skuInfoList in the adapter.
                    infoList.add(info);
                } else {
                    infoList.add(info);
                }
            }

            if (isEdit) {

                adapter = new BeginningInventoryAdapter(navigatePosition, activity, infoList, skuInfoList, true);
            } else {
                adapter = new BeginningInventoryAdapter(navigatePosition, activity, infoList, skuInfoList, false);
            }
            recyclerView.setAdapter(adapter);

        } else if (navigatePosition == 1) {
            // 显示当前商品的单位和多单位的期初库存情况
            product = bundle.getParcelable("extra.product");
            if (product == null) {
                return;
            }

            // If no entry exists for the base unit, it is inserted at index 0 so it leads the
            // list; unit uuids are compared case-insensitively.
            if (!TextUtils.isEmpty(product.unitUUID)) {
                boolean isExist = false;
                for (BeginningInventoryInfo info : beginningInventories) {
                    if (product.unitUUID.equalsIgnoreCase(info.unitUUID)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    BeginningInventoryInfo info = new BeginningInventoryInfo();
                    info.warehouseId = warehouse.warehouseID;
                    info.unitUUID = product.unitUUID;
                    info.unitName = product.unit;
                    beginningInventories.add(0, info);
                }
            }

            ProductItem[] productItems = product.productItems;
            // With no productItems, this branch builds no adapter, even though a base-unit entry
            // may have been added.
            if (productItems != null) {
                // Each additional unit gets an appended entry unless one already exists for its
                // uuid.
                for (ProductItem productItem : productItems) {
                    boolean isExist = false;
                    for (BeginningInventoryInfo info : beginningInventories) {
                        if (productItem.unitUUID.equalsIgnoreCase(info.unitUUID)) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        BeginningInventoryInfo info = new BeginningInventoryInfo();
                        info.warehouseId = warehouse.warehouseID;
                        info.unitName = productItem.unitName;
                        info.unitUUID = productItem.unitUUID;
                        beginningInventories.add(info);
                    }

                }

                // Keyed by unit uuid in list order, so the base unit stays first. If two entries
                // share a uuid, the later one replaces the value but keeps the first one's
                // position.
                LinkedHashMap<String, BeginningInventoryInfo> infoMap = new LinkedHashMap<>();
                for (BeginningInventoryInfo info : beginningInventories) {
                    infoMap.put(info.unitUUID, info);
                }
                if (isEdit) {

                    adapter = new BeginningInventoryAdapter(navigatePosition, activity, product, infoMap, true);
                } else {
                    adapter = new BeginningInventoryAdapter(navigatePosition, activity, product, infoMap, false);
                }
                recyclerView.setAdapter(adapter);
            }
        } else if (navigatePosition == 2) {
            if (isEdit) {

                // The plain list is handed over unchanged, apart from the price totals computed
                // above.
                adapter = new BeginningInventoryAdapter(navigatePosition, activity, beginningInventories, true);
            } else {

                adapter = new BeginningInventoryAdapter(navigatePosition, activity, beginningInventories, false);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void showSkuValueMap(HashMap<String, List<SKUValue>> map) {

    }

    /**
     * Returns the adapter's info-list entries that have a nonzero count or price, as a fresh list
     * each call.
     */
    public List<BeginningInventoryInfo> onDateClick() {
        List<BeginningInventoryInfo> temp = new ArrayList<>();
        if (adapter != null) {
            for (BeginningInventoryInfo info : adapter.getInfoList()) {
                // An entry with count 0 and price 5 is kept; one with count 0 and price 0 is
                // dropped as untouched.
                if (info.beginningCount == 0 && info.beginningPrice == 0) {
                continue;
                }

                temp.add(info);
            }
        }
        return temp;
    }

    /**
     * Same filter, but reads the unit-keyed map built for position 1, in its insertion order.
     */
    public List<BeginningInventoryInfo> onTimeClick() {
        List<BeginningInventoryInfo> temp = new ArrayList<>();
        if (adapter != null) {
            for (BeginningInventoryInfo info : adapter.getBeginningInfoMap().values()) {
                if (info.beginningCount == 0 && info.beginningPrice == 0) {
                    continue;
                }

                temp.add(info);
            }
        }
        return temp;
    }

    /**
     * Applies the same filter over the info list as onDateClick and also returns a new list, so
     * callers can modify the result without touching the adapter's list.
     */
    public List<BeginningInventoryInfo> onAmountClick() {
        List<BeginningInventoryInfo> temp = new ArrayList<>();
        if (adapter != null) {
            for (BeginningInventoryInfo info : adapter.getInfoList()) {
                if (info.beginningCount == 0 && info.beginningPrice == 0) {
                    continue;
                }

                temp.add(info);
            }
        }
        return temp;
    }

}
