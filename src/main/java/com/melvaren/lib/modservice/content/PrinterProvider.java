/*
 * Serves printer data through content URIs with three codes: the saved printer list, print
 * templates, and cloud printer activation. Delete and insert handle the printer-list URI against
 * the local printer store and the remote print service, and pass other URIs to the base provider;
 * query returns null for unmatched URIs. Every handler needs a non-null service manager. Query and
 * insert also need a current user session, whose token and book id are sent to the remote calls.
 * Template queries answer from stored prefs and start a background refresh that updates those
 * prefs for later queries.
 */
package com.melvaren.lib.modservice.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.PrinterInfoService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modservice.api.PrintService;
import com.melvaren.lib.modservice.bean.VersionPrintTemplate;
import com.melvaren.lib.modservice.cursor.ServicePrefs;
import com.melvaren.lib.modservice.cursor.SqlArgs;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.result.CloudPrinterActiveInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * 打印机
 */

public class PrinterProvider extends BaseServiceProvider {

    /**
     * Maps paths to codes 1 (printer list), 2 (template) and 3 (activation); an unmatched URI
     * gives NO_MATCH, which falls to each switch's default path.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public PrinterProvider(Context context, String authority) {
        super(context);

        // The three wildcards are read back by position in query as segments 2, 3 and 4 (id, mac,
        // type), after "printer" and "activeinfo".
        uriMatcher.addURI(authority, "printer/activeinfo/*/*/*", 3);
        uriMatcher.addURI(authority, "printer/template", 2);
        uriMatcher.addURI(authority, "printer", 1);
    }

    @Override
    public int match(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    protected int deleteInternal(ServiceManager serviceManager, Uri uri, String selection, String[] selectionArgs) {
        if(serviceManager == null){
            return 0;
        }

        PrinterInfoService printerInfoService = serviceManager.getPrinterInfoService();
        int code = uriMatcher.match(uri);
        switch (code) {
            case 1: { // printer
                // The column values named in selection and selectionArgs are collected into one
                // JSON object; printerMac is required and bindId is optional.
                JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);

                String printerMac = jsonObject.optString("printerMac");
                if (TextUtils.isEmpty(printerMac)) {
                    // Without a mac nothing is removed and the method returns -1 from the end.
                    break;
                }
                String bindID = jsonObject.optString("bindId");

                // When the printer has a bindId, it is unbound on the server first, and any error
                // message stops the delete before the local record is touched.
                if (StringUtils.isNotEmpty(bindID)) {
                    UserManager userManager = UserManager.getInstance(context);
                    AccountBookAgent accountBookAgent = userManager.getCurrentSession();
                    if (accountBookAgent == null) {
                        return -1;
                    }

                    String token = accountBookAgent.getUserInfo().getToken();
                    String bookId = accountBookAgent.getCurrentBookId();

                    PrintService printService = new PrintService();
                    String errorMessage = printService.unbindPrinter(token, bookId, bindID);
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        break;
                    }
                }

                // Local removal runs only when there is no bindId or the server unbind returned no
                // error message.
                int result = printerInfoService.removePrinter(printerMac);

                // Observers are told through the printer URI built from the package name, not
                // through the request URI.
                Uri printerUri = ProviderContracts.Printers.getPrinterUri(context.getPackageName());
                context.getContentResolver().notifyChange(printerUri, null);
                return result;
            }
            default: {
                return super.deleteInternal(serviceManager, uri, selection, selectionArgs);
            }
        }

        // Reached only through a break: a missing mac or a failed unbind.
        return -1;
    }

    @Override
    protected Cursor queryInternal(ServiceManager serviceManager, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if(serviceManager == null){
            return null;
        }

        // Even the local printer list is not returned without a logged-in session.
        UserManager userManager = UserManager.getInstance(context);
        AccountBookAgent accountBookAgent = userManager.getCurrentSession();
        if (accountBookAgent == null) {
            return null;
        }

        String token = accountBookAgent.getUserInfo().getToken();
        String bookId = accountBookAgent.getCurrentBookId();

        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        switch (code) {
            case 1: { // printer
                PrinterInfoService printerInfoService = serviceManager.getPrinterInfoService();
                PrinterInfo[] printerInfoList = printerInfoService.listPrinters();

                // The whole printer array is serialized into one JSON string and returned as a
                // single row in a single "printer" column.
                String printerListJSON = JSON.toJSONString(printerInfoList);
                String[] columns = new String[]{"printer"};
                cursor = new MatrixCursor(columns);
                MatrixCursor.RowBuilder rb = ((MatrixCursor) cursor).newRow();
                rb.add(printerListJSON);
                cursor.setNotificationUri(context.getContentResolver(), uri);
                break;
            }
            case 2: { // printer/template
                JSONObject jsonObject = SqlArgs.bindColumnValues(selection, selectionArgs);
                // optInt gives 0 for a missing version, so a caller that sends none receives
                // whatever is stored under a version above 0.
                int localTemplateVersion = jsonObject.optInt("templateVersion");
                int localLogoVersion = jsonObject.optInt("logoVersion");
                final int currentTemplateVersion = ServicePrefs.getPrintTemplateVersion(context, bookId);
                final int currentLogoVersion = ServicePrefs.getPrintLogoVersion(context, bookId);

                String newTemplate = null;
                String newLogo = null;
                // A part is returned only when the caller's copy is older; for example, local 2
                // against stored 3 returns the stored template, and 3 against 3 leaves it null.
                if(localTemplateVersion < currentTemplateVersion){
                    newTemplate = ServicePrefs.getPrintTemplate(context, bookId);
                }
                if(localLogoVersion < currentLogoVersion){
                    newLogo =  ServicePrefs.getPrintLogo(context, bookId);
                }

                // A row is built only when at least one part is newer; otherwise the cursor stays
                // null. The row always carries both stored versions, with null for a part that is
                // not newer.
                if(StringUtils.isNotEmpty(newTemplate) || !TextUtils.isEmpty(newLogo)){
                    cursor = new MatrixCursor(new String[]{
                            "templateVersion",
                            "template",
                            "logoVersion",
                            "logo"});
                    MatrixCursor.RowBuilder rowBuilder = ((MatrixCursor) cursor).newRow();
                    rowBuilder.add(currentTemplateVersion);
                    rowBuilder.add(newTemplate);

                    rowBuilder.add(currentLogoVersion);
                    rowBuilder.add(newLogo);

                    cursor.setNotificationUri(context.getContentResolver(), uri);
                }

                //刷新最新版本
                if(NetworkUtils.isNetworkAvailable(context)){
                    new Thread("print_template_" + bookId){
                        @Override
                        public void run() {
                            super.run();

                            PrintService printService = new PrintService();
                            VersionPrintTemplate data = printService.getPrintTemplates(token, bookId, currentTemplateVersion, currentLogoVersion);
                            if (data == null) {
                                return;
                            }

                            // A version of -1 or an empty payload leaves that part of the stored
                            // prefs unchanged; the template and the logo are each saved together
                            // with their version.
                            if(data.version != -1 && data.printTemplates != null){
                                String templateJSON = JSON.toJSONString(data.printTemplates);
                                ServicePrefs.setPrintTemplate(context, bookId, templateJSON);
                                ServicePrefs.setPrintTemplateVersion(context, bookId, data.version);
                            }

                            if (data.logoVersion != -1 && !TextUtils.isEmpty(data.logoBase64)) {
                                ServicePrefs.setPrintLogoVersion(context, bookId, data.logoVersion);
                                ServicePrefs.setPrintLogo(context, bookId, data.logoBase64);
                            }
                        }
                    }.start();
                }
                break;
            }
            case 3: { // printer/activeinfo/*/*/*
                // Segment 0 is "printer" and segment 1 is "activeinfo", so the wildcard values
                // start at index 2.
                List<String> path = uri.getPathSegments();
                String printerID = path.get(2);
                String printerMac = path.get(3);
                String printerType = path.get(4);

                PrintService printService = new PrintService();
                // The activation call runs on the caller's thread, and unlike the template call it
                // is not given the book id.
                final CloudPrinterActiveInfo data = printService.activateCloudPrinter(token, printerType, printerID, printerMac);
                String[] columns = new String[]{"activeInfo"};
                cursor = new MatrixCursor(columns);
                ((MatrixCursor) cursor).addRow(new Object[]{JSON.toJSONString(data)});
                break;
            }
        }

        return cursor;
    }

    @Override
    protected Uri insertInternal(ServiceManager serviceManager, Uri uri, ContentValues values) {

        if(serviceManager == null){
            return null;
        }

        UserManager userManager = UserManager.getInstance(context);
        AccountBookAgent accountBookAgent = userManager.getCurrentSession();
        if (accountBookAgent == null) {
            return null;
        }

        String token = accountBookAgent.getUserInfo().getToken();
        String bookId = accountBookAgent.getCurrentBookId();

        int code = uriMatcher.match(uri);
        switch (code) {
            case 1: { // printer

                PrinterInfoService printerInfoService = serviceManager.getPrinterInfoService();

                // Only a value under the "printer" key is handled here; any other insert, or any
                // other URI, falls through the switch to the base provider.
                if (values.containsKey("printer")) {

                    String printerJSON = values.getAsString("printer");
                    PrinterInfo printerInfo = JSON.parseObject(printerJSON, PrinterInfo.class);
                    if (printerInfo == null) {
                        return null;
                    }

                    // A printer of type 4 whose status is not 3 must first be bound on the server
                    // by its bindID; an error message is shown as a debug toast and the insert
                    // returns null.
                    if (printerInfo.printerType == 4 && printerInfo.status != 3) {
                        PrintService printService = new PrintService();
                        String exceptionMessage = printService.bindPrinter(token, bookId, printerInfo.bindID);

                        if (StringUtils.isNotEmpty(exceptionMessage)) {
                            ToastUtils.showDebugToast(context, exceptionMessage);
                            return null;
                        }
                    }

                    // Any non-zero result from savePrinter is treated as a failure.
                    int result = printerInfoService.savePrinter(printerInfo);
                    if (result != 0) {
                        return null;
                    }

                    // Listeners on the request URI are notified, and that same URI is returned
                    // instead of a URI for the saved row.
                    context.getContentResolver().notifyChange(uri, null);

                    return uri;
                }
            }
        }

        return super.insertInternal(serviceManager, uri, values);
    }
}
