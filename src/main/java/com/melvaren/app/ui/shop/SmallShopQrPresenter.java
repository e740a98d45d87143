/*
 * Loads the current book's shop QR code and, when isCatering is set, its dining tables, then shows
 * either one shop code or a per-table list on the SmallShopQrView. getSmallShopQrCode chains
 * queryQrCode into queryTables (or an empty list), keeps the results in shopQrInfo and tableList,
 * and on error code 60003 falls back to queryIsManager to choose between openShop and an error.
 * printTableQrCode, saveQrCode and shareQrCode read that cached state, so they only have useful
 * data after a successful load. syncData re-runs the load after a successful sync. Every
 * subscription is held in one CompositeDisposable that onDestroyView clears.
 */
package com.melvaren.app.ui.shop;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.graphics.Bitmap;
import android.text.TextUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import com.melvaren.app.application.MmrPrefs;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.helper.PrinterCommands;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.PhoneNormalizer;
import com.melvaren.lib.modservice.provider.SmallShopProvider;
import com.melvaren.lib.modservice.provider.TableProvider;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.result.SmallShopResult;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 店铺二维码的presenter。
 */

public final class SmallShopQrPresenter extends AbsPresenter {

    private final SmallShopQrView view;

    /**
     * Error code from queryQrCode meaning the shop is not open yet; getSmallShopQrCode then calls
     * queryIsManager instead of showing the error message.
     */
    private final int RESULT_ERROR_CODE_NOT_OPEN = 60003;

    /**
     * Holds every running subscription so onDestroyView can cancel them all at once; clear, unlike
     * dispose, leaves it usable for later calls.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Each provider is created on the first call of its getter below and the same instance is
     * reused afterwards.
     */
    private final Lazy smallShopProviderDelegate;
    private final Lazy tableProviderDelegate;

    /**
     * Tables from the last successful catering load; printTableQrCode prints from this copy rather
     * than from the view's list.
     */
    private final ArrayList<DiningTable> tableList = new ArrayList<>();
    /**
     * Starts as a fresh result so the field is never null before the first load; readers still
     * check qrCode for emptiness.
     */
    private SmallShopResult shopQrInfo = new SmallShopResult();

    /**
     * showTableQrCodes is used when isCatering is set and showQrCode otherwise; showError receives
     * the error texts of the asynchronous calls.
     */
    public interface SmallShopQrView extends BaseView {
        void showQrCode(String qrCode, String shopName);

        void showTableQrCodes(String qrCode, List<? extends DiningTable> tableList);

        void showError(String errorMsg);

        void showSaveResult(boolean isSaved);

        void showShareFile(File shareFile);

        void openShop();
    }

    public SmallShopQrPresenter(SmallShopQrView view) {
        super(view);
        this.view = view;
        smallShopProviderDelegate = LazyKt.lazy(new Function0<SmallShopProvider>() {
            @Override
            public SmallShopProvider invoke() {
                return new SmallShopProvider(SmallShopQrPresenter.this.mContext);
            }

        });

        tableProviderDelegate = LazyKt.lazy(new Function0<TableProvider>() {
            @Override
            public TableProvider invoke() {
                return new TableProvider(SmallShopQrPresenter.this.mContext);
            }
        });
    }

    /**
     * The cast is needed because the delegate field has the raw Lazy type.
     */
    private final SmallShopProvider getSmallShopProvider() {
        Lazy lazy = smallShopProviderDelegate;
        return (SmallShopProvider) lazy.getValue();
    }

    private final TableProvider getTableProvider() {
        Lazy lazy = tableProviderDelegate;
        return (TableProvider) lazy.getValue();
    }

    /**
     * 查询当前账本是否在当前用户可管理的账本中。
     */
    private final void queryIsManager() {
        // This chain is added to disposable, so it is cancelled in onDestroyView.
        disposable.add(Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {

                        // The current book counts as managed when its id is in the set of book ids
                        // fetched with the user's token; only a current session leads to a result.
                        UserManager userManager = UserManager.getInstance(mContext);
                        AccountBookAgent userAgent = userManager.getCurrentSession();
                        if (userAgent != null) {

                            String bookId = userAgent.getCurrentBookId();
                            UserInfo userInfo = userAgent.getUserInfo();
                            String token = userInfo.getToken();

                            BookRequest request = new BookRequest();
                            // A null set is treated like one without the book, so isEnableShop is
                            // false.
                            Set<String> manageBookIds = request.getBookIds(token);
                            boolean isEnableShop = manageBookIds != null && manageBookIds.contains(bookId);


                            PhoneNormalizer.emit(e, isEnableShop);
                        }
                    }
                })
                .compose(applySchedulers())
                .subscribe((Consumer) new Consumer() {
                    // true asks the view to open the shop; false shows the not-open text instead.
                    public final void accept(Boolean isManager) {
                        if (isManager) {
                            view.openShop();
                        } else {
                            view.showError("店铺未开通");
                        }
                    }

                    @Override
                    public void accept(Object o) {
                        accept((Boolean) o);
                    }
                }, (Consumer<Throwable>) this::showLoadError));
    }

    /**
     * 保存店铺已开通标记。
     */
    private final void saveOpenFlag() {
        // Records per book id that the shop is open, writing only while the flag is still false,
        // so repeated loads do not rewrite it.
        UserManager userManager = UserManager.getInstance(mContext);
        AccountBookAgent userAgent = userManager.getCurrentSession();
        if (userAgent != null) {
            String bookId = userAgent.getCurrentBookId();
            MmrPrefs mmrPrefs = new MmrPrefs(mContext);
            me.alzz.kosp.KoSharePrefs.Preference<Boolean> shopOpenPref = mmrPrefs.getShopOpenPref();
            if (!shopOpenPref.get(bookId)) {
                mmrPrefs.getShopOpenPref().put(bookId, true);
            }
        }
    }


    /**
     * Chains queryQrCode into a table query so one subscriber gets both; the flatMap keeps the QR
     * result in shopQrInfo because the subscriber receives only the table list.
     */
    public final void getSmallShopQrCode() {
        disposable.add(getSmallShopProvider().queryQrCode().flatMap((Function) new Function() {

            public final Observable apply(SmallShopResult it) {
                Observable observable;

                // Stored before the table query, since the subscriber below reads the QR data from
                // this field, not from its argument.
                shopQrInfo = it;
                if (isCatering) {
                    observable = getTableProvider().queryTables();
                } else {
                    // Non-catering devices skip the table query; the empty list keeps the chain's
                    // element type so the subscriber still runs.
                    observable = Observable.just(new ArrayList<DiningTable>());
                }

                return observable;
            }

            @Override
            public Object apply(Object o) {
                return apply((SmallShopResult) o);
            }
        })

                .subscribe((Consumer) new Consumer() {
                    public final void accept(List<? extends DiningTable> it) {

                        // Success and failure are decided from the stored QR result, not from the
                        // table list.
                        if (shopQrInfo.success) {
                            saveOpenFlag();


                            if (isCatering) {
                                // Replaced rather than appended, so a repeated load, for example
                                // after syncData, does not duplicate tables.
                                tableList.clear();
                                tableList.addAll(it);

                                String qrCode = shopQrInfo.qrCode;
                                view.showTableQrCodes(qrCode, it);
                            } else {
                                String qrCode = shopQrInfo.qrCode;
                                String shopName = shopQrInfo.shopName;
                                view.showQrCode(qrCode, shopName);
                            }
                        } else {
                            // Example: errorCode 60003 goes on to queryIsManager; any other code
                            // shows errorMsg directly.
                            if (shopQrInfo.errorCode == RESULT_ERROR_CODE_NOT_OPEN) {
                                queryIsManager();
                            } else {
                                String errorMsg = shopQrInfo.errorMsg;
                                view.showError(errorMsg);
                            }
                        }
                    }

                    @Override
                    public void accept(Object o) {
                        accept((List) o);
                    }
                }, (Consumer<Throwable>) this::showLoadError));
    }

    /**
     * Field initialisers run after super and before the rest of the constructor body, so this is
     * read once and fixed for the presenter's lifetime.
     */
    private final boolean isCatering = DeviceTypeChecker.isTypeOne();

    public final SmallShopQrView getView() {
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes pending queries, saves and shares so no callback reaches a view that is gone.
        disposable.clear();
    }

    /**
     * 打印二维码。
     */
    public final Object printTableQrCode() {
        // Holds either a hint text for an empty QR code or an empty table list, or whatever
        // printRaw returns; callers must tell these apart.
        Object o;
        if (TextUtils.isEmpty(shopQrInfo.qrCode)) {
            o = "二维码信息错误";
        } else if (tableList.isEmpty()) {
            o = "暂无桌台，请添加桌台";
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            // Each table adds a status command, its region plus table name, and a QR command, so
            // the printout lists tables in tableList order.
            for (DiningTable table : tableList) {
                stringBuilder.append(PrinterCommands.getStatusCommand(1));
                String tableName = table.regionName + table.tableName;
                stringBuilder.append(tableName).append("\n");

                // With qrCode Q, tableID 7 and name A1 the content is Q&tid=7&tn=A1, the same
                // format TableQrCodeAdapter.buildQrContent uses, so printed and on-screen codes
                // match.
                String url = String.format(Locale.CHINESE, "%s&tid=%d&tn=%s", new Object[]{shopQrInfo.qrCode, table.tableID, URLEncoder.encode(tableName)});
                String command = PrinterCommands.buildQrCommand(url);
                stringBuilder.append(command).append("\n");
            }

            // The trailer of a status command with 0, three line breaks and the empty text is
            // appended once, after all tables.
            String printData = stringBuilder
                    .append(PrinterCommands.getStatusCommand(0)).append("\n").append("\n").append("\n")
                    .append(PrinterCommands.getEmptyTextA())
                    .toString();
            DevicePrintManager printManager = DevicePrintManager.getInstance();
            o = printManager.printRaw(printData);
        }

        return o;
    }

    /**
     * 保存二维码
     */
    public final void saveQrCode(final Bitmap bitmap) {

        // The Boolean from saveBitmap goes to showSaveResult; an exception goes to showError with
        // its message or 保存图片失败.
        disposable.add(Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> it) throws Exception {
                        PhoneNormalizer.emit(it, AvatarUtils.saveBitmap(mContext, bitmap, shopQrInfo.shopName));
                    }
                })

                .subscribe((Consumer) new Consumer() {
                    public final void accept(Boolean saved) {
                        view.showSaveResult(saved);
                    }

                    @Override
                    public void accept(Object o) {
                        accept((Boolean) o);
                    }
                }, (Consumer) new Consumer() {
                    public final void accept(Throwable it) {
                        String msg = msgOrError(it, "保存图片失败");
                        view.showError(msg);
                    }

                    @Override
                    public void accept(Object o) {
                        accept((Throwable) o);
                    }
                }));
    }

    /**
     * 分享二维码。
     */
    public final void shareQrCode(final Bitmap bitmap) {

        disposable.add(Observable
                .create(new ObservableOnSubscribe<File>() {
                    @Override
                    public void subscribe(ObservableEmitter<File> it) throws Exception {
                        // An existing file for the shop name is shared as it is; the bitmap is
                        // saved only when no such file exists.
                        File file = AvatarUtils.getBitmapFile(mContext, shopQrInfo.shopName);
                        if (!file.exists()) {
                            if (!AvatarUtils.saveBitmap(mContext, bitmap, shopQrInfo.shopName)) {
                                // Turns a failed save into an error, so the error callback shows
                                // 分享图片失败 or the exception's message.
                                throw new Exception();
                            }
                        }
                        PhoneNormalizer.emit(it, file);
                    }
                })
                .subscribe((Consumer) new Consumer() {
                    public final void accept(File file) {
                        view.showShareFile(file);
                    }

                    @Override
                    public void accept(Object o) {
                        accept((File) o);
                    }
                }, (Consumer) new Consumer() {
                    public final void accept(Throwable it) {
                        String msg = msgOrError(it, "分享图片失败");
                        view.showError(msg);
                    }

                    @Override
                    public void accept(Object o) {
                        accept((Throwable) o);
                    }
                }));
    }

    /**
     * 同步数据。
     */
    public final void syncData() {

        // A successful sync reloads the QR code and tables through getSmallShopQrCode; a failed
        // one shows its errorMsg.
        disposable.add(getSmallShopProvider().sync()
                .subscribe((Consumer) new Consumer() {
                    public final void accept(SmallShopResult it) {
                        if (it.success) {
                            getSmallShopQrCode();
                        } else {
                            String errorMsg = it.errorMsg;
                            view.showError(errorMsg);
                        }
                    }

                    @Override
                    public void accept(Object o) {
                        accept((SmallShopResult) o);
                    }
                }, (Consumer<Throwable>) this::showLoadError));
    }

    /**
     * The error callback of the queries: the error's own message, or 获取数据失败.
     */
    private void showLoadError(Throwable it) {
        view.showError(msgOrError(it, "获取数据失败"));
    }

}
