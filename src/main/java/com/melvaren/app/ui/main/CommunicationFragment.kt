/*
 * Shows the address book: a list of contacts under a header with customer, supplier and colleague
 * counts, a search box and an alphabet side bar. onActivityCreated inflates the header, sets up
 * the title bar and wires listeners, and loadData shows a loading dialog and asks the presenter to
 * query. Results come back through showContacts, which fills the counts and creates or refreshes
 * the adapter, and through showCardBalances. Taps open relationship, detail, edit or import
 * screens. The side bar and item clicks map positions between the list and the adapter by skipping
 * the header view.
 */
package com.melvaren.app.ui.main

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.melvaren.app.base.BaseFragment
import com.melvaren.app.dialog.DensityUtils
import com.melvaren.app.dialog.DialogUtils
import com.melvaren.app.ui.res.R
import com.melvaren.app.ui.contacts.CommunicationChooseActivity
import com.melvaren.app.ui.contacts.ContactsDetailActivity
import com.melvaren.app.ui.contacts.ContactsEditActivity
import com.melvaren.app.ui.contacts.RelationshipActivity
import com.melvaren.app.ui.contacts.selection.CommunicationListAdapter
import com.melvaren.app.widget.LoadingDialogHelper
import com.melvaren.app.widget.PinnedSectionListView
import com.melvaren.app.widget.SearchView
import com.melvaren.app.widget.SideBar
import com.melvaren.app.widget.popup.CommunicationPopupWindow
import com.melvaren.app.widget.permission.MMRLinearLayout
import com.melvaren.lib.common.io.ScreenUtils
import com.melvaren.lib.modcore.model.Contacts
import com.melvaren.lib.modcore.model.StoredValueCardBalance

class CommunicationFragment : BaseFragment(), View.OnClickListener, AdapterView.OnItemClickListener,
        ContactsListPresenter.ContactsListView, SideBar.OnTouchChangedListener {


    /**
     * Never assigned in the code shown, so it must be set before loadData or a search runs, or the
     * lateinit access throws.
     */
    private lateinit var presenter: ContactsListPresenter

    /**
     * Stays null until the first non-empty contact list arrives, so every use of it is null-safe.
     */
    private var adapter: CommunicationListAdapter? = null

    private var loadingDialog: Dialog? = null

    /**
     * The header fields are null until onActivityCreated inflates the header view.
     */
    private var customerLayout: MMRLinearLayout? = null

    private var customerCountView: TextView? = null

    private var supplierLayout: MMRLinearLayout? = null

    private var supplierCountView: TextView? = null

    private var colleagueLayout: MMRLinearLayout? = null

    private var colleagueCountView: TextView? = null

    /**
     * Each of these getters calls findViewById on every access and throws if the fragment has no
     * view, so they are only usable between onCreateView and onDestroyView.
     */
    private val addIv: View get() = view!!.findViewById<View>(R.id.addIv) as View
    private val backIv: View get() = view!!.findViewById<View>(R.id.backIv) as View
    private val contactsLv: android.widget.ListView get() = view!!.findViewById<View>(R.id.contactsLv) as android.widget.ListView
    private val emptyTv: TextView get() = view!!.findViewById<View>(R.id.emptyTv) as TextView
    private val searchView: SearchView get() = view!!.findViewById<View>(R.id.searchView) as SearchView
    private val sideBar: SideBar get() = view!!.findViewById<View>(R.id.sideBar) as SideBar
    private val titleRl: View get() = view!!.findViewById<View>(R.id.titleRl) as View
    private val titleTv: TextView get() = view!!.findViewById<View>(R.id.titleTv) as TextView

    private fun onAmountClick() {
        titleTv.text = pageName
        val arguments = arguments
        // With no arguments the back button keeps its layout visibility; the flag comes from
        // newInstance.
        if (arguments != null) {
            if (arguments.getBoolean(backBtnShowKey, false)) {
                backIv.visibility = View.VISIBLE
            } else {
                backIv.visibility = View.GONE
            }
        }
        searchView.setHint(R.string.input_contacts_info)
        searchView.setCancelBtnVisible(false)
    }

    private fun bindListeners() {
        backIv.setOnClickListener(this)
        addIv.setOnClickListener(this)
        sideBar.setOnTouchChangedListener(this)
        customerLayout!!.setOnClickListener(this)
        // Each header entry gets its own permission code passed to MMRLinearLayout.
        customerLayout!!.setCheckPermission(22)

        supplierLayout!!.setOnClickListener(this)
        supplierLayout!!.setCheckPermission(23)

        colleagueLayout!!.setOnClickListener(this)
        colleagueLayout!!.setCheckPermission(24)

        contactsLv.onItemClickListener = this

        searchView.setOnSearchViewClickListener(object : SearchView.OnSearchViewClickListener {
            override fun cancelSearch() {
            }

            override fun notifySearch(searchText: String) {
                // Each search notification re-queries through the presenter, whose results come
                // back through the same view callbacks.
                presenter.searchContacts(searchText)
            }
        })
    }

    private fun showAddMenu() {
        val strings = ArrayList<String>()
        // In chain mode the menu has one entry, so position 1 in the listener below can only occur
        // in the other mode.
        if (presenter.isChain()) {
            strings.addAll(listOf("新增会员"))
        } else {
            strings.addAll(listOf("新增联系人", "导入联系人"))
        }
        val window = CommunicationPopupWindow(activity, null, strings, false)
        window.setItemSelectListener(object :CommunicationPopupWindow.OnItemSelectListener{
            override fun onClick(position: Int, s: String): Boolean {
                if (position == 0) {
                    ContactsEditActivity.start(activity, null, 0)
                } else if (position == 1) {
                    // Only Contacts entries are passed to the import screen, since the adapter
                    // list also holds non-contact entries such as section labels. Before a
                    // non-empty load there is no adapter, and nothing is passed.
                    val list = adapter?.items?.filter { it is Contacts } as ArrayList<Contacts>? ?: ArrayList()
                    CommunicationChooseActivity.launch(activity, list.toList())
                }
                return true
            }
        })
        // Right-aligns the popup with a 5dp margin. For example, on a 1080px screen with 400px of
        // content, and 5dp as 15px, the offset is 1080 - 400 - 15 = 665.
        val xOffset = ScreenUtils.getScreenWidth(activity) - window.contentWidth - DensityUtils.dip2px(activity, 5f)
        window.showAt(titleRl, xOffset, 0)
    }

    companion object {

        /**
         * Storing the flag in the arguments bundle lets it be read again when the fragment is
         * recreated.
         */
        private val backBtnShowKey = "extra.backBtnShow"

        @JvmStatic
        fun newInstance(show: Boolean): CommunicationFragment {
            val bundle = Bundle()
            bundle.putBoolean(backBtnShowKey, show)
            val fragment = CommunicationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * 返回当前页面名称
     *
     * @return 页面名称
     */
    override fun getPageName(): String {
        return "通讯录"
    }

    override fun onTouchChanged(position: Int) {
        // Touches beyond the side bar's item list are ignored.
        val sideBarItem = sideBar.slideBarItemList.getOrNull(position) ?: return
        if (sideBarItem is String) {
            val items = adapter?.items
            // Finds the first adapter item equal to the touched label, which works because section
            // labels sit in the adapter list beside the contacts. If the label is at adapter index
            // 3 with one header, the list selects row 4.
            val entry = items?.withIndex()?.firstOrNull {
                it.value == sideBarItem
            } ?: return
            contactsLv.setSelection(contactsLv.headerViewsCount + entry.index)
        }

    }

    /**
     * 联系人列表加载成功后回调
     *
     * @param contactsList 联系人列表
     */
    override fun showContacts(contactsList: List<Contacts>, customerCount: Int, supplierCount: Int, colleagueCount: Int) {
        // Closes the dialog opened in loadData. The counts are updated even when the list is
        // empty.
        DialogUtils.dismissDialog(loadingDialog)
        customerCountView!!.text = customerCount.toString()
        supplierCountView!!.text = supplierCount.toString()
        colleagueCountView!!.text = colleagueCount.toString()
        if (contactsList.isEmpty()) {
            emptyTv.visibility = View.VISIBLE
            // If nothing has loaded yet, the adapter is null and only the empty text changes.
            adapter?.setContacts(null, true)
        } else {
            emptyTv.visibility = View.GONE
            if (adapter == null) {
                adapter = CommunicationListAdapter(activity, contactsList, true)
                contactsLv.adapter = adapter
            } else {
                adapter!!.setContacts(contactsList, true)
            }
        }
    }

    /**
     * 联系人储值卡列表加载成功回调
     *
     * @param balances 储值卡列表
     */
    override fun showCardBalances(balances: Array<StoredValueCardBalance>) {
        // Balances that arrive before the adapter exists are dropped.
        adapter?.setStoredValueCardBalances(balances.asList())
    }

    override fun loadData() {
        // The dialog is kept so showContacts can dismiss it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(activity, "正在加载")
        presenter.queryContacts()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val headView = View.inflate(activity, R.layout.communication_head_view, null)
        customerLayout = headView.findViewById<View>(R.id.communication_customer_ll) as MMRLinearLayout
        customerCountView = headView.findViewById<View>(R.id.communication_customer_count_tv) as TextView
        supplierLayout = headView.findViewById<View>(R.id.communication_supplier_ll) as MMRLinearLayout
        supplierCountView = headView.findViewById<View>(R.id.communication_supplier_tv) as TextView
        colleagueLayout = headView.findViewById<View>(R.id.communication_colleague_ll) as MMRLinearLayout
        colleagueCountView = headView.findViewById<View>(R.id.communication_colleague_tv) as TextView
        // The header is added here, before showContacts attaches any adapter, and it takes list
        // position 0.
        contactsLv.addHeaderView(headView)
        onAmountClick()
        // Must run after the header fields above are assigned, since it dereferences them with !!.
        bindListeners()
    }

    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == R.id.communication_customer_ll) {
            val relation = getString(R.string.customer)
            RelationshipActivity.launch(activity, relation)
        } else if (viewId == R.id.communication_supplier_ll) {
            val relation = getString(R.string.supplier)
            RelationshipActivity.launch(activity, relation)
        } else if (viewId == R.id.communication_colleague_ll) {
            val relation = getString(R.string.colleague)
            RelationshipActivity.launch(activity, relation)
        } else if (v == addIv) {
            showAddMenu()
        } else if (v == backIv) {
            activity!!.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false)
    }

    override fun onDestroyView() {
        // Cancels the search while the fragment's view can still be looked up, before the base
        // class tears it down.
        searchView.cancelSearch()
        super.onDestroyView()
    }

    override fun onDetach() {
        reset()
        super.onDetach()
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     *
     *
     * Implementers can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked (this
     * will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Position 0 is the header view added in onActivityCreated.
        if (position == 0) {
            return
        }
        // Converts the list position to an adapter index by removing the header rows.
        val item = adapter?.getItem(position - contactsLv.headerViewsCount) ?: return
        if (item is Contacts) {
            // The type is derived from the raw list position. For example, position 8 gives (8 -
            // 1) % 6 = 1.
            val type = (position - 1) % 6
            ContactsDetailActivity.launch(activity, item.uuid, type)
        }
    }
}
