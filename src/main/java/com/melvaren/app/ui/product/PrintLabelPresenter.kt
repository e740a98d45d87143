/*
 * Loads categories, barcoded products and SKU values through the providers and hands each result
 * to a PrintLabelView, then filters products in memory by category, name or SKU. queryProduct
 * fills the shared productList cache, and every search method reads only that cache, so searches
 * show nothing until a product query has succeeded. Each subscription is held in
 * compositeDisposable, and onDestroyView clears it and drops the view, so results arriving
 * afterwards are ignored through the null-safe view calls.
 */
package com.melvaren.app.ui.product

import android.text.TextUtils
import com.melvaren.app.bean.SkuBean
import com.melvaren.app.callback.BaseView
import com.melvaren.app.dialog.PinyinUtils
import com.melvaren.app.presenter.AbsPresenter
import com.melvaren.lib.modcore.model.Product
import com.melvaren.lib.modcore.model.SKUValue
import com.melvaren.lib.modservice.provider.CategoryProvider
import com.melvaren.lib.modservice.provider.ProductProvider
import com.melvaren.lib.modservice.provider.SkuProvider
import io.reactivex.disposables.CompositeDisposable

/**
 * 打印标签
 */
class PrintLabelPresenter(view: BaseView) : AbsPresenter(view) {

    private val skuProvider: SkuProvider by lazy { SkuProvider(mContext) }
    private val productProvider: ProductProvider by lazy { ProductProvider(mContext) }
    private val categoryProvider: CategoryProvider by lazy { CategoryProvider(mContext) }

    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Cache of products that keep at least one barcoded item; it is cleared and refilled on each
     * queryProduct and read by all search methods.
     */
    private val productList = ArrayList<Product>()

    private var view: PrintLabelView? = view as PrintLabelView

    /**
     * Label put first in the category list; searchByCategory treats it, ignoring case, as no
     * filter.
     */
    private val CONDITION_ALL: String = "全部"

    override fun onDestroyView() {
        compositeDisposable.clear()
        view = null
        super.onDestroyView()
    }

    /**
     * 请求数据，查询所有的类别
     */
    fun queryCategory() {

        // Each category is reduced to its name after the CONDITION_ALL label, so two categories A
        // and B reach the view as [CONDITION_ALL, A, B].
        val disposable = categoryProvider.queryCategories().map { categoryList ->

            val category = ArrayList<String>()

            category.add(CONDITION_ALL)
            categoryList
                    .mapTo(category) { it ->
                        it.name
                    }
        }
                .subscribe(
                        { result ->
                            view?.showCategories(result)
                        },
                        {
                            view?.showError(msgOrError(it, "数据查询失败"))
                        }
                )
        compositeDisposable.add(disposable)
    }

    /**
     * 查询所有带条码商品
     *
     */
    fun queryProduct() {

        // The flags are passed to the provider as they stand; the map step below rebuilds the
        // cache from whatever products are returned.
        val disposable = productProvider.queryProducts(false, true)
                .map { productList ->
                    this@PrintLabelPresenter.productList.clear()
                    // Items without their own barcode take the product barcode unless the SKU is
                    // hidden, then items still without a barcode are dropped. Example: product
                    // barcode P with items [A, empty] gives [A, P] when the SKU is shown and [A]
                    // when it is hidden.
                    productList.forEach { product ->
                        product.productItems.forEach { productItem ->
                            if (!product.isSKUHidden && !TextUtils.isEmpty(product.productBarCode)
                                    && TextUtils.isEmpty(productItem.itemBarCode)) {
                                productItem.itemBarCode = product.productBarCode
                            }
                        }
                        product.productItems = product.productItems.filter { productItem ->
                            !TextUtils.isEmpty(productItem.itemBarCode)
                        }.toTypedArray()
                        // Products left with no barcoded item are not cached and so never appear
                        // in any search.
                        if (product.productItems.isNotEmpty()) {
                            this@PrintLabelPresenter.productList.add(product)
                        }
                    }
                    // The cache list itself is emitted, so the view holds the same instance that a
                    // later queryProduct clears and refills.
                    this@PrintLabelPresenter.productList
                }
                .subscribe(
                        { result ->
                            view?.showProducts(result)
                        },
                        {
                            view?.showError(msgOrError(it, "数据查询失败"))
                        }
                )

        compositeDisposable.add(disposable)
    }


    /**
     * 查询所有的sku
     */
    fun querySkuBean() {

        val disposable = skuProvider.querySkuValues()
                .map { valueList ->
                    SkuBean.newSkuBean(valueList)
                }
                .subscribe(
                        { result ->
                            view?.showSkuBean(result)
                        },
                        {
                            view?.showError(msgOrError(it, "数据查询失败"))
                        }
                )

        compositeDisposable.add(disposable)

    }

    /**
     * 根据类别查询商品
     */
    fun searchByCategory(sortText: String) {

        // toList gives the view a copy, unlike queryProduct; any other text must equal
        // product.type exactly.
        val list = if (CONDITION_ALL.equals(sortText, true)) {
            productList.toList()
        } else {
            productList.filter { product ->
                sortText == product.type
            }
        }

        view?.showProducts(list)

    }

    /**
     * 按照名称查询商品
     */
    fun searchByName(str: String) {

        // A product matches when the query is a substring of its name, its full pinyin or its
        // pinyin initials; contains is case-sensitive, so matching depends on the case PinyinUtils
        // returns.
        val list = if (TextUtils.isEmpty(str)) {
            productList.toList()
        } else {
            productList.filter { product ->
                val productName = product.name
                val namePinYin = PinyinUtils.getPinyin(productName)
                val namePinYinFirstWord = PinyinUtils.getPinyinInitials(productName)
                productName.contains(str) || namePinYin.contains(str) || namePinYinFirstWord.contains(str)
            }
        }

        view?.showProducts(list)

    }

    /**
     * 按照sku查询商品
     */
    fun searchBySku(selectedSkuBean: SkuBean) {

        val list = if (SkuBean.isEmpty(selectedSkuBean)) {
            productList.toList()
        } else {
            // SKU values of all items of a product are merged, without duplicates, into one
            // SkuBean that is tested against the selection; an empty selection shows the whole
            // cache.
            productList.filter { product ->

                val valueList = hashSetOf<SKUValue>()
                product.productItems.forEach { productItem ->
                    valueList.addAll(productItem.skuValues)
                }

                SkuBean.newSkuBean(valueList.toList()).containAtLeastOneCombo(selectedSkuBean)
            }
        }

        view?.showProducts(list)

    }

    /**
     * 展示商品
     */
    interface PrintLabelView : BaseView {


        /**
         * 显示sku
         */
        fun showSkuBean(skuBean: SkuBean)

        /**
         * 显示商品
         */
        fun showProducts(list: List<Product>)

        /**
         * 显示错误
         */
        fun showError(error: String)

        /**
         * 显示商品类别
         */
        fun showCategories(categories: List<String>)

    }

}
