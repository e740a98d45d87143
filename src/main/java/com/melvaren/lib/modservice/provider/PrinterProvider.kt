/*
 * Exposes printer list reads, print template fetches and printer save and delete as Observables
 * that emit one value and complete. For printers of type 4, savePrinter and deletePrinter first
 * call the remote PrintService through request to bind or unbind. A non-empty message from that
 * call is emitted and ends the stream before any local write. Otherwise the code of the local
 * printerInfoService call decides the outcome: 0 emits an empty string and posts a ContentNotifier
 * change event, and any other code emits a fixed failure text. Subscribers therefore read an empty
 * string as success.
 */
package com.melvaren.lib.modservice.provider

import io.reactivex.Observable
import android.content.Context
import android.text.TextUtils
import com.melvaren.lib.modcore.model.PrinterInfo
import com.melvaren.lib.modservice.event.ContentNotifier
import com.melvaren.lib.modservice.event.EventConstants
import com.melvaren.lib.modservice.api.PrintService
import com.melvaren.lib.modservice.bean.VersionPrintTemplate
import com.melvaren.lib.modservice.cursor.ServicePrefs

class PrinterProvider(context: Context) : BaseProvider(context) {

    //查询打印机列表
    fun queryPrinters(): Observable<List<PrinterInfo>> {

        return Observable.create<List<PrinterInfo>> { e ->
            val printers: Array<PrinterInfo> = read {
                val printerInfoService = it.printerInfoService
                val listAll: Array<PrinterInfo> = printerInfoService.listPrinters()
                listAll
            }

            // The service returns an array; subscribers receive it as a mutable list.
            e.onNext(printers.toMutableList())
            e.onComplete()
        }.compose(applySchedulers())
    }

    //查询打印机模板
    fun queryVersionPrintTemplate(templateArea: Int, printerType: Int): Observable<VersionPrintTemplate> {

        return Observable.create<VersionPrintTemplate> { e ->
            val temlpate: VersionPrintTemplate = request {
                access_token, userId ->

                ServicePrefs.setPrintLogo(this@PrinterProvider.context, userId, "")
                // This call and the one above it reset the user's stored print logo and template
                // to empty before the remote template is fetched.
                ServicePrefs.setPrintTemplate(this@PrinterProvider.context, userId, "")
                PrintService().getPrintTemplates(access_token, userId, templateArea, printerType)
            }
            e.onNext(temlpate)
            e.onComplete()
        }.compose(applySchedulers())
    }

    //保存打印机，成功时发送空字符串，否则发送错误信息
    fun savePrinter(printerInfo: PrinterInfo): Observable<String> {

        return Observable.create<String> { e ->

            if (printerInfo.printerType == 4 && printerInfo.status != 3) {
                // Binding runs only for type 4 printers whose status is not 3; any other printer
                // goes straight to the local save.
                var errMsg: String = request {
                    access_token, userId ->
                    val bindPrinter = PrintService().bindPrinter(access_token, userId, printerInfo.bindID)
                    bindPrinter
                }

                // A non-empty bind message stops the stream here, so the printer is not saved
                // locally.
                if (!TextUtils.isEmpty(errMsg)) {
                    e.onNext(errMsg)
                    e.onComplete()
                    return@create
                }
            }

            write {
                val deleteResult = it.printerInfoService.savePrinter(printerInfo)
                // The savePrinter result is held under this name; 0 counts as success.
                if (deleteResult == 0) {
                    e.onNext("")
                    // Listeners are notified only after a successful save, not after a failure.
                    ContentNotifier.notifyObjectChanged(this@PrinterProvider.context, EventConstants())
                } else {
                    e.onNext("保存失败")
                }
            }
            e.onComplete()
        }.compose(applySchedulers())

    }

    //删除打印机，成功时发送空字符串，否则发送错误信息
    fun deletePrinter(printerInfo: PrinterInfo): Observable<String> {
        return Observable.create<String> { e ->

            if (printerInfo.printerType == 4 && !TextUtils.isEmpty(printerInfo.bindID)) {
                // Unbinding runs only for type 4 printers that have a bindID.
                var errMsg: String = request {
                    access_token, userId ->
                    val unbindPrinter = PrintService().unbindPrinter(access_token, userId, printerInfo.bindID)
                    unbindPrinter
                }

                if (!TextUtils.isEmpty(errMsg)) {
                    e.onNext(errMsg)
                    e.onComplete()
                    return@create
                }
            }


            write {
                // The printer is removed by its mac value, not by the whole object.
                val deleteResult = it.printerInfoService.removePrinter(printerInfo.mac)
                if (deleteResult == 0) {
                    e.onNext("")
                    ContentNotifier.notifyObjectChanged(this@PrinterProvider.context, EventConstants())
                } else {
                    e.onNext("删除失败")
                }
            }


            // Completion follows whichever message the write block emitted.
            e.onComplete()
        }.compose(applySchedulers())
    }

}
