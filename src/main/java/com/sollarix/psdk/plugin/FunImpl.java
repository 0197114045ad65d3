/*
 * Bridges the SollaRix base layer to FunSDK. The constructor reads a channel number from the app's
 * signature and routes activity results to FunSDK. init registers one SDKListener that maps FunSDK
 * result codes onto SollaRix's listener, and it must run before login, because a login success is
 * handed to the inherited loginCallBack rather than to the game. Payment does not go through
 * FunSDK: pay creates an order on the platform through ApiTask and shows the returned order page
 * in a WebDialog. Role data submitted here is stored in FunSDK's RoleBean and read back when
 * behaviorReport sends an ad event.
 */
package com.sollarix.psdk.plugin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.SDKListener;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.adapter.ActivityAdapter;
import com.sollarix.psdk.adapter.ChannelAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SignUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel adapter that forwards the base layer's calls to FunSDK and reports FunSDK results to
 * SollaRix's listener.
 */
public class FunImpl extends ChannelAdapter {

    private static final String TAG = FunImpl.class.getSimpleName();

    public FunImpl() {
        // 从签名信息中读取渠道号
        try {
            // When there is no signature info, or parseInt rejects the value, the exception is
            // only logged. An empty value skips setChannelId, so in both cases the channel id is
            // left unchanged.
            String signChannelId = SignUtils.getSignatureInfo(SollaRix.getInstance().getApplication());
            SDKLogger.d(TAG, "signChannelId is " + signChannelId);
            if(!TextUtils.isEmpty(signChannelId)) {
                SollaRix.getInstance().setChannelId(Integer.parseInt(signChannelId));
            }
        }catch (Exception e) {
            SDKLogger.e(TAG, "get signChannelId error: " + e.getLocalizedMessage());
        }

        // 将onActivityResult转发给渠道SDK
        SollaRix.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data){
                // Forwards all three arguments unchanged and does not filter by request code.
                FunSDK.getInstance().onActivityResult(requestCode, resultCode, data);
            }

        });
    }

    /**
     * 初始化渠道SDK
     */
    public void init(){
        // Needs the main activity already set on SollaRix. The listener registered here is how the
        // login, logout and exit results below come back.
        FunSDK.getInstance().init(SollaRix.getInstance().getMainActivity(), new SDKListener() {
            // 1000为成功，1001为失败
            @Override
            public void onInit(int code, String message) {
                // Any code other than 1000 is reported as 1001, so FunSDK's own failure code and
                // its message are not passed on.
                if(code == 1000) {
                    SollaRix.getInstance().getListener().onInit(1000);
                }else {
                    SollaRix.getInstance().getListener().onInit(1001);
                }
            }

            @Override
            public void onLogin(int code, String message) {
                // On success, the message goes to the login callback for verification and the
                // game's listener is not told here. A failure goes straight to onLogin with 1001.
                if(code == 1000) {
                    loginCallBack.doLoginVerify(message);
                }else {
                    SollaRix.getInstance().getListener().onLogin(1001, message);
                }
            }

            @Override
            public void onLogout() {
                SollaRix.getInstance().getListener().onLogout();
            }

            @Override
            public void onExit() {
                SollaRix.getInstance().getListener().onExit();
            }

            // The age that FunSDK pushes here is ignored; queryAntiAddiction reads the age when it
            // is asked for instead.
            @Override
            public void onRealName(int age) {}

        });
    }

    /**
     * 调用渠道SDK登录
     */
    public void login(IChannel.LoginCallBack callBack){
        // Runs before FunSDK.login, so whatever the base class does with callBack is done before a
        // login result can arrive through onLogin.
        super.login(callBack);
        FunSDK.getInstance().login();
    }

    /**
     * 调用渠道SDK切换账号
     */
    public void switchLogin(){
        // 调用渠道SDK切换账号
        FunSDK.getInstance().logout();
    }

    /**
     * 调用渠道SDK注销账号
     */
    public void logout(){
        // 调用渠道SDK注销
        FunSDK.getInstance().logout();
    }

    /**
     * 是否有退出界面
     */
    public boolean hasExitUI() {
        // true because exit() hands over to FunSDK's exit flow, whose result comes back through
        // onExit.
        return true;
    }

    /**
     * 调用渠道SDK退出游戏
     */
    public void exit(){
        // 调用渠道SDK退出游戏
        FunSDK.getInstance().exit();
    }

    /**
     * 查询渠道SDK实名认证的用户年龄
     */
    public void queryAntiAddiction(){
        // Reads the age synchronously and reports it within the same call.
        SollaRix.getInstance().getListener().onAntiAddiction(FunSDK.getInstance().getUserAge());
    }

    /**
     * 按URL打开个人中心
     */
    public void showAccountCenter(String url) {
        // Passes the caller's URL to the floating window as it is.
        Floating.getInstance().openFloatByUrl(url);
    }

    /**
     * 调用聚合平台创建订单并打开支付页面
     * @param info role角色信息
     * @param pay payment订单等基本信息
     */
    public void pay(RoleInfo info, Payment pay){
        // 调用聚合SDK接口进行订单创建
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The token and the role fields tie the platform order to the current session and
        // character.
        params.put("ftoken", SollaRix.getInstance().getToken());
        params.put("serverId", info.getServerId());
        params.put("serverName", info.getServerName());
        params.put("roleId", info.getRoleId());
        params.put("roleName", info.getRoleName());
        params.put("orderId", pay.getOrderId());
        params.put("productId", pay.getProductId());
        params.put("productName", pay.getProductName());
        params.put("amount", pay.getProductPrice());
        // A null channelInfo is sent as an empty string, so that key is always present. extra is
        // added only when it is non-empty, and ApiTask.assembleParams then fills in an empty
        // extra.
        params.put("channelInfo", pay.getChannelInfo() == null ? "" : pay.getChannelInfo());
        if(!TextUtils.isEmpty(pay.getExt())) {
            // 接入方可自定义发起支付附带的额外信息
            params.put("extra", pay.getExt());
        }
        // ApiTask shows the BaseDialog while the request runs and dismisses it before this
        // listener is called. The game's orderId is sent, and on success it is overwritten with
        // the platform's orderNo.
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/forder/sdk/create", params, new BaseDialog(SollaRix.getInstance().getMainActivity(), false), new ApiListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // If orderNo is missing, getString throws JSONException, which ApiTask turns into
                // onFailed with -2. A missing orderNo and an empty one therefore end on different
                // paths.
                final String orderNo = response.getString("orderNo");
                if(TextUtils.isEmpty(orderNo)) {
                    SollaRix.getInstance().getListener().onPay(1001, "fusion orderNo is empty");
                }else {
                    pay.setOrderId(orderNo);
                    // Without an orderUrl, the order is created but nothing is shown and onPay is
                    // not called here. WebDialog receives pay carrying the new order id.
                    if (!TextUtils.isEmpty(response.optString("orderUrl"))) {
                        new WebDialog(SollaRix.getInstance().getMainActivity(), pay, response.optString("orderUrl")).show();
                    }
                }
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                // Codes 1 and 2 show AntiTipsDialog with the server message. Every other code,
                // including ApiTask's -1 and -2 (which come with null data), goes to
                // showOrderFailedTips. Both paths then report onPay with 1001.
                if(code == 1 || code == 2) {
                    new AntiTipsDialog(SollaRix.getInstance().getMainActivity(), msg, ResourceHelper.getStringById(SollaRix.getInstance().getMainActivity(), "ffunc_over"), null).show();
                }else {
                    showOrderFailedTips(SollaRix.getInstance().getMainActivity(), msg, data == null ? "" : data.optString("popupMsg"), data == null ? "" : data.optString("customerURL"));
                }
                // 订单创建失败时回调支付失败
                SollaRix.getInstance().getListener().onPay(1001, msg);
            }
        });
    }

    public void payByChannel(RoleInfo info, final Payment pay){
    }

    /**
     * 提交角色信息
     */
    public void submitExtraData(RoleInfo info) {
        // Only these six fields are copied. FunSDK keeps the bean, and behaviorReport later reads
        // its roleId.
        RoleBean bean = new RoleBean();
        bean.setDataType(info.getDataType());
        bean.setRoleId(info.getRoleId());
        bean.setRoleName(info.getRoleName());
        bean.setServerId(info.getServerId());
        bean.setServerName(info.getServerName());
        bean.setRoleLevel(info.getRoleLevel());
        FunSDK.getInstance().setRoleBean(bean);
    }

    /**
     * @param params [dataType, pageCode, msg]
     */
    public void behaviorReport(Object... params) {
        // 通知聚合平台上报客户端常规打点
        ApiClient.report(SollaRix.getInstance().getMainActivity(), (int)params[0], (int)params[1], (String) params[2], new ApiListener(){
            // params is read again inside this callback, so its first element must be the int
            // dataType, as the casts above also require.
            @Override
            public void onResponse(JSONObject response) {
                // 聚合平台决定是否上报广告自定义事件
                if(response.optInt("adtType", 0) == 1) {
                    // adtType 1 triggers the event, and a missing field counts as 0. dataName is
                    // the same dataType as text, so 3 becomes "3".
                    Map<String, Object> map= new ArrayMap<>();
                    map.put("dataType", params[0]);
                    map.put("dataName", String.valueOf(params[0]));
                    // roleId is added only after submitExtraData has given FunSDK a role. The
                    // event is dropped without notice when no ad plugin is set.
                    if(FunSDK.getInstance().getRoleBean() != null) {
                        map.put("roleId", FunSDK.getInstance().getRoleBean().getRoleId());
                    }
                    if(SollaRix.getInstance().getAdtPlugin() != null) {
                        SollaRix.getInstance().getAdtPlugin().onCustomEvent(map);
                    }
                }
            }
        });
    }

    /**
     * With no customer URL, only a toast with msg is shown and popupMsg is unused. With one, a
     * dialog shows popupMsg, and the button that has the listener opens the contact dialog at that
     * URL.
     */
    private static void showOrderFailedTips(Context context, String msg, String popupMsg, String urlContact) {
        if(TextUtils.isEmpty(urlContact)) {
            ToastUtil.showToast(context, msg, false, true);
        }else {
            new NormalDialog(context, popupMsg, ResourceHelper.getStringById(context,"ffunc_cancel"),null, ResourceHelper.getStringById(context, "ffunc_not_bind"), new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Floating.getInstance().getContactDialog().show(urlContact);
                }
            }).show();
        }
    }

}
