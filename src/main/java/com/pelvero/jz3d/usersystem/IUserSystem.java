/*
 * Declares the constants shared by user system implementations: result status values, key names
 * used in login data, log tags and log level codes, and numeric ids for extra functions, channel
 * variables, game variables and pay results. It declares no methods.
 */
package com.pelvero.jz3d.usersystem;

public interface IUserSystem {
    enum USStatusCode {
        kStatusSuccess, kStatusFail, kStatusCancel, kStatusNotInit
    }

    final static String KEY_LOGIN_USER_ID = "user_id";

    final static String KEY_LOGIN_CHANNEL_ID = "channel_id";
    final static String KEY_LOGIN_GAME_CHANNEL_ID = "game_channel_id";
    final static String KEY_LOGIN_UID = "uid";
    final static String KEY_LOGIN_TYPE = "type";

    final static String KEY_LOGIN_URL_TYPE = "url_type";

    final static String KEY_LOGIN_ACCESS_TOKEN = "access_token";
    final static String KEY_LOGIN_APP_ID = "app_id";
    final static String KEY_LOGIN_GAME_ID = "game_id";
    /**
     * The value here is session_id, so code reading this entry must look for that string.
     */
    final static String KEY_LOGIN_TOKEN_KEY = "session_id";
    final static String KEY_LOGIN_PHP_REQ_PARAMS = "phpReqParams";
    final static String KEY_LOGIN_UNIQUE_ID = "unique_id";
    final static String LOGD_TAG = "Pelvero US Debug";
    final static String LOGE_TAG = "Pelvero US Error";

    final static int LogTypeError = 0; // LOGE 类型
    final static int LogTypeAssert = 1; // LOGD 类型
    final static int LogTypeWarning = 2; // LOGW 类型
    final static int LogTypeLog = 3; // LOGI 类型
    final static int LogTypeException = 4; // 异常

    // [extra func id, key]
    final static int EXTRA_KEY_CUTOUT = 1003; // 异形屏判断
    /**
     * Extra keys take 1003 to 1010, following the channel and game variable ids 1000 to 1002, so
     * no two of these ids currently share a value.
     */
    final static int EXTRA_KEY_STATUS_BAR = 1004; // 状态栏判断
    final static int EXTRA_KEY_SDK_UI_OPEN = 1005; // SDK UI 开放判断
    final static int EXTRA_KEY_WATERFALL = 1006; // 瀑布屏判断
    final static int EXTRA_KEY_MEMORY_WARNING = 1007; // 设置内存告警
    final static int EXTRA_KEY_SCREEN_INCH = 1008; // 获取屏幕尺寸
    final static int EXTRA_SHOW_ROLL_TIPS = 1009;
    final static int EXTRA_KEY_SDK_VERSION = 1010; // SDK版本

    // [game var id, 游戏变量描述]
    final static int TIP_NOT_SUPPORT_CAMERA = 1500; // 暂不支持

    /**
     * 游戏支付结果。
     */
    public static class USPayResult {
        /**
         * Success is positive, failure negative and cancel zero.
         */
        public static int SUCCESS = 1; // 支付成功
        public static int FAILED = -1; // 支付失败
        public static int CANCELED = 0; // 支付取消
    }

    // [extra func id, 扩展函数描述]
    final static int SDK_RECORD_CREATE_ROLE = 100; // 创建角色
    /**
     * Function ids 100 to 107 form a range separate from the 1000-series keys above.
     */
    final static int SDK_RECORD_ENTER_SERVER = 101; // 进入伺服器
    final static int SDK_RECORD_LEVEL_UPDATE = 102; // 角色更新
    final static int SDK_LOGIN_VERIFICATION = 103; // 登录验证
    final static int SDK_RECORD_PAY = 104; // 充值
    final static int SDK_RECORD_CONSUME = 105; // 消耗数据
    final static int SDK_GET_USER_CERTIFICATION = 106;//获取用户实名认证信息
    final static int SDK_SHOW_PRIVACY_POLICY = 107;//显示隐私政策

    // [渠道变量ID, 渠道变量描述]
    final static int CHANNEL_VAR_GAMEID = 1000;
    final static int CHANNEL_VAR_CHANNELID = 1001;

    // [游戏变量ID, 渠道变量描述]
    final static int GAME_DEVICE_MODEL = 1002;  // 游戏内获取设备型号
}
