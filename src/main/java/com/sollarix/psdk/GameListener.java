package com.sollarix.psdk;

/**
 * 游戏方回调，由 SollaRix.init 传入
 * <p>
 * code: 1000 为成功，1001 为失败
 */
public interface GameListener {

    void onInit(int code);

    /**
     * @param msg 成功时为平台 token，失败时为原因
     */
    void onLogin(int code, String msg);

    /**
     * Same 1000/1001 codes as the other callbacks.
     */
    void onPay(int code, String msg);

    void onLogout();

    void onExit();

    /**
     * @param age 实名认证的用户年龄
     */
    void onAntiAddiction(int age);
}
