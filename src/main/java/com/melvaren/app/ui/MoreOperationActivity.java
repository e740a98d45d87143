/*
 * Shows a grid of store operation entries and opens the screen for the one that is tapped.
 * initWidget copies the static items table into a list, adds a member entry before the contacts
 * entry when the current book is a chain book, and gives the list to ServiceListAdapter.
 * onItemClick maps the tapped item's display name to a local code and then switches on that code.
 * The small-shop and coupon entries go to the upgrade screen unless the hasBoss extra is true.
 * Because routing goes by display name, each name in items must match a case label exactly.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.app.res.main.AppResources.DrawableRes2;
import com.melvaren.app.res.main.AppResources.IdRes2;
import com.melvaren.app.res.main.AppResources.LayoutRes;
import com.melvaren.app.res.main.AppResources.StringRes;
import com.melvaren.app.presenter.IContextPresenter;
import com.melvaren.app.ui.account.AccountListActivity;
import com.melvaren.app.ui.contacts.ContactsListActivity;
import com.melvaren.app.ui.contacts.RelationshipActivity;
import com.melvaren.app.ui.coupon.CouponListActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.log.MMRLogActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.shop.SmallShopQrActivity;
import com.melvaren.app.widget.LineGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 运营更多 activity.
 */
public class MoreOperationActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaseView {

    /**
     * Used only in initWidget, to find out whether the current book is a chain book.
     */
    protected IContextPresenter presenter;

    private LineGridView gridView;
    private ServiceListAdapter adapter;

    /**
     * 跳转
     *
     * @param context 上下文
     * @param hasBoss 为 false 时小麦铺和卡券转到升级页面
     */
    public static void start(Context context, boolean hasBoss) {
        // The flag is stored as an extra and read again on each click in onItemClick, where it
        // defaults to false.
        Intent starter = new Intent(context, MoreOperationActivity.class);
        starter.putExtra("extra.hasBoss", hasBoss);
        context.startActivity(starter);
    }

    /**
     * The array order is the order shown in the grid, apart from the member entry inserted for
     * chain books.
     */
    private static final ServiceListAdapter.ServiceItem[] items = {
            new ServiceListAdapter.ServiceItem("账本", AppResources.DrawableRes2.mystore_icon_book, 0),
            new ServiceListAdapter.ServiceItem("通讯录", AppResources.DrawableRes2.mystore_icon_contacts, 0),
            new ServiceListAdapter.ServiceItem("库存", DrawableRes2.mystore_icon_inventory, 0),
            new ServiceListAdapter.ServiceItem("小麦铺", DrawableRes2.mystore_icon_store, 0),
            new ServiceListAdapter.ServiceItem("硬件购买", DrawableRes2.mystore_icon_mmrtb, 0),
            new ServiceListAdapter.ServiceItem("卡券", DrawableRes2.mystore_icon_coupon, 0),
            new ServiceListAdapter.ServiceItem("操作日志", DrawableRes2.mystore_icon_log, 0),
    };

    @Override
    protected void findWidget() {
        super.findWidget();
        gridView = (LineGridView) findViewById(IdRes2.more_operation_gv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("店铺运营");
        // The capacity covers the seven table entries plus the one member entry that may be
        // inserted, eight in all.
        List<ServiceListAdapter.ServiceItem> serviceItemList = new ArrayList<>(items.length + 1);

        boolean isChainBook = presenter.getCurBookInfo().isChain;

        // For a chain book the list becomes 账本, 会员, 通讯录, 库存, and so on, with eight items;
        // otherwise it is the seven entries of items unchanged.
        for (ServiceListAdapter.ServiceItem serviceItem : items) {
            // 连锁账本时在通讯录前加入会员
            if (isChainBook && "通讯录".equals(serviceItem.name)) {
                serviceItemList.add(new ServiceListAdapter.ServiceItem("会员", DrawableRes2.mystore_icon_member, 22));
            }
            serviceItemList.add(serviceItem);
        }

        adapter = new ServiceListAdapter(this);
        adapter.setServiceItems(serviceItemList);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_more_operation);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's list, not items. After the inserted member entry in a
        // chain book, both lists are off by one, which is why routing uses the name and not the
        // position.
        ServiceListAdapter.ServiceItem serviceItem = adapter.getServiceItem(position);
        String title = serviceItem.name;
        // These codes exist only to route the click and do not follow grid positions: 会员 is 3
        // while 通讯录, shown after it, is 2.
        final int ACCOUNT_BOOK = 0;
        final int INVENTORY = 1;
        final int MEMBER = 2;
        final int MEMBERSHIP = 3;
        final int SMALL_SHOP = 4;
        final int HARDWARE = 5;
        final int COUPON = 6;
        final int LOG = 7;

        // Stays -1 when the name matches no case, so the second switch matches nothing and the
        // click is ignored.
        int type = -1;

        switch (title) {
            case "账本":
                type = ACCOUNT_BOOK;
                break;
            case "会员":
                type = MEMBERSHIP;
                break;
            case "通讯录":
                type = MEMBER;
                break;
            case "库存":
                type = INVENTORY;
                break;
            case "小麦铺":
                type = SMALL_SHOP;
                break;
            case "硬件购买":
                type = HARDWARE;
                break;
            case "卡券":
                type = COUPON;
                break;
            case "操作日志":
                type = LOG;
                break;
        }

        // Read on every click with a false default, so a caller that omits the extra always gets
        // the upgrade screen for small shop and coupon.
        boolean hasBoss = getIntent().getBooleanExtra("extra.hasBoss", false);

        switch (type) {
            case ACCOUNT_BOOK:
                AccountListActivity.start(mContext);
                break;
            case INVENTORY:
                InventoryActivity.start(mContext);
                break;
            case MEMBER:
                ContactsListActivity.launch(mContext);
                break;
            case MEMBERSHIP:
                RelationshipActivity.start(mContext);
                break;
            case SMALL_SHOP:
                if (hasBoss) {
                    SmallShopQrActivity.launch(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case HARDWARE:
                // The hardware entry opens an external link from a string resource through
                // ACTION_VIEW, not a screen in this app.
                Uri uri = Uri.parse(getString(StringRes.hardware_taobao_url));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case COUPON:
                if (hasBoss) {
                    CouponListActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case LOG:
                MMRLogActivity.start(mContext);
                break;
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks are handled by onItemClick, which looks up the item through the adapter set in
        // initWidget.
        gridView.setOnItemClickListener(this);
    }
}
