/*
 * Stand-in for the Junhai channel SDK (com.junhai.base.bean.UserInfo): the user the game's server verified.
 * Only the fields the game shell sets; toString lists them for the SDK stand-in's log.
 */
package com.junhai.base.bean;

public class UserInfo {
    private String accessToken;
    private String userId;
    private String uniqueId;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public String toString() {
        return "UserInfo{"
                + "accessToken=" + accessToken
                + ", userId=" + userId
                + ", uniqueId=" + uniqueId
                + "}";
    }
}
