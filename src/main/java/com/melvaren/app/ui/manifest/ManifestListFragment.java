/*
 * Shows a pull-to-refresh, paged list of manifests. The filter criteria live in one Bundle,
 * screenArgs, which loadData builds from the manifestType argument and the public filter setters
 * then change. Each change is sent to manifestPresenter.screenManifest, and results return through
 * showManifests, which creates or refreshes the ManifestAdapter. Scrolling near the bottom asks
 * the presenter for more and shows a loading footer, and pull-to-refresh starts a sync whose
 * errors arrive in showErrorCode. Item taps open a detail screen chosen by manifest type; the
 * adapter's more button opens a bottom sheet whose actions go through permission checks, confirm
 * dialogs and the presenters. The presenter fields are not assigned in this class and must be set
 * before loadData, and the filter setters assume loadData has already created screenArgs.
 */
package com.melvaren.app.ui.manifest;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.generated.res.R;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.ICopyEditManifestPresenter;
import com.melvaren.app.presenter.IDeliverManifestPresenter;
import com.melvaren.app.presenter.IManifestPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.ui.counting.CountDetailActivity;
import com.melvaren.app.ui.manifest.adapter.ManifestAdapter;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.callback.ConfirmResultView;
import com.melvaren.app.callback.StatusResultView;
import com.melvaren.app.callback.WarehouseView;
import com.melvaren.app.callback.returns.ReturnManageView;
import com.melvaren.app.callback.returns.ReturnRefreshView;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.dialog.BottomFunctionDialog;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

import java.util.List;

/**
 * 订单列表页面
 */

public class ManifestListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        StatusResultView, WarehouseView, ReturnRefreshView, ReturnManageView, ConfirmResultView,
        TableUsageView, ManifestAdapter.ManifestActionListener, RoleChangeListener {

    /**
     * Not assigned in this class; every list load, filter, return and delete request goes through
     * it, and its results come back through the view callbacks below.
     */
    protected IManifestPresenter manifestPresenter;// 订单presenter
    protected ISyncPresenter syncPresenter;// 同步Presenter

    /**
     * Read from the "extra.manifestType" argument; values 0 to 5 choose the starting filter in
     * loadData, and it also chooses the empty text and is passed to the adapter.
     */
    private int manifestType;// 订单类型


    private ListView manifestListView;// 订单列表
    private SwipeRefreshLayout refreshLayout;// 下拉刷新控件
    private TextView emptyView;

    private TextView footerView;// 底部显示的TextView
    private ManifestAdapter manifestAdapter;// 订单的适配器
    /**
     * One mutable Bundle reused for every query: the setters add keys to it, so a filter set
     * earlier stays in effect until a later call overwrites it. It is null until loadData runs.
     */
    private Bundle screenArgs;//筛选条件
    /**
     * Holds only the most recent loading dialog; the result callbacks dismiss whichever one is
     * current.
     */
    private Dialog loadingDialog;// 加载框
    private int footerTextColor;// footerView的字体颜色


    protected IWareHousePresenter wareHousePresenter;// 仓库presenter
    protected ICopyEditManifestPresenter copyEditManifestPresenter;// 复制/编辑presenter
    protected IDeliverManifestPresenter deliverManifestPresenter;// 发货Presenter


    /**
     * Stores the type under the same key that onActivityCreated reads back, so the type survives
     * fragment recreation through the arguments Bundle.
     */
    public static ManifestListFragment newInstance(int manifestType) {
        ManifestListFragment manifestListFragment = new ManifestListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra.manifestType", manifestType);
        manifestListFragment.setArguments(bundle);
        return manifestListFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no arguments manifestType keeps its default of 0, which selects the first filter
        // branch and the first empty text.
        if (getArguments() != null) {
            manifestType = getArguments().getInt("extra.manifestType");
        }

        // The views were found in onCreateView, which runs before onActivityCreated, so they are
        // non-null when initViews and registerListeners use them.
        initViews();

        //监听事件
        registerListeners();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it.
        View contentView = inflater.inflate(R.layout.fragment_show_manifest, container, false);

        manifestListView = (ListView) contentView.findViewById(R.id.manifest_list_lv);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.manifest_refresh_srl);
        emptyView = (TextView) contentView.findViewById(R.id.manifest_empty_tv);

        return contentView;
    }

    /**
     * 初始化UI
     */
    private void initViews() {

        footerTextColor = ContextCompat.getColor(activity, R.color.font_gray);

        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
        //刷新小图标的位置
        refreshLayout.setProgressViewOffset(false, 56, 128);

        //更新empty文字
        updateEmptyText(manifestType);
    }

    /**
     * 更新empty文字
     *
     * @param type 类型
     */
    private void updateEmptyText(int type) {
        // Types 0 and 1 each get their own text; every other value, including 2 to 5, shares the
        // third text.
        if (type == 0 || type == 1) {
            if (type == 0) {
                emptyView.setText("暂无货单");
            } else {
                emptyView.setText("暂无仓单");
            }
        } else {
            emptyView.setText("暂无订单");
        }
    }

    /**
     * 注册所有监听器
     */
    private void registerListeners() {
        // The fragment itself handles scrolling, item taps and pull-to-refresh.
        manifestListView.setOnScrollListener(this);
        manifestListView.setOnItemClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        // 权限Manager的监听
        RolePermissions.addRoleListener(this);
    }

    @Override
    public void onRoleChanged(Role currentRole) {
        // Role changes before the first loadData are ignored because screenArgs is still null;
        // isAdded skips the reload when the fragment is detached.
        if (screenArgs != null && isAdded()) {
            manifestPresenter.screenManifest(screenArgs);
        }
    }

    @Override
    protected void loadData() {
        // A new Bundle each time, so any filters the setters added before are dropped. For
        // example, manifestType 3 gives thirdPartyType 0x1000, manifestType 1 and orderStatus 2; a
        // value outside 0 to 5 sends an empty Bundle.
        screenArgs = new Bundle();
        if (manifestType == 0) {
            screenArgs.putInt("manifestType", 1);
            // thirdPartyType is added for type 0 only on the device types this check accepts; on
            // other devices the filter has just manifestType 1.
            if (DeviceTypeChecker.isTypeTwo() || DeviceTypeChecker.isTypeOne()) {
                screenArgs.putInt("thirdPartyType", 0x4000);
            }
        } else if (manifestType == 1) {
            screenArgs.putInt("manifestType", 32);
            // The warehouse list is requested only for type 1, and its result arrives in
            // showWarehouses.
            wareHousePresenter.queryAllWareHouse();// 加载仓库
        } else if (manifestType == 2) {
            screenArgs.putInt("thirdPartyType", 0x1000);
            screenArgs.putInt("manifestType", 1);
        } else if (manifestType == 3) {
            screenArgs.putInt("thirdPartyType", 0x1000);
            screenArgs.putInt("manifestType", 1);
            screenArgs.putInt("orderStatus", 2);
        } else if (manifestType == 4) {
            screenArgs.putInt("thirdPartyType", 0x1000);
            screenArgs.putInt("manifestType", 1);
            screenArgs.putInt("orderStatus", 4);
        } else if (manifestType == 5) {
            screenArgs.putInt("thirdPartyType", 0x1000);
            screenArgs.putInt("manifestType", 1);
            screenArgs.putInt("orderStatus", 8);
        }
        manifestPresenter.screenManifest(screenArgs);// 订单筛选条件

    }

    /**
     * 按给定的筛选条件加载订单
     *
     * @param args 筛选条件
     * @param type 类型，用于更新empty文字
     */
    public void screenManifest(Bundle args, int type) {
        // Queries with the caller's Bundle instead of screenArgs, so screenArgs is left unchanged
        // and later setter calls still build on the old criteria.
        updateEmptyText(type);
        manifestPresenter.screenManifest(args);
    }

    /**
     * 订单筛选
     *
     * @param manifestTypeStr 订单类型
     */
    public void setManifestTypeFilter(String manifestTypeStr) {
        // Maps a display label to a power-of-two type code, for example the fourth label to 8. A
        // label that matches no case leaves the previous manifestType in place but still
        // requeries. A null label throws NullPointerException, as does any String switch on null.
        switch (manifestTypeStr) {
            case "全部货单":
                screenArgs.putInt("manifestType", 1);
                break;
            case "进货单":
                screenArgs.putInt("manifestType", 2);
                break;
            case "出货单":
                screenArgs.putInt("manifestType", 4);
                break;
            case "进货退单":
                screenArgs.putInt("manifestType", 8);
                break;
            case "出货退单":
                screenArgs.putInt("manifestType", 16);
                break;
            case "全部仓单":
                screenArgs.putInt("manifestType", 32);
                break;
            case "盘点单":
                screenArgs.putInt("manifestType", 64);
                break;
            case "移库单":
                screenArgs.putInt("manifestType", 128);
                break;
            case "生产单":
                screenArgs.putInt("manifestType", 256);
                break;
            case "拆装单":
                screenArgs.putInt("manifestType", 512);
                break;
            case "拼装单":
                screenArgs.putInt("manifestType", 1024);
                break;

        }

        manifestPresenter.screenManifest(screenArgs);
    }

    /**
     * The amount bounds are stored as the caller's strings without parsing, and all four values
     * stay in screenArgs for later queries.
     */
    public void setAmountFilter(String financeMin, String financeMax, int payMethod, int dueType) {
        screenArgs.putString("minAmount", financeMin);
        screenArgs.putString("maxAmount", financeMax);
        screenArgs.putInt("payWay", payMethod);
        screenArgs.putInt("credit", dueType);
        manifestPresenter.screenManifest(screenArgs);
    }

    /**
     * Date and time strings are stored unparsed and, like the other filters, persist in screenArgs
     * until overwritten or until loadData runs again.
     */
    public void setDateFilter(String startDate, String endDate, String startTime, String endTime) {
        screenArgs.putString("beginDate", startDate);
        screenArgs.putString("endDate", endDate);
        screenArgs.putString("beginTime", startTime);
        screenArgs.putString("endTime", endTime);
        manifestPresenter.screenManifest(screenArgs);
    }

    /**
     * 打开退货界面
     */
    public void openReturnManifest(Manifest manifest) {
        //打开退货列表界面
        ReturnManifestActivity.start(activity, manifest);
    }

    /**
     * Reuses the delete confirm layout and overrides its title; the presenter's return call runs
     * only on confirm, with the given date (onMoreClick passes an empty string).
     */
    private void showReturnDialog(final Manifest manifest, final String date) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.dialog_manifest_delete_view, null);
        dialog.setView(view);

        TextView titleTv = (TextView) view.findViewById(R.id.dialog_not_delete_tv);
        titleTv.setText("你确定要退单吗？");

        TextView cancelTv = (TextView) view.findViewById(R.id.dialog_not_delete_cancel_tv);
        TextView confirmTV = (TextView) view.findViewById(R.id.dialog_not_delete_confirm_tv);
        // The dialog is created before the listeners are set so the click closures can dismiss it.
        final AlertDialog actionDialog = dialog.create();

        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
                //退单操作
                manifestPresenter.returnManifest(manifest, date);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });

        actionDialog.show();
    }

    /**
     * Same layout as the return dialog, keeping the layout's own title; the delete request goes
     * out only on confirm.
     */
    private void showDeleteDialog(final String manifestID, final int type) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.dialog_manifest_delete_view, null);
        dialog.setView(view);
        TextView cancelTv = (TextView) view.findViewById(R.id.dialog_not_delete_cancel_tv);
        TextView confirmTV = (TextView) view.findViewById(R.id.dialog_not_delete_confirm_tv);
        final AlertDialog actionDialog = dialog.create();

        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
                //删除操作
                manifestPresenter.deleteManifest(manifestID, type);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });
        actionDialog.show();
    }

    /**
     * Expects a non-null list. An empty result shows the empty view, and a non-empty one removes
     * the loading footer. The list is always handed to the adapter, so an empty result also clears
     * the old rows.
     */
    @Override
    public void showManifests(List<Manifest> manifests) {
        //关闭对话框
        DialogUtils.dismissDialog(loadingDialog);
        //显示列表或emptyView
        if (manifests.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            showFailure();
        } else {
            emptyView.setVisibility(View.GONE);
            setFooterLoading(false);
        }
        //刷新或设置列表

        setManifestList(manifests);// 更新和设置订单列表
    }

    @Override
    public void showWarehouseResult(boolean success, String msg) {

    }

    @Override
    public void showUsageError(boolean result, String msg) {

    }

    /**
     * On success the current screenArgs query is re-run to reload the list; on failure only the
     * message is shown.
     */
    @Override
    public void showResult(boolean result, String msg) {
        //关闭对话框
        DialogUtils.dismissDialog(loadingDialog);
        //刷新列表
        if (result) {
            manifestPresenter.screenManifest(screenArgs);
        } else {
            ToastUtils.showLong(activity, msg);
        }
    }

    /**
     * 设置/刷新订单列表
     *
     * @param manifests 订单列表数据
     */
    private void setManifestList(List<Manifest> manifests) {
        // The first call creates the adapter and registers this fragment as its action listener.
        // showWarehouses and showUsages can make that first call with a null list before any
        // manifests arrive.
        if (manifestAdapter == null) {// 没数据
            manifestAdapter = new ManifestAdapter(activity, manifests, manifestType);
            manifestAdapter.setListener(this);
            manifestListView.setAdapter(manifestAdapter);
        } else {// 刷新
            // Puts the adapter back if the list has none, then replaces its data.
            if (manifestListView.getAdapter() == null) {
                manifestListView.setAdapter(manifestAdapter);
            }
            manifestAdapter.setData(manifests);
        }
    }

    /**
     * 列表滚动的监听
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // After a footer is added the list wraps the adapter, so this count includes the footer
        // row.
        ListAdapter adapter = view.getAdapter();
        if (adapter != null) {
            int totalCount = adapter.getCount();

            // Loads more only when not scrolled to the top and the last visible position is at
            // least totalCount - 3. With a count of 20, position 17 triggers a load and position
            // 16 does not; a list whose first row is still visible never triggers one.
            if (view.getFirstVisiblePosition() == 0) {
                // 列表在顶部时不加载更多
                return;
            } else if (view.getLastVisiblePosition() < totalCount - 3) {
                // 还未滑到接近底部，不加载更多
                return;
            }
        } else {
            return;
        }
        //底部加上Loading文字
        if (manifestPresenter.loadMoreManifest()) {
            // The footer is shown only when the presenter reports that it started a load; onScroll
            // fires often, so this call can repeat while the user is near the bottom.
            setFooterLoading(true);
        }
    }

    /**
     * 显示或移除底部的加载中文字
     */
    private void setFooterLoading(boolean show) {
        // Checking the footer count means the footer is added at most once and removed only when
        // present.
        int footerViewCount = manifestListView.getFooterViewsCount();

        if (show) {
            // Built once on first use and reused, so add and remove always work on the same view
            // instance.
            if (footerView == null) {
                footerView = new TextView(getContext());
                footerView.setText("加载中..");
                footerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                Resources res = getResources();
                footerView.setTextColor(footerTextColor);
                // The dimension is already in pixels, so the size is set in pixel units to avoid
                // scaling it twice.
                footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.font_caption));
                int paddingV = res.getDimensionPixelSize(R.dimen.padding_middle);
                footerView.setPadding(0, paddingV, 0, paddingV);
            }
            if (footerViewCount == 0) {
                manifestListView.addFooterView(footerView);
            }
        } else {
            if (footerViewCount != 0) {//移除FootView
                ListAdapter adapter = manifestListView.getAdapter();
                // The footer is removed only when the list holds the header/footer wrapper adapter
                // it created when the footer was added.
                if (adapter != null && adapter instanceof HeaderViewListAdapter) {
                    manifestListView.removeFooterView(footerView);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Going through the parent means the footer row returns a non-Manifest item and is
        // ignored.
        Object item = parent.getItemAtPosition(position);
        // Type codes 8, 6, 7, 9 and 23 each open a dedicated detail screen; any other type opens
        // the generic detail screen.
        if (item instanceof Manifest) {
            Manifest manifest = (Manifest) item;
            //判断单据类型
            if (8 == manifest.getType()) {// 判断是不是盘点单
                CountDetailActivity.start(activity, manifest);
            } else if (6 == manifest.getType()) {
                MigrateDetailActivity.start(activity, manifest);
            } else if (7 == manifest.getType()) {
                DismountingDetailActivity.start(activity, manifest);
            } else if (9 == manifest.getType()) {
                AssemblingDetailActivity.start(activity, manifest);
            } else if (23 == manifest.getType()) {
                ManufacturingDetailActivity.start(activity, manifest);
            } else {
                ManifestDetailActivity.start(activity, manifest);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Starts a sync; in this class the spinner is stopped only in showErrorCode.
        syncPresenter.startSync();
    }

    @Override
    public void showErrorCode(int errorCode, String msg) {
        // Stops the spinner first, then shows a message for codes 1, 0 and 2; any other code only
        // stops the spinner.
        refreshLayout.setRefreshing(false);
        if (errorCode == 1) {//没有可用的网络
            ToastUtils.showShort(activity, getString(R.string.refresh_failed_no_internet));
        } else if (errorCode == 0) {//没有登陆的用户
            ToastUtils.showShort(activity, getString(R.string.refresh_failed_no_user_info));
        } else if (errorCode == 2) {
            ToastUtils.showLong(activity, msg);
        }
    }

    /**
     * Always dismisses the loading dialog. An alert appears only on failure with manifestType 0,
     * and an empty message is replaced by a default text.
     */
    @Override
    public void onSaveResult(boolean result, String errorMsg) {
        //关闭对话框
        DialogUtils.dismissDialog(loadingDialog);
        //从货单页面退单失败时弹出提示
        if (!result && manifestType == 0) {
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "退单失败";
            }
            DialogUtils.showAlertDialog(getContext(), "退单", errorMsg);
        }
    }

    @Override
    public void onDateClick() {
        // Opens the sale manifest screen with its boolean flag set to true.
        SaleManifestActivity.start(activity, true);
    }

    @Override
    public void onTimeClick() {
        //关闭对话框
        DialogUtils.dismissDialog(loadingDialog);
        // Replaces any current loading dialog with one the user cannot dismiss; it stays up until
        // a result callback dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(getContext(), "退款中..");
        loadingDialog.setCancelable(false);
    }

    @Override
    public void onAmountClick() {
        //关闭对话框
        DialogUtils.dismissDialog(loadingDialog);
        // Dismisses the loading dialog and removes the loading footer.
        setFooterLoading(false);
    }

    @Override
    public void onRemarkClick(String remark) {
        View view = View.inflate(activity, R.layout.dialog_manifest_remark, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BottomDialogStyle)
                .setView(view).create();
        // The dialog is shown before the window is adjusted. Its width is the screen width minus
        // 16dp on each side; for example, a 1080px screen at density 3 gives 1080 - 96 = 984px.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = window.getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dp2px(activity, 16.0F) * 2;
            window.setAttributes(params);
        }
        TextView remarkTV = (TextView) view.findViewById(R.id.manifest_remark_tv);
        ImageView closeIV = (ImageView) view.findViewById(R.id.manifest_close_iv);
        remarkTV.setText(remark);
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // 根据三方类型和单据类型确定弹出框的功能项
    @Override
    public void onMoreClick(String date, final Manifest manifest) {
        // The items depend on the manifest. thirdPartType 1 gets deliver and call plus three blank
        // labels with icon 0. Types 0 and 1 get the full set of five. Type 23 gets only delete,
        // and any other type passes null arrays.
        final BottomFunctionDialog dialog = new BottomFunctionDialog();
        String[] functions = null;
        int[] functionsId = null;

        if (manifest.thirdPartType == 1) {
            functions = new String[]{"发货", "拨打电话", "", "", ""};
            functionsId = new int[]{R.drawable.bill_more_delivery, R.drawable.bill_more_call, 0, 0, 0};
        } else if (manifest.type != 0 && manifest.type != 1) {
            if (manifest.type == 23) {
                functions = new String[]{"删除订单"};
                functionsId = new int[]{R.drawable.bill_more_delete};
            }
        } else {
            functions = new String[]{"编辑订单", "整单退单", "复制订单", "部分退货", "删除订单"};
            functionsId = new int[]{R.drawable.bill_more_edit, R.drawable.bill_more_allback, R.drawable.bill_more_copy,
                    R.drawable.bill_more_singleback, R.drawable.bill_more_delete};
        }

        dialog.setFunctions(date, functions, functionsId, new BottomFunctionDialog.OnFunctionClickListener() {
            @Override
            public void onFunctionSelected(String function) {
                // Blank labels match no case, so picking one only closes the sheet.
                switch (function) {
                    case "编辑订单":
                        //编辑点击事件
                        copyEditManifestPresenter.checkAndEditManifest(manifest);
                        break;
                    case "整单退单":
                        // A manifest that is already returned gets one of two messages, chosen by
                        // whether its type is 2 or 3, and no dialog opens.
                        if (manifest.isReturned()) {
                            if (manifest.getType() != 2 && manifest.getType() != 3) {
                                ToastUtils.showLong(activity, "当前已经退单,无需再次退单");
                                break;
                            }
                            ToastUtils.showLong(activity, "只有进货单和出货单支持退单操作");
                            break;
                        }
                        // Permission 3 gates both full and partial return; permission 4 gates
                        // delete.
                        if (RolePermissions.hasPermission(3)) {
                            showReturnDialog(manifest, "");
                            break;
                        }
                        ToastUtils.showShort(activity, "你暂无退单权限");
                        break;
                    case "复制订单":
                        copyEditManifestPresenter.copyManifest(manifest);//复制订单
                        break;
                    case "部分退货":
                        if (RolePermissions.hasPermission(3)) {
                            openReturnManifest(manifest);
                            break;
                        }
                        ToastUtils.showShort(activity, "你暂无退单权限");
                        break;
                    case "删除订单":
                        if (!RolePermissions.hasPermission(4)) {
                            ToastUtils.showShort(activity, "你暂无删除订单权限");
                            break;
                        }
                        // Types below 4 can be deleted only if not returned and if the presenter
                        // allows it; type 23 goes straight to the confirm dialog; any other type
                        // is refused. For example, a returned type 2 manifest is refused before
                        // the presenter is asked.
                        int type = manifest.getType();
                        if (type < 4) {
                            if (manifest.isReturned()) {//退单不能删除
                                ToastUtils.showShort(activity, "退货单不能删除");
                                break;
                            }
                            if (!manifestPresenter.isManifestCanBeDeleted(manifest.id, type)) {
                                //不可删除
                                ToastUtils.showShort(activity, "在线支付或已结帐订单不能删除");
                            } else {
                                //删除操作
                                showDeleteDialog(manifest.id, type);
                            }
                        } else if (type == 23) {
                            //删除操作
                            showDeleteDialog(manifest.id, type);
                        } else {
                            //其他单据
                            ToastUtils.showShort(activity, "此类型订单不能删除");

                        }
                        break;
                    case "发货":
                        showDeliverDialog(manifest);
                        break;
                    case "拨打电话":
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        dialIntent.setData(Uri.parse("tel:" + manifest.consigneePhone));
                        startActivity(dialIntent);
                        break;
                }
                // Every selection closes the sheet, including ones refused by a permission or type
                // check.
                dialog.dismiss();
            }
        });
        // The child fragment manager ties the sheet's lifecycle to this fragment.
        dialog.show(getChildFragmentManager(), "BottomFunctionDialog");
    }

    @Override
    public void showWarehouses(List<Warehouse> warehouses) {
        // Warehouses can arrive before any manifests, so an adapter with no data is created first
        // to receive them.
        if (manifestAdapter == null) {
            setManifestList(null);
        }
        manifestAdapter.buildItems(warehouses);
    }

    @Override
    public void showWarehouse(Warehouse warehouse) {
    }

    @Override
    public void showSuccess() {
    }

    @Override
    public void showFailure() {
    }

    @Override
    public void showError(String msg) {
        ToastUtils.showLong(activity, msg);
    }

    @Override
    public void showUsage(boolean result, String msg, TableUsage usage) {
    }

    @Override
    public void showUsages(List<TableUsage> usages) {
        // Same reasoning as showWarehouses: an empty adapter is created so the table usages have
        // somewhere to go.
        if (manifestAdapter == null) {
            setManifestList(null);
        }
        manifestAdapter.setTableUsages(usages);
    }

    @Override
    public void showUsageDetail(boolean result, String msg, TableUsage usage) {

    }

    private void showDeliverDialog(final Manifest manifest) {//发货的dialog
        View view = View.inflate(activity, R.layout.dialog_deliver_order, null);

        // 弹窗
        final Dialog dialog = new AlertDialog.Builder(activity, R.style.BottomDialogStyle)
                .setView(view).create();
        // Shown before the window is adjusted; the sheet then sits at the bottom at full screen
        // width.
        dialog.show();


        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            params.width = window.getWindowManager().getDefaultDisplay().getWidth();
            window.setAttributes(params);
        }

        final EditText deliverCompanyEt = (EditText) view.findViewById(R.id.deliver_company_et);// 输入快递公司框
        final EditText deliverOrderEt = (EditText) view.findViewById(R.id.deliver_order_et);// 输入运单号框
        TextView orderTv = (TextView) view.findViewById(R.id.deliver_order_tv);
        ImageView cancelIv = (ImageView) view.findViewById(R.id.deliver_cancel_iv);// 关闭

        cancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Checks both trimmed fields in order and stops at the first empty one with a message. The
        // delivery request is sent only when both are filled, and this sheet is dismissed right
        // after it is sent.
        orderTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String company = deliverCompanyEt.getText().toString().trim();
                if (company.isEmpty()) {
                    ToastUtils.showLong(activity, "请填写快递公司");
                    return;
                }
                String orderNum = deliverOrderEt.getText().toString().trim();
                if (orderNum.isEmpty()) {
                    ToastUtils.showLong(activity, "请填写快递单号");
                    return;
                }

                // The Manifest passed in is changed in place, so anything else holding the same
                // object sees these values whatever the result.
                manifest.expressCompany = company;
                manifest.expressNumber = orderNum;

                // Assigned without dismissing any loading dialog that is already showing.
                loadingDialog = LoadingDialogHelper.showLoadingDialog(activity, "加载中..");

                deliverManifestPresenter.deliverManifest(manifest);// 调接口
                dialog.dismiss();
            }
        });

        deliverCompanyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Moves focus to the waybill field; returning true consumes the editor action.
                deliverOrderEt.requestFocus();// 将光标焦点转移到订单号框中
                return true;
            }
        });

        deliverOrderEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The last field's editor action hides the keyboard instead of moving on, and
                // returning true consumes it.
                KeyboardUtils.hideKeyboard(activity, v);
                return true;
            }
        });
    }

}
