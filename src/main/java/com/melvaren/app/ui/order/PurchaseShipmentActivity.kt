/*
 * Runs the screen where the user picks products by category to build a manifest, with
 * PurchaseShipmentPresenter doing the work and calling back through the PurchaseShipmentView
 * methods. onCreate binds the layout, opens a loading dialog and calls presenter.init(). The
 * presenter then answers through setWarehouseList, onCategoryDataLoaded and updateManifest, which
 * fill the warehouse popup, the category controls and pager, and the cart badge. currentCategory
 * is state shared by the pager, the top tab, the left list, the grid popup and jumpToProduct, and
 * each of them writes it. Whether badgeView is visible is read as "the cart has items" by back
 * handling, warehouse switching, the cart button and checkout. Results from the scan, search and
 * remark screens come back through onActivityResult, keyed by the three request codes.
 */
package com.melvaren.app.ui.order

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.melvaren.app.application.MmrPrefs as MMRPrefs
import com.melvaren.app.base.BaseActivity
import com.melvaren.app.bean.ChooseProductItem
import com.melvaren.app.bean.TransactionBean
import com.melvaren.app.dialog.DialogUtils
import com.melvaren.app.helper.DeviceTypeChecker
import com.melvaren.app.resource.base.R
import com.melvaren.app.ui.EditActivity
import com.melvaren.app.ui.account.CheckoutActivity
import com.melvaren.app.ui.manifest.SaleManifestActivity
import com.melvaren.app.ui.product.ChooseProductFragment
import com.melvaren.app.ui.product.ProductEditActivity
import com.melvaren.app.ui.product.ScanCodeBillingActivity
import com.melvaren.app.ui.product.SearchProductActivity
import com.melvaren.app.ui.product.adapter.SideTypeAdapter as ProductCategoryAdapter
import com.melvaren.app.ui.product.adapter.ProductCategoryPagerAdapter
import com.melvaren.app.widget.BadgeTextView
import com.melvaren.app.widget.GridPopup
import com.melvaren.app.widget.LoadingDialogHelper
import com.melvaren.app.widget.ProductDialogFragment
import com.melvaren.app.widget.ProductKeyboardView
import com.melvaren.app.widget.TabView
import com.melvaren.app.widget.popup.CommunicationPopupWindow
import com.melvaren.lib.common.listener.TouchFeedbackListener
import com.melvaren.lib.common.io.ScreenUtils
import com.melvaren.lib.common.io.StringUtils
import com.melvaren.lib.common.io.ToastUtils
import com.melvaren.lib.modcore.model.Cuisine
import com.melvaren.lib.modcore.model.Manifest
import com.melvaren.lib.modcore.model.Product
import com.melvaren.lib.modcore.model.SKUValue
import com.melvaren.lib.modcore.model.TableUsage
import com.melvaren.lib.modcore.model.Warehouse
import com.melvaren.useragent.RolePermissions

class PurchaseShipmentActivity : BaseActivity(), ViewPager.OnPageChangeListener, View.OnClickListener, PurchaseShipmentPresenter.PurchaseShipmentView, ChooseProductFragment.SkuCountListener, ChooseProductFragment.ProductSelectListener, ProductKeyboardView.KeyboardListener {

    /**
     * Closes the dialog it was built with when clicked. It is used as the cancel button of the
     * warehouse confirmation dialog, which leaves the title and the warehouse as they were.
     */
    private class DismissClickListener : View.OnClickListener {

        private var dialog: AlertDialog? = null

        constructor(dialog: AlertDialog) {
            this.dialog = dialog
        }

        override fun onClick(view: View?) {
            dialog?.dismiss()
        }
    }

    /**
     * onActivityResult tells the returning scan, remark and search screens apart only by these
     * codes, so the three values must stay distinct.
     */
    private val scanRequestCode: Int = 1
    private val remarkRequestCode: Int = 2
    private val searchRequestCode: Int = 3

    /**
     * Each of these properties calls findViewById on every access instead of caching the view. The
     * !! throws if the layout lacks the id, so they can only be used after setContentView in
     * onCreate.
     */
    private val backIv: View get() = findViewById<View>(R.id.backIv)!!
    private val categoryLeftTab: android.widget.ListView get() = findViewById<android.widget.ListView>(R.id.categoryLeftTab)!!
    private val categoryMoreIv: View get() = findViewById<View>(R.id.categoryMoreIv)!!
    private val categoryTopTab: TabView get() = findViewById<TabView>(R.id.categoryTopTab)!!
    private val categoryTopTabLl: View get() = findViewById<View>(R.id.categoryTopTabLl)!!
    private val checkoutBtn: TextView get() = findViewById<TextView>(R.id.checkoutBtn)!!
    private val contentLl: View get() = findViewById<View>(R.id.contentLl)!!
    private val costTv: com.melvaren.app.widget.textview.MoneyTextView get() = findViewById<com.melvaren.app.widget.textview.MoneyTextView>(R.id.costTv)!!
    private val emptyRl: View get() = findViewById<View>(R.id.emptyRl)!!
    private val emptyTv: TextView get() = findViewById<TextView>(R.id.emptyTv)!!
    private val keyboard: ProductKeyboardView get() = findViewById<ProductKeyboardView>(R.id.keyboard)!!
    private val menuLl: View get() = findViewById<View>(R.id.menuLl)!!
    private val productVp: com.melvaren.app.widget.HorizontalScrollViewPager get() = findViewById<com.melvaren.app.widget.HorizontalScrollViewPager>(R.id.productVp)!!
    private val remarkBtn: View get() = findViewById<View>(R.id.remarkBtn)!!
    private val scanIv: View get() = findViewById<View>(R.id.scanIv)!!
    private val searchIv: View get() = findViewById<View>(R.id.searchIv)!!
    private val shoppingCartIv: View get() = findViewById<View>(R.id.shoppingCartIv)!!
    private val tabModeIv: View get() = findViewById<View>(R.id.tabModeIv)!!
    private val titleLl: View get() = findViewById<View>(R.id.titleLl)!!
    private val titleTv: TextView get() = findViewById<TextView>(R.id.titleTv)!!

    /**
     * Assigned only in setWarehouseList. A click on titleLl before the presenter has delivered the
     * warehouse list hits an uninitialized lateinit.
     */
    private lateinit var warehousePw: CommunicationPopupWindow
    private lateinit var moreCategoryPw: GridPopup
    private var loadingDialog: Dialog? = null
    private var productDialog: ProductDialogFragment? = null
    /**
     * Index into the ordered category list. The same index selects the pager page, the top tab,
     * the left list row and the grid popup item.
     */
    private var currentCategory: Int = 0
    /**
     * Must be assigned before onCreate reaches presenter.init(). Every user action is forwarded
     * through it.
     */
    private lateinit var presenter: PurchaseShipmentPresenter

    //region =============================== static ===============================

    companion object launcher {

        /**
         * Key of the TableUsage parcelable extra. onClick reads it back from this activity's own
         * launch intent to decide how the cart screen is opened.
         */
        private val extraTableUsageKey = "extra.tableUsage"

        @JvmStatic
        fun start(context: Context) {
            // No TableUsage extra is attached here, so a cart click later takes the
            // SaleManifestActivity.start branch.
            context.startActivity(Intent(context, PurchaseShipmentActivity::class.java))
        }

        /**
         * Starts the activity with the given table usage passed as an extra.
         */
        @JvmStatic
        fun startWithTableUsage(context: Context, tableUsage: TableUsage) {
            val intent = Intent(context, PurchaseShipmentActivity::class.java)
            intent.putExtra(extraTableUsageKey, tableUsage)
            context.startActivity(intent)
        }
    }

    //endregion

    private val badgeView: BadgeTextView by lazy {
        // Created on first access and anchored to shoppingCartIv. updateManifest shows it only
        // when the transaction list is non-empty.
        BadgeTextView(this, shoppingCartIv).apply {
            setBadgeResource(R.drawable.bg_badge_red)
            setBadgePosition(2)
            setTextSize(11F)
            gravity = Gravity.CENTER
        }
    }

    /**
     * Supplies isCategoryAtLeft. initWidget and onPageScrolled read it, and the tab mode toggle in
     * onClick writes it.
     */
    private val prefs: MMRPrefs by lazy {
        MMRPrefs(this)
    }

    /**
     * Closes any dialog it already tracks before storing the new one, so at most one loading
     * dialog is held. Passing null only closes the current one.
     */
    private fun replaceLoadingDialog(dialog: Dialog?) {
        if (loadingDialog != null) {
            loadingDialog?.dismiss()
        }

        loadingDialog = dialog
    }

    /**
     * The title's tag keeps the whole Warehouse object. The warehouse popup reads it back as the
     * current warehouse when it compares IDs.
     */
    private fun setWarehouseTitle(warehouse: Warehouse) {
        titleTv.text = warehouse.warehouseName
        titleTv.tag = warehouse
    }

    private fun showCategoryProducts(currentCategory: Int, categoryToProductMap: Map<String, ArrayList<ChooseProductItem>>) {

        // The iteration order of the map keys fixes the category order. That order is the index
        // space shared by the tabs, the left list, the popup and the pager pages.
        val categories = ArrayList(categoryToProductMap.keys)
        if (categories.isNotEmpty()) {

            // Category keys have the form "type|...", only the type part is shown
            val types = categories.map {
                // For a key "Drinks|12" the split gives ["Drinks", "12"] and index 0 gives
                // "Drinks". A key without "|" is shown whole.
                it.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            }

            categoryTopTab.setTabContents(types)

            categoryLeftTab.adapter = ProductCategoryAdapter(mContext, types)

            // Built again on every load, replacing the earlier popup. Picking an item moves the
            // pager without animation and updates currentCategory.
            moreCategoryPw = GridPopup(mContext, types)
            moreCategoryPw.setOnItemSelectedListener(object : GridPopup.OnItemSelectedListener {
                override fun onItemSelected(position: Int) {
                    this@PurchaseShipmentActivity.currentCategory = position
                    this@PurchaseShipmentActivity.productVp.setCurrentItem(position, false)
                }
            })

            // Checks the items of every category. A single Cuisine product makes the pager adapter
            // get categoryType 2; otherwise it gets 1.
            val hasCuisine = categoryToProductMap.values.flatten().any {
                it.product is Cuisine
            }

            val categoryType = if (hasCuisine) 2 else 1

            // The adapter gets the currentCategory parameter, which shadows the field. The next
            // lines then move the pager to the activity's own field through
            // this@PurchaseShipmentActivity.
            productVp.adapter = ProductCategoryPagerAdapter(supportFragmentManager,
                    categoryToProductMap, currentCategory, categoryType)
            productVp.addOnPageChangeListener(this)
            productVp.setCurrentItem(this@PurchaseShipmentActivity.currentCategory, false)

            menuLl.visibility = View.VISIBLE
            contentLl.visibility = View.VISIBLE
            emptyRl.visibility = View.GONE

            // Checkout is enabled only when there is at least one category. The empty branch below
            // disables it.
            checkoutBtn.isEnabled = true

        } else {
            menuLl.visibility = View.GONE
            contentLl.visibility = View.GONE
            emptyRl.visibility = View.VISIBLE
            // Clerks do not get emptyTv, which opens ProductEditActivity when clicked.
            if (RolePermissions.isClerk()) {
                emptyTv.visibility = View.GONE
            }

            checkoutBtn.isEnabled = false
        }
    }

    /**
     * Finds the category of a scanned or searched item, shows that page, selects it in whichever
     * category control is visible, and passes the item to that page's ChooseProductFragment
     * through removeProduct. The safe cast skips the last step if the page is not that fragment
     * type.
     */
    private fun jumpToProduct(chooseItem: ChooseProductItem) {
        val product: Product = chooseItem.product
        val type = product.type

        // product.type is matched against the tab contents. Those contents are the type parts that
        // showCategoryProducts cut from the category keys.
        currentCategory = categoryTopTab.tabContents.indexOf(type)
        productVp.setCurrentItem(currentCategory, false)

        // isShown chooses the control the user actually sees. That is the left list in left mode
        // and the top tab otherwise.
        if (categoryLeftTab.isShown) {
            categoryLeftTab.setSelection(currentCategory)
            (categoryLeftTab.adapter as ProductCategoryAdapter).setSelectedPosition(currentCategory)
        } else {
            categoryTopTab.setSelectedIndex(currentCategory)
        }

        (productVp.adapter?.instantiateItem(productVp, currentCategory) as? ChooseProductFragment)
                ?.let {
                    it.removeProduct(chooseItem)
                }
    }

    /**
     * Sets the title to the current warehouse and builds the popup's names in the same order as
     * warehouseList, so a popup position indexes warehouseList directly.
     */
    override fun setWarehouseList(curWarehouse: Warehouse, warehouseList: List<Warehouse>) {
        setWarehouseTitle(curWarehouse)

        val warehouseNameList = ArrayList<String>()
        for (warehouse in warehouseList) {
            warehouseNameList.add(warehouse.warehouseName)
        }

        warehousePw = CommunicationPopupWindow(mContext, null, warehouseNameList, false)
        warehousePw.setBackground(R.drawable.maillist_add_center)
        warehousePw.setItemSelectListener(object : CommunicationPopupWindow.OnItemSelectListener {
            override fun onClick(position: Int, text: String?): Boolean {

                val selectWarehouse = warehouseList[position]

                val currentWarehouse = titleTv.tag as Warehouse

                // With an empty cart, or when the chosen warehouse has the same ID as the current
                // one, the switch happens at once. Choosing the current warehouse still calls
                // switchWarehouse again.
                if (selectWarehouse.warehouseID != currentWarehouse.warehouseID && badgeView.isShown) {
                    // Switching warehouse with items in the cart needs confirmation
                    showWarehouseConfirmDialog(selectWarehouse)
                } else {
                    setWarehouseTitle(selectWarehouse)
                    presenter.switchWarehouse(selectWarehouse.warehouseID)
                }
                return true
            }
        })
    }

    /**
     * Builds a two-button confirmation from dialog_manifest_delete_view. Only confirm changes
     * anything: it dismisses the dialog, updates the title tag and asks the presenter to switch.
     */
    private fun showWarehouseConfirmDialog(warehouse: Warehouse) {

        val builder = AlertDialog.Builder(this)
        val dialogView = View.inflate(this, R.layout.dialog_manifest_delete_view, null)
        builder.setView(dialogView)

        val tip = dialogView.findViewById<TextView>(R.id.dialog_not_delete_tv)!!
        tip.text = "\u5207\u6362\u4ed3\u5e93\u5c06\u6e05\u7a7a\u8d2d\u7269\u8f66!"

        val cancel = dialogView.findViewById<TextView>(R.id.dialog_not_delete_cancel_tv)!!
        val confirm = dialogView.findViewById<TextView>(R.id.dialog_not_delete_confirm_tv)!!

        val dialog: AlertDialog = builder.create()
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                setWarehouseTitle(warehouse)
                presenter.switchWarehouse(warehouse.warehouseID)
            }
        })
        cancel.setOnClickListener(DismissClickListener(dialog))

        dialog.show()
    }

    /**
     * The remark is kept in the button's tag, and the button counts as selected only when the
     * remark is non-empty. The remarkBtn click casts that tag to String, so this must have run
     * before that click.
     */
    private fun setRemarkButton(remark: String) {
        remarkBtn.isSelected = StringUtils.isNotEmpty(remark)
        remarkBtn.tag = remark
    }

    //region =============================== implements ===============================

    override fun updateManifest(manifestType: Int, transList: List<Manifest.ManifestTransaction>, amount: Double, remark: String) {

        // The badge counts transaction entries, not quantities; three lines in the manifest show
        // "3". An empty list hides the badge, and that switches off the cart, checkout and
        // exit-confirmation paths.
        if (transList.isEmpty()) {
            badgeView.hide()
        } else {
            badgeView.text = transList.size.toString()
            badgeView.show()
        }

        costTv.setAmount(amount)

        setRemarkButton(remark)

        // The button label depends on the device type check together with manifestType 1. Any
        // other combination gets the second label.
        if (DeviceTypeChecker.isTypeOne() && manifestType == 1) {
            checkoutBtn.text = "\u4e0b\u5355"
        } else {
            checkoutBtn.text = "\u7ed3\u8d26"
        }
    }

    override fun onCategoryDataLoaded(currentCategory: Int, categoryToProductMap: Map<String, ArrayList<ChooseProductItem>>) {
        // Closes the loading dialog that onCreate opened before presenter.init().
        replaceLoadingDialog(null)

        showCategoryProducts(currentCategory, categoryToProductMap)
    }

    override fun onBackPressed() {

        // The first back press only hides a visible product keyboard. A later press goes on to the
        // exit checks.
        if (keyboard.isShown) {
            keyboard.visibility = View.GONE
        } else {
            if (badgeView.isShown) {
                // The exit prompt appears only when the cart has items and the presenter asks for
                // it. The wording's name is picked by isSaleCuisine, then by manifestType 0, then
                // by the device type check.
                if (presenter.shouldAskBeforeExit) {
                    val name = if (presenter.isSaleCuisine())
                        "\u70b9\u9910"
                    else
                        if (presenter.manifestType == 0)
                            "\u8fdb\u8d27"
                        else
                            if (DeviceTypeChecker.isTypeOne())
                                "\u91c7\u8d2d"
                            else
                                "\u51fa\u8d27"

                    DialogUtils.showTwoButtonDialog(mContext,
                            "", "\u60a8\u6709\u672a\u5b8c\u6210\u7684\u8ba2\u5355,\u662f\u5426\u7ed3\u675f\u672c\u6b21$name?",
                            "\u7ee7\u7eed$name", "\u7ed3\u675f", null, DialogInterface.OnClickListener { dialog, which ->
                        super.onBackPressed()
                    }).show()

                    // Returning here keeps the screen open. It then closes only through the
                    // dialog's second button, whose listener calls super.onBackPressed().
                    return
                }
            }

            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Each branch acts only on RESULT_OK with data, so cancelled sub-screens change nothing.
        // The !! on the item extras throws if an OK result arrives without the item.
        if (requestCode == scanRequestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val productItem: ChooseProductItem = intent.getParcelableExtra<ChooseProductItem>("extra_sku_product")!!
                this.jumpToProduct(productItem)
            }
        } else if (requestCode == remarkRequestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // A missing remark extra becomes "", which deselects the remark button and sends
                // an empty remark to the presenter.
                val remark: String = intent.getStringExtra("extra.result") ?: ""
                setRemarkButton(remark)
                presenter.setRemark(remark)
            }

        } else if (requestCode == searchRequestCode) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val productItem: ChooseProductItem = intent.getParcelableExtra<ChooseProductItem>("extra_key_search_product")!!
                this.jumpToProduct(productItem)
            }
        }
    }

    override fun onClick(view: View?) {
        if (view == backIv) {
            onBackPressed()

        } else if (view == titleLl) {
            // Centres the popup horizontally. With a screen 1080 wide and a popup 600 wide, x is
            // (1080 - 600) / 2 = 240.
            val screenWidth: Int = ScreenUtils.getScreenWidth(mContext)
            val windowWidth: Int = warehousePw.contentWidth
            warehousePw.showAt(titleLl.parent as View, (screenWidth - windowWidth) / 2, 0)

        } else if (view == tabModeIv) {
            // Flips between left-list mode (true) and top-tab mode. The choice is saved in prefs,
            // and the other control is re-selected at currentCategory so both stay on the same
            // category.
            val word = !tabModeIv.isSelected
            tabModeIv.isSelected = word

            if (word) {
                prefs.isCategoryAtLeft = true

                categoryTopTabLl.visibility = View.GONE
                categoryLeftTab.visibility = View.VISIBLE
                // Pager swiping is turned off in left mode, so only the list changes categories
                // there.
                productVp.setCanScroll(false)

                (categoryLeftTab.adapter as ProductCategoryAdapter).setSelectedPosition(currentCategory)
                categoryLeftTab.setSelection(currentCategory)

            } else {
                prefs.isCategoryAtLeft = false

                categoryTopTabLl.visibility = View.VISIBLE
                categoryLeftTab.visibility = View.GONE
                productVp.setCanScroll(true)

                categoryTopTab.setSelectedIndex(currentCategory)
            }

        } else if (view == searchIv) {
            // Passes a copy of the presenter's product list together with the manifest type. The
            // chosen item returns through searchRequestCode and jumpToProduct.
            val products = ArrayList(presenter.productList)
            val type = presenter.manifestType
            SearchProductActivity.start(this, searchRequestCode, type, products)

        } else if (view == scanIv) {
            ScanCodeBillingActivity.launch(this, scanRequestCode)

        } else if (view == categoryMoreIv) {
            // The popup is anchored to the button's parent and opens with the current category
            // highlighted.
            moreCategoryPw.show(view?.parent as View, currentCategory)

        } else if (view == emptyTv) {
            ProductEditActivity.start(this, null)

        } else if (view == shoppingCartIv) {
            // The cart opens only when the badge shows items. intent here is the activity's own
            // launch intent, and its TableUsage extra picks the SaleManifestActivity entry point.
            if (badgeView.isShown) {
                val tableUsage = intent.getParcelableExtra<TableUsage>(extraTableUsageKey)
                if (tableUsage != null) {
                    SaleManifestActivity.startWithTableUsage(mContext, tableUsage)
                } else {
                    SaleManifestActivity.start(mContext)
                }
            }

        } else if (view == remarkBtn) {
            // Relies on the tag being set by setRemarkButton. The existing remark is handed to the
            // editor, and the result comes back under remarkRequestCode.
            val remark: String = remarkBtn.tag as String
            EditActivity.start(this, remarkRequestCode, remark, "\u5907\u6ce8", true)
        } else if (view == checkoutBtn) {
            // The badge is only shown when the cart has items
            if (badgeView.isShown) {
                // When the presenter says to check out, CheckoutActivity opens. Otherwise a
                // loading dialog is shown while preInsertManifest runs; showErrorToast closes it
                // if that fails.
                if (presenter.shouldCheckout) {
                    CheckoutActivity.start(mContext)
                } else {
                    this.replaceLoadingDialog(LoadingDialogHelper.showLoadingDialog(this, "\u6b63\u5728\u4e0b\u5355"))
                    presenter.preInsertManifest()
                }
            } else {
                ToastUtils.showLongToast(mContext, getString(R.string.toast_choose_product_list_add_null))
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        // The pager reports the page at the left edge while a swipe is in progress, so
        // currentCategory follows the drag and the top tab indicator moves with positionOffset, a
        // fraction from 0 to 1.
        currentCategory = position

        // The mode is read from prefs, not from tabModeIv. Only the control that mode displays
        // follows the drag.
        if (prefs.isCategoryAtLeft) {
            categoryLeftTab.setSelection(position)
        } else {
            categoryTopTab.onPageScrolled(position, positionOffset)
        }
    }

    /**
     * Needs no handling, because onPageScrolled already keeps currentCategory on the page
     * position.
     */
    override fun onPageSelected(position: Int) {}


    override fun onPageScrollStateChanged(state: Int) {}

    override fun showErrorToast(error: String) {
        // Closes any loading dialog first, so a failed load or order attempt does not leave the
        // spinner on screen.
        replaceLoadingDialog(null)
        ToastUtils.showShortToast(this, error)
    }

    override fun initWidget() {
        super.initWidget()

        scanIv.visibility = View.VISIBLE
        searchIv.visibility = View.VISIBLE
        tabModeIv.visibility = View.VISIBLE

        // Restores the layout mode saved by the tab mode toggle, with the same visibility, scroll
        // and tabModeIv selection that the toggle sets.
        if (prefs.isCategoryAtLeft) {
            categoryTopTabLl.visibility = View.GONE
            categoryLeftTab.visibility = View.VISIBLE
            productVp.setCanScroll(false)
            tabModeIv.isSelected = true
        } else {
            categoryTopTabLl.visibility = View.VISIBLE
            categoryLeftTab.visibility = View.GONE
            productVp.setCanScroll(true)
            tabModeIv.isSelected = false
        }

        // The checkout label stays blank until the first updateManifest picks one.
        checkoutBtn.text = ""
    }

    override fun setListener() {
        super.setListener()

        // A single feedback listener instance is shared by all the buttons below.
        val touchListener = TouchFeedbackListener()
        backIv.setOnClickListener(this)
        backIv.setOnTouchListener(touchListener)

        // The title opens the warehouse popup on every device except those for which isTypeTwo is
        // true.
        if (!DeviceTypeChecker.isTypeTwo()) {
            titleLl.setOnClickListener(this)
        }

        scanIv.setOnClickListener(this)
        scanIv.setOnTouchListener(touchListener)

        searchIv.setOnClickListener(this)
        searchIv.setOnTouchListener(touchListener)

        tabModeIv.setOnClickListener(this)
        tabModeIv.setOnTouchListener(touchListener)

        categoryTopTab.setOnTabItemClickListener(object : TabView.OnTabItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                currentCategory = position
                productVp.setCurrentItem(position, false)
            }
        })
        categoryMoreIv.setOnClickListener(this)

        // Besides moving the pager, a left-list click updates the adapter's highlight and scrolls
        // the list, because the pager cannot be swiped in this mode.
        categoryLeftTab.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentCategory = position
                productVp.setCurrentItem(position, false)
                (categoryLeftTab.adapter as ProductCategoryAdapter).setSelectedPosition(position)
                categoryLeftTab.setSelection(currentCategory)
            }
        })

        emptyTv.setOnClickListener(this)

        shoppingCartIv.setOnClickListener(this)
        shoppingCartIv.setOnTouchListener(touchListener)

        remarkBtn.setOnClickListener(this)
        remarkBtn.setOnTouchListener(touchListener)

        checkoutBtn.setOnClickListener(this)
        checkoutBtn.setOnTouchListener(touchListener)

        keyboard.setOnKeyBoardListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before findWidget, initWidget and setListener, since the view
        // properties look up ids in it on each access.
        setContentView(R.layout.activity_purchase_shipment)

        findWidget()
        initWidget()
        setListener()

        // Shown before presenter.init(). It is closed by onCategoryDataLoaded or by
        // showErrorToast.
        this.replaceLoadingDialog(LoadingDialogHelper.showLoadingDialog(this, "\u52a0\u8f7d\u5546\u54c1"))

        presenter.init()
    }

    /**
     * The keyboard's input callbacks do nothing here. The keyboard is filled and shown only by
     * showSearchResults and hidden by back.
     */
    override fun onInputChanged(result: Int, keyValue: String) {
    }

    override fun onClose() {}

    override fun onDelete() {}

    override fun onClear() {}

    override fun onDiscountSet(discount: Double) {
    }

    /**
     * The SKU map is null when the item has no productSkuBean, and it is forwarded to the
     * presenter as is.
     */
    override fun onProductChosen(productItem: ChooseProductItem) {
        val productSkuBean = productItem.productSkuBean
        val skuMap = productSkuBean?.skuMap

        presenter.chooseProduct(productItem.product, skuMap)
    }

    override fun onPriceChanged(chooseProductItem: ChooseProductItem, price: Double) {

        val product = chooseProductItem.product

        // The dish adapter reports the new count (named price here); it is sent with discount 1.0
        // at the product's sell price.
        presenter.chooseProduct(product, price, 1.0, product.sellPrice)
    }

    /**
     * Always lets the keyboard confirm. An empty list is simply not passed on to the cart.
     */
    override fun canConfirm(transList: MutableList<TransactionBean>): Boolean {
        if (transList.isNotEmpty()) {
            presenter.addToShoppingCart(transList)
        }
        return true
    }

    override fun onProductChosenAt(productItem: ChooseProductItem, index: Int) {
        // Applies the unit at index from productItems to a clone() of the product: its unit id,
        // name, digits and price. The last purchase price is looked up by that unit id and falls
        // back to 0.0. An index past the list throws.
        val product = productItem.product.clone()
        val chooseUnitItem = productItem.product.productItems[index]
        product.unitUUID = chooseUnitItem.unitUUID
        product.unit = chooseUnitItem.unitName
        product.unitDigit = chooseUnitItem.unitDigits
        product.sellPrice = chooseUnitItem.itemPrice
        val price = productItem.product.lastPurchasePriceMap[product.unitUUID]
        product.lastPurchasePrice = price ?: 0.0

        presenter.chooseProduct(product)
    }

    override fun showStockShortage(trans: Manifest.ManifestTransaction) {
        // Any open product dialog is dismissed before the stock message appears.
        productDialog?.dismiss()

        val skuValues = trans.skuValues.orEmpty()
        // For product "Tea" with SKU values "Large" and "Hot" this gives "Tea(Large; Hot)". With
        // no SKU values it gives "Tea()".
        val skuDesc = skuValues.joinToString(separator = "; ", prefix = "${trans.productName}(", postfix = ")") {
            it.skuValue
        }

        DialogUtils.showDialogWithButtonListener(mContext, "", "$skuDesc \u5e93\u5b58\u4e0d\u8db3", "\u786e\u5b9a", null).show()
    }

    override fun onProductRemoved(productItem: ChooseProductItem) {
        // The dialog is created once and reused. Confirmed specs go to the presenter with their
        // SKU map and property, and confirmed transactions send only the first entry.
        if (productDialog == null) {
            productDialog = ProductDialogFragment.newInstance().apply {
                setOnSpecListener(object : ProductDialogFragment.CuisineSpecListener {
                    override fun onSpecsConfirmed(product: Product, skuMap: HashMap<String, MutableList<SKUValue>>?, property: String) {
                        presenter.chooseProduct(product, skuMap, property)
                    }

                    override fun onTransactionsConfirmed(transList: ArrayList<Manifest.ManifestTransaction>, specsComplete: Boolean) {
                        if (transList.isNotEmpty()) {
                            presenter.chooseProduct(transList[0], specsComplete)
                        }
                    }
                })
            }
        }

        productDialog?.setProductItem(productItem)

        // Shows the dialog only when it is not already added, so a second removal while it is open
        // just updates the shown item. The product name is the fragment tag.
        if (productDialog?.isAdded != true) {
            productDialog?.show(supportFragmentManager, productItem.product.name)
        }
    }

    override fun showSearchResults(transBeanList: List<TransactionBean>, addType: Int) {
        // In cuisine sale mode the first result fills the open product dialog and marks its specs
        // complete. Otherwise the whole list goes to the keyboard with mode 1 and the keyboard is
        // shown.
        if (presenter.isSaleCuisine()) {
            if (transBeanList.isNotEmpty()) {
                productDialog?.setSpecsComplete(true)
                productDialog?.setTransaction(transBeanList[0].manifestTransaction)
            }
        } else {
            keyboard.setTransactionsWithMode(transBeanList, addType, 1)
            keyboard.showKeyboard()
        }
    }
    //endregion
}
