package com.sollarix.psdk.plugin;

/**
 * 激励视频回调
 */
public interface RewardADListener {

    /**
     * @param msg 失败原因
     */
    void onFailed(String msg);
}
