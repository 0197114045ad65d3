/*
 * Mutable holder for one purchase's order and product data, handed by the game to the channel pay
 * flow, which overwrites orderId, productId and channelInfo with values from the server.
 */
package com.sollarix.psdk.bean;

/** 支付信息 */
public class Payment {
    /** 订单ID */
    private String orderId;
    /** 商品ID */
    private String productId;
    /** 商品名称 */
    private String productName;
    /** 商品描述 */
    private String productDesc;
    /** 游戏币比例 */
    private int ratio;
    /** 商品金额 */
    private int productPrice;
    /** 渠道信息 */
    private String channelInfo;
    /** 拓展信息 */
    private String ext;

    /**
     * Leaves every String field null and every int field 0; callers fill them through the setters.
     */
    public Payment() {
    }

    /**
     * channelInfo is not a parameter and stays null here, so ChannelAdapter.pay sends it as an
     * empty string unless a setter runs first.
     */
    public Payment(String orderId, String productId, String productName, String productDesc, int ratio, int productPrice, String ext) {
        this.orderId = orderId;
        this.productId = productId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.ratio = ratio;
        this.productPrice = productPrice;
        this.ext = ext;
    }

    /**
     * Prints every field with strings in single quotes; null fields appear as null.
     */
    @Override
    public String toString() {
        return "Payment{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", ratio=" + ratio +
                ", productPrice=" + productPrice +
                ", channelInfo='" + channelInfo + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }

    public String getChannelInfo() {
        return channelInfo;
    }

    public String getExt() {
        return ext;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Sent unchanged as the order amount when an order is created.
     */
    public int getProductPrice() {
        return productPrice;
    }

    public int getRatio() {
        return ratio;
    }

    /**
     * ChannelAdapter.pay replaces this with the server's channel info only when that value is
     * non-empty.
     */
    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Replaced by the server's order number once order creation succeeds, so the game's own id is
     * lost from this object.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    /**
     * ChannelAdapter.pay replaces this only when the server returns a non-empty product id.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }
}
