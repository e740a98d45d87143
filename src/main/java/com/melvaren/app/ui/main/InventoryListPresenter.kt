/*
 * Loads one warehouse's inventory and wraps each row as a PinYinInventoryDetail. It keeps that
 * list as a cache, and the category, name, stock-status, SKU and sort views are all derived from
 * it and pushed to an InventoryView. Each filter and sort method checks the cache for null first,
 * so until queryInventory succeeds they only send an empty list. SKU types and values are combined
 * into one SkuBean and reused after that. This-month purchase and shipment totals and sync state
 * are passed to the view, and every callback goes through view?. because onDestroyView clears it.
 */
package com.melvaren.app.ui.main

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import com.melvaren.app.bean.PinYinInventoryDetail
import com.melvaren.app.bean.SkuBean
import com.melvaren.app.callback.BaseView
import com.melvaren.app.comparator.InventoryCountComparator
import com.melvaren.app.comparator.PurchasesCountComparator
import com.melvaren.app.comparator.ShipmentCountComparator
import com.melvaren.app.dialog.PinyinUtils
import com.melvaren.app.presenter.AbsPresenter
import com.melvaren.lib.common.io.ToastUtils
import com.melvaren.lib.modcore.model.SKUType
import com.melvaren.lib.modcore.model.SKUValue
import com.melvaren.lib.modservice.provider.CalculateProvider
import com.melvaren.lib.modservice.provider.InventoryProvider
import com.melvaren.lib.modservice.provider.SkuProvider
import com.melvaren.lib.modservice.sync.SyncStates
import com.melvaren.useragent.RolePermissions
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap

/**
 * Description: 库存列表的Presenter
 */

class InventoryListPresenter(view: InventoryView?)
    : AbsPresenter(view!!) {

    /**
     * Each provider is built on first use, so mContext is read only when a query actually runs.
     */
    private val calculateProvider by lazy { CalculateProvider(mContext) }
    private val inventoryProvider by lazy { InventoryProvider(mContext) }
    private val skuProvider by lazy { SkuProvider(mContext) }

    /**
     * This holds the result of the last successful queryInventory; the filters and sorts below
     * copy or filter it and never modify it.
     */
    private var inventoryList: List<PinYinInventoryDetail>? = null
    private var skuBean: SkuBean? = null

    /**
     * This is the last accepted warehouse id, starting at 0; queryInventory keeps it when given a
     * negative id, so passing -1 reloads the same warehouse.
     */
    private var warehouseId: Long = 0

    private val categoryList: MutableList<String> = ArrayList()

    private val STATUS_ALL = "全部"
    private val STATUS_POSTIVE = "正库存"
    private val STATUS_ZERO = "零库存"
    private val STATUS_NEGATIVE = "负库存"
    /**
     * searchInventoryByStatus indexes this list directly, so index 0 is all, 1 positive, 2 zero
     * and 3 negative stock.
     */
    private val inventoryStatusList: List<String> = listOf(STATUS_ALL, STATUS_POSTIVE, STATUS_ZERO, STATUS_NEGATIVE)

    private val ORDER_BY_PURCHASE_DESC = "进货量从高到低"
    private val ORDER_BY_PURCHASE_ASC = "进货量从低到高"
    private val ORDER_BY_SHIPMENT_DESC = "出货量从高到低"
    private val ORDER_BY_SHIPMENT_ASC = "出货量从低到高"
    private val ORDER_BY_INVENTORY_DESC = "库存从高到低"
    private val ORDER_BY_INVENTORY_ASC = "库存从低到高"
    private val ORDER_BY_NONE = "不排序"
    /**
     * This is filled on the first getOrderByList call, so its contents depend on the role at that
     * moment.
     */
    private val orderByList: MutableList<String> = ArrayList<String>()

    private var view: InventoryView? = view

    /**
     * Before inventory has loaded, this returns a fresh one-element list without caching it. After
     * loading, the first call builds "全部" followed by the distinct product categories in the order
     * they first appear, and later calls return that same list.
     */
    fun getCategoryList(): List<String> {

        categoryList.apply {
            if (inventoryList != null) {
                if (isEmpty()) {
                    add("全部")
                    addAll(inventoryList!!.map { it.rawDetail.productCategory }.distinct())
                }
            } else {
                return listOf("全部")
            }
        }
        return categoryList
    }

    fun getInventoryStatusList(): List<String> {
        return inventoryStatusList
    }

    /**
     * For a clerk the two purchase orderings are left out, giving 5 entries instead of 7. Index 0
     * then means shipment descending for a clerk but purchase descending for any other role.
     */
    fun getOrderByList(): List<String> {
        orderByList.apply {
            if (isEmpty()) {
                if (!RolePermissions.isClerk()) {
                    add(ORDER_BY_PURCHASE_DESC)
                    add(ORDER_BY_PURCHASE_ASC)
                }
                add(ORDER_BY_SHIPMENT_DESC)
                add(ORDER_BY_SHIPMENT_ASC)
                add(ORDER_BY_INVENTORY_DESC)
                add(ORDER_BY_INVENTORY_ASC)
                add(ORDER_BY_NONE)
            }
        }
        return orderByList
    }

    override fun onDestroyView() {
        // The view is cleared before the superclass teardown, so results that arrive later are
        // dropped by the view?. calls.
        view = null
        super.onDestroyView()
    }

    /**
     * index must come from the role-dependent list returned by getOrderByList, the same one the UI
     * offers.
     */
    fun orderBy(index: Int) {
        if (inventoryList == null) {
            view?.refreshInventoryList(ArrayList())
            return
        }
        // Sorting a copy leaves the cache in load order, so ORDER_BY_NONE, which gives a null
        // comparator, shows the original order again.
        val resultList = inventoryList!!.toMutableList()
        val orderStatus = getOrderByList()[index]
        val comparator = when (orderStatus) {
            // Each comparator gets true for the ascending label and false for the descending one.
            ORDER_BY_PURCHASE_DESC -> PurchasesCountComparator(false)
            ORDER_BY_PURCHASE_ASC -> PurchasesCountComparator(true)
            ORDER_BY_SHIPMENT_DESC -> ShipmentCountComparator(false)
            ORDER_BY_SHIPMENT_ASC -> ShipmentCountComparator(true)
            ORDER_BY_INVENTORY_DESC -> InventoryCountComparator(false)
            ORDER_BY_INVENTORY_ASC -> InventoryCountComparator(true)
            else -> null
        }
        comparator?.let {
            Collections.sort(resultList, it)
        }
        view?.refreshInventoryList(resultList)
    }


    /**
     * 查询库存
     */
    fun queryInventory(warehouseId: Long) {

        if (warehouseId >= 0) {
            this.warehouseId = warehouseId
        }

        // A success replaces the cache, while a failure only shows a toast and leaves the previous
        // cache as it was.
        inventoryProvider.queryFilteredInventory(this.warehouseId)
                .compose(bindToPresenter())
                .subscribe({
                    inventoryList = it.map { item ->
                        PinYinInventoryDetail(item)
                    }
                    // The view receives a separate mutable copy, so changes it makes do not reach
                    // inventoryList.
                    view?.showInventoryList(inventoryList!!.toMutableList())
                }, {
                    ToastUtils.showLongToast(mContext, "库存查询失败")
                })
    }

    fun querySkuBean() {
        if (skuBean == null) {
            // zip emits only after both the type list and the value list arrive, and the query
            // runs only while no SkuBean is cached yet.
            Observable.zip(skuProvider.queryAllSkuTypes(),
                    skuProvider.queryAllSkuValues(),
                    BiFunction<List<SKUType>, List<SKUValue>, SkuBean> { skuTypeList, skuValueList ->
                        // 规格类型UUID -> 规格类型名称
                        val skuTypeUUIDMap = skuTypeList.associate { it.skuTypeUUID to it.skuTypeName }

                        // LinkedHashMap keeps the groups in the order their type UUID first
                        // appears among the values. For example, values a1(A), b2(B), a3(A) give
                        // A→[a1, a3] and B→[b2].
                        val map = LinkedHashMap<String, MutableList<SKUValue>>()

                        skuValueList.forEach {
                            val skuTypeName = skuTypeUUIDMap[it.skuTypeUUID]

                            // A value whose type UUID matches no type still gets grouped under
                            // that UUID, with an empty type name.
                            it.skuType = skuTypeName ?: ""

                            if (map.containsKey(it.skuTypeUUID)) {
                                map[it.skuTypeUUID]!!.add(it)
                            } else {
                                val values = ArrayList<SKUValue>()
                                values.add(it)
                                map.put(it.skuTypeUUID, values)
                            }

                        }
                        // The SkuBean receives one entry per type UUID, holding that type's list
                        // of values.
                        val resultSkuBean = SkuBean()
                        map.entries.forEach {
                            resultSkuBean.put(it.key, it.value)
                        }
                        resultSkuBean
                    })
                    .compose(applySchedulers())
                    .subscribe {
                        skuBean = it
                        view?.showSkuBean(it)
                    }
        } else {
            // Later calls reuse the cached bean without querying again.
            view?.showSkuBean(skuBean!!)
        }
    }


    /**
     * 查询本月进货金额
     */
    fun queryThisMonthPurchaseAmount() {
        // The total is passed to the view unchanged, and the same holds for the shipment total
        // below.
        calculateProvider.thisMonthPurchaseAmount()
                .compose(bindToPresenter())
                .subscribe {
                    view?.showPurchaseAmount(it)
                }
    }

    /**
     * 查询本月出货金额
     */
    fun queryThisMonthShipmentAmount() {
        calculateProvider.thisMonthShipmentAmount()
                .compose(bindToPresenter())
                .subscribe {
                    view?.showShipmentAmount(it)
                }
    }

    /**
     * 按SKU筛选库存
     */
    fun searchInventory(skuBean: SkuBean) {
        if (inventoryList == null) {
            view?.refreshInventoryList(ArrayList())
            return
        }
        // An empty selection shows the whole cached list.
        if (SkuBean.isEmpty(skuBean)) {
            view?.refreshInventoryList(inventoryList!!.toMutableList())
        } else {
            // fillSkuValues fills the SKU values of the raw details in place; the result is then
            // mapped to a fresh filter of that same list, even if inventoryList is replaced meanwhile.
            val source = inventoryList!!
            // Both the provider step and the filtering run on the io scheduler, and the result is
            // delivered on the Android main thread.
            Observable.just(source)
                    .map { list -> list.map { it.rawDetail } }
                    .observeOn(Schedulers.io())
                    .map(inventoryProvider.fillSkuValues())
                    .map { filterInventory(skuBean, source) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        view?.refreshInventoryList(it)
                    }
        }

    }

    /**
     * 筛选
     */
    private fun filterInventory(skuBean: SkuBean, source: List<PinYinInventoryDetail>): ArrayList<PinYinInventoryDetail> {
        // An item is kept as soon as one of its SKU combinations has at least skuTypeCount values
        // and contains at least one selected value for every selected type. The break adds each
        // item at most once.
        val result = ArrayList<PinYinInventoryDetail>()
        for (item in source) {
            val skuValues = item.skuValuesList
            for (skuValue in skuValues) {
                // A null or too-short combination is skipped; later combinations of the same item
                // are still checked.
                if (skuValue == null || skuValue.size < skuBean.skuTypeCount) {
                    continue
                }
                val contains = skuBean.containsAtLeastOneValueEachType(skuValue.toList())
                if (contains) {
                    result.add(item)
                    break
                }
            }
        }
        return result
    }

    /**
     * 用户通过输入条件查询库存
     */
    @JvmOverloads
    fun searchInventory(category: String = "全部", name: String = "") {
        if (inventoryList == null) {
            view?.refreshInventoryList(ArrayList())
            return
        }

        // An empty category is treated the same as "全部".
        var tempList = if (category == "全部" || category.isEmpty()) {
            inventoryList!!.toMutableList()
        } else {
            inventoryList!!.filter {
                it.rawDetail.productCategory == category
            }.toMutableList()
        }

        // A query matches when it is a substring of the raw product name, its pinyin or its pinyin
        // initials, using String.contains, which is case-sensitive.
        if (name.isNotEmpty()) {
            tempList = tempList.filter {
                val rawName = it.rawDetail.productName
                val pinyin = PinyinUtils.getPinyin(rawName)
                val initials = PinyinUtils.getPinyinInitials(rawName)
                rawName.contains(name) || pinyin.contains(name) || initials.contains(name)
            }.toMutableList()
        }
        view?.refreshInventoryList(tempList)
    }


    /**
     * 按库存状态查询
     */
    fun searchInventoryByStatus(index: Int) {
        if (inventoryList == null) {
            view?.refreshInventoryList(ArrayList())
            return
        }
        // Stock is compared to exactly 0.0, so 0.5 counts as positive and -0.5 as negative.
        when (inventoryStatusList[index]) {
            STATUS_ALL -> view?.refreshInventoryList(inventoryList!!.toMutableList())
            STATUS_ZERO -> view?.refreshInventoryList(inventoryList!!.filter {
                it.productStockCount == 0.0
            }.toMutableList())
            STATUS_POSTIVE -> view?.refreshInventoryList(inventoryList!!.filter {
                it.productStockCount > 0.0
            }.toMutableList())
            STATUS_NEGATIVE -> view?.refreshInventoryList(inventoryList!!.filter {
                it.productStockCount < 0.0
            }.toMutableList())
        }
    }


    /**
     * 监控同步
     */
    fun startSync() {
        // Each emission equal to the current refresh state sends the view an empty message. An
        // error sends the text produced by msgOrError, with "刷新失败" as the fallback.
        SyncStates.observeSync(mContext, false)
                .compose(bindToPresenter())
                .subscribe({
                    val refreshState = SyncStates.getRefreshState()
                    if (it != null && it == refreshState) {
                        view?.showMessage("")
                    }
                }, {
                    val message = msgOrError(it, "刷新失败")
                    view?.showMessage(message)
                })
    }

    /**
     * showInventoryList receives the list after a fresh load, while refreshInventoryList receives
     * every filtered or sorted list, including an empty one when nothing has loaded.
     */
    @JvmSuppressWildcards
    interface InventoryView : BaseView {
        /**
         * 显示库存
         */
        fun showInventoryList(inventoryList: List<PinYinInventoryDetail>)

        /**
         * 刷新显示库存
         */
        fun refreshInventoryList(inventoryList: List<PinYinInventoryDetail>)

        fun showSkuBean(skuBean: SkuBean)

        fun showPurchaseAmount(amount: Double)

        fun showShipmentAmount(amount: Double)

        fun showMessage(message: String)
    }

}
