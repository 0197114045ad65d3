/*
 * Drives the SDK's first-login flows through a Robolectric game run and the test platform server.
 * Init stores the server's login settings in shared preferences, and login() then opens a reward
 * page, the one-click phone page, the protocol dialog or the MainLoginDialog, depending on those
 * settings and the SIM number. Each test puts its settings into run.server.settings() before
 * run.init(), because init reads them. It then taps views found by resource id name or by text,
 * and waits with until for a dialog, a toast or the onLogin callback. Assertions check both what
 * is on screen and the requests the server recorded, such as which login endpoint was called and
 * which area code was sent.
 */
package com.sollarix.csdk;

import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static com.sollarix.psdk.GameRun.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.ForgetPwdDialog;
import com.sollarix.csdk.ui.FullScreenWebDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.server.PlatformServer;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First login on a device: FunSDK.init, the one-click page, the visitor and the login dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginBase {

    @Test
    public void initHandsTheServersLoginSettingsOn() throws Exception {
        // Settings must be put before init, which carries them from the server's reply into shared
        // preferences; visitorOn 0 is what later makes isVisitorOn false.
        run.server.settings().put("aliPhoneAuthKey", "ali-key").put("visitorOn", 0);
        run.init();

        assertEquals("onInit 1000", run.last("onInit"));
        assertEquals("ali-key", SDKUtils.getSP(run.activity, "aliPhoneAuthKey", ""));
        assertEquals(PlatformServer.BASE + "/web/customer.html?from=init", SDKUtils.getSP(run.activity, "customerURL", ""));
        assertEquals("800000000", SDKUtils.getSP(run.activity, "customerQQ", ""));
        assertEquals("游戏公众号", SDKUtils.getSP(run.activity, "wxOfficeNo", ""));
        // Index 1 of the stored areas JSON array is the second area entry, the same one the area
        // picker test selects by position 1 and reads back as +852.
        assertEquals("中国香港+852", new JSONArray(SDKUtils.getSP(run.activity, "areas", "")).getString(1));
        assertEquals(PlatformServer.BASE + "/web/protocol.html", LoginController.getInstance().getProtocolUrl());
        assertFalse(LoginController.getInstance().isVisitorOn());
        // Init records an activation time, which must be non-empty so the init after restart can
        // be checked against it.
        String activeTime = SDKUtils.getSP(run.activity, "activeTime", "");
        assertFalse(activeTime.isEmpty());

        // restart keeps shared preferences but resets static state, so its init is the server's
        // second /user/sdk/init request (index 1), which must send the stored activeTime back.
        restart();
        assertEquals(activeTime, run.server.received("/user/sdk/init").get(1).optString("activeTime"));
    }

    @Test
    public void loginRewardPageIsShownOnceBeforeTheLogin() throws Exception {
        String reward = PlatformServer.BASE + "/web/award.html?from=login";
        // With a loginReward URL in the settings, login shows that page full screen before any
        // login dialog; the dialog only appears after full_web_close.
        run.server.settings().put("loginReward", reward);
        run.init();
        sdk().login();
        FullScreenWebDialog page = until(() -> shown(FullScreenWebDialog.class));
        assertEquals(reward, shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertNull(shown(MainLoginDialog.class));
        view(page, "full_web_close").performClick();
        until(() -> shown(MainLoginDialog.class)).dismiss();

        // The second login goes straight to the login dialog, and the count of
        // FullScreenWebDialogs shown stays at 1, so the reward page is shown once per run.
        sdk().login();
        until(() -> shown(MainLoginDialog.class));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof FullScreenWebDialog).count());
    }

    /** The one-click login page of the Aliyun stand-in (a plain Dialog). */
    private static Dialog authPage() {
        // Scans from the newest shown dialog backwards and accepts only the exact Dialog class, so
        // subclasses such as BaseDialog or MainLoginDialog never match; isShowing skips earlier
        // pages already closed.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).getClass() == Dialog.class && dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    private void simNumber(String number) {
        // Sets the line number Robolectric's TelephonyManager reports; null leaves the device
        // without a number.
        shadowOf((TelephonyManager) run.activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    private Dialog openAuthPage() throws Exception {
        // A SIM number plus an aliPhoneAuthKey in the settings make login open the one-click page
        // instead of the login dialog.
        simNumber("13712345678");
        run.server.settings().put("aliPhoneAuthKey", "ali-key");
        run.init();
        sdk().login();
        return until(LoginTest::authPage);
    }

    @Test
    public void firstLoginIsTheOneClickPhoneLogin() throws Exception {
        Dialog page = openAuthPage();
        // A tap on the one-click button with the agreement box unticked only shows the
        // read-and-agree toast and does not log in.
        withText(page.getWindow().getDecorView(), "本机号码一键登录").performClick();
        assertTrue(toast().startsWith("请先阅读并同意"));

        oneClickLogin(page);
        // The one-click login reaches the server as a /user/sdk/login/third request with type 1.
        assertEquals(1, run.server.received("/user/sdk/login/third").get(0).optInt("type"));
        assertFalse(page.isShowing());
    }

    /** The one-click page again, as a player who logged out opens it: account list, add, one-click. */
    private Dialog authPageAfterLogout() {
        // After logout, login with a saved account shows the AccountsDialog first; ll_add_user
        // leads to the login dialog, and its tv_other_bt reopens the one-click page.
        sdk().logout();
        sdk().login();
        view(until(() -> shown(AccountsDialog.class)), "ll_add_user").performClick();
        view(until(() -> shown(MainLoginDialog.class)), "tv_other_bt").performClick();
        return until(LoginTest::authPage);
    }

    private UserBean oneClickLogin(Dialog page) {
        // The first CheckBox under the page is the agreement box, which must be ticked or the tap
        // only toasts.
        find(page.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        assertLoggedIn(loginBy(() -> withText(page.getWindow().getDecorView(), "本机号码一键登录").performClick()));
        // Returns the user LoginController holds after the login, so callers can compare uIds
        // across logins.
        return LoginController.getInstance().getCurrUser();
    }

    @Test
    public void oneClickLoginKeepsOneAccountPerPhoneNumber() throws Exception {
        UserBean first = oneClickLogin(openAuthPage());
        // The phone is stored with the area code in front: 86+ then the SIM number.
        assertEquals("86+13712345678", first.getPhone());
        // The same SIM number after logout logs into the same uId, one account per number.
        assertEquals(first.getUId(), oneClickLogin(authPageAfterLogout()).getUId());

        // A new SIM number gives a new account whose uId differs from the first.
        simNumber("13900001111");
        UserBean other = oneClickLogin(authPageAfterLogout());
        assertEquals("86+13900001111", other.getPhone());
        assertTrue(other.getUId() != first.getUId());
    }

    @Test
    public void oneClickPageLeadsToTheOtherLogins() throws Exception {
        Dialog page = openAuthPage();
        // tv_other_login closes the one-click page and opens the login dialog.
        view(page, "tv_other_login").performClick();
        MainLoginDialog dialog = until(() -> shown(MainLoginDialog.class));
        assertFalse(page.isShowing());

        // the environment checked, the dialog's other button is the one-click login; back returns
        view(dialog, "tv_other_bt").performClick();
        // Back on the one-click page returns to the same dialog instance, which until waits on
        // until it shows again.
        until(LoginTest::authPage).onBackPressed();
        until(dialog::isShowing);

        view(dialog, "tv_other_bt").performClick();
        Dialog again = until(LoginTest::authPage);
        // The page's visitor button sends exactly one /user/sdk/login/tourist request, logs in and
        // closes the page.
        assertLoggedIn(loginBy(() -> view(again, "tv_visitor_login").performClick()));
        assertEquals(1, run.server.received("/user/sdk/login/tourist").size());
        assertFalse(again.isShowing());
    }

    @Test
    public void oneClickTokenFailureOnThePageLeadsBackToTheLoginDialog() throws Exception {
        // no number for a token: the page closes for the login dialog
        Dialog page = openAuthPage();
        // The number is cleared only after the page is showing, so just the token step at tap time
        // sees no number.
        simNumber(null);
        find(page.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        withText(page.getWindow().getDecorView(), "本机号码一键登录").performClick();
        until(() -> shown(MainLoginDialog.class));
        assertFalse(page.isShowing());
    }

    @Test
    public void oneClickLoadingIsShownOnTheActivityThatAsks() throws Exception {
        view(openAuthPage(), "tv_other_login").performClick();
        // the game's activity is made again and starts the SDK on it
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is created and inited on a new activity; calls are cleared so until waits for
        // this onInit and not the one from openAuthPage.
        sdk().onCreate(later);
        run.calls.clear();
        sdk().init(later, run.listener);
        until(() -> run.last("onInit"));
        sdk().login();
        until(LoginTest::authPage);
        // Exactly 2 distinct plain BaseDialog instances: one from the first activity's one-click
        // request and one made on later, so the loading shows on the activity that asks.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == BaseDialog.class).distinct().count());
    }

    @Test
    public void oneClickWithTheServerUnreachable() throws Exception {
        Dialog page = openAuthPage();
        serverUnreachable();
        // With the server unreachable, the visitor button shows the network error toast and the
        // one-click page stays open.
        view(page, "tv_visitor_login").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        assertTrue(page.isShowing());

        // Toasts are reset so the next until waits for a new error toast and not the one already
        // shown.
        ShadowToast.reset();
        find(page.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        withText(page.getWindow().getDecorView(), "本机号码一键登录").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        // A failed one-click login, unlike the visitor one, closes the page for the login dialog,
        // and no onLogin reaches the game.
        assertTrue(shown(MainLoginDialog.class).isShowing());
        assertFalse(page.isShowing());
        assertNull(run.last("onLogin"));
    }

    @Test
    public void savedVisitorsLoginWithTheServerUnreachable() throws Exception {
        Dialog page = openAuthPage();
        // The first visitor login saves that visitor, so the page reached after logout has a saved
        // visitor to log in with.
        assertLoggedIn(loginBy(() -> view(page, "tv_visitor_login").performClick()));
        Dialog again = authPageAfterLogout();
        serverUnreachable();
        ShadowToast.reset();
        // Even a saved visitor needs the server: the tap shows the network error and the page
        // stays open.
        view(again, "tv_visitor_login").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        assertTrue(again.isShowing());
    }

    @Test
    public void visitorLoginAsksForTheProtocolFirstWhenTheServerSaysSo() throws Exception {
        // visitorAutoLogin and visitorShowP make login start with the ProtocolDialog, which loads
        // the protocol URL.
        run.server.settings().put("visitorAutoLogin", 1).put("visitorShowP", 1);
        run.init();
        sdk().login();
        ProtocolDialog protocol = until(() -> shown(ProtocolDialog.class));
        assertEquals(PlatformServer.BASE + "/web/protocol.html", shadowOf((WebView) view(protocol, "proto_webview")).getLastLoadedUrl());
        view(protocol, "btn_denial").performClick();
        // Idling the main looper lets the denial finish; then no dialog is left and no visitor
        // login was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(Dialog.class));
        assertTrue(run.server.received("/user/sdk/login/tourist").isEmpty());

        // agreed while the server is unreachable: the login dialog with the network tip
        serverUnreachable();
        sdk().login();
        view(until(() -> shown(ProtocolDialog.class)), "btn_agree").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        MainLoginDialog dialog = shown(MainLoginDialog.class);

        // its visitor button asks for the protocol too
        serverReachable();
        // With the network back, tv_other_bt asks for the protocol again, and agreeing gives
        // exactly one tourist login, which closes the dialog.
        view(dialog, "tv_other_bt").performClick();
        view(until(() -> shown(ProtocolDialog.class)), "btn_agree").performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        assertEquals(1, run.server.received("/user/sdk/login/tourist").size());
        assertFalse(dialog.isShowing());
    }

    private MainLoginDialog openLoginDialog() {
        // No aliPhoneAuthKey is set, so login goes straight to the login dialog.
        run.init();
        sdk().login();
        return until(() -> shown(MainLoginDialog.class));
    }

    @Test
    public void smsCodeLogin() throws Exception {
        MainLoginDialog dialog = openLoginDialog();
        type(dialog, "et_phone", "13800138000");
        TextView send = view(dialog, "tv_vcode");
        // Sending disables the button and starts a countdown on the main looper: 10 s later it
        // reads 50s, so it counts from 60, and 51 s more passes its end, enabling the button again
        // with the send-again text.
        send.performClick();
        assertFalse(send.isEnabled());
        until(() -> string("ffunc_send_success").equals(toast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("50s", send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertTrue(send.isEnabled());
        assertEquals(string("ffunc_send_again"), send.getText().toString());

        // The code typed is the one the test server issued for this number.
        type(dialog, "et_vcode", run.server.smsCode("13800138000"));
        ((CheckBox) view(dialog, "check_protocol")).setChecked(true);
        view(dialog, "btn_login").performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        // With no area picked, the code login sends area code 86.
        assertEquals(86, run.server.received("/user/sdk/login/code").get(0).optInt("areaCode"));

        // after login: the account saved, the welcome toast, the floating ball
        assertEquals("86+13800138000", DBHelper.getInstance().getLastLoginUser().getPhone());
        // The welcome toast has a custom view; its toast_content2 text holds the phone number and
        // ends with the login-success string.
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(ResourceHelper.getIdByName(run.activity, "id", "toast_content2"));
        assertTrue(welcome.getText().toString().endsWith(string("ffunc_login_success")));
        assertTrue(welcome.getText().toString().contains("13800138000"));
        assertTrue(floatingBallShown());
    }

    @Test
    public void smsLoginRefusesBadInput() throws Exception {
        MainLoginDialog dialog = openLoginDialog();
        View send = view(dialog, "tv_vcode");
        View login = view(dialog, "btn_login");
        // Checks run in order, each with its own toast and no request: empty phone, then a
        // 10-digit phone as a format error, with the send button still enabled.
        send.performClick();
        assertEquals(string("ffunc_hint_phone"), toast());
        type(dialog, "et_phone", "1380013800");
        send.performClick();
        assertEquals(string("ffunc_phone_error"), toast());
        assertTrue(send.isEnabled());

        type(dialog, "et_phone", "13800138000");
        // Then an empty code, then the unticked protocol box.
        login.performClick();
        assertEquals(string("ffunc_hint_num"), toast());
        type(dialog, "et_vcode", "000000");
        login.performClick();
        assertEquals(string("ffunc_tip_protocol"), toast());
        ((CheckBox) view(dialog, "check_protocol")).setChecked(true);
        login.performClick();
        // The typed code 000000 does reach the server, which rejects it with its own message,
        // shown as the toast.
        until(() -> "验证码错误".equals(toast()));

        // server unreachable: the network tip, for the code and for the visitor login
        serverUnreachable();
        login.performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        // Reset so the visitor login's error toast is a new one.
        ShadowToast.reset();
        view(dialog, "tv_other_bt").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        assertTrue(dialog.isShowing());
        assertNull(run.last("onLogin"));
        // No SMS was ever sent: both send attempts failed the local phone checks.
        assertTrue(run.server.received("/user/sdk/sms/send").isEmpty());
    }

    @Test
    public void passwordLoginChecksItsFieldsThenLogsIn() {
        MainLoginDialog dialog = openLoginDialog();
        // tv_left switches the dialog to the password form, ll_pwd_login.
        view(dialog, "tv_left").performClick();
        assertEquals(View.VISIBLE, view(dialog, "ll_pwd_login").getVisibility());
        View login = view(dialog, "btn_login");
        // Checks run in order: empty name, name abc too short, password abc too short, then the
        // unticked protocol; none of them reaches /user/sdk/login/pwd.
        login.performClick();
        assertEquals(string("ffunc_uname_null"), toast());
        type(dialog, "et_name", "abc");
        type(dialog, "et_pwd", "secret1");
        login.performClick();
        assertEquals(string("ffunc_uname_short"), toast());
        type(dialog, "et_name", "player01");
        type(dialog, "et_pwd", "abc");
        login.performClick();
        assertEquals(string("ffunc_pwd_short"), toast());
        type(dialog, "et_pwd", "secret1");
        login.performClick();
        assertEquals(string("ffunc_tip_protocol"), toast());
        assertTrue(run.server.received("/user/sdk/login/pwd").isEmpty());

        // the protocol read and agreed ticks the box
        view(dialog, "tv_check_pr").performClick();
        view(until(() -> shown(ProtocolDialog.class)), "btn_agree").performClick();
        login.performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        // The password account is saved under its user name, player01.
        assertEquals("player01", DBHelper.getInstance().getLastLoginUser().getUName());
    }

    @Test
    public void areaCodePickerSetsTheCodeSent() {
        MainLoginDialog dialog = openLoginDialog();
        view(dialog, "rl_area_code").performClick();
        // The area picker is a ListView in a popup window; clicking position 1 picks the second
        // entry, +852, which is areas[1] from init.
        ListView areas = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        areas.performItemClick(null, 1, 1);
        assertEquals("+852", ((TextView) view(dialog, "tv_area_code")).getText().toString());

        type(dialog, "et_phone", "51234567");
        view(dialog, "tv_vcode").performClick();
        until(() -> string("ffunc_send_success").equals(toast()));
        // The picked code is sent with the SMS request as the number 852, and the 8-digit number
        // passes the phone check.
        assertEquals(852, run.server.received("/user/sdk/sms/send").get(0).optInt("areaCode"));
    }

    @Test
    public void forgotPasswordGivesATipOrCustomerService() {
        MainLoginDialog dialog = openLoginDialog();
        view(dialog, "tv_left").performClick();
        view(dialog, "tv_right").performClick();
        ForgetPwdDialog forgot = shown(ForgetPwdDialog.class);
        // With the forgot-password dialog, btn_on_bind only shows a tip and closes it.
        view(forgot, "btn_on_bind").performClick();
        assertEquals(string("ffunc_is_bind_tip"), toast());
        assertFalse(forgot.isShowing());

        view(dialog, "tv_right").performClick();
        // btn_off_bind opens customer service in a ContactDialog loading the customerURL saved at
        // init.
        view(shown(ForgetPwdDialog.class), "btn_off_bind").performClick();
        ContactDialog contact = shown(ContactDialog.class);
        assertEquals(PlatformServer.BASE + "/web/customer.html?from=init",
                shadowOf(find(contact.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }
}
