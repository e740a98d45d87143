/*
 * Drives a paged manifest list for a view. A CursorLoader fetches the first page from the
 * manifests content provider, and QueryManifestTask appends later pages by offset. A second loader
 * fetches an await-pay list that is shown ahead of the regular rows. Filter, reset and search
 * calls rebuild the shared ManifestCondition, clear the paged list and restart from offset 0, and
 * the condition travels as JSON in the only selection argument. mHasMoreManifest stops paging once
 * a page comes back empty, and return and delete requests go to a service and to the provider.
 */
package com.melvaren.app.presenter.impl;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.callback.returns.ReturnManageView;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IManifestPresenter;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:单据列表表现层
 */

public class ManifestPresenter extends AbsPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>, IManifestPresenter {

    /**
     * Set in the constructor and nulled in onDestroyView; the callbacks check it before touching
     * the view, so results arriving after teardown are dropped.
     */
    private ReturnManageView mView;
    private static final int LOADER_ID_ALL_MANIFEST = 0;
    /**
     * Bundle key for the page offset read in onCreateLoader; a missing key yields -1, which leaves
     * the base URI without an offset segment.
     */
    private static final String EXTRA_KEY_OFFSET = "extra.offset";
    /**
     * Regular manifests loaded so far, in page order; its size is the offset of the next page, so
     * it is either appended to by whole pages or cleared before a fresh load.
     */
    private List<Manifest> mManifestList = new ArrayList<>();

    /**
     * 待处理单据加载器ID
     */
    private static final int LOADER_ID_WAIT_PAY_MANIFEST = 1;
    /**
     * 是否需要加载待处理单据
     */
    private boolean mNeedLoadAwaitPay = false;
    /**
     * 待处理单据列表
     */
    private List<Manifest> mAwaitPayManifestList = new ArrayList<>();

    /**
     * 待处理单据和普通单据
     */
    private List<Manifest> mAllManifestList = new ArrayList<>();
    /**
     * Current query condition, shared by the first-page loader and each page task; both run
     * checkManifestPermission on it, which may narrow its types, before serializing it.
     */
    private ManifestCondition mManifestCondition = new ManifestCondition();
    /**
     * At most one page task runs at a time; loadMoreManifest starts a new one only when this is
     * null or not RUNNING.
     */
    private QueryManifestTask mQueryManifestTask = null;

    /**
     * Set to false once a page returns no rows; filter, reset, search and destroyLoader set it
     * back to true so paging can restart.
     */
    private boolean mHasMoreManifest = true;
    /**
     * Holds the delete subscriptions; onDestroyView clears it so their results stop reaching the
     * view.
     */
    private final CompositeDisposable mDisposable;

    public ManifestPresenter(@NonNull ReturnManageView view) {
        super(view);

        this.mView = view;
        this.mDisposable = new CompositeDisposable();
    }

    /**
     * Returns true whenever more data may exist, even if a page task is already running and
     * nothing new starts; with paging ended it calls mView.onAmountClick() and returns false.
     */
    @Override
    public boolean loadMoreManifest() {
        boolean isCanLoadMoreData = false;
        if (mView != null) {
            if (mHasMoreManifest) {
                isCanLoadMoreData = true;
                if (mManifestList.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_KEY_OFFSET, 0);
                    // Destroying first makes initLoader call onCreateLoader with the current
                    // condition instead of reusing the existing loader and its old arguments.
                    mLoaderManager.destroyLoader(LOADER_ID_ALL_MANIFEST);
                    mLoaderManager.initLoader(LOADER_ID_ALL_MANIFEST, bundle, this);
                } else if (mQueryManifestTask == null || mQueryManifestTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // 排除已经在运行的任务
                    mQueryManifestTask = new QueryManifestTask(mManifestList.size());
                    // The next page starts at the current list size, e.g. 40 loaded rows give
                    // offset 40.
                    mQueryManifestTask.execute();
                }
            } else {
                mView.onAmountClick();
            }
        }
        return isCanLoadMoreData;
    }

    /**
     * Builds the loader for either id, and any other id gets null. The bundle is read only in the
     * first branch, because the await-pay loader is started with a null bundle.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> cursorLoader = null;
        if (id == LOADER_ID_ALL_MANIFEST) {
            Uri uri = ProviderContracts.Manifests.getManifestsUri(mActivity.getPackageName());
            int offset = bundle.getInt(EXTRA_KEY_OFFSET, -1);
            if (offset >= 0) {
                // An offset of 0 or more becomes a path segment, so the provider gets the page
                // start in the URI; loadMoreManifest always passes 0 here.
                uri = Uri.withAppendedPath(uri, String.valueOf(offset));
            }
            // Must run before serialization so that a clerk's type restriction is part of the JSON
            // sent to the provider.
            checkManifestPermission();
            String[] selectionArgs = new String[]{JSON.toJSONString(mManifestCondition)};
            cursorLoader = new CursorLoader(mActivity, uri, null, "condition = ?", selectionArgs, null);
        } else if (id == LOADER_ID_WAIT_PAY_MANIFEST) {
            Uri uri = ProviderContracts.Manifests.getPreInsertManifestsUri(mActivity.getPackageName());
            ManifestCondition manifestCondition = new ManifestCondition();
            // The await-pay query ignores the user's filter and builds its own condition with one
            // payment account value, always at offset 0 in the first selection argument.
            manifestCondition.paymentAccounts = new int[]{6};
            String[] selectionArgs = new String[]{String.valueOf(0), JSON.toJSONString(manifestCondition)};
            cursorLoader = new CursorLoader(mActivity, uri, null, "offset = ? , manifestCondition = ?", selectionArgs, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A loader result replaces the list, so a pending page task is cancelled first; otherwise
        // its rows would be appended to the new list. A cancelled AsyncTask does not run
        // onPostExecute.
        if (null != mQueryManifestTask) {
            mQueryManifestTask.cancel(true);
            mQueryManifestTask = null;
        }
        int id = loader.getId();
        if (id == LOADER_ID_ALL_MANIFEST) {
            List<Manifest> manifestList = CursorModelParser.parseManifests(cursor);
            // 没有装载到数据时，表明已经没有更多数据了。
            mHasMoreManifest = manifestList.size() > 0;
            // This branch serves offset 0 only, so its rows replace the list rather than extend
            // it; an empty first page turns paging off.
            mManifestList = manifestList;
        } else if (id == LOADER_ID_WAIT_PAY_MANIFEST) {
            mAwaitPayManifestList = CursorModelParser.parseManifests(cursor);
        }

        // Both branches end by redrawing the combined list, so an await-pay result also shows the
        // current regular rows.
        showManifestList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String[] registerLocalReceivers() {
        // Only this action is handled here; onLocalReceive passes any other action to the
        // superclass.
        return new String[]{"action.returnManifest"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }
        String action = intent.getAction();
        if ("action.returnManifest".equals(action)) {
            // A missing result extra counts as failure; the description is read only on failure,
            // so success always reports an empty string.
            boolean result = intent.getBooleanExtra("extra.result", false);
            String resultDesc = "";
            if (!result) {
                resultDesc = intent.getStringExtra("extra.resultDesc");
            }
            mView.onSaveResult(result, resultDesc);
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void returnManifest(Manifest manifest, String returnCustomerId) {
        if (mView != null) {
            // The view is notified before the service call, without waiting for its outcome.
            mView.onTimeClick();
            ManifestOperateService.startReturnManifest(mContext, manifest, returnCustomerId);
        }
    }

    @Override
    public void deleteManifest(String manifestId, int manifestType) {
        // The provider delete runs on the io scheduler, and its row count is delivered on the main
        // thread to consumer; id and type travel as the two selection arguments.
        Observable observable = Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) throws Exception {
                Uri uri = ProviderContracts.Manifests.getManifestsUri(mActivity.getPackageName());
                String[] selectionArgs = new String[]{manifestId, String.valueOf(manifestType)};
                int result = mActivity.getContentResolver().delete(uri, "id=?,type=?", selectionArgs);
                e.onNext(result);
            }
        });

        Consumer<Integer> consumer = new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                // Any count other than exactly 1 is shown as an error, e.g. 0 rows gives the
                // generic text, while -25 gets its own message.
                if (mView != null && result != 1) {
                    String errorMessage = "删除失败";
                    if (result == -25) {
                        errorMessage = "盘点后无法删除历史货单";
                    }
                    mView.showError(errorMessage);
                }
            }
        };

        Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A thrown delete is only reported, and the view is not told, so no error appears
                // for this case.
                ErrorReporter.reportMessage("盘点单删除异常！");
            }
        };

        mDisposable.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, errorConsumer));
    }

    @Override
    public boolean isManifestCanBeDeleted(String manifestId, int manifestType) {
        // Answers from the current book's ManifestService, which getManifestService looks up
        // through the active session.
        return getManifestService().isManifestUnprocessed(manifestId, manifestType);
    }

    /**
     * 筛选单据
     *
     * @param args 查询条件
     */
    @Override
    public void screenManifest(Bundle args) {
        // Order matters: the list is cleared before loadMoreManifest so that it takes the
        // empty-list path and restarts the loader at offset 0 with the new condition.
        resetManifestCondition(args);
        mManifestList.clear();
        mHasMoreManifest = true;
        loadMoreManifest();
        // The await-pay list is reloaded only if queryAwaitPayManifest(true) was called earlier.
        resetAwaitPayManifest();
    }


    /**
     * 重置筛选条件
     */
    @Override
    public void resetFilterCondition() {
        // 恢复默认查询条件
        resetManifestCondition(null);
        // Same sequence as screenManifest but with a fresh default condition, so search text set
        // by searchManifest is not carried over.
        mManifestList.clear();
        mHasMoreManifest = true;
        loadMoreManifest();
        resetAwaitPayManifest();
    }

    /**
     * 根据搜索框展示单据列表
     *
     * @param searchString 搜索内容
     */
    @Override
    public void searchManifest(String searchString) {
        if (mView != null) {
            // When both the new and the current search text are empty nothing changes, so the
            // existing lists are only redrawn, with no query.
            if (TextUtils.isEmpty(searchString) && TextUtils.isEmpty(mManifestCondition.searchText)) {
                showManifestList();
            } else {
                // 重置配置条件，方便切换全部和搜索
                resetManifestCondition(null);
                // The search text goes onto a fresh default condition, so filters from
                // screenManifest are not combined with it.
                mManifestCondition.searchText = searchString;

                mManifestList.clear();
                mHasMoreManifest = true;
                loadMoreManifest();
                resetAwaitPayManifest();
            }
        }
    }

    /**
     * 摧毁加载器
     */
    @Override
    public void destroyLoader() {
        // Clears every list and both loaders so that a later loadMoreManifest starts again at
        // offset 0; mHasMoreManifest is reset so that this start is allowed.
        mManifestList.clear();
        mHasMoreManifest = true;
        mAwaitPayManifestList.clear();
        mAllManifestList.clear();
        mLoaderManager.destroyLoader(LOADER_ID_ALL_MANIFEST);
        mLoaderManager.destroyLoader(LOADER_ID_WAIT_PAY_MANIFEST);
    }

    /**
     * 重置筛选条件后，重新加载待处理单据
     */
    private void resetAwaitPayManifest() {
        if (mNeedLoadAwaitPay) {
            // Cleared before the reload so that a redraw from the regular loader in between shows
            // no await-pay rows from the previous request.
            mAwaitPayManifestList.clear();
            queryAwaitPayManifest(true);
        }
    }

    @Override
    public void queryAwaitPayManifest(boolean isNeedLoadAwait) {
        // The flag is stored even when false, which stops later filter, reset and search calls
        // from reloading await-pay rows, though the loader still runs once here. Destroying first
        // forces a new onCreateLoader call.
        mNeedLoadAwaitPay = isNeedLoadAwait;
        mLoaderManager.destroyLoader(LOADER_ID_WAIT_PAY_MANIFEST);
        mLoaderManager.initLoader(LOADER_ID_WAIT_PAY_MANIFEST, null, this);
    }

    /**
     * 重置查询单据的条件对象
     *
     * @param args 筛选时的查询参数
     */
    private void resetManifestCondition(Bundle args) {
        // Always starts from a new condition, so a null bundle yields the defaults and no earlier
        // filter or search survives.
        mManifestCondition = new ManifestCondition();
        if (args == null) {
            return;
        }

        String beginDate = args.getString("beginDate", "");
        String endDate = args.getString("endDate", "");
        String beginTime = args.getString("beginTime", "");
        String endTime = args.getString("endTime", "");
        String minAmountStr = args.getString("minAmount");
        String maxAmountStr = args.getString("maxAmount");
        int manifestTypeFlag = args.getInt("manifestType", 1); // 默认显示全部单据类型
        int payWayFlag = args.getInt("payWay", 1); // 默认显示全部支付方式
        int isCreditFlag = args.getInt("credit", 1); // 默认显示全部是否欠款
        // The default 8192 is 0x2000, the bit that leaves thirdPartTypes untouched below.
        int thirdPartyPayWay = args.getInt("thirdPartyType", 8192);
        int orderStatusFlag = args.getInt("orderStatus", 1);
        mManifestCondition.searchText = args.getString("searchString", "");
        if (!TextUtils.isEmpty(beginDate)) {
            // Dates are parsed as yyyy-MM-dd into seconds and then passed through the DateUtils
            // day-start and day-end helpers; an empty string leaves that bound unset.
            long beginDateLong = DateUtils.parseToSeconds(beginDate, "yyyy-MM-dd");
            mManifestCondition.beginDateTime = DateUtils.getDayStartSeconds((int) beginDateLong);
        }
        if (!TextUtils.isEmpty(endDate)) {
            long endDateLong = DateUtils.parseToSeconds(endDate, "yyyy-MM-dd");
            mManifestCondition.endDateTime = DateUtils.getDayEndSeconds((int) endDateLong);
        }
        if (!TextUtils.isEmpty(beginTime)) {
            // Each time-of-day bound is the seconds of one fixed date plus the parsed time, so
            // begin and end share the same base and differ only by time.
            long beginTimeOfDay = DateUtils.parseToSeconds("2016-01-01", "yyyy-MM-dd");
            beginTimeOfDay += DateUtils.parseTimeToSeconds(beginTime);
            mManifestCondition.beginTimeOfDay = beginTimeOfDay;
        }
        if (!TextUtils.isEmpty(endTime)) {
            long endTimeOfDay = DateUtils.parseToSeconds("2016-01-01", "yyyy-MM-dd");
            endTimeOfDay += DateUtils.parseTimeToSeconds(endTime);
            mManifestCondition.endTimeOfDay = endTimeOfDay;
        }
        if (!TextUtils.isEmpty(minAmountStr)) {
            // Amount strings must be numeric, or Double.parseDouble throws NumberFormatException;
            // a missing key gives null, which TextUtils.isEmpty skips.
            double minAmount = Double.parseDouble(minAmountStr);
            mManifestCondition.minAmount = minAmount;
        }
        if (!TextUtils.isEmpty(maxAmountStr)) {
            double maxAmount = Double.parseDouble(maxAmountStr);
            mManifestCondition.maxAmount = maxAmount;
        }

        List<Integer> manifestTypeList = new ArrayList<>();
        // Bit 1 means all types and gives {0, 1, 2, 3}. Otherwise each set bit appends its types,
        // e.g. 0x06 gives {0, 1} and 0x30 gives {3, 8, 6, 9, 7, 23}. 0x20 can repeat values
        // already added, as 0x60 gives {8, 8, 6, 9, 7, 23}, and a flag with none of these bits
        // leaves an empty array.
        if ((manifestTypeFlag & 1) != 1) {
            if ((manifestTypeFlag & 2) == 2) {
                manifestTypeList.add(0);
            }
            if ((manifestTypeFlag & 4) == 4) {
                manifestTypeList.add(1);
            }
            if ((manifestTypeFlag & 8) == 8) {
                manifestTypeList.add(2);
            }
            if ((manifestTypeFlag & 0x10) == 0x10) {
                manifestTypeList.add(3);
            }
            if ((manifestTypeFlag & 0x40) == 0x40) {
                manifestTypeList.add(8);
            }
            if ((manifestTypeFlag & 0x80) == 0x80) {
                manifestTypeList.add(6);
            }
            if ((manifestTypeFlag & 0x400) == 0x400) {
                manifestTypeList.add(9);
            }
            if ((manifestTypeFlag & 0x200) == 0x200) {
                manifestTypeList.add(7);
            }
            if ((manifestTypeFlag & 0x100) == 0x100) {
                manifestTypeList.add(23);
            }
            if ((manifestTypeFlag & 0x20) == 0x20) {
                manifestTypeList.add(8);
                manifestTypeList.add(6);
                manifestTypeList.add(9);
                manifestTypeList.add(7);
                manifestTypeList.add(23);
            }
        } else {
            manifestTypeList.add(0);
            manifestTypeList.add(1);
            manifestTypeList.add(2);
            manifestTypeList.add(3);
        }

        int[] manifestType = new int[manifestTypeList.size()];
        for (int i = 0; i < manifestTypeList.size(); i++) {
            manifestType[i] = manifestTypeList.get(i);
        }
        mManifestCondition.manifestTypes = manifestType;                    // 单据类型

        // With bit 1 set, paymentAccounts keeps the condition's default. Bit 4 adds two accounts,
        // so 0x06 gives {0, 1, 2}, and 0 gives an empty array.
        if ((payWayFlag & 1) != 1) {
            List<Integer> payAccountList = new ArrayList<>();
            if ((payWayFlag & 2) == 2) {
                payAccountList.add(0);
            }
            if ((payWayFlag & 4) == 4) {
                payAccountList.add(1);
                payAccountList.add(2);
            }
            if ((payWayFlag & 8) == 8) {
                payAccountList.add(3);
            }
            if ((payWayFlag & 0x10) == 0x10) {
                payAccountList.add(4);
            }
            int[] paymentAccounts = new int[payAccountList.size()];
            for (int i = 0; i < payAccountList.size(); i++) {
                paymentAccounts[i] = payAccountList.get(i);
            }
            mManifestCondition.paymentAccounts = paymentAccounts;         // 收款账户
        }

        // Settle bits are not in value order: 8 adds 0, 2 adds 2, 0x10 adds 1 and 4 adds 3,
        // appended in that check order, so 0x0E gives {0, 2, 3}.
        if ((isCreditFlag & 1) != 1) {
            List<Integer> settleStatusList = new ArrayList<>();
            if ((isCreditFlag & 8) == 8) {
                settleStatusList.add(0);
            }
            if ((isCreditFlag & 2) == 2) {
                settleStatusList.add(2);
            }
            if ((isCreditFlag & 0x10) == 0x10) {
                settleStatusList.add(1);
            }
            if ((isCreditFlag & 4) == 4) {
                settleStatusList.add(3);
            }
            int[] settleStatuses = new int[settleStatusList.size()];
            for (int i = 0; i < settleStatusList.size(); i++) {
                settleStatuses[i] = settleStatusList.get(i);
            }
            mManifestCondition.settleStatuses = settleStatuses;                // 结算状态
        }
        // Bit 0x2000 leaves thirdPartTypes at its default. Otherwise 0x1000 alone decides and
        // gives {1}. Without it, 0x4000 gives {0, 2, 3, 4} unless 0x800 is also set, and any other
        // value yields an empty array, e.g. 0x800 or 0.
        if ((thirdPartyPayWay & 0x2000) != 0x2000) {
            List<Integer> thirdfPartyTypeList = new ArrayList<>();
            if ((thirdPartyPayWay & 0x1000) == 0x1000) {
                thirdfPartyTypeList.add(1);
            } else if ((thirdPartyPayWay & 0x800) != 0x800) {
                if ((thirdPartyPayWay & 0x4000) == 0x4000) {
                    thirdfPartyTypeList.add(0);
                    thirdfPartyTypeList.add(2);
                    thirdfPartyTypeList.add(3);
                    thirdfPartyTypeList.add(4);
                }
            }
            int[] thirdPartyTypes = new int[thirdfPartyTypeList.size()];
            for (int i = 0; i < thirdfPartyTypeList.size(); i++) {
                thirdPartyTypes[i] = thirdfPartyTypeList.get(i);
            }
            mManifestCondition.thirdPartTypes = thirdPartyTypes;
        }
        // Bit 1 keeps the default; bits 2, 4 and 8 add 3, 4 and 8, e.g. 0x0C gives {4, 8}.
        if ((orderStatusFlag & 1) != 1) {
            List<Integer> orderStatusList = new ArrayList<>();
            if ((orderStatusFlag & 2) == 2) {
                orderStatusList.add(3);
            }
            if ((orderStatusFlag & 4) == 4) {
                orderStatusList.add(4);
            }
            if ((orderStatusFlag & 8) == 8) {
                orderStatusList.add(8);
            }
            int[] orderStatus = new int[orderStatusList.size()];
            for (int i = 0; i < orderStatusList.size(); i++) {
                orderStatus[i] = orderStatusList.get(i);
            }
            mManifestCondition.orderStatus = orderStatus;
        }
    }

    @Override
    public void onDestroyView() {
        // Loaders are destroyed and subscriptions cleared before mView is nulled, and the page
        // task is cancelled so its onPostExecute never runs after teardown.
        destroyLoader();
        mDisposable.clear();
        if (mQueryManifestTask != null) {
            mQueryManifestTask.cancel(true);
            mQueryManifestTask = null;
        }
        mView = null;
        super.onDestroyView();
    }

    /**
     * 展示新单据
     */
    private void showManifestList() {
        // Cleared even without a view and refilled only when one exists. The view gets this same
        // list instance on every call, await-pay rows first, e.g. 2 await-pay and 20 regular rows
        // give 22 items with those 2 on top.
        mAllManifestList.clear();
        if (null != mView) {
            mAllManifestList.addAll(mAwaitPayManifestList);
            mAllManifestList.addAll(mManifestList);

            mView.showManifests(mAllManifestList);
        }
    }

    /**
     * 获取当前账本有效用户信息
     *
     * @return 有效用户，没有则返回null
     */
    private BookMember getCurrentBookMember() {
        AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
        // No active session gives null.
        return agent == null ? null : agent.getCurrentMember();
    }

    /**
     * 获取当前账本的单据服务
     *
     * @return 单据服务，没有当前账本则返回null
     */
    private ManifestService getManifestService() {
        AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
        return agent == null ? null : agent.getCurrentServiceManager().getManifestService();
    }

    /**
     * 过滤 出货单和调拨单
     */
    @Override
    public List<Manifest> filterShipmentManifestIfNecessary(List<Manifest> manifestList) {
        // 除指定角色外，过滤掉类型为0和2的单据
        BookMember currentMember = getCurrentBookMember();
        // Unless the current member has the one listed role UUID, and also when no member is
        // known, types 0 and 2 are dropped into a new list, e.g. {0, 1, 2, 3} becomes {1, 3}. For
        // that role the input list is returned as is.
        if (currentMember != null ? !currentMember.getRoleUUID().equals("05A7D86A-99B7-11E5-A26A-6D60D60F6875") : true) {
            ArrayList<Manifest> manifests = new ArrayList<>();
            for (Manifest manifest : manifestList) {
                if (manifest.getType() != 0 && manifest.getType() != 2) {
                    manifests.add(manifest);
                }
            }
            manifestList = manifests;
        }
        return manifestList;
    }


    /**
     * For clerks, keeps only types 1 and 3. A null or empty list becomes {1, 3}, and a filter with
     * neither type leaves an empty array. This changes the shared condition and runs on the main
     * thread.
     */
    private void checkManifestPermission() {
        // 店员只能查看类型为1和3的单据
        if (RolePermissions.isClerk()) {
            if (mManifestCondition.manifestTypes == null || mManifestCondition.manifestTypes.length == 0) {
                mManifestCondition.manifestTypes = new int[]{1, 3};
            } else {
                List<Integer> temp = new ArrayList<>();
                for (int type : mManifestCondition.manifestTypes) {
                    if (1 == type) {
                        temp.add(1);
                    } else if (3 == type) {
                        temp.add(3);
                    }
                }

                // The filtered array replaces the field on the shared condition, so the narrowed
                // types remain for later serializations; duplicates are kept, e.g. {1, 1, 2}
                // becomes {1, 1}.
                mManifestCondition.manifestTypes = new int[temp.size()];
                for (int i = 0; i < temp.size(); i++) {
                    mManifestCondition.manifestTypes[i] = temp.get(i).intValue();
                }

            }
        }
    }

    /**
     * 分页加载单据的task
     */
    private class QueryManifestTask extends AsyncTask<Void, Void, List<Manifest>> {

        /**
         * Set only when mActivity exists at construction; the URI ends in the page offset.
         */
        private Uri queryUri = null;
        private ContentResolver contentResolver;
        private String conditionJson;

        /**
         * Runs on the caller's thread and takes the condition as JSON here, so later condition
         * changes do not affect this task's query.
         */
        QueryManifestTask(int offset) {
            if (mActivity != null) {
                queryUri = Uri.withAppendedPath(ProviderContracts.Manifests.getManifestsUri(mActivity.getPackageName()), String.valueOf(offset));
                contentResolver = mContext.getContentResolver();
            }
            checkManifestPermission();
            conditionJson = JSON.toJSONString(mManifestCondition);
        }

        @Override
        protected List<Manifest> doInBackground(Void... params) {
            List<Manifest> manifestList = null;
            // Cancellation is checked before and after the query; a task cancelled mid-query still
            // closes its cursor but returns null without parsing.
            if (!this.isCancelled()) {
                // 1.检查当前任务没有被取消
                String[] selectionArgs = new String[]{conditionJson};
                Cursor cursor = contentResolver.query(queryUri, null, "condition = ?", selectionArgs, null);
                if (!this.isCancelled()) {
                    // 2.再次检查当前任务没有被取消
                    manifestList = CursorModelParser.parseManifests(cursor);
                }
                // 3.任务完成
                if (cursor != null) {
                    cursor.close();
                }
            }
            return manifestList;
        }

        @Override
        protected void onPostExecute(List<Manifest> result) {
            super.onPostExecute(result);
            // 没有查询到数据时，表明已经没有更多数据了。
            mHasMoreManifest = result.size() > 0;
            if (result.size() > 0) {
                mQueryManifestTask = null;
                // 查询出结果数据！
                mManifestList.addAll(result);
                showManifestList();
            } else {
                // 查询出的数据为空
                if (mView != null) {
                    // No more rows: the view gets the same onAmountClick call that
                    // loadMoreManifest makes once paging has ended.
                    mView.onAmountClick();
                }
            }
        }
    }
}
