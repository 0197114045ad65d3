/*
 * Base for payment channels in which most IChannel hooks do nothing unless a subclass overrides
 * them. pay first asks the server to create an order at /forder/sdk/create, sending the token,
 * role and product fields. On success it writes the server's order number, and any non-empty
 * product id or channel info, into the caller's Payment object. startPay then opens a web dialog
 * when an order URL came back, or calls the subclass's payByChannel otherwise. Failures reach the
 * SDK listener as onPay with code 1001.
 */
package com.sollarix.psdk.adapter;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.ui.WebDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 渠道适配器 */
public abstract class ChannelAdapter implements IChannel {

    /**
     * Holds the callback from the latest login call, null before the first one; protected so
     * subclasses can reach it.
     */
    protected LoginCallBack loginCallBack;

    @Override
    public Map<String, Object> getInitParams() {
        // No extra init parameters by default; callers get null, not an empty map.
        return null;
    }

    @Override
    public void init() {
    }

    @Override
    public void login(LoginCallBack loginCallBack) {
        this.loginCallBack = loginCallBack;
    }

    @Override
    public void switchLogin() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void showAccountCenter(String position) {
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
    }

    @Override
    public void queryAntiAddiction() {
    }

    @Override
    public void exit() {
    }

    @Override
    public void realNameRegister() {
    }

    @Override
    public void agreedPrivacy() {
    }

    /** 渠道具体支付行为，由子类实现 */
    protected abstract void payByChannel(RoleInfo roleInfo, Payment payment);

    @Override
    public void pay(final RoleInfo roleInfo, final Payment payment) {
        // Request body for order creation; amount is the int product price exactly as stored in
        // Payment.
        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SollaRix.getInstance().getToken());
        params.put("serverId", roleInfo.getServerId());
        params.put("serverName", roleInfo.getServerName());
        params.put("roleId", roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName());
        params.put("orderId", payment.getOrderId());
        params.put("productId", payment.getProductId());
        params.put("productName", payment.getProductName());
        params.put("amount", payment.getProductPrice());
        // A null channel info is sent as an empty string, while ext is added as extra only when it
        // is non-empty.
        params.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if (!TextUtils.isEmpty(payment.getExt())) {
            params.put("extra", payment.getExt());
        }
        // pay returns before the server answers, so its outcome reaches the game only through
        // onPay, the web dialog or payByChannel.
        ApiTask.post(
                SollaRix.getInstance().getMainActivity(),
                "/forder/sdk/create",
                params,
                new BaseDialog(SollaRix.getInstance().getMainActivity(), false),
                new ApiListener() {

                    @Override
                    public void onResponse(JSONObject res) throws JSONException {
                        // getString throws if orderNo is absent, while an empty orderNo stops the
                        // flow with error 1001.
                        if (TextUtils.isEmpty(res.getString("orderNo"))) {
                            SollaRix.getInstance().getListener().onPay(1001, "fusion orderNo is empty");
                            return;
                        }
                        // The server's order number replaces the game's orderId in the same
                        // Payment object that payByChannel or the web dialog receives.
                        payment.setOrderId(res.getString("orderNo"));
                        if (!TextUtils.isEmpty(res.optString("productId"))) {
                            payment.setProductId(res.optString("productId"));
                        }
                        if (!TextUtils.isEmpty(res.optString("channelInfo"))) {
                            payment.setChannelInfo(res.optString("channelInfo"));
                        }
                        // optString gives an empty string for a missing orderUrl, which sends
                        // startPay down the channel path.
                        startPay(res.optString("orderUrl"), roleInfo, payment);
                    }

                    @Override
                    public void onFailed(int statusCode, String error, JSONObject res) {
                        // Network and server failures reuse code 1001, passing the error text
                        // through.
                        SollaRix.getInstance().getListener().onPay(1001, error);
                    }
                });
    }

    /**
     * Example: orderUrl empty or missing leads to payByChannel; any non-empty URL opens a
     * WebDialog with the updated payment.
     */
    private void startPay(String orderUrl, RoleInfo roleInfo, Payment payment) {
        if (!TextUtils.isEmpty(orderUrl)) {
            // 返回了订单地址，使用网页支付
            new WebDialog(SollaRix.getInstance().getMainActivity(), payment, orderUrl).show();
        } else {
            // 否则调用渠道支付方式
            payByChannel(roleInfo, payment);
        }
    }
}
