package com.quicksdk.entity;

/*
 * Stand-in for the Quick channel SDK (a billing service that cannot be had here): the order
 * handed to com.quicksdk.Payment, with the setters com.sollarix.channel.QuickImpl calls;
 * toString gives every field for the stand-in's log.
 */
public class OrderInfo {

    private String cpOrderID;
    private String goodsName;
    private String goodsDesc;
    private String goodsID;
    private int count;
    private double amount;
    private String extrasParams;

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setCpOrderID(String cpOrderID) {
        this.cpOrderID = cpOrderID;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public void setGoodsID(String goodsID) {
        this.goodsID = goodsID;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    @Override
    public String toString() {
        return "OrderInfo{cpOrderID=" + cpOrderID + ", goodsName=" + goodsName
                + ", goodsDesc=" + goodsDesc + ", goodsID=" + goodsID + ", count=" + count
                + ", amount=" + amount + ", extrasParams=" + extrasParams + "}";
    }
}
