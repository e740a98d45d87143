/*
 * Displays a list of products to pick from, backed by one of two adapters. When mode is 1 and
 * sourceType is 2 the list uses ChooseDishAdapter. Otherwise it uses ChooseProductSkuAdapter.
 * newInstance stores the arguments, and onActivityCreated reads them back, optionally asks the
 * presenter to fill SKUs, installs the adapter and then calls presenter.init. The presenter
 * answers through showProductItems and showManifestTransactions. A selectPosition call that
 * arrives before the adapter or its data is ready is kept in pendingPosition and replayed when the
 * items arrive.
 */
package com.melvaren.app.ui.product

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.melvaren.app.application.MmrPrefs
import com.melvaren.app.base.BaseFragment
import com.melvaren.app.bean.ChooseProductItem
import com.melvaren.app.bean.ProductItemBean
import com.melvaren.app.res.module.AppResources
import com.melvaren.app.ui.product.adapter.ChooseDishAdapter
import com.melvaren.app.ui.product.adapter.ChooseProductSkuAdapter
import com.melvaren.lib.modcore.model.Manifest
import com.melvaren.lib.modcore.model.Product

/**
 * 选择商品的Fragment
 */
class ChooseProductFragment : BaseFragment(), ChooseProductPresenter.ChooseProductView {

    companion object {
        private const val TAG = "ShoppingCartFragment"
        private val ARG_PRODUCT_ITEM_LIST = "productItemList"
        private val ARG_MANIFEST_TYPE = "manifestType"
        private val ARG_PRODUCT_TYPE = "productType"

        @JvmStatic
        fun newInstance(productItemList: ArrayList<ChooseProductItem>, manifestType: Int, productType: Int): ChooseProductFragment {

            // manifestType becomes mode and productType becomes sourceType once onActivityCreated
            // reads these keys back.
            val fragment = ChooseProductFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ARG_PRODUCT_ITEM_LIST, productItemList)
            bundle.putInt(ARG_MANIFEST_TYPE, manifestType)
            bundle.putInt(ARG_PRODUCT_TYPE, productType)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var listView: ListView? = null

    // 商品的adapter
    private var productAdapter: ChooseProductSkuAdapter? = null
    // 组装盘点的adapter
    private var assemblingAdapter: ChooseDishAdapter? = null

    // 规格预处理回调
    private var listener: ChooseProductSkuAdapter.SkuPreselectFilter? = null

    // 商品数据提供者
    private lateinit var presenter: ChooseProductPresenter

    /**
     * Becomes true once showProductItems has run, so a later onActivityCreated skips the extra
     * fillSku request.
     */
    private var isDataLoaded = false
    /**
     * Values 7 and 9 skip SKU handling in selectPosition, and 1 together with sourceType 2 selects
     * the dish adapter.
     */
    private var mode = 1
    private var sourceType = 1
    /**
     * A value of -1 means no selection is waiting.
     */
    private var pendingPosition = -1

    /**
     * The host activity is passed to the product adapter in setupAdapter when it implements this.
     */
    interface ProductSelectListener {
        fun onProductChosen(chooseProductItem: ChooseProductItem)
        fun onProductChosenAt(chooseProductItem: ChooseProductItem, position: Int)
    }

    /**
     * The host activity is attached to the dish adapter in setupAdapter when it implements this.
     */
    interface SkuCountListener {
        fun onPriceChanged(item: ChooseProductItem, count: Double)
        fun onProductRemoved(item: ChooseProductItem)
    }

    /**
     * For example, selectPosition(3) before productAdapter exists only stores 3, and
     * showProductItems calls it again later.
     */
    fun selectPosition(position: Int) {
        if (productAdapter != null) {

            listView!!.clearFocus()
            // Posting defers setSelection to the list's message queue instead of applying it at
            // once.
            listView!!.post { listView!!.setSelection(position) }

            pendingPosition = -1
            // 模式为7或9时不处理SKU
            if (7 != mode && 9 != mode) {
                val chooseItem = productAdapter!!.getChooseItem(position)
                // 没有显示规格的直接加入数量
                if (chooseItem.product.isSKUHidden()) {
                    // With SKUs hidden, choosing the row directly updates its quantity.
                    productAdapter!!.notifyItemChosen(chooseItem)
                } else {
                    // 需要动画 看一下skuBean中是否有规格值
                    val skuBean = chooseItem.productSkuBean
                    if (skuBean != null && skuBean.getSkuValueCount() != 0) {
                        // The SKU values are already present, so the row opens its SKU panel and
                        // nothing waits.
                        productAdapter!!.expandItem(position)
                        pendingPosition = -1
                        return
                    }
                    // SKU values are missing, so the position waits until the presenter's fillSku
                    // result reaches showProductItems.
                    pendingPosition = position
                    presenter.fillSku(productAdapter!!.chooseItems)
                }
            }
        } else {
            pendingPosition = position
        }
    }

    /**
     * 处理指定商品在列表中对应的条目
     * @param productItem 商品
     */
    fun removeProduct(productItem: ChooseProductItem) {
        // Items with visible SKUs are not changed directly; the first row with the same uuid is
        // expanded instead, and nothing happens if no row matches.
        if (!productItem.product.isSKUHidden) {
            val count = if (productAdapter == null) 0 else productAdapter!!.count
            for (i in 0 until count) {
                if (productAdapter!!.getChooseItem(i).product.uuid == productItem.product.uuid) {
                    productAdapter?.expandItem(i)
                    return
                }
            }
            return
        }

        productAdapter?.notifyItemChosen(productItem)
    }

    /**
     * 更新已选商品的数量
     * @param chosenItemsCountMap 已选商品数据
     */
    fun updateChosenCounts(chosenItemsCountMap: HashMap<Long, ProductItemBean>) {
        productAdapter?.setProductItemBeans(chosenItemsCountMap)
    }

    /**
     * 属于载入商品数据的回调
     * 用户载入商品数据完成并显示之后的操作
     * @param productItemList 已载入的商品数据
     */
    override fun showProductItems(productItemList: List<ChooseProductItem>) {
        // 使用组装adapter时不走这里
        if (!(mode == 1 && sourceType == 2)) {
            // The cast below requires the product adapter to be the one installed, which the
            // branch condition ensures.
            isDataLoaded = true
            (listView!!.adapter as ChooseProductSkuAdapter).setChooseItems(productItemList)
            // Replays a selection requested before the data was ready.
            if (pendingPosition > -1) {
                selectPosition(pendingPosition)
            }
        }
    }

    /**
     * 更新已选的组装商品
     * @param selectedAssemblingProductMap 已选组装商品Map
     */
    fun updateAssemblingProducts(selectedAssemblingProductMap: Map<String, Product>) {
        productAdapter?.setProductMap(selectedAssemblingProductMap)
    }

    /**
     * 初始化adapter
     */
    fun setupAdapter(list: List<ChooseProductItem>?) {
        // A null list becomes an empty one, so the adapters always get a list.
        val chooseItemList = list ?: ArrayList()
        val activity = activity

        if (mode == 1 && sourceType == 2) {
            if (assemblingAdapter == null) {
                assemblingAdapter = ChooseDishAdapter(activity, chooseItemList)
            } else {
                assemblingAdapter!!.setItems(chooseItemList)
            }

            listView!!.adapter = assemblingAdapter

            // 关联
            if (activity is SkuCountListener) {
                assemblingAdapter!!.setListener(activity)
            }
        } else {
            if (productAdapter == null) {
                productAdapter = ChooseProductSkuAdapter(activity, mode, chooseItemList, listener)
            } else {
                productAdapter!!.setChooseItems(chooseItemList)
            }

            // context!! requires the fragment to be attached here.
            productAdapter!!.setShowSidePrice(MmrPrefs(context!!).isCategoryAtLeft)

            // 关联
            if (activity is ProductSelectListener) {
                productAdapter!!.setItemListener(activity)
            }

            listView!!.adapter = productAdapter

            // The activity is told only after the adapter is set on the list.
            if (activity is ChooseInventoryProductActivity) {
                activity.onProductAdapterReady()
            }
        }
    }

    /**
     * 显示单据的商品明细
     * @param transList 单据明细
     */
    override fun showManifestTransactions(transList: List<Manifest.ManifestTransaction>) {
        // Only the dish adapter receives counts, so this has no effect in the product-adapter
        // branch.
        assemblingAdapter?.updateCounts(transList)
    }

    /**
     * 清理一下List
     */
    fun onDateClick() {
        // Collapses any expanded rows, and does nothing before the product adapter exists.
        productAdapter?.clearExpanded()
    }

    /**
     * The order matters: setupAdapter uses mode and sourceType, so they must be read first, and
     * presenter.init runs only after an adapter is installed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val arguments: Bundle? = arguments
        var productList: java.util.ArrayList<ChooseProductItem>? = null
        if (arguments != null) {
            productList = arguments.getParcelableArrayList(ARG_PRODUCT_ITEM_LIST)
            // getInt returns 0 for a missing key, which replaces the default of 1.
            mode = arguments.getInt(ARG_MANIFEST_TYPE)
            sourceType = arguments.getInt(ARG_PRODUCT_TYPE)

            // 来源类型为1且数据尚未载入时先填充SKU
            if (sourceType == 1 && !isDataLoaded) {
                // productList!! throws if the bundle has no list under that key.
                presenter.fillSku(productList!!)
            }
        }

        this.setupAdapter(productList)
        presenter.init()
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // This runs before onActivityCreated, so the filter is ready when the product adapter is
        // constructed; it is only used at construction.
        if (activity is ChooseProductSkuAdapter.SkuPreselectFilter) {
            listener = activity
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout's root must be a ListView, or the cast on the next line fails.
        val view = inflater.inflate(AppResources.LayoutRes.fragment_choose_product, null)
        listView = view as ListView
        return listView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}// 必须有一个空的构造函数
