/*
 * Runs the user login flow as a process-wide singleton. It picks a path, which can be a reward
 * page, visitor login, one-key login, token auto-login or the account list, and then makes the
 * matching API call. Every successful response passes through loginSuccess, which saves the user
 * to the local database, and then through bindPhone, doVerifyUID and loginCompleted.
 * loginCompleted reports code 1000 with the token and builds the floating widget. Until config
 * runs, the visitor flags are false and loginReward is null, so login skips the reward page and
 * visitor auto-login. Tracked dialogs are dismissed before each login attempt and on destroy.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.FullScreenWebDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
    /**
     * visitorOn and visitorAutoLogin must both be true for automatic guest login; visitorShowP
     * puts the protocol dialog in front of guest login.
     */
    private boolean visitorOn;
    private boolean visitorAutoLogin;
    private boolean visitorShowP;
    /**
     * URL of a reward page shown before login; an empty or null value skips it.
     */
    private String loginReward;
    private String protocolUrl;
    private JSONObject idVerifyReward;
    /**
     * Token from the latest successful login; getToken returns "" until one arrives.
     */
    private String token;
    private UserBean currUser;
    /**
     * Created lazily by getDialogs and emptied by removeAllDialog.
     */
    private List<BaseDialog> dialogs;

    private static volatile LoginController mLogin = null;

    public static synchronized LoginController getInstance() {
        if (mLogin == null) {
            mLogin = new LoginController();
        }
        return mLogin;
    }

    public UserBean getCurrUser() {
        // Falls back to the last login user stored in the database; a null result sends toLogin to
        // the visitor or one-key path.
        if (currUser == null) {
            // get last login user from databases
            currUser = DBHelper.getInstance().getLastLoginUser();
        }
        return currUser;
    }

    public List<BaseDialog> getDialogs() {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        return dialogs;
    }

    public JSONObject getIdVerifyReward() {
        // Returns an empty object instead of null, so callers can read fields without a null
        // check.
        return idVerifyReward == null ? new JSONObject() : idVerifyReward;
    }

    public void login(final Activity activity) {
        // The reward page shows at most once while the stored loginRewardShown flag lasts, because
        // the flag is saved only on dismiss, and login continues from that callback.
        if (TextUtils.isEmpty(loginReward) || SDKUtils.getSP(activity, "loginRewardShown", false)) {
            toLogin(activity);
        } else {
            new FullScreenWebDialog(activity, true).show(loginReward, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SDKUtils.saveSP(activity, "loginRewardShown", true);
                    toLogin(activity);
                }
            });
        }
    }

    private void toLogin(final Activity activity) {
        // Closes any open tracked dialogs first, so repeated login calls don't stack them.
        removeAllDialog();
        if (getCurrUser() == null) {
            if (visitorOn && visitorAutoLogin) {
                // Auto visitor login according configuration
                guestLogin(activity, null);
            } else {
                // Auto phone cmcc | cucc | ctcc login
                ThirdLoginController.loginByOneKey(activity, null);
            }
        } else if (SDKUtils.getSP(activity, "isAutoLogin", true)
                && FunSDK.getInstance().getStatus() != FunSDK.Status.Logouted) {
            // If last login does not to logout, is it login automatically?
            ApiClient.token(activity, currUser.getToken(), new ApiListener() {
                @Override
                public void onResponse(JSONObject result) throws JSONException {
                    // The saved token is exchanged for a fresh login response, which is then
                    // handled like any other login.
                    loginSuccess(activity, result);
                }

                @Override
                public void onFailed(int code, String msg, JSONObject result) {
                    // Falls back to the full login dialog; the server's popupMsg and customerURL,
                    // when present, turn the toast into a dialog.
                    new MainLoginDialog(activity, false, true).show();
                    showLoginFailedTips(activity, msg, result == null ? "" : result.optString("popupMsg"), result == null ? "" : result.optString("customerURL"));
                }
            });
        } else {
            // Reached when auto-login is off or the status is Logouted, so the stored accounts are
            // offered instead of logging in silently.
            new AccountsDialog(activity).show();
        }
    }

    public void guestLogin(final Context context, final BaseDialog dialog) {
        // The user must agree to the protocol first; denial() does nothing, so no request is made
        // and the caller's dialog stays open.
        if (visitorShowP) {
            new ProtocolDialog(context, protocolUrl, new ProtocolDialog.ReadCallBack() {
                @Override
                public void agree() {
                    ApiClient.visitorLogin(context, new ApiListener() {
                        @Override
                        public void onResponse(JSONObject result) throws JSONException {
                            // dialog is null when guest login was started automatically; a
                            // caller's dialog is closed only on success.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // The cast means context must be an Activity, or it throws
                            // ClassCastException.
                            loginSuccess((Activity) context, result);
                        }

                        @Override
                        public void onFailed(int code, String msg, JSONObject result) {
                            if (dialog == null) {
                                // If dialog is not null, this method will call by MainLoginDialog
                                new MainLoginDialog(context, false, false).show();
                            }
                            showLoginFailedTips(context, msg, result == null ? "" : result.optString("popupMsg"), result == null ? "" : result.optString("customerURL"));
                        }
                    });
                }

                @Override
                public void denial() {
                }
            }).show();
        } else {
            // Same request and callbacks as the protocol branch, without the agreement step.
            ApiClient.visitorLogin(context, new ApiListener() {
                @Override
                public void onResponse(JSONObject result) throws JSONException {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    loginSuccess((Activity) context, result);
                }

                @Override
                public void onFailed(int code, String msg, JSONObject result) {
                    if (dialog == null) {
                        // If dialog is not null, this method will call by MainLoginDialog
                        new MainLoginDialog(context, false, false).show();
                    }
                    showLoginFailedTips(context, msg, result == null ? "" : result.optString("popupMsg"), result == null ? "" : result.optString("customerURL"));
                }
            });
        }
    }

    public void loginSuccess(final Activity activity, JSONObject data) throws JSONException {
        // getLong, getString and getInt throw JSONException when userId, token, userName, age or
        // phone is missing, so the response must carry all of them.
        long uid = data.getLong("userId");
        // Reuses the stored record for this id when there is one, so fields absent from the
        // response are kept; otherwise it starts a new user.
        currUser = DBHelper.getInstance().getUserById(uid);
        if (currUser == null) {
            currUser = new UserBean();
        }
        this.currUser.setUId(uid);
        this.token = data.getString("token");
        this.currUser.setToken(token);
        this.currUser.setUName(data.getString("userName"));
        // Stored in whole seconds: 5999 ms becomes 5.
        this.currUser.setLastLoginTime(System.currentTimeMillis() / 1000);
        this.currUser.setAge(data.getInt("age"));
        String phone = data.getString("phone");
        if (!TextUtils.isEmpty(phone)) {
            // A non-empty phone gets its area code in front, with 86 as the default: "12345"
            // becomes "86+12345". An empty phone stays empty.
            phone = data.optInt("areaCode", 86) + "+" + phone;
        }
        this.currUser.setPhone(phone);

        String pwd = data.optString("password");
        // optString gives "" for a missing password, so only responses that carry one set the
        // password and user type 1.
        if (!pwd.equals("")) {
            this.currUser.setPwd(pwd);
            this.currUser.setUserType(1); // account
        }
        DBHelper.getInstance().saveUser(currUser);

        // The third argument tells the phone-binding step whether a password came back.
        bindPhone(activity, data, !pwd.equals(""));
    }

    /**
     * Without a redirect URL the message is toasted; otherwise a dialog shows popupMsg, and its
     * confirm button opens the contact dialog on the redirect URL.
     */
    public static void showLoginFailedTips(Context context, String msg, String popupMsg, final String redirect) {
        if (TextUtils.isEmpty(redirect)) {
            ToastUtil.showToast(context, msg, false, true);
        } else {
            new NormalDialog(context, popupMsg, ResourceHelper.getStringById(context, "ffunc_cancel"), null,
                    ResourceHelper.getStringById(context, "ffunc_not_bind"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Floating.getInstance().getContactDialog().show(redirect);
                }
            }).show();
        }
    }

    private void bindPhone(final Activity activity, final JSONObject data, boolean hasPwd) {
        // When band is 1 the age check waits until the binding dialog is dismissed, however it is
        // dismissed; any other value goes on at once.
        if (data.optInt("band") == 1) { // 绑定手机
            new PhoneBindDialog(activity, hasPwd, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    doVerifyUID(activity, data);
                }
            }).show();
        } else {
            doVerifyUID(activity, data);
        }
    }

    private void doVerifyUID(final Activity activity, final JSONObject data) {
        JSONObject antiAddiction = data.optJSONObject("antiAddiction"); // 防沉迷参数
        // Verification runs only when no age is known (0 or less) and isOpenedVerify is non-zero;
        // antiAddicationMode 2 is passed to the dialog as a boolean.
        if (currUser.getAge() <= 0 && antiAddiction != null && antiAddiction.optInt("isOpenedVerify") != 0) {      // !验证年龄
            new RealNameDialog(activity, antiAddiction.optInt("antiAddicationMode") == 2,
                    new RealNameDialog.VerifyCallBack() {
                        @Override
                        public void success(int age) {
                            // The verified age is saved to the database before completing, so a
                            // later login with this user finds an age above 0 and skips the check.
                            currUser.setAge(age);
                            DBHelper.getInstance().updateAge(currUser);
                            loginCompleted(activity, data);
                        }

                        @Override
                        public void fail(String msg) {
                            // Failure reports code 1001 and never reaches loginCompleted, so the
                            // status is not set to Logined and no float is created.
                            FunSDK.getInstance().getListener().onLogin(1001, msg);
                        }
                    }).show();
        } else {
            loginCompleted(activity, data);
        }
    }

    private void loginCompleted(Activity activity, JSONObject data) {
        ToastUtil.showAutoLoginToast(activity, currUser.getUName(), currUser.getPhoneNum());
        // The status is set before the listener receives 1000 and the token.
        FunSDK.getInstance().setStatus(FunSDK.Status.Logined);
        if (FunSDK.getInstance().getListener() != null) {
            FunSDK.getInstance().getListener().onLogin(1000, currUser.getToken());
        }
        // The widget is built only when floatInfo is present; missing entries become floatType 0
        // and empty strings.
        JSONObject floatInfo = data.optJSONObject("floatInfo");
        if (floatInfo != null) {
            Floating.getInstance().createFloat(activity, floatInfo.optInt("floatType", 0), floatInfo.optString("location"),
                    floatInfo.optString("imageSrc"), floatInfo.optString("account"), floatInfo.optString("customer"), floatInfo.optString("sidebar"));
        }
    }

    private void removeAllDialog() {
        // Every entry is removed whether or not it was showing, so the list ends empty.
        Iterator<BaseDialog> it = getDialogs().iterator();
        while (it.hasNext()) {
            BaseDialog dialog = it.next();
            if (dialog != null && dialog.isShowing()) {
                // The cast requires the dialog context to be a ContextWrapper; a dialog whose base
                // activity is finishing or destroyed is not dismissed.
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismissNotRemove();
                    }
                } else {
                    dialog.dismissNotRemove();
                }
            }
            it.remove();
        }
    }

    public void destroy() {
        removeAllDialog();
        // After destroy, getDialogs builds a new list and getCurrUser reloads the last user from
        // the database.
        dialogs = null;
        currUser = null;
    }

    /**
     * idVerifyReward may be null; getIdVerifyReward turns that into an empty object.
     */
    public void config(boolean visitorOn, boolean visitorAutoLogin, boolean visitorShowP, String loginReward,
                       String protocolUrl, JSONObject idVerifyReward) {
        this.visitorOn = visitorOn;
        this.visitorAutoLogin = visitorAutoLogin;
        this.visitorShowP = visitorShowP;
        this.loginReward = loginReward;
        this.protocolUrl = protocolUrl;
        this.idVerifyReward = idVerifyReward;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public String getToken() {
        return token == null ? "" : token;
    }

    public boolean isVisitorOn() {
        return visitorOn;
    }
}
