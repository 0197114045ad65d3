/*
 * Connects the game's Unity side to ChannelApi, the channel SDK. Unity-facing calls such as login,
 * purchase and extraAPI turn JSON strings into the SDK's Order, Role and UserInfo objects.
 * Callbacks go back to the GameManager object through UnityMessageSender as OnInit, OnLogin and
 * OnLogout. initSDK has to succeed first, since login checks the mInited flag that only the
 * init-success callback sets to true. The class is used as a lazily created singleton, and the
 * base class's mActivity is the activity every SDK call runs against.
 */
package com.pelvero.jz3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;

import com.pelvero.jz3d.usersystem.UserSystemBase;
import com.pelvero.jz3d.utils.LanguageUtil;
import com.pelvero.jz3d.utils.LogUtil;
import com.junhai.api.ChannelApi;
import com.junhai.base.bean.Order;
import com.junhai.base.bean.Role;
import com.junhai.base.bean.UserInfo;
import com.junhai.core.callback.ExitListener;
import com.junhai.core.callback.InitListener;
import com.junhai.core.callback.LoginListener;
import com.junhai.core.callback.LogoutListener;
import com.junhai.core.callback.PayListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSystemImpl extends UserSystemBase {
    //角色上报状态码，以 flag-100 为下标
    private final int[] statusCodes = {2, 1, 3};
    /**
     * Created on the first getInstance call; GYMainActivity passes it to SdkApiBase.
     */
    private static UserSystemImpl sInstance = null;

    public static UserSystemImpl getInstance() {
        if (sInstance == null) {
            sInstance = new UserSystemImpl();
        }
        return sInstance;
    }

    @Override
    public void initSDK(final Activity activity) {
        super.initSDK(activity);
        LogUtil.LOGD("begin initSDK");
        ChannelApi.getInstance().init(activity, new InitListener() {
            @Override
            public void initSuccess() {
                LogUtil.LOGD("init success channelId:%s appId:%s", getChannel(), ChannelApi.getInstance().getAppId(activity));

                //初始化退出回调
                ChannelApi.getInstance().setLogoutListener(new LogoutListener() {
                    @Override
                    public void onLogoutSuccess() {
                        LogUtil.LOGD("logout success.");
                        UnityMessageSender.sendToSdk("OnLogout");
                    }

                    @Override
                    public void onLogoutFail() {
                        LogUtil.LOGD("logout failed.");
                    }
                });

                // The logout listener is registered before mInited is set and OnInit is sent, so
                // logouts are already reported to Unity by the time login is allowed.
                mInited = true;
                UnityMessageSender.sendToSdk("OnInit");
            }

            @Override
            public void initFail( int errorCode, String message) {
                LogUtil.LOGD("initSDK fail");
                mInited = false;
                // The dialog is built and shown on the UI thread and has only a confirm button,
                // which finishes the activity, asks ChannelApi to exit through exitGame and then
                // ends the process with status 1 straight away.
                mActivity.runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(LanguageUtil.getString("jz_hint"));
                    builder.setMessage(LanguageUtil.getString("jz_sdk_init_failed"));
                    builder.setPositiveButton(LanguageUtil.getString("jz_confirm"), (dialog, which) -> {
                        dialog.dismiss();
                        if (!mActivity.isFinishing()) {
                            mActivity.finish();
                        }
                        exitGame();
                        System.exit(1);
                    });
                    builder.create().show();
                });
            }
        });
    }

    /**
     * 调用 sdk 登录api，在回调中把登录参数通过UnitySendMessage传给Unity
     */
    @Override
    public void login() {
        // Without a successful initSDK the call is only logged and nothing is sent to Unity.
        if (mInited) {
            LogUtil.LOGD("begin login");
            ChannelApi.getInstance().login(new LoginListener() {
                @Override
                public void onLoginSuccess(String sessionId) {
                    JSONObject jSonGYLoginData = new JSONObject();

                    // If building the JSON throws, the error is logged and OnLogin is still sent
                    // with whatever fields were added before the exception; for example, an
                    // encoding failure leaves the message as {}.
                    try {
                        JSONObject jSondataObj = new JSONObject();
                        // The session id is URL-encoded as UTF-8 before it is nested under
                        // phpReqParams together with the app id.
                        jSondataObj.put("session_id", URLEncoder.encode(sessionId, "UTF-8"));
                        jSondataObj.put("app_id", ChannelApi.getInstance().getAppId(mActivity));

                        jSonGYLoginData.put("type", "junhai");
                        jSonGYLoginData.put("url_type", "gyLogin");
                        jSonGYLoginData.put("phpReqParams", jSondataObj);

                        LogUtil.LOGD("login success!");
                    } catch (JSONException e) {
                        LogUtil.LOGD("json exception, login failed!");
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.LOGD("json exception, login failed!");
                        e.printStackTrace();
                    }
                    //把登录参数通过UnitySendMessage传给Unity
                    UnityMessageSender.sendToSdk( "OnLogin",jSonGYLoginData.toString());
                }

                @Override
                public void onLoginFail(int errorCode, String message) {
                    LogUtil.LOGD("login failed! failCode:%s", errorCode);

                    // A failed or cancelled login is reported with the same OnLogin message
                    // carrying type cancelLogin, so Unity tells success and failure apart by the
                    // type field.
                    JSONObject cancelData = new JSONObject();
                    try {
                        cancelData.put("type", "cancelLogin");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UnityMessageSender.sendToSdk("OnLogin", cancelData.toString());
                }
            });
        } else {
            LogUtil.LOGD("SDK is not inited, can't do login.");
        }
    }

    /**
     * 调用渠道退出登录
     */
    @Override
    public void logout() {
        LogUtil.LOGD("begin logout");
        // The result comes back through the LogoutListener registered in initSDK, which sends
        // OnLogout on success.
        ChannelApi.getInstance().logout();
    }

    /**
     * 购买参数为json，jsonStr解析成order对象传给渠道中台
     *
     * @param jsonStr
     *      "orderId" 订单号
     *      "payMoney" 订单价格
     *      "roleId" 角色编号
     *      "roleName" 角色名
     *      "serverId" 服务器编号
     *      "productId" 商品唯一标识
     *      "productName" 商品名
     *      "productDesc" 商品描述
     *      "productCount" 商品数量
     *      "notifyURL" 通知服务器
     */
    @Override
    public void purchase(String jsonStr) {
        LogUtil.LOGD("尝试购买 支付参数:" + jsonStr);

        try {
            // getString and getInt throw JSONException when a key is missing, so every field
            // listed above except payExtra is required; on that exception the stack trace is
            // printed and no payment starts.
            JSONObject jSon = new JSONObject(jsonStr);
            String orderId = jSon.getString("orderId");
            int payMoney = jSon.getInt("payMoney");
            String roleId = jSon.getString("roleId");
            String roleName = jSon.getString("roleName");
            String serverId = jSon.getString("serverId");
            String productId = jSon.getString("productId");
            String productName = jSon.getString("productName");
            String productDesc = jSon.getString("productDesc");
            String productCount = jSon.getString("productCount");
            String notifyURL = jSon.getString("notifyURL");

            LogUtil.LOGD("支付参数: %s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n", orderId, payMoney, roleId, roleName, serverId, productId, productName, productDesc, productCount, notifyURL);

            // productCount arrives as a string and is parsed here, while payMoney is read directly
            // as an int.
            int productCountInt = Integer.parseInt(productCount);

            Order order = new Order();
            order.setMoney(payMoney);
            order.setCpOrderId(orderId);
            order.setProductId(productId);
            order.setProductName(productName);
            order.setProductCount(productCountInt);
            order.setProductDescription(productDesc);
            order.setNotifyUrl(notifyURL);
            // Without payExtra the extra data is roleId_roleName_serverId; for example, roleId
            // "7", roleName "hero" and serverId "s1" give "7_hero_s1".
            if (jSon.has("payExtra")) {
                order.setPayExtraData(jSon.getString("payExtra"));
            } else {
                order.setPayExtraData(String.format("%s_%s_%s", roleId, roleName, serverId));
            }

            // Payment results are only logged; this listener sends nothing back to Unity.
            ChannelApi.getInstance().pay(order, new PayListener() {
                @Override
                public void paySuccess(String s) {
                    LogUtil.LOGD("支付成功");
                }

                @Override
                public void payFail() {
                    LogUtil.LOGD("支付失败");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前渠道包标识
     *
     * @return
     */
    @Override
    public String getChannel() {
        // The channel id is ChannelApi's package id for mActivity; getChannelVar returns the same
        // value for the channel flag.
        return ChannelApi.getInstance().getPackageId(mActivity);
    }

    /**
     * 获取当前相关渠道参数，返回unity
     *
     * @param flag
     *      flag==1000:
     *          APPID
     *      flag==1001:
     *          渠道标识
     * @return
     */
    @Override
    public String getChannelVar( int flag )
    {
        // Flags other than the two handled below leave the empty string as the result.
        String sValue = "";
        do
        {
            switch ( flag )
            {
                case CHANNEL_VAR_GAMEID:
                    sValue = ChannelApi.getInstance().getAppId(mActivity);
                    break;
                case CHANNEL_VAR_CHANNELID:
                    sValue = getChannel();
                    break;
            }
        }
        while ( false );
        return sValue;
    }
    /**
     *退出游戏
     */
    @Override
    public void exitGame( ) {
        // The activity is finished only if ChannelApi reports exitSuccess; on cancel the game
        // keeps running.
        ChannelApi.getInstance().exit(mActivity, new ExitListener() {
            @Override
            public void exitSuccess() {
                mActivity.finish();
            }

            @Override
            public void exitCancel() {
            }
        });
    }

    /**
     * 一些渠道需要的非常规参数也都用这方法传过来
     * @param flag
     *      100-102：提交角色信息
     *      103：用户登录验证
     *      107：显示用户协议
     * @param sJsonData
     */
    @Override
    public void extraAPI( int flag, String sJsonData ) {
        LogUtil.LOGD("flag: %d, msg:%s", flag,sJsonData);

        // Flags with no case below are logged and otherwise ignored.
        switch (flag) {
            // The three role-report flags share one branch; statusCodes is indexed by flag minus
            // SDK_RECORD_CREATE_ROLE, so the index stays in range only while the three constants
            // are consecutive starting there.
            case SDK_RECORD_CREATE_ROLE://提交角色信息
            case SDK_RECORD_ENTER_SERVER:
            case SDK_RECORD_LEVEL_UPDATE: {

                try {
                    // All twelve keys are required strings, and a missing one ends in the printed
                    // JSONException with nothing uploaded; level, rebirth, VIP and gold must parse
                    // as int, and create time, server time and fight power as long.
                    JSONObject jSon = new JSONObject(sJsonData);
                    String serverId = jSon.getString( "uServerId" );
                    String serverName = jSon.getString( "serverName" );
                    String roleId = jSon.getString( "roleId" );
                    String roleName = jSon.getString( "roleName" );
                    String roleLevel = jSon.getString( "roleLevel" );
                    String vipLevel = jSon.getString( "vipLevel" );
                    String roleCreateTime = jSon.getString( "roleCreateTime" );
                    String serverTime = jSon.getString( "serverTime" );
                    String remainGold = jSon.getString( "remainGold" );
                    String changeJobTimes = jSon.getString( "changeJobTimes" );
                    String guildName = jSon.getString( "guildName" );
                    String fightCap = jSon.getString( "fightCap" );

                    // 封装实体类
                    Role role = new Role();
                    role.setServerId( serverId );
                    role.setServerName( serverName );
                    role.setRoleId( roleId );
                    role.setRoleName( roleName );
                    role.setRoleLevel( Integer.parseInt(roleLevel) );
                    role.setRebirthLevel( Integer.parseInt(changeJobTimes) );
                    role.setVipLevel( Integer.parseInt(vipLevel) );
                    role.setBalance( Integer.parseInt(remainGold) );
                    role.setPartyName( guildName );
                    role.setRoleCreateTime( Long.parseLong(roleCreateTime) );
                    role.setRoleUpdateTime( Long.parseLong(serverTime) );
                    // The game does not supply the specific server id or the server start time, so
                    // they are sent as empty and 0.
                    role.setSpecificServerId( "" );
                    role.setServerStartTime( 0);
                    role.setCombatPower( Long.parseLong(fightCap) ); //战斗力

                    //flag-100 为下标 0、1、2，对应元素是 2、1、3
                    ChannelApi.getInstance().uploadRoleInfo( role,statusCodes[flag-SDK_RECORD_CREATE_ROLE] );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case SDK_LOGIN_VERIFICATION://用户登录验证
            {
                try {
                    // Expects the login-check result nested under jsonInfo, with access_token,
                    // user_id and unique_id all required.
                    JSONObject obj = new JSONObject(sJsonData);
                    JSONObject jSonInfoObj = obj.getJSONObject("jsonInfo");
                    String re_access_token = jSonInfoObj.getString("access_token");
                    String re_user_id = jSonInfoObj.getString("user_id");
                    String re_unique_id = jSonInfoObj.getString("unique_id");

                    UserInfo userInfo = new UserInfo();
                    userInfo.setAccessToken(re_access_token);
                    userInfo.setUserId(re_user_id);
                    userInfo.setUniqueId(re_unique_id);

                    ChannelApi.getInstance().onLoginResponse(userInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case SDK_SHOW_PRIVACY_POLICY: //显示用户协议
            {
                ChannelApi.getInstance().showPrivacy();
                break;
            }
        }
    }

    /**
     * 获取SDK版本信息
     *
     * @return
     */
    @Override
    public String getSDKVersion()
    {
        // Returns the two asset versions joined by '#'; a missing file or version becomes an empty
        // part, so if only the middleware file has version "a" the result is "a#".
        JSONObject obj = getConfigJson( "xc_jh_sdk/mkt_middleware_info.json" );
        String middlewareVersion = "";
        if ( null != obj )
        {
            middlewareVersion = obj.optString( "version", "");
        }
        obj = getConfigJson( "xc_jh_sdk/xc_channel_config.json" );
        String channelVersion = "";
        if ( null != obj )
        {
            channelVersion = obj.optString( "version", "");
        }

        return middlewareVersion + "#" + channelVersion;
    }

    /**
     * Reads an asset file and parses it as one JSON object. Lines are joined without separators,
     * and any failure, such as a missing asset or invalid JSON, prints the stack trace and returns
     * null.
     */
    private JSONObject getConfigJson( String path )
    {
        try
        {
            StringBuilder stringBuilder = new StringBuilder();
            AssetManager assetManager = mActivity.getApplicationContext().getAssets();
            BufferedReader bf = new BufferedReader( new InputStreamReader(
                    assetManager.open( path )));
            String line;
            while ( ( line = bf.readLine() ) != null )
            {
                stringBuilder.append( line );
            }
            bf.close();
            return new JSONObject( stringBuilder.toString() );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
