/*
 * Flattens products grouped by category into one list in which each category contributes a title
 * row followed by its product rows. getCount, getItem, getItemViewType and getCategoryRange all
 * walk categoryProducts in map order to turn a flat position into a category and an offset.
 * categoryProducts is what is shown, and sourceProducts holds the per-category lists that moveItem
 * falls back to; the constructor makes both the same map. moveItem reorders within one category,
 * recomputes sortIndex values and hands the changed products to SortSaveTask, which writes them
 * through the ContentResolver off the main thread. Rows show drag and top handles in edit mode,
 * and shelf or take-on/off actions otherwise.
 */
package com.melvaren.app.ui.product.adapter;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.ICanSwipeController;
import com.melvaren.app.bean.ProductBean;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.resources.base.AppResources;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.cursor.ModelValues;
import com.melvaren.lib.modservice.provider.ProviderContracts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 按分类分组的商品列表适配器
 */
public class ProductListAdapter extends BaseAdapter implements ICanSwipeController {

    /**
     * Maps a category UUID to its display title; its key order also decides the order in which
     * categories are shown.
     */
    private LinkedHashMap<String, String> categoryNames;
    /**
     * categoryProducts drives every position lookup and row; sourceProducts is read only by
     * moveItem when a shown category list is shorter than the full one.
     */
    private LinkedHashMap<String, List<ProductBean>> categoryProducts, sourceProducts;
    private LayoutInflater inflater;
    private boolean hidePrice = false;
    private boolean editMode;
    private Context context;
    /**
     * Loading dialog owned by SortSaveTask while a sort is being saved; each new save replaces it.
     */
    private Dialog progressDialog;
    private boolean hideShelfButton = false;

    private CuisineActionListener cuisineListener;
    private ShelfListener shelfListener;

    /**
     * Title rows (view type 0) cannot be swiped, so only product rows can be.
     */
    @Override
    public boolean canSwipe(int position) {
        return getItemViewType(position) != 0;
    }

    public interface CuisineActionListener {

        void onTakeOn(Cuisine cuisine);

        void onTakeOff(Cuisine cuisine);
    }

    public interface ShelfListener {
        void onShelfOn(String productId);
    }

    /**
     * Removing and re-putting a key moves it to the end of a LinkedHashMap. Named categories
     * therefore end up in categoryNames order, after any categories the names map lacks: with
     * resMap order B, A, C and names A, B, the result is C, A, B.
     */
    private void applyCategoryOrder(LinkedHashMap<String, List<ProductBean>> resMap) {
        if (categoryNames != null) {
            for (String key : categoryNames.keySet()) {
                if (resMap.containsKey(key)) {
                    List<ProductBean> list = resMap.get(key);
                    resMap.remove(key);
                    resMap.put(key, list);
                }
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * 移动位置
     */
    public void moveItem(int from, int to, boolean top) {
        // Nothing to do when the source and target flat positions are the same.
        if (from == to) {
            return;
        }
        // indexes[0] is the flat position of the category's title row, so subtracting it and 1
        // turns a flat position into an index within the category list. For example, a title at 5
        // and from = 8 give lower = 2.
        int[] indexes = getCategoryRange(from);
        int lower = from - indexes[0] - 1;
        int upper;
        // Pinning to the top always targets the first product of the category, whatever to holds.
        if (top) {
            upper = 0;
        } else {
            upper = to - indexes[0] - 1;
        }

        if (lower == upper) {
            return;
        }

        // Both products are captured before the shown list is edited, so temp keeps its identity
        // and can be found again by UUID in the source list.
        List<ProductBean> shownProducts = getCategoryProductsAt(from);
        ProductBean temp = shownProducts.get(upper);
        ProductBean moved = shownProducts.get(lower);
        shownProducts.remove(lower);
        shownProducts.add(upper, moved);

        List<ProductBean> reorderedProducts = shownProducts;
        //显示的列表与原始列表长度不同时，移动原始列表中的对应项
        if (sourceProducts.get(moved.product.getCategoryUUID()).size() != shownProducts.size()) {
            // The shown indexes don't match source indexes here, so the move is repeated on the
            // source list using positions found by UUID. upper becomes temp's index and lower
            // becomes moved's, and the remove and insert then put moved on the same side of temp
            // as in the shown list. When the lengths match, the shown list is the one renumbered;
            // it is the very same list while both maps are one object.
            reorderedProducts = sourceProducts.get(moved.product.getCategoryUUID());
            int l = 0;
            for (int i = 0; i < reorderedProducts.size(); i++) {
                //转换为原始列表中的坐标
                if (reorderedProducts.get(i).product.getUuid().equals(temp.product.getUuid())) {
                    upper = l;
                } else if (reorderedProducts.get(i).product.getUuid().equals(moved.product.getUuid())) {
                    lower = l;
                }
                l++;
            }
            reorderedProducts.remove(lower);
            reorderedProducts.add(upper, moved);
        }

        List<Product> resultProducts = new ArrayList<>();
        // The new sortIndex is the midpoint of its neighbours. At the start the lower bound is 0,
        // and at the end nextSort equals preSort, so the midpoint can't differ and renumbering
        // runs. Neighbours 1024 and 3072 give 2048, and only the moved product changes.
        int preSort = upper == 0 ? 0 : reorderedProducts.get(upper - 1).product.sortIndex;
        int nextSort = upper == reorderedProducts.size() - 1 ? preSort : reorderedProducts.get(upper + 1).product.sortIndex;
        int avg = (preSort + nextSort) / 2;
        //进行分类排序
        if (avg != preSort && avg != nextSort) {
            ProductBean b = reorderedProducts.get(upper);
            b.product.setSortIndex(avg);
            resultProducts.add(b.product);
        } else {
            // Reached when the gap has no distinct midpoint, for example neighbours 1024 and 1025,
            // or a move to the end. The moved product and everything after it get preSort + 1024,
            // + 2048 and so on, and every one of them is saved.
            for (int i = upper; i < reorderedProducts.size(); i++) {
                preSort += 1024;
                ProductBean b = reorderedProducts.get(i);
                b.product.setSortIndex(preSort);
                resultProducts.add(b.product);
            }
        }

        //数据库保存排序
        SortSaveTask sortSaveTask = new SortSaveTask(this, resultProducts, top);
        // The save runs asynchronously, and the list is refreshed right away without waiting for
        // the write. top decides whether a success toast is shown.
        sortSaveTask.execute();

        notifyDataSetChanged();
    }

    /**
     * Holds the adapter weakly so a pending save doesn't keep it and its Context reachable; each
     * callback skips its work once the adapter is gone.
     */
    private static class SortSaveTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<ProductListAdapter> adapterRef;
        private List<Product> products;
        private boolean showToast;

        public SortSaveTask(ProductListAdapter adapter, List<Product> products, boolean showToast) {
            this.products = products;
            adapterRef = new WeakReference<>(adapter);
            this.showToast = showToast;
        }

        @Override
        protected void onPreExecute() {
            ProductListAdapter adapter = adapterRef.get();
            if (null != adapter) {
                // Dismisses any earlier loading dialog before showing a new one, so overlapping
                // saves leave only the latest dialog in the field.
                DialogUtils.dismissDialog(adapter.progressDialog);
                adapter.progressDialog = LoadingDialogHelper.showLoadingDialog(adapter.getContext(), "正在保存");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ProductListAdapter adapter = adapterRef.get();
            if (null == adapter) {
                return false;
            }
            ContentResolver resolver = adapter.getContext().getContentResolver();
            // All changed products go into one ContentValues and a single update against the
            // sort-index URI built from this package name.
            ContentValues values = ModelValues.toProductListValues(products);
            int result = resolver.update(
                    ProviderContracts.Products.getProductsSortIndexUri(adapter.getContext().getPackageName()), values, null, null);
            // Success means the provider reported one updated row per product; any other count
            // yields false and suppresses the toast.
            return result == products.size();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            ProductListAdapter adapter = adapterRef.get();
            if (null != adapter) {
                if (adapter.progressDialog != null && adapter.progressDialog.isShowing()) {
                    adapter.progressDialog.dismiss();
                }
                // The "已置顶" toast appears only for pin-to-top moves whose save updated every row.
                if (showToast && aBoolean) {
                    ToastUtils.showShortToast(adapter.getContext(), "已置顶");
                }
            }
        }
    }


    public void setShelfListener(ShelfListener shelfListener) {
        this.shelfListener = shelfListener;
    }

    /**
     * Only replaces the lists moveItem falls back to; the view is not refreshed.
     */
    public void setSourceProducts(LinkedHashMap<String, List<ProductBean>> value) {
        if (value == null) {
            sourceProducts = null;
        } else {
            sourceProducts = value;
        }
    }

    /**
     * Null clears the shown data and invalidates the list. Otherwise products are grouped by
     * category UUID in first-seen order, keeping input order within each group, and then reordered
     * by categoryNames. sourceProducts is left as it was, so afterwards the two fields are
     * separate maps.
     */
    public void setProducts(List<ProductBean> products) {
        if (products == null) {
            categoryProducts = null;
            notifyDataSetInvalidated();
        } else {
            LinkedHashMap<String, List<ProductBean>> resMap = new LinkedHashMap<>();
            for (ProductBean p : products) {
                String uuid = p.product.getCategoryUUID();
                if (!resMap.containsKey(uuid)) {
                    resMap.put(uuid, new ArrayList<ProductBean>());
                    resMap.get(uuid).add(p);
                } else {
                    resMap.get(uuid).add(p);
                }
            }
            applyCategoryOrder(resMap);

            categoryProducts = resMap;
            notifyDataSetChanged();
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * 获取指定位置的类别所含数据的范围索引
     */
    public int[] getCategoryRange(int position) {
        // Returns the flat position of the category's title and the position just past its last
        // product. Title rows and positions past the end give {-1, -1}, because the test against
        // total is strict. With categories of 3 and 2 products, position 2 gives {0, 4}; position
        // 6 gives {4, 7}, but 7 equals getCount, so the end becomes -1.
        int[] indexes = new int[]{-1, -1};
        int total = 0;
        for (String key : categoryProducts.keySet()) {
            final int nextTotal = total + categoryProducts.get(key).size() + 1;
            if (position > total && position < nextTotal) {
                indexes[0] = total;
                indexes[1] = nextTotal;
                if (nextTotal == getCount()) {
                    indexes[1] = -1;
                }
                break;
            }
            total = nextTotal;
        }
        return indexes;
    }

    /**
     * 获取指定位置所在类别的数据列表
     */
    public List<ProductBean> getCategoryProductsAt(int position) {
        // Returns the shown list itself, so edits to it, as in moveItem, change what the adapter
        // displays. Title rows and positions past the end give null.
        Object o = getItem(position);
        if (o instanceof ProductBean) {
            return categoryProducts.get(((ProductBean) o).product.getCategoryUUID());
        }
        return null;
    }

    public void setCategoryNames(LinkedHashMap<String, String> categoryNames) {
        this.categoryNames = categoryNames;
        // Reorders the already grouped categories right away and refreshes the list.
        applyCategoryOrder(categoryProducts);
        notifyDataSetChanged();
    }

    public boolean getEditMode() {
        return editMode;
    }

    /**
     * 获得所有数据
     */
    public List<ProductBean> getAllProducts() {
        // Concatenates the shown lists in category display order; it reflects categoryProducts,
        // not sourceProducts.
        List<ProductBean> products = new ArrayList<>();
        for (List<ProductBean> list : categoryProducts.values()) {
            products.addAll(list);
        }
        return products;
    }

    public ProductListAdapter(Context context, LinkedHashMap<String, List<ProductBean>> products) {
        // Both fields point at one map, so edits through one show up in the other until
        // setProducts or setSourceProducts replaces a field.
        this.categoryProducts = products;
        sourceProducts = products;//同一个地址
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Each category adds one title row plus its products: categories of 3 and 2 products give
        // 7 rows.
        int count = 0;
        for (String key : categoryProducts.keySet()) {
            count++;
            count += categoryProducts.get(key).size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // nextIndex is the flat position of the current category's title. A title position returns
        // the category name, or null when no names are set. Positions from title + 1 to title +
        // size map to list index position - title - 1.
        int nextIndex = 0;
        for (String key : categoryProducts.keySet()) {
            if (position == nextIndex) {
                if (categoryNames != null) {
                    return categoryNames.get(key);
                }
                break;
            } else if (position <= nextIndex + categoryProducts.get(key).size()) {
                return categoryProducts.get(key).get(position - nextIndex - 1);
            } else {
                nextIndex += categoryProducts.get(key).size() + 1;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        //0为标题, 1为正常product
        int index = 0;
        // Same walk as getItem. Positions beyond the last product fall through to 0 and are
        // treated as titles.
        for (String key : categoryProducts.keySet()) {
            if (position == index) {
                return 0;
            } else if (position < index + 1 + categoryProducts.get(key).size()) {
                return 1;
            } else {
                index += categoryProducts.get(key).size() + 1;
            }
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With two view types, ListView hands back only a convertView of the same type, so the
        // cast of the tag to each holder class matches the layout.
        final int type = getItemViewType(position);
        if (type == 0) {
            TitleHolder holder;
            if (convertView == null) {
                holder = new TitleHolder();
                convertView = inflater.inflate(AppResources.LayoutRes.item_title, parent, false);
                holder.titleView = (TextView) convertView.findViewById(AppResources.IdRes2.item_title_tv);
                convertView.setTag(holder);
            } else {
                holder = (TitleHolder) convertView.getTag();
            }
            Object item = getItem(position);
            if (item instanceof String) {
                holder.titleView.setText((String) item);
            }
        } else if (type == 1) {
            ProductHolder holder;
            if (convertView == null) {
                holder = new ProductHolder();
                convertView = inflater.inflate(AppResources.LayoutRes.item_product_list, parent, false);
                holder.selectBox = (CheckBox) convertView.findViewById(AppResources.IdRes2.product_select_cb);
                holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes2.product_name_tv);
                holder.priceView = (TextView) convertView.findViewById(AppResources.IdRes2.product_price_tv);
                holder.priceLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes2.product_price_ly);
                holder.arrowView = (ImageView) convertView.findViewById(AppResources.IdRes2.type_arrow_iv);
                holder.dragView = (ImageView) convertView.findViewById(AppResources.IdRes2.type_handle_drag_iv);
                holder.topView = (ImageView) convertView.findViewById(AppResources.IdRes2.type_handle_top_iv);
                holder.skuView = (ImageView) convertView.findViewById(AppResources.IdRes2.item_product_sku_iv);
                holder.takeOnView = (TextView) convertView.findViewById(AppResources.IdRes2.take_on_tv);
                holder.takeOffView = (TextView) convertView.findViewById(AppResources.IdRes2.take_off_tv);
                holder.shelfOnView = (TextView) convertView.findViewById(AppResources.IdRes2.shelf_on_tv);
                convertView.setTag(holder);
            } else {
                holder = (ProductHolder) convertView.getTag();
            }
            // Every visibility is set in both branches on each bind, because a recycled row may
            // still show the state of another product.
            if (hidePrice) {
                holder.priceLayout.setVisibility(View.GONE);
            } else {
                holder.priceLayout.setVisibility(View.VISIBLE);
            }

            if (editMode) {
                holder.selectBox.setVisibility(View.VISIBLE);

                holder.arrowView.setVisibility(View.GONE);
                holder.dragView.setVisibility(View.VISIBLE);
                holder.topView.setVisibility(View.VISIBLE);
                holder.shelfOnView.setVisibility(View.GONE);
                // The top handle pins this row to the first slot of its category. The listener
                // captures this bind's position and is replaced on every edit-mode bind.
                holder.topView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveItem(position, 0, true);
                    }
                });
            } else {
                holder.selectBox.setVisibility(View.GONE);

                holder.arrowView.setVisibility(View.VISIBLE);
                holder.dragView.setVisibility(View.GONE);
                holder.topView.setVisibility(View.GONE);
                holder.shelfOnView.setVisibility(View.VISIBLE);
            }

            Object item = getItem(position);
            if (item instanceof ProductBean) {
                final ProductBean bean = (ProductBean) item;

                //检测是否为cuisine进行是否显示上下架
                if (bean.product instanceof Cuisine && !editMode) {
                    // Take-on and take-off buttons exist only for Cuisine products outside edit
                    // mode, and each reports the bound product to cuisineListener.
                    holder.takeOnView.setVisibility(View.VISIBLE);
                    holder.takeOffView.setVisibility(View.VISIBLE);
                    holder.takeOnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cuisineListener != null) {
                                cuisineListener.onTakeOn((Cuisine) bean.product);
                            }
                        }
                    });

                    holder.takeOffView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cuisineListener != null) {
                                cuisineListener.onTakeOff((Cuisine) bean.product);
                            }
                        }
                    });
                } else {
                    holder.takeOnView.setVisibility(View.GONE);
                    holder.takeOffView.setVisibility(View.GONE);
                }

                holder.nameView.setText(bean.product.getName());
                // The plain sell price shown here is overwritten below by a single price or a
                // range when SKUs are visible and the product has items.
                holder.priceView.setText(String.valueOf(bean.product.getSellPrice()));
                holder.selectBox.setChecked(bean.isChecked);

                //如果为isHiddenSKU
                if (bean.product.isSKUHidden) {
                    // Products with hidden SKUs keep the plain price set above; the same happens
                    // when productItems is empty.
                    holder.skuView.setVisibility(View.GONE);
                } else {
                    holder.skuView.setVisibility(View.VISIBLE);
                    ProductItem[] productItems = bean.product.productItems;
                    double productPrice = bean.product.sellPrice;//(元)
                    if (productItems.length > 0) {
                        double maxPrice = -1;
                        double minPrice = Double.MAX_VALUE;//(元)
                        //规格价格为0时使用商品售价
                        for (ProductItem productItem : productItems) {
                            // Items priced 0 take the product's sell price when that is nonzero,
                            // which also writes the value back into the product's ProductItem
                            // objects. For example, sell price 12 with item prices 0 and 15 gives
                            // min 12 and max 15, and a range from 12 to 15 is shown.
                            if (0 == productItem.itemPrice && !(0 == productPrice)) {
                                productItem.itemPrice = productPrice;
                            }

                            if (productItem.itemPrice < minPrice) {
                                minPrice = productItem.itemPrice;
                            }
                            if (productItem.itemPrice > maxPrice) {
                                maxPrice = productItem.itemPrice;
                            }
                        }

                        String minStr = NumberUtils.formatPrice(minPrice);//元
                        String maxStr = NumberUtils.formatPrice(maxPrice);//元

                        if (minPrice != maxPrice) {
                            //价格范围
                            StringBuilder sb = new StringBuilder();
                            sb.append("￥").append(minStr).append(" ~ ").append("￥").append(maxStr);
                            holder.priceView.setText(sb.toString());
                        } else if (minPrice == 0) {
                            // Equal min and max of 0 means every item is 0 after the fill-in,
                            // which in turn means the sell price is 0 as well; the formatted sell
                            // price is shown.
                            StringBuilder sb = new StringBuilder();
                            sb.append("￥").append(NumberUtils.formatPrice(bean.product.sellPrice));
                            holder.priceView.setText(sb.toString());//元
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append("￥").append(minStr);
                            holder.priceView.setText(sb.toString());//元
                        }
                    }
                }

                //菜品或需要隐藏时不显示上架按钮
                if (bean.product instanceof Cuisine || hideShelfButton || editMode) {
                    // The shelf-on button is hidden for Cuisine products, when hideShelfButton is
                    // set, or in edit mode. Otherwise a click sends the product uuid to
                    // shelfListener.
                    holder.shelfOnView.setVisibility(View.GONE);
                } else {
                    holder.shelfOnView.setVisibility(View.VISIBLE);
                    holder.shelfOnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shelfListener != null) {
                                shelfListener.onShelfOn(bean.product.uuid);
                            }
                        }
                    });
                }

            }
        }
        return convertView;
    }

    /**
     * Holders live in the row's tag, so findViewById runs only when a row is first inflated.
     */
    public static class ProductHolder {
        CheckBox selectBox;
        TextView nameView, priceView;
        LinearLayout priceLayout;
        ImageView arrowView, dragView, topView, skuView;
        TextView takeOnView, takeOffView, shelfOnView;
    }

    public static class TitleHolder {
        TextView titleView;
    }

}
