/*
 * Stand-in for the Aliyun one-click phone login SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that cannot be had here. Results of PhoneNumberAuthHelper, as JSON strings that
 * TokenRet.fromJson reads.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
