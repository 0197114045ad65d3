/*
 * Stand-in for the Junhai channel SDK (com.junhai.base.bean.Order): an order handed to pay.
 * Only the fields the game shell sets; toString lists them for the SDK stand-in's log.
 */
package com.junhai.base.bean;

public class Order {
    private int money;
    private String cpOrderId;
    private String productId;
    private String productName;
    private int productCount;
    private String productDescription;
    private String notifyUrl;
    private String payExtraData;

    public void setMoney(int money) {
        this.money = money;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setPayExtraData(String payExtraData) {
        this.payExtraData = payExtraData;
    }

    @Override
    public String toString() {
        return "Order{"
                + "money=" + money
                + ", cpOrderId=" + cpOrderId
                + ", productId=" + productId
                + ", productName=" + productName
                + ", productCount=" + productCount
                + ", productDescription=" + productDescription
                + ", notifyUrl=" + notifyUrl
                + ", payExtraData=" + payExtraData
                + "}";
    }
}
