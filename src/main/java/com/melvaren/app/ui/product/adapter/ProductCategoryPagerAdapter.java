/*
 * Turns a map of category name to product list into one ChooseProductFragment page per category.
 * The keys are copied into a list at construction, so the page order and count are fixed then and
 * later map changes are not seen. Fragments are created lazily in getFragment and cached in an
 * array with one slot per page. release, updateTransactions and updateProducts forward to only the
 * fragments that have already been created.
 */
package com.melvaren.app.ui.product.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.ui.product.ChooseProductFragment;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 视图适配器
 */
public class ProductCategoryPagerAdapter extends FragmentPagerAdapter {

    private Map<String, ArrayList<ChooseProductItem>> itemsMap;
    private List<String> keys;

    private ChooseProductFragment[] fragments;
    private int sortOrder = 0;
    private int filterMode;

    /**
     * @param fm       fragmentManager
     * @param itemsMap 商品分类标题与商品数据的集合
     * @param sort     商品排序的方式
     */
    public ProductCategoryPagerAdapter(FragmentManager fm, Map<String, ArrayList<ChooseProductItem>> itemsMap, int sort, int mode) {
        super(fm);
        this.itemsMap = itemsMap;
        this.sortOrder = sort;
        this.filterMode = mode;
        // The page order is the map's iteration order: insertion order for a LinkedHashMap,
        // unspecified for a HashMap.
        this.keys = new ArrayList<>(this.itemsMap.keySet());
        this.fragments = new ChooseProductFragment[keys.size()];
    }

    public ChooseProductFragment getFragment(int position) {
        // Each page is built once, on first request, with the sort order and filter mode fixed at
        // construction.
        if (fragments[position] == null) {
            String catalog = keys.get(position);
            fragments[position] = ChooseProductFragment.newInstance(itemsMap.get(catalog), sortOrder, filterMode);
        }
        return fragments[position];
    }

    public void release() {
        for (ChooseProductFragment fragment : fragments) {
            if (fragment != null) {
                fragment.onDateClick();
            }
        }
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returning the cached instance means the fragment the pager shows is the same one the
        // broadcast methods reach.
        return getFragment(position);
    }

    @Deprecated
    public void updateTransactions(List<Manifest.ManifestTransaction> transactions) {
        for (ChooseProductFragment fragment : fragments) {
            if (fragment != null) {
                fragment.showManifestTransactions(transactions);
            }
        }
    }

    public void updateProducts(Map<String, Product> products) {
        for (ChooseProductFragment fragment : fragments) {
            if (fragment != null) {
                fragment.updateAssemblingProducts(products);
            }
        }
    }

}
