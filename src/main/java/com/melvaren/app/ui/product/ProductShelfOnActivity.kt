/*
 * Shows the shelf entries of one product, named by an intent extra, in a list; tapping an entry
 * loads it into the ProductShelfOnKeyboard, whose confirm writes the edited entry back into the
 * adapter. The presenter supplies the entries and performs the shelf operation for the whole list,
 * answering through the ShelfView callbacks. A loading dialog is opened before each presenter
 * call, and each callback dismisses it. The screen is opened through start, which sets the product
 * id and catering flag.
 */
package com.melvaren.app.ui.product

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.widget.TextView
import com.melvaren.app.base.BaseActivity
import com.melvaren.app.bean.ShelfProductItem
import com.melvaren.app.dialog.DialogUtils
import com.melvaren.app.resource.common.R
import com.melvaren.app.ui.product.adapter.ShelfProductAdapter
import com.melvaren.app.widget.LoadingDialogHelper
import com.melvaren.app.widget.ProductShelfOnKeyboard
import com.melvaren.lib.common.io.ToastUtils
import com.melvaren.lib.modcore.model.Product

class ProductShelfOnActivity : BaseActivity(), ProductShelfOnPresenter.ShelfView, ShelfProductAdapter.ShelfSelectionListener, ProductShelfOnKeyboard.ShelfConfirmListener {

    private val presenter = ProductShelfOnPresenter(this)

    private var shelfAdapter: ShelfProductAdapter? = null

    private var loadingDialog: Dialog? = null

    /**
     * Read from the intent in onCreate before initWidget, which picks the title from it, and
     * passed on to the adapter.
     */
    private var isCatering: Boolean = false

    /**
     * 小麦铺未开通时提示并关闭页面
     */
    override fun showProgress() {
        DialogUtils.dismissDialog(loadingDialog)
        ToastUtils.showShortToast(mContext, "小麦铺未开通")
        finish()
    }

    override fun onSelectionChanged(count: Int) {
        findViewById<TextView>(R.id.shopShelfCountTv)?.text = mContext.resources.getString(R.string.chosen_shelf_count, count)
    }

    /**
     * The tapped position is kept as the keyboard's tag; onConfirm reads it back to know which
     * entry to replace.
     */
    override fun onItemClick(position: Int, shelfProductItem: ShelfProductItem) {
        findViewById<ProductShelfOnKeyboard>(R.id.shopShelfOnKb)?.bindProduct(shelfProductItem)
        findViewById<ProductShelfOnKeyboard>(R.id.shopShelfOnKb).tag = position
        findViewById<ProductShelfOnKeyboard>(R.id.shopShelfOnKb)?.bindShadowClick()
    }

    /**
     * The edited item replaces the adapter entry at the stored position, and only that row is
     * redrawn; nothing runs while no adapter exists.
     */
    override fun onConfirm(productItem: ShelfProductItem) {
        shelfAdapter?.apply {
            val position = findViewById<ProductShelfOnKeyboard>(R.id.shopShelfOnKb).tag as Int
            val items = getItems()
            items[position] = productItem
            shelfAdapter?.notifyItemChanged(position)
        }
    }

    /**
     * 显示商品货架信息
     */
    override fun showShelfItems(product: Product, shelfProductItemList: List<ShelfProductItem>) {
        DialogUtils.dismissDialog(loadingDialog)
        // The return inside apply leaves this method, so later loads only swap the items, and the
        // adapter and listener are set up once.
        shelfAdapter?.apply {
            setItems(shelfProductItemList)
            return
        }
        shelfAdapter = ShelfProductAdapter(mContext, product, shelfProductItemList, isCatering)
        shelfAdapter?.setListener(this)
        findViewById<RecyclerView>(R.id.shopShelfProductRv)?.adapter = shelfAdapter
    }

    /**
     * 显示错误
     */
    override fun showError(error: String) {
        DialogUtils.dismissDialog(loadingDialog)
        ToastUtils.showShortToast(mContext, error)
    }

    /**
     * 显示操作成功
     */
    override fun onShelfSuccess() {
        DialogUtils.dismissDialog(loadingDialog)
        ToastUtils.showShortToast(mContext, "操作成功")
        finish()
    }

    override fun initWidget() {
        super.initWidget()
        if (isCatering) {
            mTitleTv.text = "菜品上下架"
        } else {
            mTitleTv.text = "商品上下架"
        }
        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.shopShelfProductRv)?.layoutManager = layoutManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id is checked before the layout is set, so an empty or missing id finishes the
        // activity without building any views.
        val productId = intent.getStringExtra(EXTRA_PRODUCT_ID)
        if (TextUtils.isEmpty(productId)) {
            ToastUtils.showShortToast(mContext, "商品id不能为空")
            finish()
            return
        }

        isCatering = intent.getBooleanExtra(EXTRA_IS_CATERING, false)

        setContentView(R.layout.activity_product_shelf)
        findWidget()
        initWidget()
        setListener()
        // The dialog shown here is dismissed by whichever ShelfView callback the presenter calls
        // next.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext)
        presenter.getShelfItemList(productId)
    }

    override fun onDestroy() {
        DialogUtils.dismissDialog(loadingDialog)
        super.onDestroy()
    }


    override fun setListener() {
        super.setListener()
        // The adapter's whole list, including edits confirmed through the keyboard, is sent in one
        // call; tapping before the entries have loaded does nothing.
        findViewById<TextView>(R.id.shopShelfTv)?.setOnClickListener {
            shelfAdapter?.apply {
                val shelfProductItemList = getItems()
                loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在处理")
                presenter.shelfOnProduct(shelfProductItemList)
            }
        }
        findViewById<ProductShelfOnKeyboard>(R.id.shopShelfOnKb)?.setConfirmListener(this)
    }


    companion object {

        /**
         * Keys shared by start, which writes the extras, and onCreate, which reads them.
         */
        private var EXTRA_PRODUCT_ID = "extra.productId"
        private var EXTRA_IS_CATERING = "extra.isCatering"

        @JvmStatic
        fun start(context: Context, productId: String, isCatering: Boolean) {
            val intent = Intent(context, ProductShelfOnActivity::class.java)
            intent.putExtra(EXTRA_PRODUCT_ID, productId)
            intent.putExtra(EXTRA_IS_CATERING, isCatering)
            context.startActivity(intent)
        }

    }
}
