/*
 * Builds and posts requests to a host register's book endpoints: changing, releasing and locking
 * tables, pre-inserting an order, and sending a device heartbeat. Each public method gets a client
 * from createTimeoutParams, adds form values, posts to baseUrl plus a fixed path, and stores the
 * response in the config field before reading its status. Most methods return an empty string on
 * success and an error text otherwise, but sendHeartbeat returns the device ID on success.
 * preinsertManifest relies on toTransactionJson to turn order lines into JSON, and treats a null
 * result from it as a failure.
 */
package com.melvaren.lib.modservice.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.Collections;

/**
 * Description:流水相关接口类
 */
public class BookApi extends RequestFactory {

    //转换为订单的json数据
    private JSONArray toTransactionJson(Manifest.ManifestTransaction[] transactions) {
        // Each transaction becomes one JSON object, in input order; two transactions yield an
        // array of two objects, each with its SKU UUIDs and SKU values copied into nested arrays.
        JSONArray transArray = new JSONArray();
        try {
            for (Manifest.ManifestTransaction trans : transactions) {
                JSONObject transObject = new JSONObject();
                transObject.put("productCategory", trans.getProductCategory());
                transObject.put("productName", trans.getProductName());
                transObject.put("productUnit", trans.getProductUnit());
                transObject.put("productImageName", trans.getProductImageName());
                transObject.put("warehouseID", trans.warehouseID);
                transObject.put("productUnitUUID", trans.getProductUnitUUID());
                transObject.put("productUUID", trans.getProductUUID());
                transObject.put("productCategoryUUID", trans.getProductCategoryUUID());
                transObject.put("productCount", trans.getProductCount());
                transObject.put("productDiscount", trans.getProductDiscount());
                transObject.put("productPrice", trans.getProductPrice());
                transObject.put("unitDigits", trans.getUnitDigits());
                transObject.put("operatorID", trans.getOperatorID());
                transObject.put("property", trans.property);

                JSONArray arrayOfSkuUUIDs = new JSONArray();
                Collections.addAll(arrayOfSkuUUIDs, trans.getSkuUUIDs());
                transObject.put("skuUUIDs", arrayOfSkuUUIDs);

                JSONArray arrayOfSkuValues = new JSONArray();
                Collections.addAll(arrayOfSkuValues, trans.getSkuValues());
                transObject.put("skuValues", arrayOfSkuValues);

                transArray.add(transObject);
            }
        } catch (JSONException exception) {
            // A JSONException during any put discards the partial array and returns null, which
            // preinsertManifest checks for instead of catching the exception itself.
            transArray = null;
        }
        return transArray;
    }

    /**
     * 换桌请求
     *
     * @param baseUrl          请求的主机Url
     * @param userBookID       用户账单ID
     * @param oldTableId       原本桌号ID
     * @param newTableId       要换台的桌子ID
     * @param orderID          订单ID
     * @param openCashBox      是否打印
     * @return 错误原因(空表示成功)
     */
    public String changeTable(String baseUrl, String userBookID, long oldTableId, long newTableId, String orderID, boolean openCashBox) {
        // config is a field rather than a local, so after the post it keeps this response until
        // the next request on the same object replaces it.
        HttpClient client = super.createTimeoutParams();
        client.putString("bid", userBookID);
        // Table IDs are longs but are sent with putDouble; both the new and the old table ID go
        // into the request.
        client.putDouble("tableID",newTableId);
        client.putDouble("oldTableID",oldTableId);
        client.putString("manifestID", orderID);
        // openCashBox only selects the doPrint flag: 1 when true, 0 when false.
        if (openCashBox) {
            client.putInt("doPrint",1);
        } else {
            client.putInt("doPrint",0);
        }
        config = client.post(baseUrl + "/book/table/change");
        // A status of "success" yields an empty string; any other status yields the error message
        // held by config.
        return "success".equals(config.getStatus()) ? "" : config.getErrorMessage();
    }

    /**
     * 释放桌号
     *
     * @param baseUrl          请求的主机Url
     * @param bookUUID         用户账本UUID
     * @param tableNumber      桌号
     * @param thirdPartOrderId 平台订单ID
     * @return 错误原因(空表示成功)
     */
    public String releaseTable(String baseUrl, String bookUUID, long tableNumber, @Nullable String thirdPartOrderId) {

        HttpClient client = super.createTimeoutParams();
        client.putString("bid", bookUUID);
        client.putDouble("tableID", tableNumber);
        // The platform order ID is sent only when non-empty, so a null or empty value leaves the
        // field out of the request entirely.
        if (StringUtils.isNotEmpty(thirdPartOrderId)) {
            client.putString("thirdPartOrderID", thirdPartOrderId);
        }

        config = client.post(baseUrl + "/book/table/release");
        return "success".equals(config.getStatus()) ? "" : config.getErrorMessage();
    }

    /**
     * 保存订单到服务器，使服务器能够接收到订单。
     *
     * @param baseUrl 主机Url
     */
    @Nullable
    public String preinsertManifest(String baseUrl,
                                    String bookUUID,
                                    ManifestInfo info,
                                    Fee[] fees,
                                    Manifest.ManifestTransaction[] incTransactions,
                                    Manifest.ManifestTransaction[] decTransactions,
                                    int manifestType,
                                    int manifestTime,
                                    String manifestId,
                                    double discount,
                                    String manifestRemark,
                                    double extraPrice,
                                    String partyUuid,
                                    String accountUuid,
                                    long tableNumber,
                                    String tid,
                                    boolean openCashBox) {

        // The request carries bid, the manifest as a nested JSON object, the table ID and name,
        // the removed lines as oldTransactions, and the doPrint flag.
        HttpClient client = super.createTimeoutParams();
        client.putString("bid", bookUUID);

        JSONObject manifestJson = new JSONObject();
        // oldTrans starts as an empty array, so an order with no removed lines still sends an
        // empty oldTransactions list and passes the null check below.
        JSONArray oldTrans = new JSONArray();
        JSONArray feesJson = new JSONArray();

        try {
            // incTransactions is converted unconditionally, unlike decTransactions, which is
            // converted only when non-null and non-empty.
            JSONArray inc = toTransactionJson(incTransactions);
            if (decTransactions != null && decTransactions.length > 0) {
                oldTrans = toTransactionJson(decTransactions);
            }

            // A null here means toTransactionJson hit a JSONException; it is rethrown so the
            // single catch below reports it.
            if (inc != null && oldTrans != null) {
                // Fees are optional: null or empty leaves feesJson as an empty array, while two
                // fees, for example, give two objects of account name, account UUID and amount.
                if (fees != null && fees.length > 0) {
                    for (Fee fee : fees) {
                        JSONObject feeObject = new JSONObject();
                        feeObject.put("accountName",fee.accountName);
                        feeObject.put("accountUUID",fee.accountUUID);
                        feeObject.put("amount",fee.amount);
                        feesJson.add(feeObject);
                    }
                }

                manifestJson.put("trans", inc);
                manifestJson.put("thirdPartOrderId", info.thirdPartOrderId);
                manifestJson.put("thirdPartType", info.thirdPartType);
                manifestJson.put("manifestType", manifestType);
                manifestJson.put("manifestTime", manifestTime);
                manifestJson.put("manifestID", manifestId);
                manifestJson.put("discount", discount);
                manifestJson.put("remark", manifestRemark);
                // The extraPrice argument is sent under the eraseAmount key.
                manifestJson.put("eraseAmount", extraPrice);
                manifestJson.put("partyUUID", partyUuid);
                manifestJson.put("payAccountUUID", accountUuid);
                manifestJson.put("fees", feesJson);
            } else {
                throw new JSONException("transfer transaction fail");
            }
        } catch (JSONException exception) {
            // A failure while building the JSON returns the exception text, and no request is
            // sent.
            return exception.toString();
        }

        client.putObject("manifest",manifestJson);
        client.putDouble("tableID", tableNumber);
        client.putString("tableName", tid);
        client.putArray("oldTransactions",oldTrans);
        if (openCashBox) {
            client.putInt("doPrint",1);
        } else {
            client.putInt("doPrint",0);
        }

        config = client.post(baseUrl + "/book/manifest/preinsert");
        // Three outcomes: "success" gives an empty string, "exception" gives a fixed message that
        // the main register cannot be reached, and any other status gives the error message from
        // config.
        return "success".equals(config.getStatus()) ? "" : "exception".equals(config.getStatus()) ? "无法连接至主收银机" : config.getErrorMessage();
    }

    /**
     * 锁定台号
     *
     * @param baseUrl    请求的主机Url
     * @param bookUUID   用户账本UUID
     * @param tableUsage TableUsage
     */
    public String lockTable(String baseUrl, String bookUUID, TableUsage tableUsage) {

        // Locks the table by sending its ID, the order ID, the operator and the customer count,
        // all taken from tableUsage.
        HttpClient client = super.createTimeoutParams();
        client.putString("bid", bookUUID);
        client.putDouble("tableID", tableUsage.tableID);
        // operatorID is sent as a double, just like the table ID.
        client.putString("orderID",tableUsage.orderID);
        client.putDouble("operatorID",tableUsage.operatorID);
        // numOfCustomer is sent under the key num.
        client.putInt("num",tableUsage.numOfCustomer);

        config = client.post(baseUrl + "/book/table/lock");
        return "success".equals(config.getStatus()) ? "" : config.getErrorMessage();
    }

    /**
     * Posts the book and device IDs and, on success, returns the deviceId field of the response
     * body; an empty or missing field becomes a fixed failure message, so here a non-empty return
     * does not by itself mean failure.
     */
    public String sendHeartbeat(String baseUrl, String bookUUID, String deviceID) {
        HttpClient client = super.createTimeoutParams();
        client.putString("bid", bookUUID);
        client.putString("deviceId", deviceID);

        config = client.post(baseUrl + "/device/heartbeat");
        if ("success".equals(config.getStatus())) {
            JSONObject object = JSONObject.parseObject(config.getResponseBody());
            String result = object.getString("deviceId");
            return TextUtils.isEmpty(result) ? "获取主机信息失败" : result;

        } else {
            // Non-success statuses map as in preinsertManifest: "exception" to the fixed
            // connection message, any other status to the error message.
            return "exception".equals(config.getStatus()) ? "无法连接至主收银机" : config.getErrorMessage();
        }
    }
}
