/*
 * Drives the game-facing SollaRix API with the Quick channel settings installed as its channel
 * plugin, and checks three things: what reaches the game's listener, what Quick logs under its
 * tag, and what the platform server receives. setUp starts a new server, loads the Quick settings
 * and plugin, builds an Activity and runs onCreate and onResume, so every test starts with Quick
 * already created and resumed. tearDown destroys the SDK, turns Quick's exit dialog back off and
 * stops the server. The init and login helpers block through until, which idles the main looper
 * and polls the recorded listener calls, so a test can assert right after them.
 */
package com.sollarix.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.sollarix.psdk.GameListener;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.IChannel;
import com.sollarix.psdk.ui.CustomAlertDialog;
import com.sollarix.server.PlatformServer;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The game's calls through SollaRix with the Quick channel settings, against the Quick and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuickChannelTest {

    /**
     * A new server is started for each test; received(path) returns the bodies posted to that path
     * in arrival order, which is why tests read get(0) for the first request and get(1) for the
     * second.
     */
    private PlatformServer server;
    /**
     * The Activity handed to onCreate, onResume, init and Quick's switchAccount.
     */
    private Activity game;
    /**
     * One string per GameListener callback, in arrival order, formatted like "onInit(1000)";
     * last() and the until conditions read it, and JUnit's new instance per test starts it empty.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        // The Quick channel settings (the test's own; the shipped asset names the platform's channel),
        // set and loaded as FFPApplication does with the asset's.
        JSONObject params = new JSONObject().put("ffpSDKId", 2001).put("ffpSDKClass", "com.sollarix.channel.QuickImpl")
                .put("QuickCode", "qc-001").put("QuickKey", "qk-001").put("ProductName", "元宝").put("Ratio", "10");
        SollaRix sdk = SollaRix.getInstance();
        sdk.setChannelParams(params);
        sdk.getActivities().clear(); // the FunImpl that the app loaded from the shipped asset
        // The plugin comes from the ffpSDKClass entry of the same settings, here QuickImpl, so the
        // calls below go through it.
        sdk.setChannelPlugin((IChannel) SDKUtils.initPlugin(params.optString("ffpSDKClass")));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // onCreate and onResume run here, which is why lifecycleIsForwardedToQuick expects them
        // first in Quick's log, ahead of the calls that test makes itself.
        sdk.onCreate(game);
        sdk.onResume(game);
    }

    @After
    public void tearDown() {
        SollaRix.getInstance().onDestroy();
        // QuickSDK is a singleton kept between tests, so the exit dialog turned on by
        // exitWithQuickDialog must be turned off again here.
        QuickSDK.getInstance().setShowExitDialog(false);
        server.stop();
    }

    @Test
    public void lifecycleIsForwardedToQuick() {
        SollaRix sdk = SollaRix.getInstance();
        sdk.onStart();
        sdk.onPause();
        sdk.onStop();
        sdk.onRestart();
        sdk.onNewIntent(new Intent("x"));
        sdk.onActivityResult(7, Activity.RESULT_OK, null);
        sdk.onDestroy();
        List<String> forwarded = new ArrayList<>();
        // Each forwarded call logs a line that starts with its method name, so the first
        // space-separated word of every line starting with "on" gives the forwarding order.
        for (String line : quickLog("on")) forwarded.add(line.split(" ")[0]);
        assertEquals(List.of("onCreate", "onResume", "onStart", "onPause", "onStop", "onRestart", "onNewIntent",
                "onActivityResult", "onDestroy"), forwarded);
    }

    @Test
    public void initAnswersOnInit() throws Exception {
        init();
        // 1000 is the code that login() also requires for success; the failure cases below get
        // 1001.
        assertEquals(List.of("onInit(1000)"), calls);
        // The init request carries the ffpSDKId of 2001 from setUp as sdkTypeId.
        assertEquals(2001, server.received("/fuser/sdk/init").get(0).getInt("sdkTypeId"));
    }

    @Test
    public void quickInitFailureFailsInitAndLogin() throws Exception {
        // A blank QuickKey makes Quick's own init fail: the game gets onInit(1001), and the later
        // login fails with -1 without ever posting to /fuser/sdk/login.
        SollaRix.getInstance().getChannelParams().put("QuickKey", "");
        init();
        SollaRix.getInstance().login();
        // init() waits only for onInit, so this waits for the login answer as the second call.
        until(() -> calls.size() == 2);
        assertEquals(List.of("onInit(1001)", "onLogin(1001, login failed: -1)"), calls);
        assertTrue(server.received("/fuser/sdk/login").isEmpty());
    }

    @Test
    public void loginVerifiesQuickUserOnServer() throws Exception {
        init();
        login();
        // channelInfo is a JSON string inside the request body, so it is parsed a second time.
        JSONObject channelInfo = new JSONObject(server.received("/fuser/sdk/login").get(0).getString("channelInfo"));
        // The uid sent to the server is the one Quick logged at its login.
        assertEquals(quickLog("login uid=").get(0), "login uid=" + channelInfo.getString("uid"));
        assertEquals(32, channelInfo.getString("token").length());
        assertEquals(0, channelInfo.getInt("channel"));
        // On success the message passed to the game is the SDK's own token.
        assertEquals("onLogin(1000, " + SollaRix.getInstance().getToken() + ")", last());
    }

    @Test
    public void switchedAccountIsVerifiedOnNextLogin() throws Exception {
        init();
        login();
        // Called on Quick's User directly, as a switch made inside Quick would be; SollaRix
        // answers the game with onLogout.
        User.getInstance().switchAccount(game);
        until(() -> last().equals("onLogout()"));
        login();
        String switched = quickLog("switchAccount uid=").get(0).substring("switchAccount uid=".length());
        assertEquals(switched, new JSONObject(server.received("/fuser/sdk/login").get(1).getString("channelInfo")).getString("uid"));
        // The second login carried the switched uid while Quick logged only one "login uid=" line,
        // so no second Quick login took place.
        assertEquals(1, quickLog("login uid=").size());
    }

    @Test
    public void logoutReachesGame() throws Exception {
        init();
        login();
        SollaRix.getInstance().logout();
        until(() -> last().equals("onLogout()"));
        // Quick logs the logout with loggedIn=true, so it reached Quick while a user was still
        // logged in.
        assertEquals(List.of("logout loggedIn=true"), quickLog("logout"));
    }

    @Test
    public void roleCreatedAndEnteredAreReportedToQuick() throws Exception {
        init();
        login();
        SollaRix.getInstance().submitRoleData(new RoleInfo(RoleInfo.CREATE_ROLE, "s1", "一区", "r9", "勇者", 0, "", "88", 3, 1700000000L));
        SollaRix.getInstance().submitRoleData(new RoleInfo(RoleInfo.ENTER_GAME, "s1", "一区", "r9", "勇者", 12, "", "88", 3, 1700000000L));
        List<String> reports = quickLog("createRole");
        reports.addAll(quickLog("enterGame"));
        assertEquals(2, reports.size());
        // The created role's level 0 reaches Quick as gameUserLevel=1, while the entered role's
        // level 12 passes through unchanged.
        assertTrue(reports.get(0), reports.get(0).contains("serverID=s1, serverName=一区, gameRoleID=r9, gameRoleName=勇者, gameUserLevel=1, vipLevel=3, gameBalance=88, partyName=0, roleCreateTime=1700000000"));
        assertTrue(reports.get(1), reports.get(1).contains("gameUserLevel=12"));
        // Both reports also go to the server's /report/c/r, which is polled here because the posts
        // arrive from worker threads.
        until(() -> server.received("/report/c/r").size() == 2);
    }

    @Test
    public void payCreatesOrderAndQuickAnswersUnpaid() throws Exception {
        init();
        login();
        SollaRix.getInstance().submitRoleData(new RoleInfo(RoleInfo.ENTER_GAME, "s1", "一区", "r9", "勇者", 12, "", "88", 3, 1700000000L));
        // The role report is allowed to reach the server before the payment starts.
        until(() -> server.received("/report/c/r").size() == 1);
        SollaRix.getInstance().pay(new Payment("cp-1", "gem60", "60元宝", "60元宝", 10, 650, ""));
        until(() -> last().startsWith("onPay"));
        // Quick answers this payment as unpaid, so the game gets 1001.
        assertEquals("onPay(1001, pay failed: order not paid)", last());
        // The server's order keeps the game's own order id, while Quick is given the server's
        // order id, which starts with FO, as cpOrderID.
        assertEquals("cp-1", server.received("/forder/sdk/create").get(0).getString("orderId"));
        String pay = quickLog("pay ").get(0);
        // The price of 650 reaches Quick as amount=6.5, that is, in hundredths. goodsName is the
        // ProductName setting rather than the Payment's name, and extrasParams is the channel id.
        assertTrue(pay, pay.contains("cpOrderID=FO") && pay.contains("goodsName=元宝, goodsDesc=60元宝, goodsID=gem60, count=60, amount=6.5, extrasParams=" + SollaRix.getInstance().getChannelId()));
    }

    @Test
    public void exitWithQuickDialog() throws Exception {
        init();
        QuickSDK.getInstance().setShowExitDialog(true);
        SollaRix.getInstance().exit();
        // Quick's dialog is a platform AlertDialog; its positive button confirms the exit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> last().equals("onExit()"));
    }

    @Test
    public void exitWithoutQuickDialogAsksInSdk() throws Exception {
        init();
        SollaRix.getInstance().exit();
        // With Quick's dialog off, the SDK asks in its own dialog and never calls Quick's exit.
        assertTrue(quickLog("exit").isEmpty());
        CustomAlertDialog asked = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup content = asked.findViewById(android.R.id.content);
        ((CustomAlertDialog.Builder.CustomAlertLayout) content.getChildAt(0)).getPositiveBtn().performClick();
        until(() -> last().equals("onExit()"));
    }

    private void init() throws Exception {
        SollaRix.getInstance().init(game, new GameListener() {
            public void onInit(int code) { calls.add("onInit(" + code + ")"); }
            public void onLogin(int code, String msg) { calls.add("onLogin(" + code + ", " + msg + ")"); }
            public void onPay(int code, String msg) { calls.add("onPay(" + code + ", " + msg + ")"); }
            public void onLogout() { calls.add("onLogout()"); }
            public void onExit() { calls.add("onExit()"); }
            public void onAntiAddiction(int age) { calls.add("onAntiAddiction(" + age + ")"); }
        });
        // Returns once any onInit arrives, whether it succeeded or failed, so tests assert the
        // code themselves.
        until(() -> last().startsWith("onInit"));
    }

    private void login() throws Exception {
        // The count before the call stops an onLogin left from an earlier login from satisfying
        // the wait.
        int before = calls.size();
        SollaRix.getInstance().login();
        until(() -> calls.size() > before && last().startsWith("onLogin"));
        assertTrue(last(), last().startsWith("onLogin(1000, "));
    }

    private String last() {
        // An empty string rather than an exception when nothing is recorded yet, so the first
        // polls of the until conditions simply fail.
        return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }

    /** The Quick stand-in's log lines that start with prefix, oldest first. */
    private static List<String> quickLog(String prefix) {
        List<String> lines = new ArrayList<>();
        // Robolectric keeps these log items for the current test, so the lines come back oldest
        // first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuickSDK")) {
            if (item.msg.startsWith(prefix)) lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the main looper until the condition holds (answers come from worker threads), at most 20 s. */
    private static void until(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // The looper is idled before each check so that work posted from worker threads runs
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.get()) return;
            // After 20 s an AssertionError fails the test instead of letting it hang.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The pause lets worker threads move on between checks.
            Thread.sleep(20);
        }
    }
}
