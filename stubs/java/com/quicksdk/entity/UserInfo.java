package com.quicksdk.entity;

/*
 * Stand-in for the Quick channel SDK (a sign-in service that cannot be had here): the signed-in
 * user, with the uid and token that com.quicksdk.User issued.
 */
public class UserInfo {

    private String uid;
    private String token;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
