/*
 * Wraps each account-service request in a static method. Each method builds an ArrayMap of request
 * fields and passes it to ApiTask.post together with a path, the caller's listener and either a
 * new BaseDialog or null. Most requests also carry the activeTime value read from shared
 * preferences, which is an empty string when it was never stored. token, smsLogin, login,
 * visitorLogin, bind and idVerify pass a dialog; init, thirdLogin, sendVCode, report and
 * getPopupInfo pass none. report skips low data types once a role has been created, and
 * getRedState alone posts to a full address through a different ApiTask.post overload.
 */
package com.sollarix.csdk.contro;

import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.CheckEmulatorUtil;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Api交互
 */
public class ApiClient {
    /** 身份验证失败*/
    public static final int CODE_TOKEN_ERROR = 2006;
    /** 禁止登录*/
    public static final int CODE_ANTI_LOGIN = 2117;
    /** 未实名认证*/
    public static final int CODE_ANTI_VERIFY = 2118;

    /**
     * 初始化
     *
     * @param context
     * @param listener
     */
    public static void init(Context context, ApiListener listener) {
        // The list is handed to readSysProperty to be filled. It is converted to a String array
        // only after that call returns, so the request carries its final contents.
        List<String> hitSerialIds = new ArrayList<>();
        CheckEmulatorUtil.CheckResult result = CheckEmulatorUtil.readSysProperty(context, hitSerialIds);
        //参数结果
        String[] strHitSerialIds = hitSerialIds.toArray(new String[hitSerialIds.size()]);

        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("emulator", result.getResult());
        args.put("hardwareHitSerialId", strHitSerialIds);
        args.put("hardwareInfo", result.getValue());
        // getSP falls back to the empty-string default when the activeTime preference has never
        // been written.
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        // null is passed where the other calls pass a BaseDialog, so this request shows no dialog.
        ApiTask.post(context, "/user/sdk/init", args, null, listener);
    }

    /**
     * token登录
     *
     * @param context
     * @param listener
     */
    public static void token(Context context, String token, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        // Sends the token supplied by the caller, whereas report reads its token from
        // LoginController.
        args.put("token", token);
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/login/token", args, new BaseDialog(context, false), listener);
    }

    /**
     * 手机号登录
     *
     * @param context
     * @param areaCode    地区代码 中国：86
     * @param phoneNumber 电话号码
     */
    public static void smsLogin(Context context, int areaCode, String phoneNumber, String vcode, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        // The area code goes as a separate int next to the bare number, for example 86 with
        // 5550100, not as one joined string.
        args.put("areaCode", areaCode);
        args.put("phone", phoneNumber);
        args.put("vcode", vcode);
        ApiTask.post(context, "/user/sdk/login/code", args, new BaseDialog(context, false), listener);
    }

    /**
     * 账号登录
     *
     * @param context
     * @param userName
     * @param password
     * @param listener
     */
    public static void login(Context context, String userName, String password, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        // The server field for the user name is "uname", written in lower case. The password is
        // sent exactly as the caller passes it.
        args.put("uname", userName);
        args.put("password", password);
        ApiTask.post(context, "/user/sdk/login/pwd", args, new BaseDialog(context, false), listener);
    }

    /**
     * 第三方登录
     *
     * @param context
     * @param type     第三方类型
     * @param thToken
     * @param listener
     */
    public static void thirdLogin(Context context, int type, String thToken, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        // type is sent as given, and thToken goes under the same "token" key that the token login
        // uses.
        args.put("type", type);
        args.put("token", thToken);
        ApiTask.post(context, "/user/sdk/login/third", args, null, listener);
    }

    /**
     * 游客登录
     *
     * @param context
     * @param listener
     */
    public static void visitorLogin(Context context, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/login/tourist", args, new BaseDialog(context, false), listener);
    }

    /**
     * 发送短信验证码
     *
     * @param context
     * @param type          类型
     * @param areaCode      地区代码 中国：86
     * @param phoneNumber   电话号码
     * @param listener
     */
    public static void sendVCode(Context context,int type, int areaCode, String phoneNumber, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        // type is passed through unchanged; this method does not check its value.
        args.put("type", type);
        args.put("areaCode", areaCode);
        args.put("phone", phoneNumber);
        ApiTask.post(context, "/user/sdk/sms/send", args, null, listener);
    }

    /**
     * 绑定手机号
     *
     * @param context
     * @param token         用户token
     * @param areaCode      地区代码 中国：86
     * @param phoneNumber
     * @param vcode         验证码
     * @param listener
     */
    public static void bind(Context context,String token, int areaCode, String phoneNumber,String vcode, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        // Unlike the login requests, bind sends no activeTime field.
        args.put("token", token);
        args.put("areaCode", areaCode);
        args.put("phone", phoneNumber);
        args.put("vcode", vcode);
        ApiTask.post(context, "/user/sdk/phone/bind", args, new BaseDialog(context, false), listener);
    }
    /**
     * 实名认证
     *
     * @param context
     * @param token 用户token
     * @param listener
     */
    public static void idVerify(Context context,String token,String realName,String idCardNo, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("token", token);
        args.put("realName", realName);
        // The ID card number is sent under the key "idCard", not under the parameter's name.
        args.put("idCard", idCardNo);
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/idCard/authentication", args, new BaseDialog(context, false), listener);

    }

    /**
     * 数据上报
     *
     * @param context
     * @param dataType 上报数据类型
     * @param status   用户状态
     * @param message  消息
     */
    public static void report(Context context, int dataType, int status, String message) {
        // Reports with a null listener, so the caller never sees the result of the request.
        report(context, dataType, status, message, null);
    }

    /**
     * 数据上报
     *
     * @param context
     * @param dataType 上报数据类型
     * @param status   用户状态
     * @param message  消息
     */
    public static void report(Context context, int dataType, int status, String message, ApiListener listener) {
        // For example, once isCreatedRole is true, dataType 100 returns without sending anything
        // while 101 is still posted. Until that flag is set, every data type is sent.
        if (SDKUtils.getSP(context, "isCreatedRole", false)) {
            // 已创建角色后不再上报100及以下的数据类型
            if (dataType <= 100) {
                return;
            }
        }
        ArrayMap<String, Object> args = new ArrayMap<String, Object>();
        args.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        // The token is read from the LoginController singleton when report is called, so it
        // belongs to whichever account is logged in at that moment.
        args.put("token", LoginController.getInstance().getToken());
        args.put("dataType", dataType);
        args.put("status", status);
        args.put("message", message);
        ApiTask.post(context, "/user/sdk/behavior/report", args, null, listener);
    }

    /**
     * 红包弹窗信息接口
     *
     * @param context
     * @param token
     * @param serverId 游戏服id
     * @param roleId 游戏角色id
     */
    public static void getPopupInfo(Context context,String token, String serverId,String roleId, ApiListener listener) {
        // serverId and roleId pass through as strings, and this request sends no activeTime.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("token", token);
        args.put("serverId", serverId);
        args.put("roleId", roleId);
        ApiTask.post(context, "/red-envelope/sdk/userPopupInfo", args, null, listener);
    }

    /**
     * 红包账户查询接口
     *
     * @param context
     * @param token
     * @param serverId 游戏服id
     * @param roleId 游戏角色id
     */
    public static void getRedState(Context context,String token, String serverId,String roleId, ApiListener listener) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("token", token);
        args.put("serverId", serverId);
        // Only this method gives a full address to SDKUtils.apiUrl and calls the four-argument
        // ApiTask.post overload, which takes no dialog; no activeTime is sent.
        args.put("roleId", roleId);
        //单独处理url
        ApiTask.post(context, SDKUtils.apiUrl("https://red-server.example/red-envelope/api/redpacket/account"), args, listener);
    }
}
