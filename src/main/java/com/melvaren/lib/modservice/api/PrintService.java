/*
 * Calls the print-template and cloud-printer services; each public method builds a fresh
 * HttpClient from createParams(), sends token plus call-specific fields, and stores the reply in
 * the inherited response field. Template download decodes a JSON reply into a VersionPrintTemplate
 * and uses version -1 to mark an unusable reply. The printer and auto-order calls first require
 * reply code 10000, then branch on a numeric result field in the body. Binding and unbinding may
 * go on to poll a second endpoint with the same client, and so the same parameters, once a second
 * for a bounded number of tries. The bind, unbind and auto-order setting calls return an empty
 * String on success and a user-facing message otherwise.
 */
package com.melvaren.lib.modservice.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modservice.bean.PrintTemplate;
import com.melvaren.lib.modservice.bean.VersionPrintTemplate;
import com.melvaren.useragent.result.CloudPrinterActiveInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintService extends RequestFactory {

    /**
     * Sends the caller's current version and logoVersion with the request. The result always
     * carries bookId, and with an empty body nothing else is set. Missing version or logoVersion
     * keys become -1. A reply without a templates array also sets version to -1 and leaves
     * printTemplates unset.
     */
    @NonNull
    public VersionPrintTemplate getPrintTemplates(String token, String bookID, int version, int logoVersion) {
        HttpClient params = createParams();
        params.addParam("version", version);
        params.addParam("logoVersion", logoVersion);
        params.addParam("token", token);
        params.addParam("bid", bookID);
        String url = ServerConfig.TEMPLATE_BASE_URL + "templates";
        response = params.request(url);
        String result = response.getBody();
        VersionPrintTemplate versionTemplate = new VersionPrintTemplate();
        versionTemplate.bookId = bookID;
        if (!TextUtils.isEmpty(result)) {
            try {
                ArrayList<PrintTemplate> printTemplates = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(result);
                versionTemplate.logoVersion = jsonObject.optInt("logoVersion", -1);
                versionTemplate.version = jsonObject.optInt("version", -1);
                versionTemplate.logoBase64 = jsonObject.optString("logo");
                JSONArray dataArray = jsonObject.optJSONArray("templates");
                if (dataArray == null) {
                    versionTemplate.version = -1;
                } else {
                    // Each template's type text maps to a numeric id: reception 0, kitchen 1,
                    // takeout 2, retail 3, tag 4, and any other or missing type -1. Templates with
                    // type -1 are still kept.
                    for (int count = 0; count < dataArray.length(); count++) {
                        JSONObject template = dataArray.getJSONObject(count);
                        String type = template.optString("type", "");
                        int typeId;
                        switch (type) {
                            case "reception":
                                typeId = 0;
                                break;
                            case "kitchen":
                                typeId = 1;
                                break;
                            case "takeout":
                                typeId = 2;
                                break;
                            case "retail":
                                typeId = 3;
                                break;
                            case "tag":
                                typeId = 4;
                                break;
                            default:
                                typeId = -1;
                                break;
                        }
                        PrintTemplate printTemplate = new PrintTemplate();
                        printTemplate.id = typeId;
                        // bookID must be a decimal integer string. Otherwise parseInt throws
                        // NumberFormatException, which the JSONException handler below does not
                        // catch.
                        printTemplate.bookId = Integer.parseInt(bookID);
                        // Defaults when keys are absent: one copy, not divided, and empty names.
                        printTemplate.copyCount = template.optInt("cpCount", 1);
                        printTemplate.isDivided = template.optInt("isDivided", 0) == 1;
                        printTemplate.typeName = template.optString("typeName", "");
                        printTemplate.name = template.optString("name", "");
                        // details is required: getJSONArray throws when it is missing, and that
                        // aborts the whole list through the catch below.
                        JSONArray array = template.getJSONArray("details");
                        PrintTemplate.PrintDetail[] detailArray = new PrintTemplate.PrintDetail[array.length()];
                        for (int position = 0; position < array.length(); position++) {
                            JSONObject row = array.getJSONObject(position);
                            PrintTemplate.PrintDetail detail = new PrintTemplate.PrintDetail();
                            detail.formatType = row.optInt("formatType", 0);
                            detail.position = row.optInt("position", 0);
                            detail.dataKey = row.optString("dataKey", "");
                            detail.dataKeyName = row.optString("dataKeyName", "");
                            detail.defaultValue = row.optString("defaultValue", "");
                            detailArray[position] = detail;
                        }
                        printTemplate.details = detailArray;
                        printTemplates.add(printTemplate);
                    }
                    // The list is attached only after every template has parsed, so a failure
                    // partway leaves printTemplates unset rather than partial.
                    versionTemplate.printTemplates = printTemplates;
                }
            } catch (JSONException e) {
                // Both versions become -1 on any parse failure, but logoBase64 may still hold the
                // value read before the failure.
                versionTemplate.version = -1;
                versionTemplate.logoVersion = -1;
            }
        }

        return versionTemplate;
    }

    /**
     * 激活云打印机
     *
     * @param token               用户凭证
     * @param mac                 云打印机硬件mac地址
     * @param manuFactorName      打印机厂商名称
     * @param printerModelNumber  打印机型号
     */
    public CloudPrinterActiveInfo activateCloudPrinter(String token, String mac, String manuFactorName, String printerModelNumber) {

        HttpClient client = createParams();
        client.addParam("token", token);
        client.addParam("mac", mac);
        client.addParam("manuFactorName", manuFactorName);
        client.addParam("printerModel", printerModelNumber);

        // activeStatus starts as ACTIVE_STATUS_ERROR and stays so unless the code is 10000 and
        // result parses.
        CloudPrinterActiveInfo activeInfo = new CloudPrinterActiveInfo();
        activeInfo.activeStatus = CloudPrinterActiveInfo.ACTIVE_STATUS_ERROR;
        String url = ServerConfig.PRINTER_ACTIVATE_BASE_URL + "activateprint";
        response = client.request(url);
        // For any code other than 10000, only msg is set, from the reply message.
        if (10000 != response.getCode()) {
            String msg = response.getMessage();
            activeInfo.msg = msg;
        } else {
            String resultStr = response.getBody();
            try {
                JSONObject json = new JSONObject(resultStr);
                // Fields are read in order with getString. A missing later key leaves the earlier
                // fields, activeStatus included, already set, while msg gets the parse-failure
                // text.
                activeInfo.activeStatus = json.getInt("result");
                activeInfo.serverHost = json.getString("cloudPrintServerName");
                activeInfo.serverIP = json.getString("cloudPrintServerIP");
                activeInfo.serverPort = json.getString("cloudPrintServerPort");
                activeInfo.manufactureCode = json.getString("manuFactureCode");
                activeInfo.activeCode = json.getString("activationCode");
                activeInfo.bindCode = json.getString("bindingCode");
                activeInfo.mac = json.getString("mac");
                activeInfo.iv = json.getString("iv");
                activeInfo.msg = json.getString("message");
            } catch (JSONException e) {
                activeInfo.msg = "解析错误，激活失败";
            }
        }

        return activeInfo;
    }

    /**
     * 是否开启自动接单
     */
    public boolean isAutoGetOrderEnabled(String token, String bookId) {
        HttpClient client = createParams();
        client.addParam("token", token);
        client.addParam("bookId", bookId);

        // Returns false for a code other than 10000, for an unparsable body, or for any result
        // other than 1; optInt gives 0 when result is absent.
        boolean stateOpen = false;
        String url = ServerConfig.CLOUD_PRINT_BASE_URL + "autogetorder/state";
        response = client.request(url);
        if (10000 == response.getCode()) {
            String resultStr = response.getBody();
            try {
                JSONObject json = new JSONObject(resultStr);
                stateOpen = json.optInt("result") == 1;
            } catch (JSONException e) {
            }
        }
        return stateOpen;
    }

    /**
     * 绑定打印机
     */
    public String bindPrinter(String appToken, String bookId, String cloudPrinterBarcode) {
        HttpClient client = createParams();
        client.addParam("token", appToken);
        client.addParam("bookId", bookId);
        client.addParam("bindingCode", cloudPrinterBarcode);

        // The parse-failure text is preset on a 10000 reply, so the ignored JSONException still
        // returns it.
        String errorMsg = "";
        String url = ServerConfig.CLOUD_PRINT_BASE_URL + "bindprint";
        response = client.request(url);
        if (10000 != response.getCode()) {
            errorMsg = "绑定失败,请稍后再试(" + response.getCode() + ")";
        } else {
            errorMsg = "绑定失败:解析错误";
            String resultStr = response.getBody();
            try {
                JSONObject json = new JSONObject(resultStr);
                // result 0 fails at once and 1 starts polling through waitBindResult with the same
                // client. 2 counts as success and returns an empty string, and any other value is
                // reported with its code.
                int retCode = json.getInt("result");
                if (retCode == 0) {
                    errorMsg = "绑定失败，打印机未连接服务器";
                } else if (retCode == 1) {
                    errorMsg = waitBindResult(client);
                } else if (retCode == 2) {
                    errorMsg = "";
                } else {
                    errorMsg = "绑定失败. code: " + retCode;
                }
            } catch (JSONException e) {
            }
        }
        return errorMsg;
    }

    /**
     * 轮询绑定结果
     */
    private String waitBindResult(HttpClient client) {
        // Polls pollbind/result with the parameters already in the client, so it must get the
        // client filled by bindPrinter. result 0 returns an empty string and -3 waits one second
        // and polls again. Any other result, a code other than 10000, or an unparsable body ends
        // the loop with a message.
        String errorMsg;
        // Polling goes on while the counter is above 0 after a sleep. A reply that stays -3 is
        // therefore requested 46 times, from 45 down to 0, with about 46 seconds of sleeping
        // before giving up.
        for (int i = 45; ; i--) {
            String url = ServerConfig.CLOUD_PRINT_BASE_URL + "pollbind/result";
            response = client.request(url);
            if (10000 != response.getCode()) {
                errorMsg = "绑定失败,请稍后再试(" + response.getCode() + ")";
                break;
            } else {
                // Reset each round, so a JSONException break returns the parse-failure text and
                // not a message from an earlier round.
                errorMsg = "绑定失败:解析错误";
                String resultStr = response.getBody();
                try {
                    JSONObject json = new JSONObject(resultStr);
                    int retCode = json.getInt("result");
                    if (retCode == 0) {
                        errorMsg = "";
                        break;
                    } else if (retCode == -3) {
                        // still pending: wait and poll again until the retries run out or the wait is interrupted
                        try {
                            Thread.sleep(1000);
                            if (i > 0) {
                                continue;
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // Reached when the retries run out or the sleep is interrupted; the
                        // interrupt flag is set again.
                        errorMsg = "绑定失败，打印机未响应";
                        break;
                    } else {
                        errorMsg = "绑定失败";
                        break;
                    }
                } catch (JSONException e) {
                    break;
                }
            }
        }
        return errorMsg;
    }

    /**
     * 解除绑定打印机
     */
    public String unbindPrinter(String appToken, String bookId, String cloudPrinterBarcode) {
        HttpClient client = createParams();
        client.addParam("token", appToken);
        client.addParam("bookId", bookId);
        client.addParam("bindingCode", cloudPrinterBarcode);

        String errorMsg = "";
        String url = ServerConfig.CLOUD_PRINT_BASE_URL + "unbindprint";
        response = client.request(url);
        if (10000 != response.getCode()) {
            errorMsg = "解绑失败(" + response.getCode() + ")";
        } else {
            // As in bindPrinter, the parse-failure text stays when the body cannot be parsed,
            // because the JSONException is ignored.
            errorMsg = "解绑失败:解析错误";
            String resultStr = response.getBody();
            try {
                JSONObject json = new JSONObject(resultStr);
                // result 0 reports the printer as not connected and 1 hands over to
                // waitUnbindResult. Besides 2, the results -1 and -2 also count as success and
                // return an empty string.
                int retCode = json.getInt("result");
                if (retCode == 0) {
                    errorMsg = "打印机未连接";
                } else if (retCode == 1) {
                    errorMsg =  waitUnbindResult(client);
                } else if (retCode == -2 || retCode == -1 || retCode == 2) {
                    errorMsg = "";
                } else {
                    errorMsg = "解绑失败. code: " + retCode;
                }
            } catch (JSONException e) {}
        }
        return errorMsg;
    }

    /**
     * Mirrors waitBindResult on pollunbind/result, with the same client and parameters. result 0
     * is success, and -3 sleeps a second and polls again, up to 46 requests in all. Any other
     * result, code or parse failure ends the loop with a message.
     */
    private String waitUnbindResult(HttpClient client) {
        String errorMsg;
        for (int i = 45; ; i--) {
            String url = ServerConfig.CLOUD_PRINT_BASE_URL + "pollunbind/result";
            response = client.request(url);
            if (10000 != response.getCode()) {
                errorMsg = "解绑失败(" + response.getCode() + ")";
                break;
            } else {
                errorMsg = "解绑失败:解析错误";
                String resultStr = response.getBody();
                try {
                    JSONObject json = new JSONObject(resultStr);
                    int retCode = json.getInt("result");
                    if (retCode == 0) {
                        errorMsg = "";
                        break;
                    } else if (retCode == -3) {
                        try {
                            Thread.sleep(1000);
                            if (i > 0) {
                                continue;
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag, then falls through to the no-response
                            // message instead of polling again.
                            Thread.currentThread().interrupt();
                        }
                        errorMsg = "解绑失败，无响应";
                        break;
                    } else {
                        errorMsg = "解绑失败";
                        break;
                    }
                } catch (JSONException e) {
                    break;
                }
            }
        }
        return errorMsg;
    }

    /**
     * The loginId argument is sent as userId. Only result 1 returns an empty string. A code other
     * than 10000 is reported with that code, and an unparsable body keeps the parse-failure text.
     */
    public String setAutoGetOrder(String token, String loginId, String bookId) {
        HttpClient client = createParams();
        client.addParam("token", token);
        client.addParam("userId", loginId);
        client.addParam("bookId", bookId);

        String errorMsg = null;
        String url = ServerConfig.CLOUD_PRINT_BASE_URL + "setautogetorder";
        response = client.request(url);
        if (10000 != response.getCode()) {
            errorMsg = "设置自动接单失败(" + response.getCode() + ")";
        } else {
            errorMsg = "设置自动接单: 解析错误";
            String resultStr = response.getBody();
            try {
                JSONObject json = new JSONObject(resultStr);
                int retCode = json.getInt("result");
                if (retCode == -1) { // 已经设置过了
                    errorMsg = "不可重复设置自动接单";
                } else if (retCode == 1) { // 设置成功
                    errorMsg = "";
                } else {
                    errorMsg = "设置失败";
                }
            } catch (JSONException e) {
            }
        }
        return errorMsg;
    }

    /**
     * Same shape as setAutoGetOrder: only result 1 gives an empty string and any other result
     * gives a fixed failure message. A code other than 10000 is reported with the code.
     */
    public String cancelAutoGetOrder(String token, String loginId, String bookId) {
        HttpClient client = createParams();
        client.addParam("token", token);
        client.addParam("userId", loginId);
        client.addParam("bookId", bookId);
        String url = ServerConfig.CLOUD_PRINT_BASE_URL + "cancelautogetorder";
        response = client.request(url);

        String errorMsg = null;
        if (10000 != response.getCode()) {
            errorMsg = "取消自动接单失败(" + response.getCode() + ")";
        } else {
            errorMsg = "取消自动接单: 解析错误";
            String resultStr = response.getBody();
            try {
                JSONObject json = new JSONObject(resultStr);
                int retCode = json.getInt("result");
                if (retCode == 1) { // 取消成功
                    errorMsg = "";
                } else {
                    errorMsg = "取消自动接单失败";
                }
            } catch (JSONException e) {
            }
        }
        return errorMsg;
    }
}
