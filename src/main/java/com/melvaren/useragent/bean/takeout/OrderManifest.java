/*
 * Describes one takeout order: recipient, shop, fees, payment, status, the refund, return and
 * complaint trail, and a map from dish uuid to dish name. Its only behaviour is Parcelable
 * support. writeToParcel flattens every field in a fixed order and the protected constructor reads
 * them back in that same order, so the two lists must be edited together. The map goes last, as a
 * count followed by key and value strings, and a null map travels as an empty one.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.HashMap;
import java.util.Map;

public class OrderManifest implements Parcelable {
    public static final int PAY_CASH = 1;// 现金
    public static final int PAY_ONLINE = 2;// 在线支付

    /**
     * i_id，系统内部的编号
     */
    public String orderId;
    /**
     * 订单原始id
     */
    public String orderIdView;
    /**
     * 订单流水号
     */
    public String daySeq;
    /**
     * 入账金额
     */
    public double total;
    /**
     * 实际付款金额
     */
    public double originalPrice;
    /**
     * 下单时间
     * 【取消时为空】
     */
    public long deliveryTime;
    /**
     * 订单状态
     */
    public String status;
    /**
     * 【配送企业ID】
     * 【取消时为空】
     */
    public int logisticsCode;
    /**
     * 【取消时为空】
     */
    public String recipientName;
    /**
     * 【配送地址】
     * 【取消时为空】
     * 【第三方配送时为空】
     */
    public String recipientAddress;
    /**
     * 【收货人电话】
     * 【取消时为空】
     * 【第三方配送时为空】
     */
    public String recipientPhone;
    /**
     * 【取消时为空】
     */
    public String caution;
    /**
     * 【取消时为空】
     */
    public Manifest manifest;
    /**
     * 【第三方配送时使用】
     */
    public boolean isThirdShipping;
    public int resource;
    /**
     * 【取消时为空】
     */
    public int payType;
    /**
     * 发票抬头
     */
    public String invoiceTitle;
    /**
     * 【餐盒费】
     */
    public double boxFee;
    /**
     * 【配送费】
     */
    public double sendFee;
    /**
     * 【商家名称】
     */
    public String poiName;
    /**
     * 【商家地址】
     */
    public String poiAddress;
    /**
     * 【商家电话】
     */
    public String poiPhone;

    // ---- 退款订单 -------
    public String refundStatus;
    public String backStatus;
    public String refundReason;
    public String refundDealReason;
    public String complaintReason;
    public String complaintDealReason;
    public String backReason;
    public String backDealReason;
    public String backComplaintReason;
    public String backComplaintDealReason;
    /**
     * The time of each refund, return and complaint step is a plain long and stays 0 when never
     * set, as in a freshly built instance.
     */
    public long backTime;
    public long backAgreeTime;
    public long backRejectTime;
    public long backCancelTime;
    public long backComplaintTime;
    public long backAgreeComplaintTime;
    public long backRejectComplaintTime;
    public long backCancelComplaintTime;
    public long refundTime;
    public long agreeTime;
    public long rejectRefundTime;
    public long cancelTime;
    public long complaintTime;
    public long agreeComplaintTime;
    public long rejectComplaintTime;
    public long cancelComplaintTime;
    /**
     * 品菜uuid ---- 品菜名
     */
    public Map<String, String> skuUUidNameMap;

    public OrderManifest() {
    }

    /**
     * Fields are read in parcel order, not declaration order: manifest first, the refund group in
     * the middle, then daySeq, originalPrice, deliveryTime and invoiceTitle, then the map. Each
     * read must line up with the write at the same position in writeToParcel, or later values are
     * read as the wrong type.
     */
    protected OrderManifest(Parcel in) {
        // Passing the Manifest class loader lets the parcel find the nested object's class when it
        // is rebuilt; a null manifest written by writeParcelable reads back as null.
        manifest = in.readParcelable(Manifest.class.getClassLoader());
        resource = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // as true.
        isThirdShipping = in.readByte() != 0;
        payType = in.readInt();
        recipientName = in.readString();
        recipientAddress = in.readString();
        recipientPhone = in.readString();
        caution = in.readString();
        orderId = in.readString();
        orderIdView = in.readString();
        total = in.readDouble();
        logisticsCode = in.readInt();
        status = in.readString();
        boxFee = in.readDouble();
        sendFee = in.readDouble();
        poiAddress = in.readString();
        poiName = in.readString();
        poiPhone = in.readString();

        refundStatus = in.readString();
        backStatus = in.readString();
        refundReason = in.readString();
        refundDealReason = in.readString();
        complaintReason = in.readString();
        complaintDealReason = in.readString();
        backReason = in.readString();
        backDealReason = in.readString();
        backComplaintReason = in.readString();
        backComplaintDealReason = in.readString();
        backTime = in.readLong();
        backAgreeTime = in.readLong();
        backRejectTime = in.readLong();
        backCancelTime = in.readLong();
        backComplaintTime = in.readLong();
        backAgreeComplaintTime = in.readLong();
        backRejectComplaintTime = in.readLong();
        backCancelComplaintTime = in.readLong();
        refundTime = in.readLong();
        agreeTime = in.readLong();
        rejectRefundTime = in.readLong();
        cancelTime = in.readLong();
        complaintTime = in.readLong();
        agreeComplaintTime = in.readLong();
        rejectComplaintTime = in.readLong();
        cancelComplaintTime = in.readLong();
        daySeq = in.readString();
        originalPrice = in.readDouble();
        deliveryTime = in.readLong();
        invoiceTitle = in.readString();

        // The map arrives as a count followed by alternating key and value strings; for example, a
        // count of 2 is followed by key1, value1, key2, value2. A count of 0, which is also how a
        // null map was written, leaves an empty map here rather than null.
        int size = in.readInt();
        skuUUidNameMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            skuUUidNameMap.put(key, value);
        }
    }

    public static final Creator<OrderManifest> CREATOR = new Creator<OrderManifest>() {
        @Override
        public OrderManifest createFromParcel(Parcel in) {
            return new OrderManifest(in);
        }

        @Override
        public OrderManifest[] newArray(int size) {
            return new OrderManifest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first to match the constructor's first read; flags are passed on to the nested
        // object's own writeToParcel.
        dest.writeParcelable(manifest, flags);
        dest.writeInt(resource);
        dest.writeByte((byte) (isThirdShipping ? 1 : 0));
        dest.writeInt(payType);
        dest.writeString(recipientName);
        dest.writeString(recipientAddress);
        dest.writeString(recipientPhone);
        dest.writeString(caution);
        dest.writeString(orderId);
        dest.writeString(orderIdView);
        dest.writeDouble(total);
        dest.writeInt(logisticsCode);
        dest.writeString(status);
        dest.writeDouble(boxFee);
        dest.writeDouble(sendFee);
        dest.writeString(poiAddress);
        dest.writeString(poiName);
        dest.writeString(poiPhone);

        dest.writeString(refundStatus);
        dest.writeString(backStatus);
        dest.writeString(refundReason);
        dest.writeString(refundDealReason);
        dest.writeString(complaintReason);
        dest.writeString(complaintDealReason);
        dest.writeString(backReason);
        dest.writeString(backDealReason);
        dest.writeString(backComplaintReason);
        dest.writeString(backComplaintDealReason);
        dest.writeLong(backTime);
        dest.writeLong(backAgreeTime);
        dest.writeLong(backRejectTime);
        dest.writeLong(backCancelTime);
        dest.writeLong(backComplaintTime);
        dest.writeLong(backAgreeComplaintTime);
        dest.writeLong(backRejectComplaintTime);
        dest.writeLong(backCancelComplaintTime);
        dest.writeLong(refundTime);
        dest.writeLong(agreeTime);
        dest.writeLong(rejectRefundTime);
        dest.writeLong(cancelTime);
        dest.writeLong(complaintTime);
        dest.writeLong(agreeComplaintTime);
        dest.writeLong(rejectComplaintTime);
        dest.writeLong(cancelComplaintTime);
        // These four fields come after the refund group in the parcel even though they are
        // declared near the top; the constructor reads them at the same position.
        dest.writeString(daySeq);
        dest.writeDouble(originalPrice);
        dest.writeLong(deliveryTime);
        dest.writeString(invoiceTitle);

        // A null map is sent as size 0, so the reader builds an empty map; returning here works
        // only because the map is the last thing written.
        if (skuUUidNameMap == null) {
            dest.writeInt(0);
            return;
        }
        dest.writeInt(skuUUidNameMap.size());

        // Entries go out in the map's own iteration order; the reader does not depend on that
        // order, since it just puts each pair back.
        for (Map.Entry<String, String> entry : skuUUidNameMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }
}
