/*
 * Central state and entry point of the SDK, shared as one lazily created instance. FFPApplication
 * fills in the ids, channel params and plugins at startup. The game then forwards its activity
 * lifecycle, which fans out to the registered IActivity listeners. The game also calls the base
 * API, which delegates to the channel plugin and posts to server endpoints. State flows between
 * calls: init stores server flags, login stores the token, and submitRoleData stores the role that
 * pay and ad reports use. So init must come before login, and submitRoleData before pay.
 */
package com.sollarix.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.plugin.IActivity;
import com.sollarix.psdk.plugin.IAdTracking;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.plugin.IMediation;
import com.sollarix.psdk.plugin.RewardADListener;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.task.PeriodicThread;
import com.sollarix.psdk.ui.CustomAlertDialog;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 业务逻辑
 * <p>
 * 1.接收游戏传入的 Activity 生命周期回调</br>
 * 2.接收游戏传入的其他参数</br>
 * 3.控制插件的执行
 */
public class SollaRix {

    private static final String TAG = SollaRix.class.getSimpleName();

    private static volatile SollaRix mInstance;

    private JSONObject channelParams;
    private int gameId;
    private int channelId;
    private Activity mActivity;
    private Application mApplication;
    private IChannel channel;
    private IAdTracking adt;
    private IMediation ads;
    private List<IActivity> iActivities;
    private GameListener mListener;

    private RoleInfo role;
    private PeriodicThread pThread;
    /**
     * Server flag from the init response; an odd integer part turns on the periodic role reporting
     * in startPThread.
     */
    private double report;

    private String token;

    /**
     * Server "version" flag from the init response; its parity decides whether a non-1002 channel
     * is swapped for FunImpl, and it is sent back to the server as sversion at login.
     */
    private double isSwitch;

    private SollaRix() {
        iActivities = new ArrayList<>();
    }

    /**
     * The whole method is synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SollaRix getInstance() {
        if (mInstance == null) {
            mInstance = new SollaRix();
        }
        return mInstance;
    }

    /*======================================= activity life =======================================*/
    public void setActivity(IActivity ia) {
        // Duplicates are detected with contains, so the same listener registered twice still gets
        // each lifecycle call once.
        if (ia == null || iActivities.contains(ia)) {
            return;
        }
        SDKLogger.d(TAG, "setActivity: " + ia.toString());
        iActivities.add(ia);
    }

    public void onCreate(Activity activity) {
        SDKLogger.d(TAG, "onCreate");
        if (SDKUtils.isCallOnCreate("callActivityOnCreate")) {
            SDKLogger.d(TAG, "activity onCreate method was called!");
        }
        // The activity stored here and in onResume is what dialogs, toasts and API posts later use
        // as the main activity.
        mActivity = activity;
        for (IActivity ia : iActivities) {
            ia.onCreate();
        }
    }

    public void onStart() {
        SDKLogger.d(TAG, "onStart");
        for (IActivity ia : iActivities) {
            ia.onStart();
        }
    }

    public void onPause() {
        SDKLogger.d(TAG, "onPause");
        for (IActivity ia : iActivities) {
            ia.onPause();
        }
    }

    public void onRestart() {
        SDKLogger.d(TAG, "onRestart");
        for (IActivity ia : iActivities) {
            ia.onRestart();
        }
    }

    public void onResume(Activity activity) {
        SDKLogger.d(TAG, "onResume");
        mActivity = activity;
        for (IActivity ia : iActivities) {
            ia.onResume();
        }
    }

    public void onStop() {
        SDKLogger.d(TAG, "onStop");
        for (IActivity ia : iActivities) {
            ia.onStop();
        }
    }

    public void onDestroy() {
        SDKLogger.d(TAG, "onDestroy");
        // Stops role reporting before the listeners see onDestroy.
        stopPThread();
        for (IActivity ia : iActivities) {
            ia.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        SDKLogger.d(TAG, "onNewIntent");
        for (IActivity ia : iActivities) {
            ia.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLogger.d(TAG, "onActivityResult");
        for (IActivity ia : iActivities) {
            ia.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SDKLogger.d(TAG, "onConfigurationChanged");
        for (IActivity ia : iActivities) {
            ia.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKLogger.d(TAG, "onRequestPermissionsResult");
        for (IActivity ia : iActivities) {
            ia.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*======================================== base api ========================================*/
    public void init(Activity activity, final GameListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The \"init\" method not pass in \"GameListener\"");
        }
        mListener = listener;
        mActivity = activity;
        // channel must already be set, as FFPApplication does in onAppCreate, because its init
        // params are read before the request is sent.
        ApiTask.post(activity, "/fuser/sdk/init", channel.getInitParams(), null, new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                double crash = data.optDouble("crash", 0d);
                // The cast binds before %, so crash 3.0 gives 3 % 2 = 1 and turns the handler on,
                // while 2.0, the 0 default or -1.0 (giving -1) turn it off.
                CrashHandler.getInstance().setOpen((int) crash % 2 == 1);
                isSwitch = data.optDouble("version", 0d);
                if (channelParams.optInt("ffpSDKId", 1002) != 1002) {
                    // For a third-party channel an odd version flag falls back to FunImpl; the
                    // registered activity listeners are cleared first, so the replaced plugin
                    // stops getting lifecycle calls.
                    if ((int) isSwitch % 2 == 1) {
                        if (getInstance().getActivities() != null && getInstance().getActivities().size() > 0) {
                            getInstance().getActivities().clear();
                        }
                        setChannelPlugin(new FunImpl());
                    }
                }
                // Runs after any swap, so init reaches whichever channel plugin is now active;
                // only the failure path reports to the GameListener here.
                channel.init();
                report = data.optDouble("report", 0d);
                double adt_active = data.optDouble("adtActive", 0d);
                if (adt != null && (int) adt_active % 2 == 1) {
                    adt.onActive(null);
                }
                if (ads != null) {
                    // adPositions is passed as a string and converted to a string array for the
                    // ads plugin.
                    ads.start(SDKUtils.jArray2StrArray(data.optString("adPositions")));
                }
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                mListener.onInit(1001);
            }
        });
    }

    // 渠道登陆同意隐私政策
    public void agreedPrivacy() {
        SDKLogger.d(TAG, "call method agreedPrivacy");
        // Saving the flag lets FFPApplication register the device identifier at the next startup;
        // here it is registered right away on Android 10 or higher.
        SDKUtils.saveSP(SollaRix.getInstance().getApplication(), "isAgreedPrivacy", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DeviceIdentifier.register(getApplication());
        }
        channel.agreedPrivacy();
        if (adt != null) {
            adt.agreedPrivacy();
        }
    }

    // 登陆
    public void login() {
        // If no consent was saved yet, logging in performs the consent step itself before the
        // channel login starts.
        if (!SDKUtils.getSP(SollaRix.getInstance().getMainActivity(), "isAgreedPrivacy", false)) {
            agreedPrivacy();
        }
        channel.login(new IChannel.LoginCallBack() {
            // Set from the server response and returned by getChannelInfo; it is null until a
            // login response arrives.
            String channelInfo;

            @Override
            public void doLoginVerify(String ext) {
                Map<String, Object> params = new ArrayMap<>();
                params.put("channelInfo", ext);
                if (channelParams.has("ffpSDKVersion")) {
                    params.put("sdkVersion", channelParams.optString("ffpSDKVersion"));
                } else {
                    // Fallback sdkVersion when the channel params don't carry ffpSDKVersion.
                    params.put("sdkVersion", "5.3.9");
                }
                params.put("sversion", isSwitch);
                ApiTask.post(SollaRix.getInstance().getMainActivity(), "/fuser/sdk/login", params, null, new ApiListener() {
                    @Override
                    public void onResponse(JSONObject data) throws JSONException {
                        // getString throws JSONException when ftoken is absent, and the listener
                        // method declares that exception, while an empty token is reported as a
                        // login failure below.
                        token = data.getString("ftoken");
                        channelInfo = data.optString("channelInfo");
                        if (!TextUtils.isEmpty(token)) {
                            loginSuccess(data.optString("popupMessage"));
                        } else {
                            SollaRix.getInstance().getListener().onLogin(1001, "getToken is null!");
                        }
                        if (channelParams.optInt("ffpSDKId", 1002) != 1002) {
                            // For a third-party channel with an even version flag, the server's
                            // user data is kept in the local user database only when all three
                            // fields are present.
                            if ((int) isSwitch % 2 == 0 && data.has("suserId") && data.has("stoken") && data.has("sname")) {
                                UserBean userBean = new UserBean();
                                userBean.setUId(data.getLong("suserId"));
                                userBean.setToken(data.getString("stoken"));
                                userBean.setUName(data.getString("sname"));
                                userBean.setThird(true);
                                userBean.setLastLoginTime(System.currentTimeMillis() / 1000);
                                userBean.setUserType(0);
                                DBHelper.getInstance().init(SollaRix.getInstance().getMainActivity());
                                DBHelper.getInstance().saveUser(userBean);
                            }
                        }

                        // getLong throws when fuserId is absent. adtType picks the tracking
                        // action, and adtSaveUserUnique adds a type 3 login event for the same
                        // user.
                        if (adt != null) adTracking(data.optInt("adtType"), "1", data.getLong("fuserId"));

                        if (adt != null && data.optBoolean("adtSaveUserUnique"))
                            adTracking(3, "1", data.getLong("fuserId"));
                    }

                    @Override
                    public void onFailed(int code, String msg, JSONObject data) {
                        // For code 1054 the server message is shown in a dialog, and the failure
                        // still goes to the listener at once.
                        if (code == 1054) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SollaRix.getInstance().getMainActivity());
                            builder.setMsg(msg);
                            builder.setPositiveButton(ResourceHelper.getStringById(SollaRix.getInstance().getMainActivity(), "ffunc_over"), null);
                            builder.create().show();
                        }
                        SollaRix.getInstance().getListener().onLogin(1001, msg);
                    }
                });
            }

            @Override
            public String getChannelInfo() {
                return channelInfo;
            }
        });
    }

    /**
     * When the server sends a popup message, the success callback with the token waits until the
     * user dismisses that dialog.
     */
    private void loginSuccess(String popupMessage) {
        if (TextUtils.isEmpty(popupMessage)) {
            getInstance().getListener().onLogin(1000, token);
            return;
        }
        new CustomAlertDialog.Builder(SollaRix.getInstance().getMainActivity()).setMsg(popupMessage).setPositiveButton(ResourceHelper.getStringById(SollaRix.getInstance().getMainActivity(), "ffunc_over"), null).setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getInstance().getListener().onLogin(1000, token);
            }
        }).create().show();
    }

    public String getToken() {
        return TextUtils.isEmpty(token) ? "" : token;
    }

    // 切换游戏账号
    public void switchLogin() {
        channel.switchLogin();
    }

    // 注销
    public void logout() {
        channel.logout();
    }

    // 游戏数据上报
    public void submitRoleData(final RoleInfo info) {

        if (TextUtils.isEmpty(info.getServerId()) || TextUtils.isEmpty(info.getRoleId())) {
            SDKLogger.d(TAG, "submitRoleData serverId or roleId is empty!");
            return;
        }

        SDKLogger.d(TAG, "submitRoleData roleInfo: " + info.toString());

        // Type 3 updates combat power in the running thread and is sent only when role level or
        // game level changed or when no role has been stored yet.
        if (info.getDataType() == RoleInfo.LEVEL_UP) {
            if (pThread != null) {
                pThread.updateRoleCp(info.getCombatPower());
            }
            // A level-up report is skipped when its role level and game level match the last
            // stored role.
            if (role != null && role.getRoleLevel() == info.getRoleLevel() && role.getGameLevel() == info.getGameLevel()) {
                return;
            }
        }
        // The role is stored before sending, so pay and rewardAdReport use the latest reported
        // role even if the request fails.
        role = info;

        final Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", token == null ? "" : token);
        // Nulls become empty strings and negative numbers are clamped, so a roleLevel of -1 is
        // sent as 0.
        params.put("dataType", Math.max(info.getDataType(), 0));
        params.put("serverId", info.getServerId() == null ? "" : info.getServerId());
        params.put("serverName", info.getServerName() == null ? "" : info.getServerName());
        params.put("roleId", info.getRoleId() == null ? "" : info.getRoleId());
        params.put("roleName", info.getRoleName() == null ? "" : info.getRoleName());
        params.put("roleLevel", Math.max(info.getRoleLevel(), 0));
        params.put("vipLevel", Math.max(info.getVipLevel(), 0));
        params.put("gameLevel", Math.max(info.getGameLevel(), 0));
        params.put("combatPower", info.getCombatPower());

        // Entering the game starts periodic reporting with this role and exiting stops it; other
        // data types leave the thread as it is.
        if (info.getDataType() == RoleInfo.ENTER_GAME) {
            // 进入游戏
            startPThread(info);
        } else if (info.getDataType() == RoleInfo.EXIT_GAME) {
            // 退出游戏
            stopPThread();
        }
        ApiTask.post(SollaRix.getInstance().getMainActivity(), "/report/c/r", params, null, new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                if (data == null) {
                    return;
                }
                if (data.has("adtType")) {
                    long roleId = 0;
                    try {
                        // A role id that isn't numeric falls back to 0 for tracking.
                        roleId = Long.parseLong(info.getRoleId());
                    } catch (Exception ignore) {
                    }
                    adTracking(data.optInt("adtType"), "2", roleId);
                }
            }
        });
        // The channel and tracking plugin get the role data at once, without waiting for the
        // server response.
        channel.submitExtraData(info);
        if (adt != null) adt.onCustomEvent(params);
    }

    @Deprecated
    public void realNameRegister() {
        channel.realNameRegister();
    }

    @Deprecated
    public void queryAntiAddiction() {
        channel.queryAntiAddiction();
    }

    @Deprecated
    public void showAccountCenter(String position) {
        channel.showAccountCenter(position);
    }

    // 支付
    public void pay(final Payment payment) {
        // Checks run in order and each failure reports 1001 with its own message; a role must have
        // been submitted first, and the price must be above zero.
        if (role == null || payment == null) {
            getInstance().getListener().onPay(1001, "pay params is null");
            return;
        }
        if (TextUtils.isEmpty(role.getServerId()) || TextUtils.isEmpty(role.getRoleId())) {
            getInstance().getListener().onPay(1001, "player's server id or role id is empty");
            return;
        }
        SDKLogger.d(TAG, "pay payment: " + payment.toString());
        if (TextUtils.isEmpty(payment.getOrderId()) || TextUtils.isEmpty(payment.getProductName())) {
            getInstance().getListener().onPay(1001, "order id or product name is empty");
            return;
        }
        if (payment.getProductPrice() <= 0) {
            getInstance().getListener().onPay(1001, "order amount error!");
            return;
        }
        channel.pay(this.role, payment);
    }

    public void exit() {
        // Channels without their own exit UI get a confirm dialog; only the positive button calls
        // channel.exit, and the negative button just closes the dialog.
        if (channel.hasExitUI()) {
            channel.exit();
        } else {
            new CustomAlertDialog.Builder(mActivity).setMsg("确定退出游戏吗？").setNegativeButton("再玩玩", null).setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    channel.exit();
                }
            }).create().show();
        }
    }

    /*===================================== invoke channel api =====================================*/
    public void callMethod(String methodName, Object... values) {
        SDKLogger.d(TAG, "callMethod: \"" + methodName + "\"");
        if (channel == null) {
            return;
        }
        try {
            // Looks up a public method taking a single Object[]; the cast to Object passes values
            // as that one array instead of spreading it over parameters. Lookup or invocation
            // errors are only logged.
            Method method = channel.getClass().getMethod(methodName, Object[].class);
            method.invoke(channel, (Object) values);
        } catch (Exception e) {
            SDKLogger.e(TAG, String.format("reflect call %s method exception: %s", methodName, e.getMessage()));
        }
    }

    public void setPersonalizedRecommend(boolean isRecommend) {
        SDKLogger.d(TAG, "setPersonalizedRecommend: " + isRecommend);
        SDKUtils.saveSP(getApplication(), "isRecommend", isRecommend);
    }

    // 广告相关
    public void showRewardAd(RewardADListener listener) {
        // Placement 0 is the default, but rewardAdReport ignores placement ids of 0 or less.
        showRewardAd(0, listener);
    }

    public void showRewardAd(int placementId, RewardADListener listener) {
        SDKLogger.d(TAG, "showRewardAd: placementId=" + placementId);
        // A null listener makes the call a silent no-op, since there is nowhere to report failure.
        if (listener == null) return;
        if (ads == null) {
            listener.onFailed("Ads plugin unsupported!");
        } else {
            ads.showRewardAd(placementId, listener);
        }
    }

    public void rewardAdReport(int placementId, String eventType, String datas) {
        if (placementId <= 0) {
            return;
        }
        if (ads == null) {
            return;
        }
        // Passes the last submitted role, which is null before any submitRoleData call.
        ads.dataReport(role, placementId, eventType, 0, datas);
    }

    /*======================================== inner logic ========================================*/
    private void adTracking(int type, String active, long id) {
        // 1 registers and 3 logs in with the same type/id map, 2 sends an activation, and any
        // other type does nothing; the login callers check that adt is set before calling.
        switch (type) {
            case 1: {
                Map<String, Object> params = new ArrayMap<>();
                params.put("type", active);
                params.put("id", id);
                adt.onRegister(params);
            }
            break;
            case 2:
                adt.onActive(null);
                break;
            case 3: {
                Map<String, Object> params = new ArrayMap<>();
                params.put("type", active);
                params.put("id", id);
                adt.onLogin(params);
            }
            break;
        }
    }

    private void startPThread(RoleInfo info) {
        // Reporting runs only when the init response's report flag has an odd integer part, e.g.
        // 1.0 but not 0 or 2.0.
        if ((int) report % 2 == 0) {
            return;
        }
        if (pThread != null && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
        // The params hold the role data at the time the game was entered; later combat power
        // changes reach the thread through updateRoleCp.
        final Map<String, Object> params = new ArrayMap<>();
        params.put("dataType", 1);
        params.put("ftoken", getToken());
        params.put("serverId", info.getServerId());
        params.put("roleId", info.getRoleId());
        params.put("combatPower", info.getCombatPower());

        // The handler runs on the main thread, so any message the thread posts logs the user out
        // through the channel and shows msg.obj as a toast.
        pThread = new PeriodicThread(params, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                logout();
                Toast.makeText(getInstance().getMainActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        });
        pThread.start();
    }

    private void stopPThread() {
        // A thread that has already ended is not cleared, so pThread can still point to a finished
        // thread.
        if (pThread != null && pThread.isAlive()) {
            pThread.interrupt();
            pThread = null;
        }
    }

    /*======================================= getter & setter =======================================*/
    public List<IActivity> getActivities() {
        // Returns the live list, not a copy, which is how init clears the registered listeners
        // before swapping the channel.
        return iActivities;
    }

    public IAdTracking getAdtPlugin() {
        return adt;
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * @return FFP 平台对应的 channelId
     */
    public int getChannelId() {
        return channelId;
    }

    /**
     * @return 获取渠道参数
     */
    public JSONObject getChannelParams() {
        return channelParams;
    }

    public IChannel getChannelPlugin() {
        return channel;
    }

    /**
     * @return FFP 平台对应的 gameId
     */
    public int getGameId() {
        return gameId;
    }

    public GameListener getListener() {
        return mListener;
    }

    public Activity getMainActivity() {
        return mActivity;
    }

    /**
     * 设置广告插件
     */
    public void setAdsPlugin(IMediation impl) {
        ads = impl;
    }

    /**
     * 设置行为统计插件
     */
    public void setAdtPlugin(IAdTracking iAdTracking) {
        adt = iAdTracking;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    /**
     * @param id FFP平台对应的 channelId
     */
    public void setChannelId(int id) {
        channelId = id;
    }

    /**
     * @param cps 渠道参数
     */
    public void setChannelParams(JSONObject cps) {
        channelParams = cps;
    }

    /**
     * 设置渠道插件
     */
    public void setChannelPlugin(IChannel impl) {
        channel = impl;
    }

    /**
     * @param id FFP 平台对应的 gameId
     */
    public void setGameId(int id) {
        gameId = id;
    }
}
