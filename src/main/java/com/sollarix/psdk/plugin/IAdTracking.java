package com.sollarix.psdk.plugin;

import java.util.Map;

/**
 * 用户行为统计插件接口，由渠道参数 ffpSDKClass 配置
 */
public interface IAdTracking {

    /**
     * 用户同意隐私政策
     */
    void agreedPrivacy();

    /**
     * 激活，params 可为 null
     */
    void onActive(Map<String, Object> params);

    /**
     * 注册，params 含 type 与 id
     */
    void onRegister(Map<String, Object> params);

    /**
     * 登录，params 含 type 与 id
     */
    void onLogin(Map<String, Object> params);

    /**
     * No params keys are set out here, unlike onRegister and onLogin.
     */
    void onPurchase(Map<String, Object> params);

    void onCustomEvent(Map<String, Object> params);
}
