/*
 * Sends takeout-order requests to the proxy provider server and turns the responses into order
 * objects. Each public method gets an HttpClient from createParams, adds the token and bid plus
 * its own parameters, and posts to a path under ServerConfig.proxyProviderUrl. It then stores the
 * response in the inherited config field and treats code 10000 as success. The three list queries
 * share parseToOrderManifest, which maps each JSON order to an OrderManifest with an attached
 * Manifest that holds merged line items, fees, a remark and a payment method. Every call
 * overwrites config, so it only ever holds the latest response.
 */
package com.melvaren.useragent.takeout;

import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.useragent.bean.takeout.OrderManifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外卖订单相关的网络请求。
 */
public class OrderRequest extends RequestFactory {

    /**
     * 解析json字符串为列表。
     *
     * @param orders json字符串
     * @return 列表
     */
    private List<OrderManifest> parseToOrderManifest(String orders) {
        // The list is created up front and returned as it stands. Empty or null input skips
        // parsing and yields an empty list, never null.
        List<OrderManifest> list = new ArrayList<>();
        if (!TextUtils.isEmpty(orders)) {
            try {
                JSONObject jsonObject = new JSONObject(orders);
                JSONArray array = jsonObject.optJSONArray("orders");
                // optJSONArray gives null when "orders" is missing, so array.length() throws and
                // the catch below returns an empty list. An exception inside any later order also
                // ends the loop, and the orders added before it are kept.
                for (int i = 0; i < array.length(); i++) {
                    OrderManifest order = new OrderManifest();
                    Manifest manifest = new Manifest();
                    // Each order gets its own Manifest of type 1. It is attached to the order only
                    // at the end of the loop body.
                    manifest.setType(1);

                    JSONObject orderJsonObject = array.getJSONObject(i);

                    //  订单来源：1 美团，2 饿了么
                    order.resource = orderJsonObject.optInt("resource");
                    // Resource 1 maps to thirdPartType 2 with the prefix "MT", and resource 2 maps
                    // to thirdPartType 3 with "EL". Any other value sets neither. The
                    // thirdPartType chosen here later picks the platform wording of the remark.
                    if (order.resource == 1) {
                        manifest.thirdPartType = 2;
                        order.daySeq = "MT";
                    } else if (order.resource == 2) {
                        manifest.thirdPartType = 3;
                        order.daySeq = "EL";
                    }

                    //  订单时间戳
                    String ctime = orderJsonObject.optString("ctime");
                    // ctime must be a numeric string. A missing value reads as "", parseInt
                    // throws, and parsing stops. Both the operate time and the date in seconds get
                    // the same number.
                    manifest.setOperateTime(Integer.parseInt(ctime));
                    manifest.setDateInSecond(Long.parseLong(ctime));

                    //  预计配送时间
                    String deliveryTime = orderJsonObject.optString("deliveryTime");
                    // An empty delivery time leaves the field at its default instead of throwing
                    // in parseLong.
                    if (!TextUtils.isEmpty(deliveryTime)) {
                        order.deliveryTime = Long.parseLong(deliveryTime);
                    }

                    //  日流水号
                    String daySeq = orderJsonObject.optString("daySeq");
                    // The day sequence is appended to the platform prefix. For example, "MT" plus
                    // "15" gives "MT15", which later becomes the manifest plate number.
                    order.daySeq += daySeq;

                    //  订单号
                    order.orderIdView = orderJsonObject.optString("orderIdView");
                    // The visible order number also serves as the manifest's third-party order id
                    // and appears in the remark built below.
                    manifest.thirdPartOrderId = order.orderIdView;

                    //  送货地址
                    order.recipientAddress = orderJsonObject.optString("recipientAddress");
                    manifest.consigneeAddress = order.recipientAddress;//Manifest中的配送地址

                    //  收货人
                    order.recipientName = orderJsonObject.optString("recipientName");
                    manifest.consigneeName = order.recipientName;//Manifest中的收货人

                    //  收货人电话
                    order.recipientPhone = orderJsonObject.optString("recipientPhone");
                    manifest.consigneePhone = order.recipientPhone;//Manifest中的电话

                    //  是否第三方配送
                    order.isThirdShipping = "1".equalsIgnoreCase(orderJsonObject.optString("isThirdShipping").trim());

                    //  物流code
                    String logisticsCode = orderJsonObject.optString("logisticsCode");
                    // The logistics code is parsed only when present, so a missing code keeps its
                    // default. A non-numeric code throws and stops parsing.
                    if (!TextUtils.isEmpty(logisticsCode)) {
                        order.logisticsCode = Integer.parseInt(logisticsCode);
                    }

                    //  订单Id
                    order.orderId = orderJsonObject.optString("orderId");

                    //  支付方式，1代表货到付款
                    order.payType = Integer.parseInt(orderJsonObject.optString("payType"));
                    //  门店地址
                    order.poiAddress = orderJsonObject.optString("poiAddress");
                    //  门店名字
                    order.poiName = orderJsonObject.optString("poiName");
                    //  门店电话
                    order.poiPhone = orderJsonObject.optString("poiPhone");

                    //  配送费
                    order.sendFee = Double.parseDouble(orderJsonObject.optString("shippingFee"));
                    //  餐盒费
                    order.boxFee = Double.parseDouble(orderJsonObject.optString("packageFee"));
                    //  订单状态
                    order.status = orderJsonObject.optString("status");
                    //  总价格
                    order.total = Double.parseDouble(orderJsonObject.optString("total"));
                    //  原价格
                    order.originalPrice = Double.parseDouble(orderJsonObject.optString("originalPrice"));

                    //  退款状态
                    order.refundStatus = orderJsonObject.optString("refundStatus");

                    //  退货状态
                    order.backStatus = orderJsonObject.optString("backStatus");

                    //  退款相关理由
                    JSONObject reason = orderJsonObject.optJSONObject("refundReason");
                    // The refund reason sub-object is optional. When it is absent, the four refund
                    // and complaint reason fields keep their defaults.
                    if (reason != null) {
                        order.refundReason = reason.optString("refundReason");
                        order.refundDealReason = reason.optString("refundDealReason");
                        order.complaintReason = reason.optString("complaintReason");
                        order.complaintDealReason = reason.optString("complaintDealReason");
                    }

                    //  退货相关理由信息
                    JSONObject backReason = orderJsonObject.optJSONObject("backReason");
                    // The return reason sub-object is optional in the same way. When it is absent,
                    // all four return reason fields stay at their defaults.
                    if (backReason != null) {
                        order.backReason = backReason.optString("backReason");
                        order.backDealReason = backReason.optString("backDealReason");
                        order.backComplaintReason = backReason.optString("backComplaintReason");
                        order.backComplaintDealReason = backReason.optString("backComplaintDealReason");
                    }

                    //  退货的时间戳
                    String backTime = orderJsonObject.optString("backTime");
                    // optString returns the nested value as JSON text, which is parsed again here.
                    // Each timestamp key missing inside it reads as 0 through optLong.
                    if (!TextUtils.isEmpty(backTime)) {
                        JSONObject time = new JSONObject(backTime);
                        //  退货的时间戳
                        order.backTime = time.optLong("backTime");
                        //  同意退货的时间戳
                        order.backAgreeTime = time.optLong("agreeTime");
                        //  拒绝退货的时间戳
                        order.backRejectTime = time.optLong("rejectBackTime");
                        //  取消退货的时间戳
                        order.backCancelTime = time.optLong("cancelTime");
                        //  退货投诉时间戳
                        order.backComplaintTime = time.optLong("complaintTime");
                        //  退货投诉 同意
                        order.backAgreeComplaintTime = time.optLong("agreeComplaintTime");
                        //  退货投诉 拒绝
                        order.backRejectComplaintTime = time.optLong("rejectComplaintTime");
                        //  退货投诉 取消
                        order.backCancelComplaintTime = time.optLong("cancelComplaintTime");
                    }

                    //  退款的时间戳json
                    String refundTime = orderJsonObject.optString("refundTime");
                    // The refund timestamps are handled the same way as the return timestamps: the
                    // object text is reparsed, and each absent key becomes 0.
                    if (!TextUtils.isEmpty(refundTime)) {
                        JSONObject time = new JSONObject(refundTime);
                        //  退款的时间戳
                        order.refundTime = time.optLong("refundTime");
                        //  同意退款的时间戳
                        order.agreeTime = time.optLong("agreeTime");
                        //  拒绝退款的时间戳
                        order.rejectRefundTime = time.optLong("rejectRefundTime");
                        //  取消退款的时间戳
                        order.cancelTime = time.optLong("cancelTime");
                        //  退款投诉时间戳
                        order.complaintTime = time.optLong("complaintTime");
                        //  退款投诉 同意
                        order.agreeComplaintTime = time.optLong("agreeComplaintTime");
                        //  退款投诉 拒绝
                        order.rejectComplaintTime = time.optLong("rejectComplaintTime");
                        //  退款投诉 取消
                        order.cancelComplaintTime = time.optLong("cancelComplaintTime");
                    }

                    //  skuId和名字的map集合
                    order.skuUUidNameMap = new HashMap<>();

                    //  详情列表
                    JSONArray detail = orderJsonObject.optJSONArray("detail");
                    //  交易item集合
                    List<Manifest.ManifestTransaction> transactions = new ArrayList<>();
                    //  获取转到map
                    Map<String, Manifest.ManifestTransaction> maps = new HashMap<>();

                    // A missing "detail" array is null, so detail.length() throws and parsing
                    // ends. Each detail line either starts a new transaction or merges into an
                    // earlier one.
                    for (int j = 0; j < detail.length(); j++) {
                        // Quantity, price and discount arrive as strings and go through
                        // Double.parseDouble. An empty value throws, which ends parsing of the
                        // whole list.
                        JSONObject detailJsonObject = detail.getJSONObject(j);

                        //  菜品自身折扣
                        double foodDiscount = Double.parseDouble(detailJsonObject.optString("foodDiscount"));
                        //  菜品id
                        String productId = detailJsonObject.optString("foodId");
                        //  菜品名字
                        String productName = detailJsonObject.optString("foodName");
                        //  单价
                        String productPriceStr = detailJsonObject.optString("price");
                        //  数量
                        String productCountStr = detailJsonObject.optString("quantity");
                        //  sku的id
                        String skuId = detailJsonObject.optString("skuId");
                        //  sku的名称
                        String skuName = detailJsonObject.optString("skuName");
                        //  商品计量单位
                        String unit = detailJsonObject.optString("unit");
                        //  属性
                        String property = detailJsonObject.optString("foodProperty");

                        /*
                          检测是否出现同一个sku Id和同一个属性，
                          若是相同，那么去修改交易item，增加数量和实收价格，不去添加
                          交易item到集合
                        */

                        double productCount = Double.parseDouble(productCountStr);

                        // sku id和属性一样，那么算同一商品
                        String key = skuId + property;

                        // Lines with the same skuId and property text collapse into one
                        // transaction, so a dish ordered on two lines shows once with the summed
                        // quantity. Only the quantity and the real price of the first transaction
                        // change. Name, discount and unit from later lines are ignored.
                        if (maps.containsKey(key)) {
                            //  如果有，那么修改
                            Manifest.ManifestTransaction mt = maps.get(key);
                            //  增加数量
                            mt.productCount += productCount;
                            // The real price is recomputed from the first line's unit price and
                            // the running count. For example, price 12 with quantity 1, followed
                            // by quantity 2 of the same key, gives count 3 and real price 36.
                            mt.setProductRealPrice(mt.productPrice * mt.productCount);
                        } else {
                            //  新建
                            Manifest.ManifestTransaction addTran = new Manifest.ManifestTransaction();
                            //  产品的id
                            addTran.setProductUUID(productId);
                            //  实收（数量*单价）
                            addTran.setProductRealPrice(Double.parseDouble(productPriceStr) * productCount);
                            //  单价
                            addTran.setProductPrice(Double.parseDouble(productPriceStr));
                            //  数量
                            addTran.setProductCount(productCount);
                            //  名字
                            addTran.setProductName(productName);
                            //  单位
                            addTran.setProductUnit(unit);
                            //  折扣
                            addTran.setProductDiscount(foodDiscount);
                            //  sku的id
                            addTran.setProductSKUUUID(skuId);
                            //  如果单位和sku的name不同，并且是来自除饿了么的订单，那么要设置sku
                            if (!unit.equals(skuName) && order.resource != 2) {
                                // For orders not from resource 2, a sku name that differs from the
                                // unit is kept as a single SKU value with an empty name. Resource
                                // 2 orders never carry SKU values here.
                                addTran.setSkuValues(new SKUValue[]{new SKUValue("", skuName)});
                            }
                            // The property stays on the transaction alongside the sku so the item
                            // variant is not lost.
                            addTran.property = property;

                            //  不存在的话
                            maps.put(key, addTran);
                            //  加入集合
                            transactions.add(addTran);

                            //  保存
                            if (!TextUtils.isEmpty(skuId)) {
                                // Only new transactions with a non-empty skuId record a name. A
                                // later new line with the same skuId but another property writes
                                // to the same map key.
                                order.skuUUidNameMap.put(skuId, skuName);
                            }
                        }
                    }

                    //  数组
                    Manifest.ManifestTransaction[] trans = transactions.toArray(new Manifest.ManifestTransaction[0]);
                    //  设置交易集合
                    manifest.setManifestTransactions(trans);

                    //  订单备注和发票功能
                    //  hasInvoiced：为"1"时表示填写发票
                    //  invoiceTitle：发票抬头

                    String remark = "";
                    //  caution是订单的备注信息
                    String caution = orderJsonObject.optString("caution");
                    // The raw caution is stored on the order before the newline prefix is added,
                    // so only the remark gets the leading line break.
                    order.caution = caution;
                    if (!TextUtils.isEmpty(caution)) {
                        // The newline puts the caution on its own line under the order number in
                        // the remark.
                        caution = "\n" + caution;
                    }
                    String hasInvoiced = orderJsonObject.optString("hasInvoiced");
                    String invoiceTitle = orderJsonObject.optString("invoiceTitle");
                    String invoiceText = "";
                    // Only exactly "1" adds invoice text, and the title is inserted as given. For
                    // example, title X gives "\n发票：X\n".
                    if ("1".equals(hasInvoiced)) {
                        invoiceText = "\n发票：" + invoiceTitle + "\n";
                    }
                    // For example, a thirdPartType 2 order with orderIdView "123" and caution "少辣"
                    // gives "美团外卖 订单编号:123\n少辣".
                    if (manifest.thirdPartType == 2) {
                        remark = "美团外卖 订单编号:" + order.orderIdView + caution;
                    } else if (manifest.thirdPartType == 3) {
                        remark = "饿了么外卖 订单编号:" + order.orderIdView + caution;
                    }
                    // The invoice text is appended even when the platform remark is empty.
                    manifest.setManifestRemark(remark+invoiceText);

                    //  折扣
                    manifest.setDiscount(1);
                    //  车牌号
                    manifest.setPlateNumber(order.daySeq);

                    //  收费项
                    List<Fee> fees = new ArrayList<>();
                    //  餐盒费
                    if (order.boxFee != 0) {
                        // Only non-zero fees become Fee entries. For example, a box fee of 2.0
                        // with a shipping fee of 0 yields a single 餐盒费 entry of 2.0.
                        Fee fee = new Fee();
                        fee.accountName = "餐盒费";
                        fee.amount = order.boxFee;
                        fees.add(fee);
                    }
                    //  配送费
                    if (order.sendFee != 0) {
                        // The shipping fee follows the same rule: a zero amount is left out
                        // entirely.
                        Fee fee = new Fee();
                        fee.accountName = "配送费";
                        fee.amount = order.sendFee;
                        fees.add(fee);
                    }
                    // When both fees are zero, the array is empty rather than null.
                    manifest.fees = fees.toArray(new Fee[0]);

                    //  是否结算
                    manifest.hasManifestPayed = true;

                    //  支付方式
                    if (order.payType == 1) {
                        // Pay type 1 is cash on delivery, and every other value is treated as
                        // online payment. The manifest is marked paid in both cases.
                        manifest.manifestPayMethod = "货到付款";
                    } else {
                        manifest.manifestPayMethod = "在线支付";
                    }

                    // The manifest is linked to the order only after all its fields and
                    // transactions are set.
                    order.manifest = manifest;

                    //  添加到列表
                    list.add(order);
                }
            } catch (Exception e) {
                // Any exception ends parsing. This covers JSON errors, number-format errors and a
                // null array. The message is logged at debug level, and the orders parsed so far
                // are still returned.
                Log.d("OrderRequest", "parseToOrderManifest: " + e.getMessage());
            }
        }
        // Never null. Callers see null only from the request methods when the server code is not
        // 10000.
        return list;
    }


    /**
     * 拉取多个已完成的订单信息。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @return 返回 订单信息的集合，为null时拉取失败。
     */
    public List<OrderManifest> pullCompleteOrders(String token, String userBid) {
        // On a success code, the data string goes to the shared parser. Otherwise the method
        // returns null, which keeps a failed call distinct from an empty list.
        String url = ServerConfig.proxyProviderUrl + "order/pullComplete";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        // The response is stored in the inherited config field. Every request method overwrites
        // it.
        config = httpClient.post(url);
        if (10000 == config.getCode()) {
            return parseToOrderManifest(config.getData());
        }
        return null;
    }


    /**
     * 根据状态查询订单信息。
     *
     * @param token     用户令牌。
     * @param userBid 用户bid
     * @param status    查询的状态。
     * @return 返回 订单信息的集合，为null时拉取失败。
     */
    public List<OrderManifest> queryOrders(String token, String userBid, int status, int limit, int offset) {
        // The status filter, page size (limit) and start offset go to the server as integers.
        // Results are parsed like the other order queries.
        String url = ServerConfig.proxyProviderUrl + "order/query";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("limit", limit);
        httpClient.putInt("offset", offset);
        httpClient.putInt("status", status);
        config = httpClient.post(url);
        if (10000 == config.getCode()) {
            return parseToOrderManifest(config.getData());
        }
        return null;
    }


    /**
     * 根据订单id列表查询订单信息。
     *
     * @param token     用户令牌。
     * @param userBid 用户bid
     * @param orderIds  订单Id的列表。
     * @return 返回 订单信息的集合，为null时拉取失败。
     */
    public List<OrderManifest> queryOrdersByIds(String token, String userBid, int resource, List<String> orderIds) {
        // The resource parameter restricts the id lookup to one platform.
        String url = ServerConfig.proxyProviderUrl + "order/queryOrderByIds";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", resource);
        // The ids are sent as the text of a JSON array. For example, the list a, b is sent as
        // ["a","b"].
        httpClient.putString("orderIds", (new JSONArray(orderIds)).toString());
        config = httpClient.post(url);
        // On success, the returned orders go through the same parser, so merged line items and
        // fees match the other queries.
        if (10000 == config.getCode()) {
            return parseToOrderManifest(config.getData());
        }
        return null;
    }


    /**
     * 同意退款：同意顾客退款申请。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid。
     * @param from  订单来源。1-美团，2-饿了么
     * @param orderId orderId.orderId
     * @return 返回 是否同意退款成功
     */
    public boolean agreeRefund(String token, String userBid, int from, String orderId) {
        // The resource value tells the server which platform's refund to agree to.
        String url = ServerConfig.proxyProviderUrl + "order/agreeRefund";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        config = httpClient.post(url);
        // Returns true only for code 10000. Any other code, or a missing response code, means the
        // refund was not agreed.
        return 10000 == config.getCode();
    }


    /**
     * 驳回订单退款申请。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @param from  订单来源。1-美团，2-饿了么
     * @param orderId orderId
     * @param reason 拒绝退款的理由。
     * @return 返回 是否驳回退款成功
     */
    public boolean rejectRefund(String token, String userBid, int from, String orderId, String reason) {
        // The rejection reason is posted exactly as passed in, together with the platform resource
        // and order id.
        String url = ServerConfig.proxyProviderUrl + "order/rejectRefund";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        httpClient.putString("reason", reason);
        config = httpClient.post(url);
        // Success again depends only on the response code being 10000.
        return 10000 == config.getCode();
    }


    /**
     * 查询已退货的订单。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @return 返回 ManifestInfo ,包含外卖id和来源类型。为null时查询失败。
     */
    public List<ManifestInfo> pullBackOrders(String token, String userBid) {
        // Unlike the order queries, this call returns only ids and platform types, not full
        // orders.
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        config = httpClient.post(ServerConfig.proxyProviderUrl + "order/pullBack");
        // Returns null when the code is not 10000 or the data is empty.
        if (10000 == config.getCode()) {
            String data = config.getData();
            if (!TextUtils.isEmpty(data)) {
                // infos stays null until the outer JSON parses. A malformed body therefore still
                // returns null, while an error inside the loop returns the entries built so far.
                List<ManifestInfo> infos = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray orders = jsonObject.optJSONArray("orders");
                    infos = new ArrayList<>();
                    // The null check in the loop condition makes a missing "orders" array yield an
                    // empty list instead of throwing.
                    for (int i = 0; orders != null && i < orders.length(); i++) {
                        ManifestInfo info = new ManifestInfo();
                        JSONObject orderJsonObject = orders.getJSONObject(i);
                        //  来源1、2分别对应thirdPartType 2（美团）、3（饿了么）
                        int resource = orderJsonObject.optInt("resource");

                        info.thirdPartOrderId = orderJsonObject.optString("orderId");
                        // Resource 1 becomes thirdPartType 2 and resource 2 becomes 3, matching
                        // the mapping in parseToOrderManifest.
                        info.thirdPartType = resource + 1;
                        infos.add(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return infos;
            }
        }
        return null;
    }


    /**
     * 确认订单，接单。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @param from  订单来源。1-美团，2-饿了么
     * @param orderId orderId.orderId
     * @return 返回 是否同意确认订单成功
     */
    public boolean confirmOrder(String token, String userBid, int from, String orderId) {
        // Confirming (accepting) an order posts the platform resource and order id.
        String url = ServerConfig.proxyProviderUrl + "order/confirm";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        config = httpClient.post(url);
        // True only when the server answers with code 10000.
        return 10000 == config.getCode();
    }


    /**
     * 取消订单接口。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @param from  订单来源。1-美团，2-饿了么
     * @param orderId orderId.orderId
     * @param reason 取消的理由
     * @return 返回 是否取消订单成功
     */
    public boolean cancelOrder(String token, String userBid, int from, String orderId, String reason) {
        String url = ServerConfig.proxyProviderUrl + "order/cancel";
        String reasonCode;
        // The reason code is chosen from the reason text. A reason mentioning either
        // delivery-rider phrase gets 2004, and any other reason gets 2007.
        if (reason.contains("配送员取餐慢") || reason.contains("配送员丢餐")) {
            reasonCode = String.valueOf(2004);
        } else {
            reasonCode = String.valueOf(2007);
        }
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        httpClient.putString("reason", reason);
        // Both the free-text reason and the derived code are sent.
        httpClient.putString("reasonCode", reasonCode);
        config = httpClient.post(url);
        return 10000 == config.getCode();
    }


    /**
     * 返回未处理的订单数。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @return 返回 订单数。为0时可能是接口调用失败。
     */
    public int getOrderCount(String token, String userBid) {
        // count stays 0 for a non-success code, a missing "count" key or any exception. A result
        // of 0 therefore does not tell "no orders" apart from a failed call.
        int count = 0;
        try {
            HttpClient httpClient = createParams();
            httpClient.putString("token", token);
            httpClient.putString("bid", userBid);
            config = httpClient.post(ServerConfig.proxyProviderUrl + "order/count");
            if (10000 == config.getCode()) {
                String data = config.getData();
                // Empty or malformed data makes the JSONObject constructor throw. The catch below
                // leaves count at 0.
                JSONObject jsonObject = new JSONObject(data);
                // getInt throws when "count" is absent or not numeric. That exception is also
                // swallowed, and count stays 0.
                count = jsonObject.getInt("count");
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 告知平台商家已发起配送。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @param from 订单来源。1-美团，2-饿了么
     * @param orderId orderId.orderId
     * @param logistic 物流的code。针对美团、饿了么的配送方式。
     * @return 返回 是否发起配送
     */
    public boolean startDelivering(String token, String userBid, int from, String orderId, String logistic) {
        // Marking an order as out for delivery sends the logistic code under the "type" parameter.
        String url = ServerConfig.proxyProviderUrl + "order/delivering";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        httpClient.putString("type", logistic);
        config = httpClient.post(url);
        // Returns true only for code 10000.
        return 10000 == config.getCode();
    }

    /**
     * 告知平台商家已配送完成。
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @param from 订单来源。1-美团，2-饿了么
     * @param orderId orderId.orderId
     * @param logistic 物流的code。针对美团、饿了么的配送方式。
     * @return 返回 是否配送完成
     */
    public boolean finishDelivering(String token, String userBid, int from, String orderId, String logistic) {
        // Finishing delivery uses the same parameters as starting it, including the logistic code
        // sent as "type".
        String url = ServerConfig.proxyProviderUrl + "order/deliveringFinish";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        httpClient.putString("type", logistic);
        config = httpClient.post(url);
        // Success depends only on the response code.
        return 10000 == config.getCode();
    }


    /**
     * 取消外卖平台配送
     *
     * @param token 用户令牌。
     * @param userBid 用户bid
     * @param from 订单来源。1-美团，2-饿了么
     * @param orderId orderId.orderId
     * @param logistic 物流的code。针对美团、饿了么的配送方式。
     * @return 返回 是否已取消配送成功。
     */
    public boolean cancelDelivering(String token, String userBid, int from, String orderId, String logistic) {
        // Cancelling platform delivery also passes the logistic code as "type" so the server knows
        // which delivery to cancel.
        String url = ServerConfig.proxyProviderUrl + "order/deliveringCancel";
        HttpClient httpClient = createParams();
        httpClient.putString("token", token);
        httpClient.putString("bid", userBid);
        httpClient.putInt("resource", from);
        httpClient.putString("orderId", orderId);
        httpClient.putString("type", logistic);
        config = httpClient.post(url);
        // True only when the server reports code 10000.
        return 10000 == config.getCode();
    }

}
