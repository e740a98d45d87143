/*
 * Wraps warehouse inventory queries in RxJava Observables that each run their lookups inside read
 * blocks on the service manager. queryInventoryDetails emits the warehouse's whole detail array
 * once and completes. queryFilteredInventory builds on it: it switches to the io scheduler, drops
 * rows that have no stock and whose unit no longer belongs to a known product, and delivers the
 * result on the Android main thread. queryProductInventory gathers one detail per unit of a single
 * product. fillSkuValues returns a Function for a map step; it fills in missing spec text on the
 * given details in place and passes the same list on.
 */
package com.melvaren.lib.modservice.provider

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import android.content.Context
import android.text.TextUtils
import com.melvaren.lib.common.io.StringUtils
import com.melvaren.lib.modcore.model.InventoryDetail
import com.melvaren.lib.modcore.model.Product
import com.melvaren.lib.modcore.model.ProductUnit
import com.melvaren.lib.modservice.emitList

/**
 * 描述：检查盘点的[Observable]
 */
class InventoryProvider(context: Context) : BaseProvider(context) {

    /**
     * 为规格为空的 [InventoryDetail] 库存补全规格名称和规格值UUID
     */
    fun fillSkuValues() = Function<List<InventoryDetail>, List<InventoryDetail>> { details ->
        read<List<InventoryDetail>> {
            val skuService = it.skuService

            for (inventoryDetail in details) for (skuInventory in inventoryDetail.skuInventories)
                // Only SKU rows whose spec value is empty are touched, so rows that already have
                // text keep it unchanged.
                if (!StringUtils.isNotEmpty(skuInventory.productSkuValue)) when {
                    // With no SKU UUID the row gets the fixed no-spec label, and its skuUUIDs are
                    // left as they were.
                    TextUtils.isEmpty(skuInventory.productSKUUUID) -> skuInventory.productSkuValue = "无规格"
                    else -> {
                        val sku = skuService.findGoodsSku(skuInventory.productSKUUUID)
                        val values = sku.skuValues
                        // Values are joined in the order the SKU holds them, so "Red" and "XL"
                        // become "Red-XL", and the UUID array below follows the same order.
                        skuInventory.productSkuValue = values.joinToString(separator = "-") { it.skuValue }
                        skuInventory.skuUUIDs = values.map { it.skuValueUUID }.toTypedArray()
                    }
                }

            // The list that came in is returned, now changed in place, rather than a copy.
            details
        }
    }

    /**
     * 查询仓库库存
     */
    fun queryInventoryDetails(warehouseId: Long): Observable<Array<InventoryDetail>> {
        return Observable.create<Array<InventoryDetail>> { emitter ->
            read<Unit> {
                val invoices = it.financeCalculateService.getAllProductInventoryInfo(warehouseId)
                emitter.onNext(invoices)
            }
            // Completion is signalled after the read block, so subscribers get exactly one array
            // and then the end of the stream.
            emitter.onComplete()
        }.compose(applySchedulers())
    }

    /**
     * 查询产品库存
     */
    fun queryProductInventory(product: Product, warehouseId: Long): Observable<List<InventoryDetail>> {
        return Observable.create<List<InventoryDetail>> { e ->
            read<Unit> {
                val result = ArrayList<InventoryDetail>()
                // A multi-unit product makes one service call per product item unit, so the list
                // follows the productItems order; otherwise the result holds a single detail for
                // the main unit.
                if (product.isMultiUnitEnable) {
                    for (productItem in product.productItems) {
                        val inventoryDetail = it.financeCalculateService.getSingleProductInventoryInfo(product.uuid, productItem.unitUUID, warehouseId)
                        result.add(inventoryDetail)
                    }
                } else {
                    val inventoryDetail = it.financeCalculateService.getSingleProductInventoryInfo(product.uuid, product.unitUUID, warehouseId)
                    result.add(inventoryDetail)
                }
                emitList(e, result)
            }
        }.compose(applySchedulers())
    }

    /**
     * 查询仓库库存，只保留有库存或单位仍属于对应产品的 [InventoryDetail]
     */
    fun queryFilteredInventory(warehouseId: Long): Observable<List<InventoryDetail>> {
        // Moving to io here keeps the product and unit lookups in the map off the thread the
        // source emits on.
        return queryInventoryDetails(warehouseId).observeOn(Schedulers.io()).map(Function<Array<InventoryDetail>, List<InventoryDetail>> { details ->
            read<List<InventoryDetail>> { serviceManager ->
                val productService = serviceManager.productService

                val products = productService.listAllProducts()

                val productUnits = when {
                    // When no product is multi-unit the unit table is not loaded at all, and the
                    // empty map makes every later lookup fall through to false.
                    products.any(Product::isMultiUnitEnable).not() -> HashMap<String, MutableList<ProductUnit>>()
                    else -> productService.listAllProductUnits().groupBy(ProductUnit::goodsUUID)
                }

                // If two products share a uuid, associateBy keeps the last one.
                val goodsMap = products.associateBy(Product::uuid)

                val filtered = details.filter { detail ->
                    if (detail.currentTotalCount > 0) true else when (val product = goodsMap[detail.productUUID]) {
                        // A stockless row whose product is unknown is dropped.
                        null -> false
                        else -> when {
                            // A multi-unit product keeps its main unit's row (the unit list holds
                            // only its assist units) and the rows of its listed assist units.
                            product.isMultiUnitEnable -> product.unitUUID == detail.productUnitUUID || productUnits[product.uuid]?.let {
                                // Example: a multi-unit product with main unit A and assist units
                                // B and C keeps stockless rows for A and B, but drops a row for
                                // unit D.
                                it.any { productUnit -> productUnit.unitUUID == detail.productUnitUUID }
                            } ?: false
                            else -> product.unitUUID == detail.productUnitUUID
                        }
                    }
                }

                filtered
            }
        }).observeOn(AndroidSchedulers.mainThread())
    }
}
