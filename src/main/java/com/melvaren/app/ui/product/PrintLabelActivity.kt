/*
 * Shows a product list for label printing, lets the user filter it by category, SKU or name
 * through the presenter, set a print count per product on a numeric keyboard, and return the
 * chosen products to the caller. onCreate builds the views, creates both popups, wires the
 * listeners and then asks the presenter for products, categories and SKUs, which come back through
 * showProducts, showCategories and showSkuBean. Picking a product binds the keyboard to its count,
 * and the keyboard callbacks all edit the shared inputCount string. onKeyboardCancel writes that
 * string into the product's count, and the confirm button returns the adapter's selected products.
 */
package com.melvaren.app.ui.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.melvaren.app.base.BaseActivity
import com.melvaren.app.bean.ProductItemBean
import com.melvaren.app.bean.SkuBean
import com.melvaren.app.listener.InputCallback
import com.melvaren.app.listener.KeyboardActionListener
import com.melvaren.app.resources.values.AppResources
import com.melvaren.app.ui.product.adapter.ProductLabelAdapter
import com.melvaren.app.widget.SearchView
import com.melvaren.app.widget.SkuSortPopup
import com.melvaren.app.widget.SortClassificationPopup
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView
import com.melvaren.lib.common.io.KeyboardUtils
import com.melvaren.lib.common.io.ToastUtils
import com.melvaren.lib.modcore.model.Product

/**
 * 描述：选品列表界面
 */
class PrintLabelActivity : BaseActivity(), PrintLabelPresenter.PrintLabelView, KeyboardActionListener, ProductLabelAdapter.OnLabelSelectListener, SearchView.OnSearchViewClickListener {

    private var searchRootLayout: LinearLayout? = null
    private var categoryLayout: LinearLayout? = null
    private var skuLayout: LinearLayout? = null
    private var searchIcon: ImageView? = null
    private var searchView: SearchView? = null

    /**
     * Created in initWidget; any use before it, including a presenter callback, would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var skuPw: SkuSortPopup
    private lateinit var categoryPw: SortClassificationPopup

    private val presenter = PrintLabelPresenter(this)
    private var countHeaderView: View? = null
    private var amountTextView: TextView? = null
    private var productAdapter: ProductLabelAdapter? = null
    private var numberInputListener: InputCallback? = null
    /**
     * Digits of the count being typed, shared by the input callback, limitInput, clearInput and
     * onKeyboardCancel; "0" stands for nothing typed.
     */
    private var inputCount = ""

    /**
     * The header view and input callback are built only on the first call; later calls just reload
     * inputCount from the bean and rebind the same header.
     */
    private fun showItemCount(bean: ProductItemBean) {
        if (countHeaderView == null) {
            // The keyboard is passed as parent only for layout parameters; the header is attached
            // later through headerView.
            countHeaderView = LayoutInflater.from(mContext).inflate(
                    AppResources.LayoutRes.keyboard_header_count,
                    findViewById<NumericKeyboardWithShadowView>(AppResources.IdRes2.itemCountKb),
                    false)
            val amountDescTextView = countHeaderView?.findViewById<View>(AppResources.IdRes2.keyboard_header_amount_desc_tv) as TextView
            val hideButton = countHeaderView?.findViewById<View>(AppResources.IdRes2.keyboard_header_close_btn) as ImageButton
            amountTextView = countHeaderView?.findViewById<TextView>(AppResources.IdRes2.keyboard_header_amount_tv)

            amountDescTextView.text = "请选择打印张数"
            hideButton.setOnClickListener { findViewById<NumericKeyboardWithShadowView>(AppResources.IdRes2.itemCountKb).hide() }
            val itemCountKeyboard = findViewById<NumericKeyboardWithShadowView>(AppResources.IdRes2.itemCountKb)
            itemCountKeyboard?.headerView = countHeaderView
            if (numberInputListener == null) {
                numberInputListener = object : InputCallback {
                    override fun onBackspace() {
                        when {
                            // For example "123" becomes "12", "5" becomes "0", and an empty string
                            // is left unchanged.
                            inputCount.length > 1 -> inputCount = inputCount.substring(0, inputCount.length - 1)
                            inputCount.length == 1 -> inputCount = "0"
                        }
                        amountTextView?.text = inputCount
                    }

                    override fun onClear() {

                    }

                    override fun onDigit(digit: Int) {
                        when {
                            // From "0", digit 7 gives "7" and digit 0 keeps "0"; otherwise the
                            // digit is appended, so "12" plus 3 gives "123". No cap is applied
                            // here; limitInput clamps the value.
                            inputCount == "0" && digit != 0 -> inputCount = "$digit"
                            inputCount != "0" -> inputCount += digit
                        }
                        amountTextView?.text = inputCount
                    }
                }
            }
        }
        // toInt drops any fraction, so a count of 2.5 shows as "2".
        inputCount = "${bean.count.toInt()}"
        amountTextView?.text = inputCount
        // The tag carries the product so onKeyboardCancel can find which item the count belongs
        // to.
        amountTextView?.tag = bean
        val itemCountKeyboard = findViewById<NumericKeyboardWithShadowView>(AppResources.IdRes2.itemCountKb)
        itemCountKeyboard?.bindInput(amountTextView, numberInputListener)
    }

    companion object {
        /**
         * 启动界面的intent
         * @param activity 启动界面
         * @param requestCode 请求码
         */
        @JvmStatic
        fun launch(activity: Activity, requestCode: Int) {
            // The caller gets the selected products in onActivityResult under EXTRA_RESULT_KEY.
            activity.startActivityForResult(Intent(activity, PrintLabelActivity::class.java), requestCode)
        }

        /**
         * 返回结果时的extra键
         */
        val EXTRA_RESULT_KEY = "extra.result"

    }

    /**
     * 初始化分类搜索的Popup
     */
    private fun initCategoryPopup() {
        categoryPw = SortClassificationPopup(this)
        categoryPw.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // Clears the highlight set on the category bar when the popup opened.
                categoryLayout?.isSelected = false
            }
        })
        categoryPw.setOnSelectListener(object : SortClassificationPopup.OnClassificationSelectListener {
            override fun onClassificationSelected(position: Int, sortText: String) {
                // The SKU selection is cleared first so that only the newly chosen category filter
                // stays highlighted.
                dismissSkuPopup()
                presenter.searchByCategory(sortText)
            }

        })
    }

    /**
     * 初始化Sku搜索的Popup
     */
    private fun initSkuPopup() {
        skuPw = SkuSortPopup(this)
        skuPw.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // Clears the highlight set on the SKU bar when the popup opened.
                skuLayout?.isSelected = false
            }
        })
        skuPw.setOnSkuSelectListener(object : SkuSortPopup.OnSkuSelectListener {
            override fun onSkuSelected(selectedSkuBean: SkuBean) {
                // The category selection is cleared first so that only the newly chosen SKU filter
                // stays highlighted.
                dismissCategoryPopup()
                presenter.searchBySku(selectedSkuBean)
            }
        })
    }

    /**
     * 先清空分类排序选中状态
     */
    private fun dismissCategoryPopup() {
        categoryPw.clearSelection()
    }

    /**
     * 先清空Sku排序选中状态
     */
    private fun dismissSkuPopup() {
        skuPw.clearSelection()
    }

    /**
     * Brings the filter bar back, hides the soft keyboard and reloads the list with an empty name.
     */
    override fun exitSearch() {
        searchRootLayout?.visibility = View.VISIBLE
        searchView?.visibility = View.GONE
        KeyboardUtils.hideKeyboard(mContext, mToolbar)
        presenter.searchByName("")
    }


    override fun findWidget() {
        super.findWidget()
        searchRootLayout = findViewById(AppResources.IdRes2.search_root_ll)
        categoryLayout = findViewById(AppResources.IdRes2.search_category_ll)
        skuLayout = findViewById(AppResources.IdRes2.search_sku_ll)
        searchIcon = findViewById(AppResources.IdRes2.search_iv)
        searchView = findViewById(AppResources.IdRes2.search_view)
    }

    override fun initWidget() {
        super.initWidget()
        mTitleTv.text = "标签打印"
        // Both popups must exist before setListener and the presenter queries in onCreate touch
        // them.
        initCategoryPopup()
        initSkuPopup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.LayoutRes.activity_print_label)
        findWidget()
        initWidget()
        setListener()
        // Queries start only after the views and popups are ready, so the presenter callbacks find
        // them.
        presenter.queryProduct()
        presenter.queryCategory()
        presenter.querySkuBean()
    }

    /**
     * 分类，sku的popup都需要强制关闭
     */
    override fun setListener() {
        super.setListener()
        searchView?.setOnSearchViewClickListener(this)
        categoryLayout?.setOnClickListener {
            categoryLayout?.isSelected = true
            categoryPw.show(searchRootLayout)
        }

        skuLayout?.setOnClickListener {
            skuLayout?.isSelected = true
            skuPw.show(searchRootLayout)
        }

        // Entering search mode clears both popup selections, swaps the filter bar for an empty
        // search field and focuses it.
        searchIcon?.setOnClickListener {
            dismissSkuPopup()
            dismissCategoryPopup()
            searchRootLayout?.visibility = View.GONE
            searchView?.visibility = View.VISIBLE
            searchView?.text = ""
            searchView?.requestFocus()
        }

        findViewById<TextView>(AppResources.IdRes2.printConfirmTv)?.setOnClickListener {
            // If no products have loaded yet, the adapter is null and tapping confirm does
            // nothing.
            productAdapter?.selectedBeans?.apply {
                val intent = Intent()
                intent.putExtra(EXTRA_RESULT_KEY, this as ArrayList<ProductItemBean>)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        findViewById<NumericKeyboardWithShadowView>(AppResources.IdRes2.itemCountKb)?.setOnKeyboardListener(this)
    }

    override fun showError(error: String) {
        ToastUtils.showShortToast(mContext, error)
    }

    override fun showProducts(productList: List<Product>) {
        // The adapter is created on the first result and reused afterwards, so filtering only
        // replaces its products.
        if (productAdapter == null) {
            productAdapter = ProductLabelAdapter(this, productList)
            productAdapter?.listener = this
            val alRoot = findViewById<ListView>(AppResources.IdRes2.productItemLv)
            alRoot.adapter = productAdapter
        } else {
            productAdapter?.setProducts(productList)
        }
        if (productList.isEmpty()) {
            findViewById<TextView>(AppResources.IdRes2.defaultEmptyTv).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(AppResources.IdRes2.defaultEmptyTv).visibility = View.GONE
        }
    }

    override fun showCategories(categoryNameList: List<String>) {
        // The names are copied into a mutable list before the popup receives them.
        categoryPw.setClassifications(categoryNameList.toMutableList())
    }

    /**
     * 显示搜索的sku
     * @param skuBean sku集合
     */
    override fun showSkuBean(skuBean: SkuBean) {
        skuPw.setSkuBean(skuBean)
    }

    override fun onLabelSelected(productItemBean: ProductItemBean) {
        showItemCount(productItemBean)
    }

    override fun onSearchText(str: String) {
        presenter.searchByName(str)
    }

    override fun onKeyboardCancel(positiveKeyValue: View?, negativeKeyValue: View?) {
        findViewById<NumericKeyboardWithShadowView>(AppResources.IdRes2.itemCountKb).hide()
        // The count is applied only if the view passed here carries a ProductItemBean tag, such as
        // the amount view tagged in showItemCount.
        val bean = negativeKeyValue?.tag as? ProductItemBean
        bean?.run {
            // For example an inputCount of "12" stores 12.0, and updateSelection then refreshes
            // the adapter's selection for this product.
            this.count = inputCount.toDouble()
            productAdapter?.updateSelection(bean)
            // The total counts selected products, not the sum of their print counts.
            findViewById<TextView>(AppResources.IdRes2.selectItemCountTv).text = "合计: ${productAdapter?.selectedBeans?.size}件"
        }
    }

    override fun limitInput(positiveKeyValue: View?, negativeKeyValue: View?) {
        // Caps the count at 1000, so "1500" becomes "1000" in both the state and the display.
        if(inputCount.toInt()>1000){
            inputCount = "1000"
            amountTextView?.text = "1000"
        }
    }

    override fun clearInput(positiveKeyValue: View?, negativeKeyValue: View?) {
        // Resets to "0", the empty state that onDigit and onBackspace expect.
        inputCount = "0"
        amountTextView?.text = "0"
    }
}
