package com.sollarix.psdk.plugin;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 插件 Application 代理，由 meta-data FFP_PLUGIN_PROXY_APP 配置，FFPApplication 转发其生命周期
 */
public interface IApplication {

    /**
     * Comes before onProxyCreate, as attachBaseContext comes before onCreate.
     */
    void onProxyAttachBaseContext(Context base);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration newConfig);
}
