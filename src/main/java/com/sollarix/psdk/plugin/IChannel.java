/*
 * Declares what a channel plugin supplies to the SDK: init parameters that may be null, account,
 * role, anti-addiction, exit, consent and payment calls. A nested callback carries a login result
 * out for verification and returns the verified info.
 */
package com.sollarix.psdk.plugin;

import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;

import java.util.Map;

/**
 * 渠道插件接口
 */
public interface IChannel {

    /**
     * 渠道登录结果交给平台校验
     */
    interface LoginCallBack {

        /**
         * @param ext 渠道登录信息，作为 channelInfo 发给平台校验
         */
        void doLoginVerify(String ext);

        /**
         * @return 平台校验后返回的 channelInfo
         */
        String getChannelInfo();
    }

    /**
     * @return 初始化接口的参数，可为 null
     */
    Map<String, Object> getInitParams();

    void init();

    void login(LoginCallBack loginCallBack);

    void switchLogin();

    void logout();

    void showAccountCenter(String position);

    void submitExtraData(RoleInfo roleInfo);

    void queryAntiAddiction();

    void exit();

    /**
     * @return 渠道是否有自己的退出界面
     */
    boolean hasExitUI();

    void realNameRegister();

    void agreedPrivacy();

    void pay(RoleInfo roleInfo, Payment payment);
}
