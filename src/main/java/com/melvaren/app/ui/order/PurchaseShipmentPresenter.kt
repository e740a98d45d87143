package com.melvaren.app.ui.order

import io.reactivex.Observable
import android.content.Intent
import android.net.Uri
import com.melvaren.app.bean.ChooseProductItem
import com.melvaren.app.bean.TransactionBean
import com.melvaren.app.callback.BaseView
import com.melvaren.app.dialog.NumberUtils
import com.melvaren.app.helper.DeviceTypeChecker
import com.melvaren.app.presenter.AbsPresenter
import com.melvaren.lib.common.logging.ErrorReporter
import com.melvaren.lib.modcore.model.Category
import com.melvaren.lib.modcore.model.InventoryDetail
import com.melvaren.lib.modcore.model.Manifest
import com.melvaren.lib.modcore.model.Product
import com.melvaren.lib.modcore.model.SKUValue
import com.melvaren.lib.modcore.model.Warehouse
import com.melvaren.lib.modservice.cursor.CursorModelParser
import com.melvaren.lib.modservice.cursor.SqlArgs
import com.melvaren.lib.modservice.provider.ProviderContracts
import com.melvaren.lib.modservice.service.ManifestOperateService
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Description: 进货、出货（点餐）开单的Presenter, 单据在ManifestOperateService中
 */
class PurchaseShipmentPresenter(view: PurchaseShipmentView?) : AbsPresenter(view!!) {

    private var view: PurchaseShipmentView? = view

    private var manifestOp: ManifestOperateService? = null

    // 是否允许负库存
    private var enableNegativeInventory = true

    private var remark = ""

    private var warehouses: List<Warehouse> = ArrayList()

    // 分类(类型|分类UUID) -> 商品
    private val categoryToProductMap = LinkedHashMap<String, ArrayList<ChooseProductItem>>()

    // 商品UUID -> 单位UUID -> 库存
    private val inventoryCache = HashMap<String, HashMap<String, InventoryDetail>>()

    val manifestType: Int
        get() = manifestOp?.operationType ?: 0

    val productList: List<ChooseProductItem>
        get() = categoryToProductMap.values.flatten()

    // 单据中还有商品时, 退出前询问
    val shouldAskBeforeExit: Boolean
        get() = (manifestOp?.operationStatus ?: 0) > 0

    // 点餐出货直接下单, 其余去结账
    val shouldCheckout: Boolean
        get() = !isSaleCuisine()

    fun isSaleCuisine(): Boolean {
        return DeviceTypeChecker.isTypeOne() && manifestType == 1
    }

    fun init() {
        withManifestSrv {
            manifestOp = it
            loadProducts()
        }
    }

    /**
     * 切换仓库: 清空购物车, 按新仓库重新载入库存
     */
    fun switchWarehouse(warehouseId: Long) {
        val op = manifestOp ?: return
        op.removeManifestTransactions(op.savedManifestTransactions)
        op.setSourceWarehouse(warehouseId)
        loadProducts()
    }

    fun setRemark(remark: String) {
        this.remark = remark
        manifestOp?.setTransactionRemark(remark)
    }

    /**
     * 选择商品(可带规格和口味), 结果交给键盘或规格对话框
     */
    fun chooseProduct(product: Product, skuMap: HashMap<String, MutableList<SKUValue>>? = null, property: String = "") {
        val op = manifestOp ?: return
        val transactions = op.getManifestTransactionsForSku(product, skuMap, property)
        val detail = inventoryCache[product.uuid]?.get(product.unitUUID)

        val beans = if (skuMap == null || skuMap.isEmpty()) {
            val stock = NumberUtils.format(detail?.currentTotalCount ?: 0.0, product.unitDigit)
            transactions.map { TransactionBean(it, stock) }
        } else {
            // 规格商品的库存按规格组合取
            val skuStockMap = op.getTransactionSkuMap(detail ?: InventoryDetail(), transactions)
            transactions.map { TransactionBean(it, skuStockMap[op.getTransactionSkuName(it)]) }
        }

        view?.showSearchResults(beans, op.operationType)
    }

    /**
     * 点餐时加减数量
     */
    fun chooseProduct(product: Product, count: Double, discount: Double, price: Double) {
        val op = manifestOp ?: return
        val transaction = op.getManifestTransactions(product, null).firstOrNull() ?: return
        transaction.productCount = count
        transaction.productDiscount = discount
        transaction.productPrice = price

        if (!isStockEnough(transaction, product is com.melvaren.lib.modcore.model.Cuisine)) {
            view?.showStockShortage(transaction)
            return
        }
        op.addManifestTransaction(transaction)
    }

    /**
     * 规格对话框确认的流水, 数量为0则移出
     */
    fun chooseProduct(transaction: Manifest.ManifestTransaction, specsComplete: Boolean) {
        val op = manifestOp ?: return
        if (transaction.productCount == 0.0) {
            op.removeManifestTransaction(transaction)
        } else if (!isStockEnough(transaction, specsComplete)) {
            view?.showStockShortage(transaction)
        } else {
            op.addManifestTransaction(transaction)
        }
    }

    /**
     * 键盘确认的一个商品单位的全部流水, 替换购物车中原有的
     */
    fun addToShoppingCart(transBeans: List<TransactionBean>) {
        val op = manifestOp ?: return
        if (op.operationType == 1 && !enableNegativeInventory) {
            val shortage = transBeans.firstOrNull {
                val count = it.manifestTransaction.productCount
                count != 0.0 && count > (it.count?.toDoubleOrNull() ?: 0.0)
            }
            if (shortage != null) {
                view?.showStockShortage(shortage.manifestTransaction)
                return
            }
        }

        val transactions = TransactionBean.toTransactionList(transBeans)
        op.setTransactionField(transactions[0].productUUID, transactions[0].productUnitUUID)
        op.addManifestTransactions(transactions)
    }

    /**
     * 点餐下单, 结果由 action.addManifestFinished 广播送回
     */
    fun preInsertManifest() {
        val op = manifestOp ?: return
        Thread(Runnable { op.finishOrderManifest() }).start()
    }

    override fun registerLocalReceivers(): Array<String> {
        return arrayOf("action.addManifestStart", "action.addManifestFinished", "action.manifestChanged")
    }

    override fun onLocalReceive(intent: Intent) {
        when (intent.action) {
            "action.addManifestStart", "action.manifestChanged" -> updateView()
            "action.addManifestFinished" -> if (intent.hasExtra("extra.manifest")) {
                view?.finish()
            } else {
                val desc = intent.getStringExtra("extra.resultDesc")
                view?.showErrorToast(if (desc.isNullOrEmpty()) "操作失败." else desc)
            }
        }
    }

    override fun onDestroyView() {
        view = null
        super.onDestroyView()
    }

    private fun updateView() {
        val op = manifestOp ?: return
        view?.updateManifest(op.operationType, op.savedManifestTransactions, op.totalAmount, remark)
    }

    private fun isStockEnough(transaction: Manifest.ManifestTransaction, force: Boolean): Boolean {
        if (force || manifestType != 1 || enableNegativeInventory || transaction.productCount == 0.0) {
            return true
        }
        val detail = inventoryCache[transaction.productUUID]?.get(transaction.productUnitUUID) ?: return false
        val skuUUIDs = transaction.skuUUIDs.toSet()
        val stock = if (skuUUIDs.isEmpty()) detail.currentTotalCount
        else detail.skuInventories.firstOrNull { it.skuUUIDs.toSet() == skuUUIDs }?.currentTotalCount ?: 0.0
        return transaction.productCount <= stock
    }

    /**
     * 经内容提供者读出仓库、账簿设置、商品、分类和当前仓库的库存
     */
    private fun loadProducts() {
        val op = manifestOp ?: return
        val saleCuisine = isSaleCuisine()
        Observable.fromCallable {
            val packageName = mContext.packageName
            val resolver = mContext.contentResolver
            fun <T> query(uri: Uri, selection: String?, args: Array<String>?, parse: (android.database.Cursor) -> T): T? {
                val cursor = resolver.query(uri, null, selection, args, null) ?: return null
                try {
                    return parse(cursor)
                } finally {
                    cursor.close()
                }
            }

            warehouses = query(ProviderContracts.Warehouses.getWarehousesUri(packageName), null, null) {
                CursorModelParser.parseWarehouses(it)
            } ?: ArrayList()
            // 新单据未选仓库时用第一个仓库
            if (op.warehouseId == 0L && warehouses.isNotEmpty()) {
                op.setSourceWarehouse(warehouses[0].warehouseID)
            }

            query(ProviderContracts.BookInfo.getBookInfoUri(packageName), null, null) {
                CursorModelParser.parseBookInfo(it)
            }?.let { enableNegativeInventory = it.enableNegativeInventory }

            val products = ArrayList<Product>()
            if (saleCuisine) {
                val selection = SqlArgs.buildAssignmentList(arrayOf("isQueryProductItem", "isQueryPackageProduct"))
                query(ProviderContracts.Products.getAllSellProductsUri(packageName), selection, arrayOf("true", "true")) {
                    products.addAll(CursorModelParser.parseCuisines(it))
                    products.addAll(CursorModelParser.parseProducts(it))
                }
            } else {
                // 不带条件: 全部未删除的商品, 含无库存的
                query(ProviderContracts.Products.getProductsUri(packageName), null, null) {
                    products.addAll(CursorModelParser.parseProducts(it))
                }
            }
            val categories: List<Category> = query(ProviderContracts.Categories.getCategoriesUri(packageName), null, null) {
                CursorModelParser.parseCategories(it)
            } ?: ArrayList()

            val inventories: List<InventoryDetail> = query(ProviderContracts.Inventory.getInventoryUri(packageName),
                    "warehouseId = ? , checkUnitValid= ?", arrayOf(op.warehouseId.toString(), "false")) {
                CursorModelParser.parseInventoryDetails(it)
            } ?: ArrayList()

            inventoryCache.clear()
            for (detail in inventories) {
                inventoryCache.getOrPut(detail.productUUID) { HashMap() }[detail.productUnitUUID] = detail
            }

            // 按分类顺序分组, 隐藏的商品不显示
            categoryToProductMap.clear()
            val visible = products.filter { !it.isGoodsHidden }
            val keys = categories.map { "${it.name}|${it.uuid}" } + visible.map { "${it.type}|${it.categoryUUID}" }
            for (key in keys.distinct()) {
                val items = visible.filter { "${it.type}|${it.categoryUUID}" == key }.map { product ->
                    ChooseProductItem(product).apply {
                        inventoryCache[product.uuid]?.let {
                            inventoryMap = it
                            stock = it[product.unitUUID]?.currentTotalCount ?: 0.0
                        }
                    }
                }
                if (items.isNotEmpty()) {
                    categoryToProductMap[key] = ArrayList(items)
                }
            }
            op.warehouseId
        }
                .compose(applySchedulers())
                .compose(bindToPresenter())
                .subscribe({ warehouseId ->
                    val current = warehouses.firstOrNull { it.warehouseID == warehouseId }
                    if (current != null) {
                        view?.setWarehouseList(current, warehouses)
                    }
                    view?.onCategoryDataLoaded(op.operationType, categoryToProductMap)
                    updateView()
                }, {
                    ErrorReporter.reportError(it)
                    view?.showErrorToast(msgOrError(it, "加载商品失败"))
                })
    }

    interface PurchaseShipmentView : BaseView {

        fun setWarehouseList(curWarehouse: Warehouse, warehouseList: List<Warehouse>)

        /**
         * 显示购物车: 单据类型, 流水, 总额, 备注
         */
        fun updateManifest(manifestType: Int, transList: List<Manifest.ManifestTransaction>, amount: Double, remark: String)

        /**
         * 商品按分类载入完成, 第一个参数为单据类型
         */
        fun onCategoryDataLoaded(manifestType: Int, categoryToProductMap: Map<String, ArrayList<ChooseProductItem>>)

        fun showErrorToast(error: String)

        fun showStockShortage(trans: Manifest.ManifestTransaction)

        /**
         * 选中商品对应的流水(带库存), 交给键盘或规格对话框
         */
        fun showSearchResults(transBeanList: List<TransactionBean>, addType: Int)
    }
}
