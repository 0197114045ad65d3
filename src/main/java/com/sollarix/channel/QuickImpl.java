/*
 * Connects the platform's channel plugin interface to QuickSDK. The constructor forwards host
 * activity lifecycle events to the SDK. init registers notifiers that turn SDK results into
 * listener calls, and then starts the SDK. login, logout, pay and exit call the SDK and let those
 * notifiers report the outcome. The userInfo and customCid fields are shared between the notifiers
 * and login(). A switch-account result stored in userInfo is sent straight to login verification
 * on the next login() call.
 */
package com.sollarix.channel;

import android.content.Intent;
import android.text.TextUtils;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.psdk.adapter.ChannelAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.utils.SDKLogger;
import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.Objects;

/**
 * Extends ChannelAdapter, so loginCallBack and the payByChannel hook come from the parent adapter.
 */
public class QuickImpl extends ChannelAdapter {
    private final static String TAG = QuickImpl.class.getSimpleName();

    /**
     * Holds the account from a switch-account notification until login() consumes it; the logout
     * notifier sets it back to null.
     */
    private UserInfo userInfo = null;
    /**
     * Channel id placed unquoted in the login-verify JSON; it is filled in init from CustomParam,
     * or in login from the SDK's channel type.
     */
    private String customCid = "";

    /**
     * Registers an ActivityAdapter on SollaRix, so each host lifecycle callback is passed to Sdk
     * with the main activity (onNewIntent passes only the intent).
     */
    public QuickImpl(){
        SollaRix.getInstance().setActivity(new ActivityAdapter(){
            @Override
            public void onCreate() {
                SDKLogger.d(TAG,"act onCreate");
                Sdk.getInstance().onCreate(SollaRix.getInstance().getMainActivity());
            }
            @Override
            public void onStart() {
                SDKLogger.d(TAG,"act onStart");
                Sdk.getInstance().onStart(SollaRix.getInstance().getMainActivity());
            }

            @Override
            public void onResume() {
                SDKLogger.d(TAG,"act onResume");
                Sdk.getInstance().onResume(SollaRix.getInstance().getMainActivity());
            }

            @Override
            public void onPause() {
                SDKLogger.d(TAG,"act onPause");
                Sdk.getInstance().onPause(SollaRix.getInstance().getMainActivity());
            }
            @Override
            public void onRestart() {
                SDKLogger.d(TAG,"act onRestart");
                Sdk.getInstance().onRestart(SollaRix.getInstance().getMainActivity());
            }
            @Override
            public void onStop() {
                SDKLogger.d(TAG,"act onStop");
                Sdk.getInstance().onStop(SollaRix.getInstance().getMainActivity());
            }
            @Override
            public void onDestroy() {
                SDKLogger.d(TAG,"act onDestroy");
                Sdk.getInstance().onDestroy(SollaRix.getInstance().getMainActivity());
            }
            @Override
            public void onNewIntent(Intent intent) {
                SDKLogger.d(TAG,"act onNewIntent");
                Sdk.getInstance().onNewIntent(intent);
            }
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                SDKLogger.d(TAG,"act onActivityResult");
                Sdk.getInstance().onActivityResult(SollaRix.getInstance().getMainActivity(), requestCode, resultCode, data);
            }
        });
    }

    @Override
    public void init() {
        // A CustomParam of the literal text "null" skips the extras lookup and leaves customCid
        // empty, so login() later falls back to the channel type.
        String custom = SollaRix.getInstance().getChannelParams().optString("CustomParam");
        if(!Objects.equals(custom,"null")){
            customCid = Extend.getInstance().getExtrasConfig(custom);
        }
        // All notifiers are set before Sdk.init at the end of this method, so init's own result
        // has a notifier to reach; 1000 marks success and 1001 failure in the listener calls.
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                SollaRix.getInstance().getListener().onInit(1000);
            }

            @Override
            public void onFailed(String code, String msg) {
                SDKLogger.d(TAG,"init failed: " + code);
                SollaRix.getInstance().getListener().onInit(1001);
            }
        });
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Builds the verify payload by hand; uid "u1", token "t" and customCid "12" give
                // {"uid":"u1", "token":"t", "channel":12}, with channel written as a bare value.
                loginCallBack.doLoginVerify("{\"uid\":\"" + userInfo.getUID() + "\", \"token\":\"" + userInfo.getToken() + "\", \"channel\":"+customCid+"}");
            }

            @Override
            public void onCancel() {
                SollaRix.getInstance().getListener().onLogin(1001,"login cancel");
            }

            @Override
            public void onFailed(String code, String msg) {
                SDKLogger.d(TAG,"login failed: " + code);
                SollaRix.getInstance().getListener().onLogin(1001,"login failed: " + code);
            }
        });
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier(){
            @Override
            public void onSuccess() {
                // Clearing userInfo makes the next login() open the SDK login UI instead of
                // reusing a stored account.
                userInfo = null;
                SollaRix.getInstance().getListener().onLogout();
            }

            @Override
            public void onFailed(String code, String msg) {

            }
        });
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Keeps the switched-to account and reports a logout; the game's following login()
                // call verifies this account without showing the SDK UI.
                QuickImpl.this.userInfo = userInfo;
                SollaRix.getInstance().getListener().onLogout();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailed(String code, String msg) {

            }
        });
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                SollaRix.getInstance().getListener().onExit();
            }

            @Override
            public void onFailed(String code, String msg) {

            }
        });
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onCancel(String s) {
                SollaRix.getInstance().getListener().onPay(1001,"pay cancel");
            }

            @Override
            public void onFailed(String s, String s1, String s2) {
                SDKLogger.d(TAG,"pay failed: " + s1);
                SollaRix.getInstance().getListener().onPay(1001,"pay failed: " + s1);
            }

            @Override
            public void onSuccess(String s, String s1, String s2) {
                // On success the second string argument is passed to the listener as the message,
                // and the same argument is logged on failure.
                SollaRix.getInstance().getListener().onPay(1000,s1);
            }
        });

        // Starts the SDK with the QuickCode and QuickKey channel params; success or failure
        // arrives through the InitNotifier above.
        Sdk.getInstance().init(SollaRix.getInstance().getMainActivity(),SollaRix.getInstance().getChannelParams().optString("QuickCode"),SollaRix.getInstance().getChannelParams().optString("QuickKey"));

    }

    @Override
    public void login(IChannel.LoginCallBack cb) {
        // The parent takes cb first, because both the branch below and the LoginNotifier call
        // loginCallBack.doLoginVerify.
        super.login(cb);
        // Fallback when init left customCid empty, either because CustomParam was "null" or
        // because the extras lookup returned an empty string.
        if(TextUtils.isEmpty(customCid)){
            customCid = String.valueOf(Extend.getInstance().getChannelType());
        }
        // A stored switch-account result skips the SDK login and goes straight to verification,
        // but userInfo is not cleared here.
        if(userInfo != null){
            loginCallBack.doLoginVerify("{\"uid\":\"" + userInfo.getUID() + "\", \"token\":\"" + userInfo.getToken() + "\", \"channel\":"+customCid+"}");
        }else{
            User.getInstance().login(SollaRix.getInstance().getMainActivity());
        }
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.setServerID(roleInfo.getServerId());
        gameRoleInfo.setServerName(roleInfo.getServerName());
        gameRoleInfo.setGameRoleName(roleInfo.getRoleName());
        gameRoleInfo.setGameRoleID(roleInfo.getRoleId());
        gameRoleInfo.setGameBalance(roleInfo.getBalance());
        gameRoleInfo.setVipLevel(String.valueOf(roleInfo.getVipLevel()));
        // A role level of 0 or below is sent as "1".
        gameRoleInfo.setGameUserLevel((roleInfo.getRoleLevel() > 0)?String.valueOf(roleInfo.getRoleLevel()):"1");
        // This writes "0" back into the caller's RoleInfo, not just into the copy sent to the SDK.
        if(TextUtils.isEmpty(roleInfo.getPartyName())) roleInfo.setPartyName("0");
        gameRoleInfo.setPartyName(roleInfo.getPartyName());
        gameRoleInfo.setRoleCreateTime(String.valueOf(roleInfo.getRoleCTime()));//创建时间
        gameRoleInfo.setPartyId("0");//帮派 ID，若无可传递 “0”
        gameRoleInfo.setGameRoleGender("无");//性别
        gameRoleInfo.setGameRolePower(String.valueOf(roleInfo.getCombatPower()));
        gameRoleInfo.setPartyRoleId("0"); //角色在帮派中的 ID，若无可传递“0”
        gameRoleInfo.setPartyRoleName("无");//角色在帮派等级
        gameRoleInfo.setProfessionId("0");//角色职业 ID，若无可传递 “0”
        gameRoleInfo.setProfession("无");//角色职业名称
        gameRoleInfo.setFriendlist("无"); //游戏好友关系列表,格式：[{“roleid”:”用户角色 id 值 1”,“name”:”用户角色名称 值 1”，“level”:用户角色等级值 1},{“roleid”:”用户角色 id 值 2”,“name”:”用户角色名称 值 2”，“level”:用户角色等级值 2}],若没有，可传递“无”
        // Role creation passes true as the third argument; enter-game and level-up below pass
        // false.
        if (roleInfo.getDataType() == RoleInfo.CREATE_ROLE) {
            //上报角色创建
            User.getInstance().setGameRoleInfo(SollaRix.getInstance().getMainActivity(),gameRoleInfo,true);
        }
        if (roleInfo.getDataType() == RoleInfo.ENTER_GAME || roleInfo.getDataType() == RoleInfo.LEVEL_UP) {
            //登录时调用
            User.getInstance().setGameRoleInfo(SollaRix.getInstance().getMainActivity(), gameRoleInfo, false);
        }

    }


    @Override
    public void logout() {
        User.getInstance().logout(SollaRix.getInstance().getMainActivity());
    }

    @Override
    public void switchLogin() {
        // Switching account is done as a plain logout; the result comes back through the
        // LogoutNotifier.
        logout();
    }

    @Override
    protected void payByChannel(RoleInfo role, Payment payment) {
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.setServerID(role.getServerId());
        gameRoleInfo.setServerName(role.getServerName());
        gameRoleInfo.setGameRoleName(role.getRoleName());
        gameRoleInfo.setGameRoleID(role.getRoleId());
        gameRoleInfo.setGameUserLevel((role.getRoleLevel()>0)?String.valueOf(role.getRoleLevel()):"1");
        gameRoleInfo.setRoleCreateTime(role.getRoleCTime() + "");//创建时间
        gameRoleInfo.setVipLevel(role.getVipLevel() + "");//VIP等级
        gameRoleInfo.setGameBalance(role.getBalance());
        if(!TextUtils.isEmpty(role.getPartyName())) {
            gameRoleInfo.setPartyName(role.getPartyName());//帮派名称，若无可传递“无”
        }else{
            gameRoleInfo.setPartyName("无");//帮派名称，若无可传递“无”
        }

//        Quick游戏需要重写的订单信息
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setCpOrderID(payment.getOrderId());//CP订单号(不能为空)
        // A description that is empty or exactly "0" is replaced by the product name.
        if(!TextUtils.isEmpty(payment.getProductDesc()) && !Objects.equals("0",payment.getProductDesc())){
            orderInfo.setGoodsDesc(payment.getProductDesc());//商品描述(不能为空)
        }else {
            orderInfo.setGoodsDesc(payment.getProductName());//商品描述(不能为空)
        }

        // The ProductName channel param is the currency name; a product whose name contains it is
        // sold as a quantity of that currency.
        String currency = SollaRix.getInstance().getChannelParams().optString("ProductName");
        // Ratio is parsed with Integer.parseInt, so a non-numeric Ratio param throws before the
        // order is sent.
        int ratio = Integer.parseInt(SollaRix.getInstance().getChannelParams().optString("Ratio"));
        int count = 1;
        // An empty currency name matches every product, because contains("") is always true.
        if(payment.getProductName().contains(currency)){ //要求传递数量为实际元宝个数
            // Integer arithmetic: price 650 with ratio 10 gives 650/100 = 6, then 6 * 10 = 60.
            count = payment.getProductPrice()/100 * ratio;
        } else {
            // Other products are sent under their own name with a count of 1.
            currency = payment.getProductName();
        }
        orderInfo.setGoodsName(currency);//商品名称(不能为空)
        orderInfo.setCount(count);//购买数量(不能为空)
        // The price is divided by 100.0 without truncation, so 650 becomes 6.5.
        orderInfo.setAmount((double)(payment.getProductPrice()) / 100.0);//价格,以元为单位
        orderInfo.setGoodsID(payment.getProductId());//商品ID(不能为空)，如果存在，要与SDK后台录入一致
        // Sends the platform channel id as the pass-through field.
        orderInfo.setExtrasParams(SollaRix.getInstance().getChannelId() + "");//透传字段(不能为空)
        com.quicksdk.Payment.getInstance().pay(SollaRix.getInstance().getMainActivity(),orderInfo,gameRoleInfo);
    }

    @Override
    public void exit() {
        Sdk.getInstance().exit(SollaRix.getInstance().getMainActivity());
    }

    @Override
    public boolean hasExitUI() {
        // Reports whether QuickSDK shows its own exit dialog, as opposed to leaving exit UI to the
        // game.
        return QuickSDK.getInstance().isShowExitDialog();
    }


}
