package com.sollarix.csdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry of the platform's own login SDK: keeps the game's activity and listener, fetches the
 * login settings from the server and drives LoginController and Floating.
 */
public class FunSDK {

    /**
     * Init until the first login; Logouted after logout, which turns the next login's automatic
     * token login into the account list.
     */
    public enum Status {
        Init, Logined, Logouted
    }

    /** Keys of the init answer that are stored as they come, read later through SDKUtils.getSP. */
    private static final String[] SP_KEYS = {"activeTime", "aliPhoneAuthKey", "customerURL", "customerQQ", "wxOfficeNo"};

    /**
     * volatile together with the synchronized getInstance makes every thread see the single
     * instance.
     */
    private static volatile FunSDK sInstance;

    private Activity mainAct;
    private SDKListener listener;
    private RoleBean roleBean;
    private Status status = Status.Init;

    public static synchronized FunSDK getInstance() {
        if (sInstance == null) {
            sInstance = new FunSDK();
        }
        return sInstance;
    }

    /**
     * init has to run before login, exit or setRoleBean, which all use mainAct.
     */
    public void init(Activity activity, SDKListener sdkListener) {
        this.mainAct = activity;
        this.listener = sdkListener;
        DBHelper.getInstance().init(activity);
        // The answer handlers call listener without a null check, so sdkListener must not be null.
        ApiClient.init(activity, new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                if (data == null) {
                    // 1000 is success and 1001 any failure, including an empty answer.
                    listener.onInit(1001, "init data is empty");
                    return;
                }
                // Flags come as 1/0, like the other switches of the server's answers.
                LoginController.getInstance().config(data.optInt("visitorOn") == 1,
                        data.optInt("visitorAutoLogin") == 1, data.optInt("visitorShowP") == 1,
                        data.optString("loginReward"), data.optString("protocolUrl"),
                        data.optJSONObject("idVerifyReward"));
                // A key missing from the answer keeps the value stored before.
                Map<String, String> sp = new HashMap<>();
                for (String key : SP_KEYS) {
                    if (data.has(key)) {
                        sp.put(key, data.optString(key));
                    }
                }
                // "areas" is read back as a JSON array of "name+code" entries.
                JSONArray areas = data.optJSONArray("areas");
                if (areas != null) {
                    sp.put("areas", areas.toString());
                }
                // Saved before onInit, so the values can be read as soon as the listener hears of
                // success.
                SDKUtils.saveSP(mainAct, sp);
                listener.onInit(1000, "init success");
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                listener.onInit(1001, msg);
            }
        });
    }

    public void login() {
        LoginController.getInstance().login(mainAct);
    }

    public void logout() {
        // Set before the listener runs, so a login started from onLogout already sees Logouted.
        status = Status.Logouted;
        // The floating ball is removed on logout and on a confirmed exit.
        Floating.getInstance().destroyFloat();
        if (listener != null) {
            listener.onLogout();
        }
    }

    /**
     * Asks first; onExit is sent only when the user confirms.
     */
    public void exit() {
        new NormalDialog(mainAct, ResourceHelper.getStringById(mainAct, "ffunc_exit_tips"),
                ResourceHelper.getStringById(mainAct, "ffunc_cancel"), null,
                ResourceHelper.getStringById(mainAct, "ffunc_exit_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Floating.getInstance().destroyFloat();
                if (listener != null) {
                    listener.onExit();
                }
            }
        }).show();
    }

    /**
     * The verified age of the current user, 0 when unknown or no user.
     */
    public int getUserAge() {
        UserBean user = LoginController.getInstance().getCurrUser();
        return user == null ? 0 : user.getAge();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Floating.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the role; a created role stops the pre-role reports (ApiClient.report), and entering
     * the game starts the award queries of the floating ball.
     */
    public void setRoleBean(RoleBean bean) {
        this.roleBean = bean;
        // bean must not be null. Other data types are only stored.
        if (bean.getDataType() == RoleInfo.CREATE_ROLE) {
            SDKUtils.saveSP(mainAct, "isCreatedRole", true);
        } else if (bean.getDataType() == RoleInfo.ENTER_GAME) {
            Floating.getInstance().queryAward();
        }
    }

    public RoleBean getRoleBean() {
        return roleBean;
    }

    public Activity getMainAct() {
        return mainAct;
    }

    public SDKListener getListener() {
        return listener;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
