/*
 * Holds one account's data. Every field defaults to zero, false or an empty string instead of
 * null. The phone field stores either the bare number or an area code and number joined by a plus
 * sign, and getPhoneArea and getPhoneNum split that combined form apart; the user list displays
 * the number part. USER_COLUMNS names the fields as strings, and toString prints all of them.
 */
package com.sollarix.csdk.bean;

import android.text.TextUtils;

/**
 * 用户信息
 */
public class UserBean {
    /**
     * Lists the twelve field names in the order the fields are declared, one entry per field.
     */
    public static final String[] USER_COLUMNS = new String[]{"uId","token","uName","pwd","nickName","phone","age","imageUrl","isThird","lastLoginTime","loginedTime","userType"};
    private long uId = 0l; //用户Id
    private String token = ""; //用户token
    private String uName = ""; //用户名
    private String pwd = ""; //密码
    private String nickName = ""; //昵称
    private String phone = ""; //手机号

    private int age = 0; //年龄
    private String imageUrl = ""; //头像Url
    private boolean isThird = false; //是否是第三方账号
    private long lastLoginTime = 0l; //上次登录时间

    private int loginedTime = 0;
    private int userType = 0; //用户类型

    /**
     * 获取手机号国家区号
     * @return
     */
    public int getPhoneArea(){
        // For example, "86+5550100" splits to ["86", "5550100"] and returns 86, while a phone
        // without a plus returns 0. The text before the plus must parse as an int, so a value such
        // as "+5550100" makes parseInt throw NumberFormatException.
        if (TextUtils.isEmpty(phone)){
            return 0;
        }
        if (this.phone.contains("+")){
            String[] split = phone.split("\\+");
            return Integer.parseInt(split[0]);
        }
        return 0;
    }

    /**
     * 获取手机号
     * @return
     */
    public String getPhoneNum(){
        if (TextUtils.isEmpty(phone)){
            return "";
        }
        // For "86+5550100" this returns 5550100, and a phone without a plus is returned unchanged.
        // A value ending in the plus, such as "86+", splits to a single element because
        // String.split drops trailing empty strings, so index 1 does not exist.
        if (this.phone.contains("+")){
            String[] split = phone.split("\\+");
            return split[1];
        }

        return phone;
    }


    @Override
    public String toString() {
        return "UserBean{" +
                "uId=" + uId +
                ", token='" + token + '\'' +
                ", uName='" + uName + '\'' +
                ", pwd='" + pwd + '\'' +
                ", nickName='" + nickName + '\'' +
                ", phone='" + phone + '\'' +
                ", age='" + age + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", isThird=" + isThird +
                ", lastLoginTime=" + lastLoginTime +
                ", loginedTime=" + loginedTime +
                ", userType=" + userType +
                '}';
    }


    public int getAge() {
        return age;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public int getLoginedTime() {
        return loginedTime;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getPwd() {
        return pwd;
    }

    public String getToken() {
        return token;
    }

    public long getUId() {
        return uId;
    }

    public String getUName() {
        return uName;
    }

    public int getUserType() {
        return userType;
    }

    public boolean isThird() {
        return isThird;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLoginedTime(int loginedTime) {
        this.loginedTime = loginedTime;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setThird(boolean third) {
        isThird = third;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUId(long uId) {
        this.uId = uId;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }


}
