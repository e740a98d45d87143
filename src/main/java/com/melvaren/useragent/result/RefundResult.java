package com.melvaren.useragent.result;

/**
 * 退款结果, refundStatus: success / wait
 */
public class RefundResult {

    private String refundStatus = "";
    private int refundFee;
    private String refundNo = "";
    private String manifestId = "";
    private String returnManifestId = "";

    public String getRefundStatus() {
        return refundStatus;
    }

    public void setRefundStatus(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    public void setRefundFee(int refundFee) {
        this.refundFee = refundFee;
    }

    public void setRefundNo(String refundNo) {
        this.refundNo = refundNo;
    }

    public void setManifestId(String manifestId) {
        this.manifestId = manifestId;
    }

    public void setReturnManifestId(String returnManifestId) {
        this.returnManifestId = returnManifestId;
    }
}
