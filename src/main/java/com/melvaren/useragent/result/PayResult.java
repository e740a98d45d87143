package com.melvaren.useragent.result;

/**
 * 支付结果, payStatus: success / wait / error / fail_code_pay_twice
 */
public class PayResult {

    private String payStatus = "";
    private String tradeNo = "";
    private double amount;

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
