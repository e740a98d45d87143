/*
 * Drives the home screen header: a title bar with avatar, store name, scan and add buttons, a
 * draggable drawer that pages through the user's account books eight per grid page, and a child
 * content panel below. loadData asks the presenters for the book list and user info, and the
 * answers come back through the view callbacks. showAccountBookList builds the store entries,
 * rebuilds the drawer pager and dots, points DevicePrintManager at the selected book and loads
 * printers, after which showPrinters may auto-connect once. A book switch starts from a grid
 * click, goes through the presenter and returns as a local broadcast that re-selects the entry and
 * repeats the printer setup. Views are bound in onCreateView and configured in onActivityCreated,
 * so those run before any callback touches them.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.bean.StoreBean;
import com.melvaren.app.callback.ReloadView;
import com.melvaren.app.callback.StatusResultView;
import com.melvaren.app.callback.UserInfoView;
import com.melvaren.app.callback.book.AccountBookListView;
import com.melvaren.app.view.pay.PayView;
import com.melvaren.app.callback.printer.PrinterListView;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.resource.common.AppResources;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IAutoConnectPrinterPresenter;
import com.melvaren.app.presenter.IContextPresenter;
import com.melvaren.app.presenter.IQrCodePresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.presenter.IUserPresenter;
import com.melvaren.app.presenter.accountbook.IAccountBookPresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.service.MMRHandlePushMsgService;
import com.melvaren.app.service.SoundPlayService;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.app.ui.account.AddOtherCashBalanceActivity;
import com.melvaren.app.ui.devices.PrinterManagerActivity;
import com.melvaren.app.ui.guidepage.ChooseRoleActivity;
import com.melvaren.app.ui.loginsplash.LoginSplashActivity;
import com.melvaren.app.ui.main.adapter.StoreGridAdapter;
import com.melvaren.app.ui.main.adapter.ViewPagerAdapter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.user.LoginActivity;
import com.melvaren.app.ui.user.MMRSrvWindowActivity;
import com.melvaren.app.ui.user.MeActivity;
import com.melvaren.app.ui.user.RegisterGuideActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.PrinterConnectingDialog;
import com.melvaren.app.widget.draggable.DraggableRelativeLayout;
import com.melvaren.app.widget.popup.CommunicationPopupWindow;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.UserService;
import com.melvaren.useragent.result.LoginResult;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 应用主页Fragment, 包含标题栏和小店切换抽屉.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener, StatusResultView, AccountBookListView,
        UserInfoView, ReloadView, PrinterListView, PayView {

    /**
     * Set only when the user starts a sync from the add menu; showErrorCode shows its toasts only
     * while this is true and clears it afterwards, so error codes from other flows stay silent.
     */
    private boolean isSyncing = false;

    /**
     * Starts true and is cleared on the first showPrinters call, so automatic printer connection
     * is tried at most once per fragment instance. If the preference is off at that first call, it
     * stays cleared even if the preference is turned on later.
     */
    private boolean autoConnectPending = true;

    protected IAccountBookPresenter accountBookPresenter;
    protected IUserPresenter userPresenter;
    protected IQrCodePresenter qrCodePresenter;
    protected ISyncPresenter syncPresenter;
    protected IPrinterPresenter printerPresenter;

    // 打印机
    protected IAutoConnectPrinterPresenter autoConnectPresenter;
    protected IContextPresenter contextPresenter;

    private RelativeLayout headerLayout;
    private DraggableRelativeLayout draggableLayout;
    private ViewPager headerViewPager;
    private LinearLayout dotLayout;
    private RoundedImageView avatarView;
    private TextView storeNameView;
    private ImageView scanView;
    private ImageView addView;
    private View titleView;

    // 内容面板的fragment
    private BaseFragment contentFragment;
    /**
     * Null until showPrinters first delivers a list; the add menu's printer item checks for null
     * and shows a "still loading" toast instead of connecting.
     */
    private List<PrinterInfo> printerInfos;

    private CommunicationPopupWindow popupMenu;

    /**
     * Kept so initDots can unregister the previous listener before adding a new one; without this,
     * every pager rebuild would stack another listener on headerViewPager.
     */
    private ViewPager.OnPageChangeListener dotPageChangeListener;

    /**
     * Built by showAccountBooks; the add-store tile is always the last entry, so sizes and page
     * counts below include it.
     */
    private List<StoreBean> storeBeans;
    /**
     * pageCount and currentPage are derived in computePages from the size of storeBeans and from
     * selectedIndex; currentPage is then also updated by the dot listener as the user swipes.
     */
    private int pageCount = 0;
    private int currentPage = 0;
    /**
     * Position of the current book within storeBeans, not within the raw book list, because
     * system-initialised books are skipped when the entries are built.
     */
    private int selectedIndex = 0;
    private LayoutInflater layoutInflater;

    /**
     * Shared by the sync, QR-code and book-switch flows; code that shows a new dialog dismisses
     * the old one first, and the result callbacks dismiss it.
     */
    private Dialog progressDialog = null;

    /**
     * Created lazily on the first connection attempt and reused afterwards; showSuccess reports on
     * this same instance.
     */
    private PrinterConnectingDialog connectingDialog = null;

    /**
     * Makes the store-switch sound in showAccountBookList play only on the first book list
     * delivered, not on later reloads.
     */
    private boolean firstLoad = true;

    /**
     * Reads the header's existing layout params and sets their height to the pixel size of the
     * given dimension resource, so the header grows with the number of store rows shown.
     */
    private void setHeaderHeight(int dimenId) {
        ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(dimenId);
        headerLayout.setLayoutParams(layoutParams);
    }

    /**
     * 获取店铺展示图片.
     *
     * @param index 序号
     * @return 图片id
     */
    private int getStoreImage(int index) {
        int id;
        // The picture cycles through five images by position; for example index 7 gives 7 % 5 = 2,
        // which is img_store_3. For the non-negative indexes passed here the default branch is
        // never reached.
        switch (index % 5) {
            case 0:
                id = AppResources.DrawableRes2.img_store_1;
                break;
            case 1:
                id = AppResources.DrawableRes2.img_store_2;
                break;
            case 2:
                id = AppResources.DrawableRes2.img_store_3;
                break;
            case 3:
                id = AppResources.DrawableRes2.img_store_4;
                break;
            case 4:
                id = AppResources.DrawableRes2.img_store_5;
                break;
            default:
                id = AppResources.DrawableRes2.img_store_1;
                break;
        }
        return id;
    }

    /**
     * 初始化账簿数据
     *
     * @param res          当前选中的账簿id
     * @param accountBooks books
     */
    private void showAccountBooks(String res, List<AccountBooksInfo> accountBooks) {
        // The store button starts GONE (see initViews), and onClick uses its visibility to decide
        // between logged-in actions and the login or register flows, so showing it here enables
        // those actions.
        storeNameView.setVisibility(View.VISIBLE);

        int size = accountBooks.size();
        ArrayList<StoreBean> storeBeansList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            AccountBooksInfo accountBooksInfo = accountBooks.get(i);
            BookInfo bookInfo = accountBooksInfo.getBookInfo();
            if (bookInfo != null) {
                // 跳过系统注册时初始化的账簿
                if ("系统注册初始化001".equals(bookInfo.getBookType())) {
                    continue;
                }
            }

            String accountBookName = accountBooksInfo.getAccountBookName();

            // The image uses i, the position in the raw book list, so a skipped system book still
            // advances the five-image cycle.
            StoreBean storeBean = new StoreBean(accountBookName, getStoreImage(i));
            storeBean.setId(accountBooksInfo.getAccountBooksId());
            boolean enable = accountBooksInfo.getStatus() == AccountBooksInfo.STATUS_CONNECTED;
            storeBean.setEnable(enable);
            storeBeansList.add(storeBean);
            // If no book's id matches res, selectedIndex keeps the value it had before this call.
            if (res.equals(accountBooksInfo.getAccountBooksId())) {
                selectedIndex = storeBeansList.size() - 1;
            }
        }
        // The add-store tile goes last; its click is recognised by its empty id in the grid click
        // handler.
        storeBeansList.add(new StoreBean("新增小店", AppResources.DrawableRes2.btn_join_store));
        storeBeans = storeBeansList;

        // The drawer and pager are set up only after storeBeans is replaced, because computePages
        // and the grid adapters read that field.
        setupDraggable();
        setupStorePager();

        String storeName = storeBeansList.get(selectedIndex).getName();
        storeNameView.setText(storeName);
        if (DeviceTypeChecker.isTypeTwo()) {
            storeNameView.setCompoundDrawables(null, null, null, null);
        }
        // The print manager is re-initialised with the selected book id and shop name before
        // printers and templates are reloaded, so those loads apply to the current book.
        DevicePrintManager devicePrintManager = DevicePrintManager.getInstance();
        devicePrintManager.init(getContext(), res);
        devicePrintManager.setShopName(storeName);

        printerPresenter.loadPrinters();
        printerPresenter.loadTemplates();
    }

    /**
     * 自动连接打印机.
     */
    private void autoConnectPrinters(List<PrinterInfo> printerInfos) {
        // Result code -1 shows the "no printer configured" toast and 0 shows "already connected";
        // any other value means connection is in progress and the connecting dialog is shown.
        int res = autoConnectPresenter.autoConnect(printerInfos);
        if (res == -1) {
            ToastUtils.showShortToast(activity, "没有设置的打印机");
        } else if (res == 0) {
            ToastUtils.showShortToast(activity, "打印机已连接");
        } else {
            if (connectingDialog == null) {
                connectingDialog = new PrinterConnectingDialog(activity);
            }
            // isAdded prevents showing the same dialog fragment a second time when the user taps
            // the menu item again while it is already on screen.
            if (!connectingDialog.isAdded()) {
                connectingDialog.show(activity.getFragmentManager(), "ConnectingDialog");
            }
        }
    }

    /**
     * 配置内容面板
     */
    private void setupContentFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // 判断主页是哪种类型
        String accountBookId = contextPresenter.getCurBookInfo().accountBooksId;
        String userId = contextPresenter.getUserInfo().getUserId();
        if (AppPreferences.isMainPageType(accountBookId, userId)) {
            contentFragment = new BossMainFragment();
        } else {
            contentFragment = new ShopHomeFragment();
        }
        transaction.replace(AppResources.IdRes2.fragment_main_content, contentFragment);
        // commitAllowingStateLoss does not throw if the host state has already been saved, which
        // can happen because this runs from loadData rather than from a fixed lifecycle step.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 初始化相关内容.
     */
    private void initViews() {
        // 设置头像图片边框
        setupAvatarBorder();

        // The scan button's visibility comes from a boolean resource, so it can be configured per
        // build or device.
        boolean isShow = getResources().getBoolean(AppResources.bool.main_title_scan_visible);
        scanView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        // 初始化+号按钮弹出的菜单
        initMenuPopup();
        // 抽屉默认不可拖动
        draggableLayout.setScrollable(false);
        // 小店按钮默认隐藏
        storeNameView.setVisibility(View.GONE);
    }

    /**
     * 设置头像图片边框.
     */
    private void setupAvatarBorder() {
        avatarView.setBorderColor(getResources().getColor(AppResources.color.white));
        avatarView.setBorderWidth(AppResources.dimen.ring_stroke_width);
        avatarView.setCornerRadius(100.0F);
    }

    /**
     * 初始化+号按钮弹出的菜单.
     */
    private void initMenuPopup() {
        List<String> stringList = new ArrayList<>();
        // Labels and icons are paired by position, so the two lists must stay in the same order;
        // the click handler below matches the selected item by its label text.
        Collections.addAll(stringList, "店铺服务", "数据同步", "记  一  笔", "打印连接");

        List<Drawable> itemIcons = new ArrayList<>();
        Collections.addAll(itemIcons, ContextCompat.getDrawable(activity, AppResources.DrawableRes2.
                        ic_homepage_add_service),
                ContextCompat.getDrawable(activity, AppResources.DrawableRes2.ic_homepage_add_synchronization),
                ContextCompat.getDrawable(activity, AppResources.DrawableRes2.ic_homepage_add_account),
                ContextCompat.getDrawable(activity, AppResources.DrawableRes2.ic_homepage_add_copy));
        popupMenu = new CommunicationPopupWindow(activity, itemIcons, stringList, false);
        popupMenu.setItemSelectListener((position, content) -> {
            // 点击菜单
            if ("店铺服务".equalsIgnoreCase(content)) {
                MMRSrvWindowActivity.start(activity);
            } else if ("数据同步".equalsIgnoreCase(content)) {
                // Any earlier dialog is dismissed before the blocking sync dialog is shown, and
                // isSyncing is set so showErrorCode reports the sync outcome.
                DialogUtils.dismissDialog(progressDialog);
                progressDialog = LoadingDialogHelper.showLoadingDialog(getContext(), "同步中...");
                progressDialog.setCancelable(false);
                isSyncing = true;
                syncPresenter.startSync();
            } else if ("记  一  笔".equalsIgnoreCase(content)) {
                AddOtherCashBalanceActivity.start(activity);
            } else if ("打印连接".equals(content)) {
                if (printerInfos == null) {
                    ToastUtils.showShortToast(activity, "正在获取打印机设置信息");
                } else {
                    autoConnectPrinters(printerInfos);
                }
            }
            // Returning true reports the selection as handled for every menu item.
            return true;
        });
    }

    /**
     * 初始化并设置抽屉.
     */
    private void setupDraggable() {
        // 初始化小店按钮, 根据配置进行显示状态设置
        boolean btnShow = getResources().getBoolean(AppResources.bool.main_account_book_list_visible);
        // When the resource flag is off, the store button's click is removed and the drawer cannot
        // be dragged, so the store list cannot be opened.
        if (!btnShow) {
            // 小店按钮点击不响应
            storeNameView.setOnClickListener(null);
        }
        draggableLayout.setScrollable(btnShow);

        // 重新测量小店选择列表的高度
        draggableLayout.requestHeightMeasure();

        // 抽屉拖动时的监听器
        draggableLayout.setOnDraggedListener(storeNameView::setSelected);

        // 触摸滑动选项卡时, 抽屉不消费掉事件
        headerViewPager.setOnTouchListener((v, event) -> {
            // The drawer may scroll only once the finger lifts; while a swipe on the pager is in
            // progress it is locked, so horizontal paging is not taken by the drawer. Returning
            // false lets the pager still handle the touch.
            draggableLayout.setScrollable(event.getAction() == MotionEvent.ACTION_UP);
            return false;
        });
    }

    /**
     * 小店列表逻辑
     */
    private void setupStorePager() {

        // Must run before the loop because pageCount decides how many grid pages are inflated and
        // currentPage decides which page is shown first.
        computePages();

        List<View> listViews = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = (GridView) layoutInflater.inflate(AppResources.LayoutRes.store_gridview,
                    headerViewPager, false);
            // Each page gets the full store list plus its page index and a page size of 8,
            // matching the eight-per-page split in computePages.
            StoreGridAdapter adapter = new StoreGridAdapter(getActivity(), storeBeans, i, 8);
            adapter.setSelectedIndex(selectedIndex);
            gridView.setAdapter(adapter);
            listViews.add(gridView);
            gridView.setOnItemClickListener((parent, view, position, id) -> {
                StoreBean storeBean = (StoreBean) parent.getItemAtPosition(position);
                if (!storeBean.isEnable()) {
                    ToastUtils.showShortToast(getContext(), "您暂时无法切换至此店铺,请咨询店长");
                } else {
                    // An empty id marks the add-store tile, which opens the role chooser instead
                    // of switching books.
                    if (TextUtils.isEmpty(storeBean.getId())) {
                        // 跳转至新建小店页面
                        ChooseRoleActivity.start(getContext());
                    } else {
                        // 点击某个账簿
                        draggableLayout.setOpened(false);
                        storeNameView.setSelected(false);
                        // The drawer is closed first, and the switch waits until the move listener
                        // reports that dragging has stopped. The listener removes itself so it
                        // runs once, and the store button stays disabled until the switch
                        // broadcast re-enables it.
                        draggableLayout.setOnMoveListener(isDragging -> {
                            if (!isDragging) {
                                // 禁止点击小店
                                storeNameView.setEnabled(false);
                                draggableLayout.setOnMoveListener(null);

                                if (accountBookPresenter != null) {
                                    final String accountBookId = storeBean.getId();

                                    // 切换账簿
                                    FragmentActivity activity = getActivity();
                                    // The hosting activity is told about the target book before
                                    // the presenter switches, but only if it implements
                                    // OnAccountBookSwitchListener.
                                    if (activity != null && activity instanceof OnAccountBookSwitchListener) {
                                        ((OnAccountBookSwitchListener) activity)
                                                .onAccountBookSwitched(accountBookId);
                                    }
                                    accountBookPresenter.switchAccountBook(accountBookId);
                                }
                            }
                        });
                    }
                }
            });
        }
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(listViews);
        headerViewPager.setAdapter(pagerAdapter);
        // Opens the pager on the page that holds the selected store, as computed by computePages.
        headerViewPager.setCurrentItem(currentPage);

        // 初始化页码指示点
        initDots();

        if (storeBeans != null && storeBeans.size() > 0) {
            if (dotLayout != null) {
                // Eight entries fit on one page, so the dots are hidden when there is only a
                // single page.
                if (storeBeans.size() <= 8) {
                    //小于等于8个 不显示dot
                    dotLayout.setVisibility(View.GONE);
                } else {
                    dotLayout.setVisibility(View.VISIBLE);
                }
            }
            // Header height steps with the entry count including the add tile: up to 4 entries
            // (one row) uses the smallest height, 5 to 8 the middle one, and more than 8 the
            // largest.
            if (storeBeans.size() <= 4) {
                setHeaderHeight(AppResources.dimen.height_x_x_xlarge);
            } else if (storeBeans.size() >= 4 && storeBeans.size() <= 8) {
                setHeaderHeight(AppResources.dimen.height_8x_large);
            } else {
                setHeaderHeight(AppResources.dimen.height_9x_large);
            }
        }
    }

    /**
     * 计算小店列表的页数及当前页.
     */
    private void computePages() {
        // 每页显示8个小店
        pageCount = storeBeans.size() % 8 > 0 ? storeBeans.size() / 8 + 1 : storeBeans.size() / 8;
        // pageCount is the size divided by 8, rounded up; for example 9 entries give 9 % 8 = 1 >
        // 0, so 9 / 8 + 1 = 2 pages, and selectedIndex 8 gives currentPage 8 / 8 = 1. A
        // selectedIndex of -1 falls back to page 0.
        currentPage = selectedIndex == -1 ? 0 : selectedIndex / 8;
    }

    /**
     * 配置点击事件.
     */
    private void setClickListeners() {
        avatarView.setOnClickListener(this);
        storeNameView.setOnClickListener(this);
        scanView.setOnClickListener(this);
        addView.setOnClickListener(this);
    }

    /**
     * 显示+号按钮的点击菜单.
     */
    private void showAddMenu() {
        // Offset from the left edge is screen width minus popup width minus 5dp, placing the popup
        // against the right edge; for example a 1080px screen, a 400px popup and 5dp at density 3
        // (15px) give 665px.
        int otherWidth = ScreenUtils.getScreenWidth((Context) activity) - popupMenu.getContentWidth()
                - DensityUtils.dip2px(activity, 5.0F);
        popupMenu.showAt(titleView, otherWidth, 0);
    }

    @Override
    public String getPageName() {
        return "";
    }

    @Override
    public void showErrorCode(int type, String defaultError) {
        DialogUtils.dismissDialog(progressDialog);
        // Error codes are ignored unless a user-started sync is in progress; code 3 shows the
        // success toast and all four cases end the sync state.
        if (isSyncing) {
            switch (type) {
                case 0:
                    ToastUtils.showShortToast(getContext(), "同步异常，请重新登录");
                    break;
                case 1:
                    ToastUtils.showShortToastById(getContext(), AppResources.StringRes.refresh_failed_no_internet);
                    break;
                case 2:
                    ToastUtils.showShortToast(getContext(), "同步失败:" + defaultError);
                    break;
                case 3:
                    ToastUtils.showShortToast(activity, "同步成功");
                    break;
                default:
                    break;
            }
            isSyncing = false;
        }
    }

    @Override
    protected void onLocalBroadcast(Intent intent) {
        super.onLocalBroadcast(intent);

        final String action = intent.getAction();
        // Result of a switch started from the store grid; the store button is re-enabled here
        // whether the switch succeeded or failed.
        if ("action.switchAccountBook".equals(action)) {
            storeNameView.setEnabled(true);
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (result) {
                String accountBookId = intent.getStringExtra("extra.accountBookId");
                // 为推送服务设置当前账簿
                if (DeviceTypeChecker.isTypeOne() || DeviceTypeChecker.isTypeTwo()) {
                    MMRHandlePushMsgService.startSetAccount(getContext(), accountBookId);
                }
                // On success, the matching entry becomes selected and the pager, print manager,
                // printers and templates are rebuilt the same way showAccountBooks does, then the
                // loop stops at the first match.
                if (storeBeans != null && storeBeans.size() > 0) {
                    int size = storeBeans.size();
                    for (int i = 0; i < size; i++) {
                        StoreBean storeBean = storeBeans.get(i);
                        if (storeBean.getId().equals(accountBookId)) {
                            storeNameView.setText(storeBean.getName());
                            selectedIndex = i;
                            setupStorePager();
                            DevicePrintManager devicePrintManager = DevicePrintManager.getInstance();
                            devicePrintManager.init(getContext(), accountBookId);
                            devicePrintManager.setShopName(storeBean.getName());
                            printerPresenter.loadPrinters();
                            printerPresenter.loadTemplates();
                            // 根据配置判断是否播放换店音效
                            if (AppPreferences.isPlaySwitchStoreSound()) {
                                SoundPlayService.playSound(getContext(), 1);
                            }
                            break;
                        }
                    }
                }
            } else {
                // On failure the description carried in the broadcast is shown as a long toast and
                // the current selection is left as it was.
                String resultDes = intent.getStringExtra("extra.resultDescription");
                ToastUtils.showLongToast(activity, resultDes);
            }
            DialogUtils.dismissDialog(progressDialog);
        } else if ("action.login".equals(action)) {
            LoginResult loginResult = (LoginResult) intent.getParcelableExtra("extra.loginResult");
            // User info is requested only for a successful login while the network is available.
            if (loginResult != null && loginResult.isSuccess() && NetworkUtils.isNetworkAvailable(getActivity())) {
                // 登录成功且网络可用时获取用户信息
                UserService.startRequestUserInfo(getActivity());
            }
            DialogUtils.dismissDialog(progressDialog);
        }
    }

    @Override
    public void showUserInfo(UserInfo userInfo) {
        String faceUrl = userInfo.getAvatarUrl();

        if (!TextUtils.isEmpty(faceUrl)) {
            // A non-empty avatar URL is mapped to a local drawable resource through AvatarUtils
            // rather than being loaded from the network.
            int avatarRes = AvatarUtils.getAvatarResId(getContext(), faceUrl);
            avatarView.setImageResource(avatarRes);
        } else {
            avatarView.setImageResource(AppResources.DrawableRes2.avatar_default);
        }
    }

    @Override
    public void showTip(String content) {
        DialogUtils.dismissDialog(progressDialog);
        // A scanned code is opened in the in-app web view only when it is an http or https URL;
        // anything else shows the "invalid QR code" toast.
        if (URLUtil.isNetworkUrl(content)) {
            WebViewActivity.startWithUrl(getContext(), content);
        } else {
            ToastUtils.showShortToast(getContext(), "二维码有误,请重新扫描");
        }
    }

    @Override
    public void showAccountBookList(String lastSeletedAccountBookId, List<AccountBooksInfo> list) {
        // Nothing is rebuilt when there is no remembered book id or the list is empty, so the
        // store button stays hidden in that case.
        if (TextUtils.isEmpty(lastSeletedAccountBookId) || list.isEmpty()) {
            return;
        }

        // 为推送服务设置当前账簿
        if (DeviceTypeChecker.isTypeOne() || DeviceTypeChecker.isTypeTwo()) {
            MMRHandlePushMsgService.startSetAccount(getContext(), lastSeletedAccountBookId);
        }

        showAccountBooks(lastSeletedAccountBookId, list);
        // 设置头像图片边框
        setupAvatarBorder();

        if (firstLoad) {
            if (AppPreferences.isPlaySwitchStoreSound()) {
                SoundPlayService.playSound(getContext(), 1);
            }
            firstLoad = false;
        }
    }

    @Override
    public void showPrinters(List<PrinterInfo> printerInfos) {
        // Cached for the add menu's manual connect item, which reuses this list.
        this.printerInfos = printerInfos;
        boolean isKeyAutoConnectPrinter = AppPreferences.isKeyAutoConnectPrinter();
        if (!isKeyAutoConnectPrinter) {
            autoConnectPending = false;
        } else {
            // Auto-connect runs only when the preference is on and no earlier printer list has
            // been delivered to this fragment.
            if (autoConnectPending) {
                autoConnectPending = false;
                autoConnectPrinters(printerInfos);
            }
        }
    }

    @Override
    public void showMessage(String content) {
        DialogUtils.dismissDialog(progressDialog);
        // Dismisses the loading dialog and opens the printer manager, passing the message content
        // through.
        PrinterManagerActivity.start(getContext(), content);
    }

    @Override
    public void showResult(boolean result, String des) {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(getContext(), des);
    }

    @Override
    public void showStatus(boolean result, String des) {
        ToastUtils.showShortToast(activity, des);
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    public void showError(boolean result, String des) {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(getContext(), des);
    }

    @Override
    public void showSuccess() {
        // The dialog exists only if autoConnectPrinters has shown it; otherwise the success report
        // is dropped.
        if (connectingDialog != null) {
            connectingDialog.showConnectedResult();
        }
    }

    @Override
    public void showFailure() {
    }

    @Override
    protected String[] getLocalBroadcastActions() {
        // Keeps the actions the base class listens for and adds the login and book-switch actions
        // handled in onLocalBroadcast.
        List<String> list = Arrays.asList(super.getLocalBroadcastActions());
        List<String> result = new ArrayList<String>();
        result.addAll(list);
        result.add("action.login");
        result.add("action.switchAccountBook");
        return result.toArray(new String[1]);
    }

    @Override
    protected void loadData() {
        // Both loads report back through showAccountBookList and showUserInfo.
        accountBookPresenter.loadAccountBookList();
        userPresenter.loadUserInfo();
        // 加载内容面板
        setupContentFragment();
        // lazyLoad is called straight after the transaction is committed, on the instance that was
        // just created.
        contentFragment.lazyLoad();
    }

    @Override
    public void dismissLoading() {
        // A boolean resource decides whether the push service's account is reset before the user
        // is sent to the login splash and this screen is finished.
        if (getResources().getBoolean(AppResources.bool.xiao_mi_set_account)) {
            MMRHandlePushMsgService.startSetAccount(getContext(), "");
        }
        LoginSplashActivity.start(activity);
        finish();
    }

    @Override
    public void reset() {
        // Loaders and the content panel are released only when the fragment has loaded, since
        // contentFragment is assigned in loadData.
        if (isLoaded()) {
            // 释放数据
            accountBookPresenter.destroyLoader();
            userPresenter.destroyLoader();
            contentFragment.reset();
        }
        super.reset();
    }

    @Override
    public void onDateClick() {
        DialogUtils.dismissDialog(progressDialog);
        ToastUtils.showShortToast(getContext(), "请切换至您自己的店铺进行授权");
    }

    public void initDots() {
        if (pageCount > 0) {
            // Dots are rebuilt on every call, one per page, and the dot for currentPage is drawn
            // highlighted.
            dotLayout.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                dotLayout.addView(LayoutInflater.from(activity).inflate(AppResources.
                        LayoutRes.product_vp_dot, dotLayout, false));
            }
            View dot = dotLayout.getChildAt(currentPage);
            dot.findViewById(AppResources.IdRes2.v_dot).
                    setBackgroundResource(AppResources.DrawableRes2.shape_circle_gray_deep);

            if (dotPageChangeListener != null) {
                headerViewPager.removeOnPageChangeListener(dotPageChangeListener);
            }
            dotPageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Un-highlights the dot of the previously tracked page, highlights the new
                    // one, then stores the new position so the next change knows which dot to
                    // reset.
                    View dots = dotLayout.getChildAt(currentPage);
                    dots.findViewById(AppResources.IdRes2.v_dot)
                            .setBackgroundResource(AppResources.DrawableRes2.shape_circle_gray);

                    View selectedDot = dotLayout.getChildAt(position);
                    selectedDot.findViewById(AppResources.IdRes2.v_dot)
                            .setBackgroundResource(AppResources.DrawableRes2.shape_circle_gray_deep);
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            // Registered only after any earlier listener has been removed, so exactly one dot
            // listener is attached.
            headerViewPager.addOnPageChangeListener(dotPageChangeListener);
        }
    }

    @Override
    public void onAmountClick() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has bound the views; click listeners are attached once the views
        // are configured.
        initViews();
        setClickListeners();
    }

    /**
     * 处理扫一扫操作的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed when the scan screen is started from onClick; the
        // presenter's answer arrives in showTip, which dismisses this dialog.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String scanQRCode = data.getStringExtra("extra.qrCode");
            DialogUtils.dismissDialog(progressDialog);
            progressDialog = LoadingDialogHelper.showLoadingDialog(getContext(), "处理中..");
            progressDialog.setCancelable(false);
            qrCodePresenter.handleQrCode(scanQRCode);
        }
    }

    /**
     * click listener.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.IdRes2.fragment_main_title_avatar) {
            // The store button's visibility tells whether books have been loaded: before that, the
            // avatar opens login and the store and scan buttons open the register guide.
            if (storeNameView.isShown()) {
                // 打开个人中心
                MeActivity.start(getContext());
            } else {
                // 跳转至登陆界面
                LoginActivity.start(activity);
            }
        } else if (id == AppResources.IdRes2.fragment_main_my_store_tv) {
            if (storeNameView.isShown()) {
                // 移动抽屉
                draggableLayout.setOpened(!draggableLayout.isOpened());
                storeNameView.setSelected(draggableLayout.isOpened());
            } else {
                RegisterGuideActivity.start(getActivity());
            }
        } else if (id == AppResources.IdRes2.fragment_main_title_scan_iv) {
            if (storeNameView.isShown()){
                ScanQRCodeActivity.startForResultFromFragment(this, 1);
            }else {
                RegisterGuideActivity.start(getActivity());
            }
        } else if (id == AppResources.IdRes2.fragment_main_title_add_iv) {
            showAddMenu();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_main, container, false);
        // Kept for inflating the grid pages later in setupStorePager.
        layoutInflater = inflater;
        titleView = view.findViewById(AppResources.IdRes2.fragment_main_title);
        draggableLayout = (DraggableRelativeLayout) view.findViewById(
                AppResources.IdRes2.fragment_main_draggable_view);
        storeNameView = (TextView) view.findViewById(AppResources.IdRes2.fragment_main_my_store_tv);
        avatarView = (RoundedImageView) view.findViewById(AppResources.IdRes2.fragment_main_title_avatar);
        scanView = (ImageView) view.findViewById(AppResources.IdRes2.fragment_main_title_scan_iv);
        addView = (ImageView) view.findViewById(AppResources.IdRes2.fragment_main_title_add_iv);
        headerViewPager = (ViewPager) view.findViewById(AppResources.IdRes2.fragment_main_header_viewpager);
        dotLayout = (LinearLayout) view.findViewById(AppResources.IdRes2.fragment_main_header_dot);
        headerLayout = (RelativeLayout) view.findViewById(AppResources.IdRes2.fragment_main_header_layout);
        return view;
    }

    @Override
    public void onDetach() {
        // Releases loaders and the content panel through reset before the base class detaches.
        reset();
        super.onDetach();
    }

    /**
     * 切换账簿的监听器.
     *
     */
    interface OnAccountBookSwitchListener {

        /**
         * Called with the target book id just before the presenter switches books, and only for
         * activities that implement this interface.
         */
        void onAccountBookSwitched(String accountBookId);

    }
}
