/*
 * Manages printers for one view through PrinterProvider, AppPreferences, PrinterManager and
 * DevicePrintManager. It deletes and saves printers, lists them with their connection state, loads
 * categories, and refreshes print templates and the logo. The view is held as BaseView and cast to
 * CategoryListView, PrinterConnectView or PrinterListView depending on the call, so each method
 * needs a view of the matching type. Provider results arrive through subscribe callbacks, and
 * errors go to ErrorReporter or, for deletion, to the view. Any EventConstants event received
 * through the event bus reloads the printer list.
 */
package com.melvaren.app.presenter.impl.printer;

import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.callback.printer.CategoryListView;
import com.melvaren.app.callback.printer.PrinterConnectView;
import com.melvaren.app.callback.printer.PrinterListView;
import com.melvaren.app.device.DevicePrintManager;
import com.melvaren.app.device.NetPrinterConnection;
import com.melvaren.app.helper.PrinterCommands;
import com.melvaren.app.hal.IPrinter;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modservice.event.EventConstants;
import com.melvaren.lib.modservice.exception.ServiceException;
import com.melvaren.lib.modservice.bean.VersionPrintTemplate;
import com.melvaren.lib.modservice.provider.CategoryProvider;
import com.melvaren.lib.modservice.provider.PrinterProvider;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述: 打印机 Presenter 实现
 */

public class PrinterPresenter extends AbsPresenter implements IPrinterPresenter {

    /* 打印模板版本号 */
    private static final String TEMPLATE_VERSION = "templateVersion";
    /* LOGO 版本号 */
    private static final String LOGO_VERSION = "logoVersion";

    /**
     * Cast per call to the view interface that each method reports to.
     */
    private BaseView mView;
    private final PrinterProvider mPrinterProvider;

    public PrinterPresenter(@NonNull BaseView view) {
        super(view);
        mView = view;
        mPrinterProvider = new PrinterProvider(mContext);
    }

    @Override
    public void deletePrinter(final PrinterInfo printerInfo) {
        // An empty message means the delete succeeded, and only then is the printer unregistered
        // by MAC. The message, empty or not, goes to a PrinterConnectView.
        mPrinterProvider.deletePrinter(printerInfo).subscribe(message -> {
            if (TextUtils.isEmpty(message)) {
                PrinterManager.getInstance().unregister(printerInfo.mac);
            }
            if (mView != null && mView instanceof PrinterConnectView) {
                ((PrinterConnectView) mView).showConnectError(message);
            }
        }, throwable -> {
            // A ServiceException's own message replaces the generic text; any other error shows
            // the generic text.
            String message = "删除异常";
            if (throwable instanceof ServiceException) {
                message = throwable.getMessage();
            }
            if (mView != null && mView instanceof PrinterConnectView) {
                ((PrinterConnectView) mView).showConnectError(message);
            }
        });
    }

    @Override
    public void loadCategories() {

        new CategoryProvider(mContext).queryCategories().subscribe((Category[] categories) -> {
            if (mView != null && mView instanceof CategoryListView) {
                // Arrays.asList wraps the array as a fixed-size list.
                List<Category> categoryList = Arrays.asList(categories);
                ((CategoryListView) mView).showCategories(categoryList);
            }
        }, throwable -> {
            // Failures go only to the error reporter; the view gets no callback.
            ErrorReporter.reportMessage("查询分类异常");
        });
    }

    @Override
    public void savePrinter(PrinterInfo printerInfo) {

        // Types 1 and 5 are kept in preferences and added straight to DevicePrintManager without
        // the provider. These branches cast mView to CategoryListView without a check, so the view
        // must implement it.
        if (printerInfo.printerType == 1) {
            //打印到内置小票机
            AppPreferences.saveInnerPrinter(printerInfo);
            ((CategoryListView) mView).showError("保存成功");
            DevicePrintManager.getInstance().addPrinterInfo(printerInfo);
        } else if (printerInfo.printerType == 5) {

            AppPreferences.saveUsbPrinter(printerInfo);
            ((CategoryListView) mView).showError("保存成功");
            DevicePrintManager.getInstance().addPrinterInfo(printerInfo);
        } else {
            mPrinterProvider.savePrinter(printerInfo).subscribe(message -> {

                // After saving, a type 3 printer with no printer registered for its MAC gets a new
                // NetPrinterConnection that reconnects to its IP and port.
                if (printerInfo.printerType == 3 && PrinterManager.getInstance().getPrinter(printerInfo.mac) == null) {
                    new NetPrinterConnection(mContext, printerInfo.mac, printerInfo.name, printerInfo.ip, printerInfo.port).reconnect();
                }

                if (mView != null && mView instanceof CategoryListView) {
                    ((CategoryListView) mView).showError(message);
                }
            }, throwable -> {
                // Save errors are only reported; the view is not told.
                ErrorReporter.reportMessage("更新打印机信息异常");
            });
        }
    }

    @Override
    public void loadPrinters() {
        mPrinterProvider.queryPrinters().subscribe((List<PrinterInfo> printerInfos) -> {
            List<PrinterInfo> result = new ArrayList<>();
            // Merges saved printers, the built-in printer and one preference entry per attached
            // USB printer; USB printers without a saved entry are skipped.
            result.addAll(printerInfos);
            PrinterInfo innerPrinter = AppPreferences.getInnerPrinter();
            if (innerPrinter != null) {
                result.add(innerPrinter);
            }
            List<IPrinter> allUSBPrinter = PrinterManager.getInstance().listAllUSBPrinter();

            for (IPrinter printer : allUSBPrinter) {
                // Looked up by the attached printer's id; when no saved entry exists, nothing is
                // added for that printer.
                PrinterInfo usbPrinter = AppPreferences.getUsbPrinter(printer.getPrinterId());
                if (usbPrinter != null) {
                    result.add(usbPrinter);
                }
            }
            boolean isConnected;
            // Status becomes 1 when PrinterManager has a printer for the MAC, and type 4 then
            // overrides it with 3. For example, a connected type 4 printer ends at 3, while an
            // unconnected printer of another type keeps the status it was loaded with.
            for (PrinterInfo info : result) {
                isConnected = PrinterManager.getInstance().getPrinter(info.mac) != null;
                if (isConnected) {
                    info.status = 1;
                }
                if (info.printerType == 4) {
                    info.status = 3;
                }
            }
            ((PrinterListView) mView).showPrinters(result);
            // The same merged list goes to DevicePrintManager, so it holds the printers the view
            // shows.
            DevicePrintManager.getInstance().setPrinterInfos(result);

        }, throwable -> {
            ErrorReporter.reportMessage("获取打印机信息异常");
        });
    }

    @Override
    public void loadTemplates() {
        // -1 is sent for both versions when there is no current session.
        int templateVersion = -1;
        int logoVersion = -1;
        AccountBookAgent agent = UserManager.getInstance(mContext).getCurrentSession();
        if (agent != null) {
            String bookId = agent.getCurrentBookId();
            templateVersion = AppPreferences.getPrinterTemplateVersion(bookId);
            logoVersion = AppPreferences.getPrintLogoVersion(bookId);
        }
        mPrinterProvider.queryVersionPrintTemplate(templateVersion, logoVersion).subscribe((VersionPrintTemplate versionPrintTemplate) -> {
            // Templates and their version are saved only for a positive version with at least one
            // template, under the book id from the response.
            if (versionPrintTemplate.version > 0 && versionPrintTemplate.printTemplates.size() > 0) {

                AppPreferences.savePrinterTemplates(versionPrintTemplate.printTemplates, versionPrintTemplate.bookId);
                AppPreferences.savePrinterTemplateVersion(versionPrintTemplate.bookId, versionPrintTemplate.version);
            }

            if (versionPrintTemplate.logoVersion > 0 && !TextUtils.isEmpty(versionPrintTemplate.logoBase64)) {

                // The logo is decoded from Base64 into a bitmap, converted with bitmapToEscPos,
                // and stored as Base64 again with its version under the response's book id.
                byte[] decode = Base64.decode(versionPrintTemplate.logoBase64, Base64.DEFAULT);
                byte[] printLogo = PrinterCommands.bitmapToEscPos(BitmapFactory.decodeByteArray(decode, 0, decode.length));
                AppPreferences.savePrintLogo(versionPrintTemplate.bookId, Base64.encodeToString(printLogo, Base64.DEFAULT));
                AppPreferences.savePrintLogoVersion(versionPrintTemplate.bookId, versionPrintTemplate.logoVersion);
            }
        }, throwable -> {
            String message = "获取打印模板异常";
            if (throwable instanceof ServiceException) {
                message = throwable.getMessage();
            }
            // Template errors are only reported, never shown on the view.
            ErrorReporter.reportMessage(message);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventConstants event) {
        // Every event value triggers the same full reload.
        loadPrinters();
    }
}
