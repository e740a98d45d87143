/*
 * Shows ChooseProductItem entries in a ListView for the host activity. newInstance puts the items
 * and manifest type into the arguments. onActivityCreated reads them back, starts a
 * FilterProductsTask over them and shows them at once. showProducts builds a fresh
 * ProductListAdapter on each call, wiring in the host as ChooseProductListener and, when it
 * implements it, ProductAdapterListener. ChooseProductItem is the parcelable product/SKU/price
 * entry with a lazily built pinyin search key.
 */
package com.melvaren.app.jinchuhuo.ui.product;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.common.base.BaseFragment;
import com.melvaren.app.jinchuhuo.bean.SkuBean;
import com.melvaren.app.jinchuhuo.util.PinyinUtils;
import com.melvaren.app.jinchuhuo.ui.product.adapter.ChooseProductListener;
import com.melvaren.app.jinchuhuo.ui.product.adapter.ProductListAdapter;
import com.melvaren.lib.modcore.model.Product;

import java.util.ArrayList;

public class ChooseProductFragment extends BaseFragment {

    ListView listView;
    private ChooseProductListener listener;
    /**
     * Holds 1 until onActivityCreated reads the argument; getTitle treats 0 as purchase and
     * anything else as sale.
     */
    private int manifestType = 1;

    protected final String tag = "ChooseProductFragment";

    public ChooseProductFragment() {

    }

    /**
     * Cancelled in onDestroy only while its status is RUNNING.
     */
    private FilterProductsTask loadTask;

    public static ChooseProductFragment newInstance(ArrayList<ChooseProductItem> productItems, int manifestType) {
        ChooseProductFragment productFragment = new ChooseProductFragment();
        Bundle arg = new Bundle();
        arg.putParcelableArrayList("productItemList", productItems);
        arg.putInt("manifestType", manifestType);
        productFragment.setArguments(arg);
        return productFragment;
    }
    @Override
    public String getTitle() {
        return manifestType == 0 ? "选择进货商品" : "选择出货商品";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, inflated with no parent.
        listView = (ListView) inflater.inflate(R.layout.fragment_choose_product, null);
        return listView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ChooseProductListener leaves listener null, and null is
        // then passed to the adapter.
        if (activity instanceof ChooseProductListener) {
            this.listener = (ChooseProductListener) activity;
        }
    }

    /**
     * Needs listView, so it only works after onCreateView; a null list is shown as an empty one.
     */
    public void showProducts(ArrayList<ChooseProductItem> productItems) {
        if (productItems == null) {
            productItems = new ArrayList<>();
        }
        FragmentActivity fm = getActivity();
        ProductListAdapter adapter = new ProductListAdapter(fm, manifestType, productItems, listener);
        if (fm instanceof ProductAdapterListener) {
            adapter.setListener((ProductAdapterListener) fm);
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        ArrayList<ChooseProductItem> productItems = null;
        if (bundle != null) {
            productItems = bundle.getParcelableArrayList("productItemList");
            manifestType = bundle.getInt("manifestType");
            loadTask = new FilterProductsTask(this, productItems);
            loadTask.execute();
        }
        // Without arguments this still runs, with null, which shows an empty list.
        showProducts(productItems);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    public static class ChooseProductItem implements Parcelable {

        public SkuBean sku;
        public Product product;
        public double price;
        /**
         * Not written to the parcel; an unparcelled item rebuilds it from the product name on
         * first use.
         */
        private String searchKey;

        public ChooseProductItem(Product product) {
            this.price = 0d;
            this.product = product;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: sku, product, price.
         */
        protected ChooseProductItem(Parcel in) {
            sku = in.readParcelable(SkuBean.class.getClassLoader());
            product = in.readParcelable(Product.class.getClassLoader());
            price = in.readDouble();
        }

        /**
         * Computed once from the product name and cached, so product and its name must be non-null
         * on the first call.
         */
        public String getSearchKey() {
            if (searchKey == null) {
                searchKey = PinyinUtils.toPinyin(product.getName());
            }
            return searchKey;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(sku, flags);
            dest.writeParcelable(product, 0);
            dest.writeDouble(price);
        }

        public static final Creator<ChooseProductItem> CREATOR = new Creator<ChooseProductItem>() {
            @Override
            public ChooseProductItem createFromParcel(Parcel in) {
                return new ChooseProductItem(in);
            }

            @Override
            public ChooseProductItem[] newArray(int size) {
                return new ChooseProductItem[size];
            }
        };
    }

}
