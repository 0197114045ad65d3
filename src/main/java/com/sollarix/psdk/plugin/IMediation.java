/*
 * Contract for an ad mediation plugin: start it with string params, show rewarded ads by id
 * through a RewardADListener, and report ad data for a role, with DataType codes 1 to 5.
 */
package com.sollarix.psdk.plugin;

import com.sollarix.psdk.bean.RoleInfo;

public interface IMediation {

    public class DataType {
        public static int AD_EXPLORE = 1;
        public static int AD_LOAD = 2;
        public static int AD_SHOW = 3;
        public static int AD_CLICK = 4;
        public static int AD_REWARD = 5;
    }

    public void start(String[] params);


    /**
     * 激励视频接口
     * @param adId 广告ID
     * @param listener 激励视频回调
     */
    public void showRewardAd(int adId, RewardADListener listener);

    void dataReport(RoleInfo roleInfo, int dataType, String adEntrance, int adEcpm, String ext);
}
