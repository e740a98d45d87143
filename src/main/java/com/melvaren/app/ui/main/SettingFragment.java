/*
 * Drives the store settings tab: it shows a horizontal row of team members, a fixed settings grid
 * and a role-dependent operations grid, and routes taps on them to other screens. Presenters fill
 * the view asynchronously through showUserInfo, showMembers and showMemberConfig; the member row
 * is drawn only once both the member array and the user info have arrived. onDateClick builds or
 * refreshes both grid adapters and applies clerk visibility, and both onRoleChanged and loadData
 * call it again. An IM service is bound when the view is created, and role and preference
 * listeners are added in onTimeClick; all three are released in onDestroyView.
 */
package com.melvaren.app.ui.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.callback.UserInfoView;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.app.presenter.IContextPresenter;
import com.melvaren.app.presenter.IUserPresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.ui.MoreOperationActivity;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.ServiceListAdapter;
import com.melvaren.app.ui.account.AccountListActivity;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.app.ui.contacts.ContactsListActivity;
import com.melvaren.app.ui.contacts.RelationshipActivity;
import com.melvaren.app.ui.coupon.CouponListActivity;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.app.ui.devices.PrinterManagerActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.log.MMRLogActivity;
import com.melvaren.app.ui.main.adapter.MemberAdapter;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.role.RoleActivity;
import com.melvaren.app.ui.setting.ReturnReasonActivity;
import com.melvaren.app.ui.shop.SmallShopQrActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.app.ui.store.PhoneQrCodeActivity;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.user.MemberManageActivity;
import com.melvaren.app.ui.user.RegisterGuideActivity;
import com.melvaren.app.ui.user.SettingActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.app.widget.LineGridView;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.IMService;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.listener.RoleChangeListener;
import com.netease.nim.uikit.NimUIKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the click, grid-item, preference-change and role-change listener for its own views, and
 * as the presenter callback target for user, member and member-config results.
 */
public class SettingFragment extends BaseSettingFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, AdapterView.OnItemClickListener, UserInfoView, BookMemberArrayView, MemberConfigView,
        MemberAdapter.MemberClickListener, RoleChangeListener {

    /**
     * 这里定义默认的店铺管理类型
     */
    private static final ServiceListAdapter.ServiceItem[] settingItems = {
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_goods, 26),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_printer, 28),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_checkout, 30),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_role, 34),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.icon_storedvaluecard, 31),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_sku, 29),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_category, 25),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_unit, 27),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_pos, 33),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_warehouse_setting, 32),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_individual, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_return, 0),

    };

    /**
     * 经营类型选择
     */
    private static final ServiceListAdapter.ServiceItem[] storeMenuItems = {
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_book, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_contacts, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_inventory, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_store, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_mmrtb, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_coupon, 0),
            new ServiceListAdapter.ServiceItem("", AppResources.DrawableRes2.mystore_icon_log, 0),

    };

    /**
     * Not assigned in this class; they must be set before loadData or onDateClick runs, because
     * they are dereferenced there without null checks.
     */
    protected IMemberConfigPresenter memberConfigPresenter;
    protected IBookMemberPresenter bookMemberPresenter;
    protected IUserPresenter userPresenter;
    protected IContextPresenter contextPresenter;

    /**
     * Member row views; the adapter is created lazily by refreshMemberList.
     */
    private TextView memberTitleView;
    private TextView moreMemberButton;
    private RecyclerView memberRecyclerView;
    private MemberAdapter memberAdapter;

    /**
     * Settings grid views; the adapter is created on the first onDateClick.
     */
    private TextView moreBaseSettingsButton;
    private LineGridView containerGridView;
    private ServiceListAdapter settingAdapter;

    // 店铺管理版块
    private TextView moreOperateButton;
    /**
     * Operations section views, all hidden by onDateClick when the current role is a clerk.
     */
    private TextView operateTitleView;
    private LineGridView operateGridView;
    private View operateTitleDivider;
    private View operateBottomDivider;
    private ServiceListAdapter operateAdapter;

    /**
     * Both stay null until their presenter callbacks arrive; refreshMemberList does nothing until
     * both are set.
     */
    private BookMember[] bookMembers;
    private UserInfo userInfo;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every reader must
     * check for null.
     */
    private IMService imService;

    /**
     * Bound in createContentView and unbound in onDestroyView, so it lives as long as the
     * fragment's view.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for an in-process binding where the service returns its
            // LocalBinder.
            IMService.LocalBinder binder = (IMService.LocalBinder) service;
            imService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            imService = null;
        }
    };

    /**
     * Builds the operations grid list from the main page type stored for the current book and
     * user. Each item is checked in order: the first item that passes the name test for the
     * current page type is removed and the list is returned at once, so later items are left as
     * they are. Otherwise the first item that passes the chain or non-chain test is rewritten in
     * place, and the loop stops.
     */
    private List<ServiceListAdapter.ServiceItem> buildOperateItems() {
        AccountBooksInfo accountBooksInfo = contextPresenter.getCurBookInfo();

        // Needs a current book; a null book info would fail on the next line.
        String bookId = accountBooksInfo.accountBooksId;
        String userId = contextPresenter.getUserInfo().getUserId();
        int mainPageType = AppPreferences.getMainPageType(bookId, userId);

        // A new ArrayList is needed because the fixed-size list from Arrays.asList throws
        // UnsupportedOperationException on remove. Only the list is new: field writes below change
        // the shared static entries and persist into later calls.
        List<ServiceListAdapter.ServiceItem> items = new ArrayList<>(Arrays.asList(storeMenuItems));
        for (int i = 0; i < items.size(); ++i) {
            ServiceListAdapter.ServiceItem serviceItem = items.get(i);
            if (mainPageType == 0) {
                if (serviceItem.name.equals("")) {
                    // Removing while looping is only safe here because the method returns right
                    // after.
                    items.remove(serviceItem);
                    return items;
                }
            } else {
                if (serviceItem.name.equals("")) {
                    items.remove(serviceItem);
                    return items;
                }
            }
            // Chain books get the member icon with permission 22, and other books get the contacts
            // icon with permission 0; break keeps the rewrite to a single item.
            if (accountBooksInfo.isChain && "".equals(serviceItem.name)) {
                serviceItem.name = "";
                serviceItem.iconRes = AppResources.DrawableRes2.mystore_icon_member;
                serviceItem.permission = 22;
                break;
            } else if (!accountBooksInfo.isChain && "".equals(serviceItem.name)) {
                serviceItem.name = "";
                serviceItem.iconRes = AppResources.DrawableRes2.mystore_icon_contacts;
                serviceItem.permission = 0;
                break;
            }

        }
        return items;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
        // Only finds views and binds the IM service; the adapters and listeners are set up later
        // by onDateClick and onTimeClick.
        View contentView = inflater.inflate(AppResources.LayoutRes.fragment_setting, container, false);

        memberTitleView = (TextView) contentView.findViewById(AppResources.IdRes2.fragment_setting_member_title_tv);
        moreMemberButton = (TextView) contentView.findViewById(AppResources.IdRes2.setting_fragment_more_member_btn);
        memberRecyclerView = (RecyclerView) contentView.findViewById(AppResources.IdRes2.fragment_setting_member_view);

        moreBaseSettingsButton = (TextView) contentView.findViewById(AppResources.IdRes2.setting_fragment_more_base_settings_btn);
        containerGridView = (LineGridView) contentView.findViewById(AppResources.IdRes2.setting_fragment_container_gv);
        // 店铺菜单管理
        moreOperateButton = (TextView) contentView.findViewById(AppResources.IdRes2.setting_fragment_more_operate_btn);
        operateTitleView = (TextView) contentView.findViewById(AppResources.IdRes2.setting_fragment_operate_tv);
        operateTitleDivider = contentView.findViewById(AppResources.IdRes2.settings_operate_title_divider);
        operateGridView = (LineGridView) contentView.findViewById(AppResources.IdRes2.setting_operate_gv);
        operateBottomDivider = contentView.findViewById(AppResources.IdRes2.settings_operate_bottom_divider);
        // Binding is asynchronous, so imService can still be null when the first member tap
        // arrives.
        IMService.bind(getContext(), serviceConnection, Context.BIND_AUTO_CREATE);

        return contentView;
    }

    @Override
    protected void onTipClick(View view) {

        // With a session, the tip opens the upgrade screen; without one, it only shows a toast.
        if (UserManager.getInstance(activity).getCurrentSession() != null) {
            UpgradeProfessionalActivity.start(activity);
        } else {
            ToastUtils.showShortToast(activity, "");
        }

    }

    @Override
    public void onRoleChanged(Role role) {
        // Re-runs onDateClick so clerk visibility and the operations list follow the new role.
        onDateClick();
    }

    @Override
    public void showUserInfo(UserInfo userInfo) {
        dismissProgress();
        // Stored even if members have not arrived yet; refreshMemberList waits for both.
        this.userInfo = userInfo;
        refreshMemberList();
    }

    @Override
    public void setSaveEnabled(Boolean result) {

    }

    @Override
    public void showMemberConfig(boolean isEnable, MMRMemberConfig memberConfig) {
        dismissProgress();

        // endTime is compared with System.currentTimeMillis, so the config counts as active only
        // while its end lies in the future; a null or expired config shows the disabled badge with
        // the upgrade prompt.
        if (memberConfig != null && memberConfig.endTime > System.currentTimeMillis()) {
            Drawable leftDrawable = getResources().getDrawable(AppResources.DrawableRes2.professional_active);
            // Sets the bounds from the drawable's minimum size so it has a non-empty area when
            // placed beside the tip text.
            leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            setTipContent(leftDrawable, "", "");
        } else {

            Drawable leftDrawable = getResources().getDrawable(AppResources.DrawableRes2.professional_disable);
            leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            setTipContent(leftDrawable, "升级到专业版，尊享开店特权。", "");
        }
    }

    @Override
    public void showMembers(BookMember[] bookMembers) {
        dismissProgress();
        // Replaces the whole array, which is also what hasMemberWithoutRole reads.
        this.bookMembers = bookMembers;
        refreshMemberList();
    }

    @Override
    public void onMemberClick(int position) {

        // Users who are not logged in, or whose info has not arrived, are sent to the register
        // guide before anything else.
        if (userInfo == null || !userInfo.isLogin()) {
            RegisterGuideActivity.start(getActivity());
            return;
        }

        // The adapter does not exist until both members and user info have been delivered.
        if (memberAdapter == null) {
            return;
        }

        MemberAdapter.MemberItem memberItem = memberAdapter.getMember(position);

        // The add-member tile opens the QR code screen with mode 1; onQrCodeClick uses mode 2 for
        // the same screen.
        if (memberItem.avatarRes == AppResources.DrawableRes2.btn_add_member) {
            String shopName = getDisplayName();
            PhoneQrCodeActivity.startPhoneQrCode(getContext(), shopName, 1);
        } else if ("".equals(memberItem.name)) {
            MemberActivity.startMemberActivity(getActivity(), memberItem.userId);
        } else {
            // 跳转到和该团队成员聊天的聊天界面
            // 只有成功登录过的用户才能出现该聊天界面
            String accId = "";
            // If the service is not bound yet, accId stays empty and the tap falls through to the
            // member screen.
            if (imService != null) {
                accId = imService.getMemberKey(memberItem.userId);
            }
            // Chat opens only with a network and a non-empty key; otherwise the member detail
            // screen opens and a failure toast is shown.
            if (NetworkUtils.isNetworkAvailable(getContext()) && StringUtils.isNotEmpty(accId)) {
                NimUIKit.startP2PSession(getActivity(), accId);
            } else {
                // 如果网络异常不能使用网易云信或者服务器没有正确对应则不能出现网易云信聊天界面
                MemberActivity.startMemberActivity(getActivity(), memberItem.userId);
                ToastUtils.showShortToast(getContext(), "启动聊天失败," + "请确认网络连接是否正常.");
            }
        }
    }

    @Override
    protected void loadData() {
        onAmountClick();
        super.loadData();
        onDateClick();
        bookMemberPresenter.loadAllBookMember();
        userPresenter.loadUserInfo();
        memberConfigPresenter.startGetMemberConfig();
    }

    @Override
    public void dismissLoading() {
    }

    /**
     * Applies clerk visibility, then creates each grid adapter on the first call and refreshes it
     * on later calls.
     */
    @Override
    protected void onDateClick() {
        super.onDateClick();
        // 初始化“经营”版块
        if (!RolePermissions.isClerk()) {
            operateTitleView.setVisibility(View.VISIBLE);
            operateTitleDivider.setVisibility(View.VISIBLE);
            operateGridView.setVisibility(View.VISIBLE);
            operateBottomDivider.setVisibility(View.VISIBLE);

            moreMemberButton.setVisibility(View.VISIBLE);
            moreBaseSettingsButton.setVisibility(View.VISIBLE);
            moreOperateButton.setVisibility(View.VISIBLE);
        } else {
            operateTitleView.setVisibility(View.GONE);
            operateTitleDivider.setVisibility(View.GONE);
            operateGridView.setVisibility(View.GONE);
            // INVISIBLE, unlike the GONE used for the other views, keeps the bottom divider's
            // space in the layout.
            operateBottomDivider.setVisibility(View.INVISIBLE);

            moreMemberButton.setVisibility(View.GONE);
            moreBaseSettingsButton.setVisibility(View.GONE);
            moreOperateButton.setVisibility(View.GONE);
        }
        // The settings list never changes, so later calls only notify the adapter.
        if (settingAdapter == null) {
            settingAdapter = new ServiceListAdapter(activity);
            settingAdapter.setMaxCount(4);
            settingAdapter.setServiceItems(Arrays.asList(settingItems));
            containerGridView.setAdapter(settingAdapter);
        } else {
            settingAdapter.notifyDataSetChanged();
        }

        // The operations list depends on the main page type and the chain flag, so it is rebuilt
        // on every call.
        if (operateAdapter == null) {
            operateAdapter = new ServiceListAdapter(activity);
            operateAdapter.setMaxCount(4);
            operateAdapter.setServiceItems(buildOperateItems());
            operateGridView.setAdapter(operateAdapter);
        } else {
            operateAdapter.setServiceItems(buildOperateItems());
            operateAdapter.notifyDataSetChanged();
        }

        // A new horizontal layout manager is attached on every call, replacing the previous one.
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void onTimeClick() {
        super.onTimeClick();
        moreMemberButton.setOnClickListener(this);
        moreBaseSettingsButton.setOnClickListener(this);
        moreOperateButton.setOnClickListener(this);
        moreMemberButton.setOnTouchListener(new TouchFeedbackListener());
        moreBaseSettingsButton.setOnTouchListener(new TouchFeedbackListener());
        moreOperateButton.setOnTouchListener(new TouchFeedbackListener());
        containerGridView.setOnItemClickListener(this);
        operateGridView.setOnItemClickListener(this);
        RolePermissions.addRoleListener(this);
        AppPreferences.registerListener(this);
    }

    @Override
    protected void onSettingClick() {
        // Passes the hasMemberWithoutRole result, which is false until members have loaded.
        SettingActivity.start(activity, hasMemberWithoutRole());
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only the three "more" button ids are handled
        // here.
        super.onClick(v);

        int id = v.getId();
        if (id == AppResources.IdRes2.setting_fragment_more_member_btn) {
            MemberManageActivity.start(activity);
        } else if (id == AppResources.IdRes2.setting_fragment_more_base_settings_btn) {
            MoreSettingActivity.start(activity, hasMemberWithoutRole());
        } else if (id == AppResources.IdRes2.setting_fragment_more_operate_btn) {
            MoreOperationActivity.start(activity, hasMemberWithoutRole());
        }
    }

    @Override
    public void onDestroyView() {
        // The service and both listeners are released before the base teardown, so no callback
        // reaches views that are being destroyed.
        IMService.unbind(getContext(), serviceConnection);
        RolePermissions.removeRoleListener(this);
        AppPreferences.unregisterListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Progress is dismissed before reset so that no dialog outlives the attachment.
        dismissProgress();
        reset();
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String name;

        ServiceListAdapter.ServiceItem item;
        // Only the settings grid id picks settingAdapter; taps from any other grid read
        // operateAdapter.
        if (parent.getId() == AppResources.IdRes2.setting_fragment_container_gv) {
            item = settingAdapter.getServiceItem(position);
            name = item.name;
        } else {
            item = operateAdapter.getServiceItem(position);
            name = item.name;
        }

        // Dispatches on the item's display name; a name with no matching case does nothing, and a
        // null name would throw NullPointerException in a String switch.
        switch (name) {
            case "个性化":
                PersonalSettingActivity.start(activity);
                break;
            case "库存":
                InventoryActivity.start(activity);
                break;
            case "打印机":
                PrinterManagerActivity.start(activity);
                break;
            case "账本":
                AccountListActivity.start(activity);
                break;
            case "通讯录":
                ContactsListActivity.launch(activity);
                break;
            case "会员":
                RelationshipActivity.start(activity);
                break;
            case "小麦铺":
                SmallShopQrActivity.launch(activity);
                break;
            case "商品":
                ProductListActivity.start(activity);
                break;
            case "收银设备":
                CashRegisterManagerActivity.start(activity);
                break;
            case "硬件购买":
                // Opens the URL from the string resource with ACTION_VIEW, leaving the choice of
                // handling app to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources.StringRes
                        .hardware_taobao_url)));
                startActivity(intent);
                break;
            case "退单":
                ReturnReasonActivity.start(activity);
                break;
            case "卡券":

                // Coupons and roles open only when hasMemberWithoutRole is true; otherwise,
                // including before members load, the upgrade screen opens.
                if (hasMemberWithoutRole()) {
                    CouponListActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }

                break;
            case "操作日志":
                MMRLogActivity.start(activity);
                break;
            case "结算":
                OnlinePayWayListActivity.start(activity);
                break;
            case "角色":

                if (hasMemberWithoutRole()) {
                    RoleActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }

                break;
            case "储值卡":
                StoredCardDiscountActivity.start(activity);
                break;
            case "规格":
                SkuTypeListActivity.start(activity);
                break;
            case "类型":
                CategoryListActivity.start(activity);
                break;
            case "单位":
                UnitListActivity.start(activity);
                break;
            case "仓库":
                WarehouseListActivity.start(activity);
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Main page type keys are checked by prefix, so a change for any book or user pair
        // rebuilds the operations list. This relies on operateAdapter already having been created
        // by onDateClick.
        if (key.startsWith("mainPageType")) {
            operateAdapter.setServiceItems(buildOperateItems());
            operateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onQrCodeClick() {
        // Uses mode 2 for the QR screen, unlike the mode 1 used by the add-member tile.
        String shopName = getDisplayName();
        PhoneQrCodeActivity.startPhoneQrCode(getContext(), shopName, 2);
    }

    /**
     * Runs after each of the two callbacks but only draws once both data sets are present. For
     * example, if members arrive first, the call returns early, and the later showUserInfo draws
     * the row.
     */
    private void refreshMemberList() {
        if (bookMembers == null || userInfo == null) {
            return;
        }
        dismissProgress();

        if (bookMembers.length == 0) {
            // An empty member array gets a separate title; otherwise the count is formatted into
            // the title.
            memberTitleView.setText("");
        } else {
            memberTitleView.setText(String.format("", bookMembers.length));
        }
        List<MemberAdapter.MemberItem> items = MemberAdapter.MemberItem.buildMemberList(getContext(), bookMembers,
                userInfo);
        // The adapter is created once with this fragment as click listener; later calls replace
        // its items.
        if (memberAdapter == null) {
            memberAdapter = new MemberAdapter(getActivity(), items);
            memberAdapter.setClickListener(this);
            memberRecyclerView.setAdapter(memberAdapter);
        } else {
            memberAdapter.replaceMembers(items);
        }
    }

    /**
     * Returns true as soon as one member's roleUUID equals the compared literal. With a null
     * array, for example before showMembers runs, it returns false.
     */
    private boolean hasMemberWithoutRole() {
        boolean hasMemberWithoutRole = false;

        if (this.bookMembers != null) {
            for (BookMember member : bookMembers) {
                if ("".equals(member.roleUUID)) {
                    hasMemberWithoutRole = true;
                    break;
                }
            }
        }

        return hasMemberWithoutRole;
    }

}
